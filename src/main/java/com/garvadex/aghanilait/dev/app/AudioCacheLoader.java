/*
 * Loads an audio cache map from a named file on a background worker thread, registers it with
 * AudioCacheService and reports the result in a local broadcast. Each request gets its own cancel
 * signal, held in a volatile field so a cancel arriving on the main thread through onStartCommand
 * or onDestroy reaches the load in progress. Every outgoing broadcast except ERROR for a null
 * intent copies the request's extras, so receivers can match it to their request.
 */
package com.garvadex.aghanilait.dev.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    public static final String ACTION_CANCEL = "com.garvadex.aghanilait.dev.app.AudioCacheLoader.action.CANCEL";
    public static final String BROADCAST_LOADED = "com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String EXTRA_FILENAME = "com.garvadex.aghanilait.dev.app.extra.FILENAME";
    /**
     * Replaced for each request, so a cancel stops only the load running at that moment, not
     * requests still queued behind it.
     */
    private volatile CancelSignal cancelSignal;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running when the service is torn down, then drops the reference.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty name skips the load and falls through to the error broadcast at the
        // end.
        if (filename != null && filename.length() > 0) {
            cancelSignal = new CancelSignalImpl();
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(this, filename, cancelSignal);
                // A cancelled load is never registered: the map is dropped and CANCELLED is
                // broadcast with the file name.
                if (cancelSignal.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_CANCELLED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        Bundle extras = intent.getExtras();
                        broadcastIntent.putExtras(extras);
                    }
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // Registered under its file name before LOADED goes out, so a receiver can already
                // find it.
                AudioCacheService.registerMap(filename, map);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    broadcastIntent.putExtras(extras);
                }
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (FileNotFoundException fnfe) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    broadcastIntent.putExtras(extras);
                }
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null) {
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        Bundle extras = intent.getExtras();
        // an intent without any extras ends up here too
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                stopSelf();
                // Not queued: the worker would find no file name and report an error.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
