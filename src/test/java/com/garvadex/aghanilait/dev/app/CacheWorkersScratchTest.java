package com.garvadex.aghanilait.dev.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CacheWorkersScratchTest {
    private static final String EXTRA = "com.garvadex.aghanilait.dev.app.extra.";
    private static final String DL = "com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.";
    private static final String SAVER = "com.garvadex.aghanilait.dev.app.AudioCacheSaver.broadcast.";
    private static final String UPDATER = "com.garvadex.aghanilait.dev.app.AudioCacheUpdater.broadcast.";
    private static final byte[] AUDIO = new byte[20000];

    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        Arrays.fill(AUDIO, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> respond(ex, "audio/mpeg", AUDIO));
        server.createContext("/page", ex -> respond(ex, "text/html; charset=utf-8", new byte[10]));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 100 * 1024);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(DL + name);
        }
        for (String name : new String[] {"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(SAVER + name);
            filter.addAction(UPDATER + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void respond(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Intent download(String path, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "list.dat");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    /** Idles the main looper until the broadcast of the given action arrives. */
    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    @Test
    public void downloadWritesFileAndBroadcastsProgressWithRequestExtras() throws IOException {
        File to = new File(context.getCacheDir(), "a.mp3");
        Robolectric.buildIntentService(FileDownloader.class, download("/a.mp3", to)).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(to.toPath())));
        assertEquals(DL + "DOWNLOADING", received.get(0).getAction());
        assertEquals(DL + "PROGRESS", received.get(1).getAction());
        assertTrue(received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0) > 0);
        assertEquals(AUDIO.length, received.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(DL + "DOWNLOADED", last().getAction());
        for (Intent intent : received) {
            assertEquals("list.dat", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            assertEquals(to.getPath(), intent.getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        }
    }

    @Test
    public void unacceptableTypeOrMissingFileIsErrorWithoutFile() {
        for (String path : new String[] {"/page", "/missing.mp3"}) {
            File to = new File(context.getCacheDir(), "x.mp3");
            Robolectric.buildIntentService(FileDownloader.class, download(path, to)).create().handleIntent();
            ShadowLooper.idleMainLooper();
            assertEquals(DL + "ERROR", last().getAction());
            assertNotNull(last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertFalse(to.exists());
        }
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws InterruptedException {
        File to = new File(context.getCacheDir(), "slow.mp3");
        Intent request = download("/slow.mp3", to);
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request).create();
        controller.startCommand(0, 1);
        await(DL + "PROGRESS");
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        controller.withIntent(cancel).startCommand(0, 2);
        await(DL + "CANCELLED");
        assertFalse(to.exists());
        assertEquals(DL + "CANCELLED", last().getAction());
    }

    @Test
    public void saverWritesRegisteredMapInTheForeground() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("http://h/a.mp3", "a.mp3");
        map.setPinned("http://h/a.mp3", true);
        AudioCacheService.registerMap("saver.dat", map);
        ServiceController<AudioCacheSaver> controller = Robolectric.buildService(AudioCacheSaver.class,
                new Intent(context, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "saver.dat")).create();
        controller.startCommand(0, 1);
        assertEquals("saver.dat", await(SAVER + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(context, "saver.dat", new CancelSignalImpl());
        assertTrue(loaded.isCached("http://h/a.mp3"));
    }

    @Test
    public void updaterMarksEntryInUnregisteredFilesMapAndSavesIt() throws IOException {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName("http://h/old.mp3", "old.mp3");
        old.save(context, "other.dat", new CancelSignalImpl());
        Intent intent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, context, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(EXTRA + "KEY", "http://h/new.mp3")
                .putExtra(EXTRA + "PATH", "/sdcard/AudioCache/abc.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true);
        Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(UPDATER + "SAVED", last().getAction());
        assertEquals("http://h/new.mp3", last().getStringExtra(EXTRA + "KEY"));
        assertEquals("/sdcard/AudioCache/abc.mp3", last().getStringExtra(EXTRA + "PATH"));
        assertTrue(last().getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertNotNull(AudioCacheService.getCacheMap("other.dat"));
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(context, "other.dat", new CancelSignalImpl());
        assertEquals("old.mp3", loaded.getItem("http://h/old.mp3").fileName);
        CacheItem item = loaded.getItem("http://h/new.mp3");
        assertEquals("abc.mp3", item.fileName);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }
}
