/*
 * An IntentService that queues each intent and handles it on one worker thread, downloading
 * FROM_URI into the file at TO_PATH. onStartCommand runs on the main thread before an intent is
 * queued, so a CANCEL intent puts its address into the shared cancelled set at once.
 * onHandleIntent checks that set before starting and before each read. The download sends
 * DOWNLOADING, then PROGRESS broadcasts, and ends with DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast goes out through LocalBroadcastManager and carries all the request's extras.
 */
package com.garvadex.aghanilait.dev.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Progress and outcome go out as local
 * broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.garvadex.aghanilait.dev.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garvadex.aghanilait.dev.app.extra.";
    /**
     * Addresses whose download is cancelled, running or queued. The CANCEL intent itself, queued
     * after them, removes its address again.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it reaches the download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The address is added before the cancel intent waits in the queue, so a download that
            // is running and any request queued earlier both see it.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel is handled only after every request queued before it, so removing the
            // address here lets requests for the same address that are queued later download
            // again.
            cancelled.remove(fromUri);
            return;
        }
        if (cancelled.contains(fromUri)) {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The Accept header is taken from the request's ACCEPT_HEADER extra.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 goes to the catch below and ends in an ERROR broadcast
                // whose message is the code and reason, such as "404 Not Found".
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancelled set is checked before each read, so a cancel stops the copy after
                // the current read returns. A read that is blocked is not interrupted.
                for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress broadcasts a second.
                    if (System.currentTimeMillis() - lastTime >= 500) {
                        // lastTime starts at 0, so the first chunk always sends a PROGRESS
                        // broadcast.
                        lastTime = System.currentTimeMillis();
                        send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // The loop stops the same way at a cancel as at the end of the stream, so the set is
            // checked again here, and a partly written file is deleted.
            if (cancelled.contains(fromUri)) {
                file.delete();
                send(intent, "CANCELLED");
            } else {
                send(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Deletes whatever part of the file was written before the failure.
            file.delete();
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The broadcast of the given name, carrying the request's extras.
     */
    private static Intent result(Intent request, String name) {
        // putExtras copies the request's extras, so a receiver can match the broadcast to its
        // request by FROM_URI. The action is BROADCAST followed by the name, for example BROADCAST
        // + "PROGRESS".
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent request, String name) {
        send(result(request, name));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
