/*
 * Drives the audio cache in two ways: through the audio screen's row menu, and through intents
 * sent straight to AudioCacheService and AudioCacheLoader. The song and a page come from a local
 * HttpServer that Host.startServer starts before each test and stopServer stops after it. One
 * receiver records every cache and loader broadcast as its action without the package prefix,
 * followed by the first extra that is set among FILENAME, FILE and FROM_URI, so that tests can
 * compare whole sequences. newProcess makes a fresh Host with that receiver, and calling it again
 * in the middle of a test stands for a restart of the app.
 */
package com.garvadex.aghanilait.dev.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 12, the audio cache from the row menu, and job 14, the cache services' own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix that all action and extra names share, and that the receiver strips from actions.
     */
    private static final String P = "com.garvadex.aghanilait.dev.app.";
    private static final String SONG = "http://example.com/audio/song.mp3";
    /**
     * 20000 zero bytes are served as the song, and the cached file is compared with them byte for
     * byte.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final List<String> received = new ArrayList<>();
    /**
     * An entry reads, for example, "AudioCache.broadcast.SAVED mine.dat", or ends in "null" when
     * none of the three extras is set.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = null;
            for (String key : new String[] {"FILENAME", "FILE", "FROM_URI"}) {
                if (value == null) value = intent.getStringExtra(P + "extra." + key);
            }
            received.add(intent.getAction().substring(P.length()) + " " + value);
        }
    };
    private HttpServer server;
    /**
     * volatile because the test thread sets it and the server's threads read it.
     */
    private volatile boolean slow;
    private Host host;
    private Audio148100 activity;

    @Before
    public void setUp() throws IOException {
        // A device whose storage is mounted (Robolectric's default is "removed": no cache).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The song (slowly when asked: 100 KB in 1 KB pieces, 50 ms apart), a page, and 404 for the rest.
        server = Host.startServer(ex -> {
            String uri = ex.getRequestURI().toString();
            // Only the song is served as audio/mpeg; page.mp3 is served as text/html, which the
            // download rejects in downloadErrorsLeaveNoFile.
            ex.getResponseHeaders().set("Content-Type", uri.equals(SONG) ? "audio/mpeg" : "text/html");
            if (!uri.equals(SONG) && !uri.endsWith("page.mp3")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                // The length is announced up front: 102400 bytes when slow, otherwise the 20000
                // bytes of AUDIO.
                ex.sendResponseHeaders(200, slow ? 100 * 1024 : AUDIO.length);
                try (OutputStream out = ex.getResponseBody()) {
                    // The slow body takes about 5 seconds in all, and a cancelled download closing
                    // the connection ends the loop through the caught IOException.
                    for (int i = 0; slow && i < 100; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(50);
                    }
                    if (!slow) out.write(AUDIO);
                } catch (IOException | InterruptedException e) {
                    // The client went away
                }
            }
            ex.close();
        });
        newProcess();
    }

    /** A new process of the app, with this test's receiver. */
    private void newProcess() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // The cache service's actions are all recorded together with the loader's, so tests see
        // both in one list.
        for (String action : new String[] {"SAVED", "LOADED", "ERROR", "CANCELLED", "DOWNLOADED", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"LOADED", "FILE_NOT_FOUND", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "AudioCacheLoader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered with this Host's app, so each new process needs its own
        // registration.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        Host.stopServer(server);
    }

    /**
     * The index counts attached rows of the RecyclerView.
     */
    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String state(int index) {
        return ((TextView) row(index).findViewById(R.id.item_state)).getText().toString();
    }

    private void select(int index, int group) {
        // Fails the test when the activity doesn't handle the item; the tests use
        // host.rowMenuItem's null result to check that a group is missing from the row's menu.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, host.rowMenuItem(index, group)));
    }

    private File cached(String uri) {
        // The path that the default map gives a cached address.
        return new File(AudioCacheMap.DEFAULT_MAP.getDirectory(), AudioCacheMap.DEFAULT_MAP.createFileName(uri));
    }

    private AudioCacheMap map() {
        return AudioCacheMap.getShared();
    }

    private void start(String action, String extra, String value) {
        // The extra name is prefixed too, so callers pass only its last part.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        host.run();
    }

    private void save(String key, int position, String fileName) throws IOException {
        // A map holding a single position, saved under the given name in the app's files.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPosition(key, position);
        map.save(host.app, fileName, new CancelSignalImpl());
    }

    @Test
    public void downloadIsCachedSavedKeptOnRestartAndDeleted() throws IOException {
        activity = host.launch();
        // Before the download, row 2, the song, has no delete item, which is group 19.
        assertNull(host.rowMenuItem(2, 19));
        // Group 12 is download.
        select(2, 12);
        host.run();
        assertArrayEquals(AUDIO, Files.readAllBytes(cached(SONG).toPath()));
        assertEquals("Downloaded", state(2));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        // The activity is stopped and a new process launched, and the cached state must survive
        // through the saved file.
        host.controller.pause().stop();
        newProcess();
        activity = host.launch();
        assertEquals("Downloaded", state(2));
        // A cached song offers no download item.
        assertNull(host.rowMenuItem(2, 12));
        select(2, 19);
        host.run();
        assertFalse(cached(SONG).exists());
        assertEquals("", state(2));
        assertNotNull(host.rowMenuItem(2, 12));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopy() {
        activity = host.launch();
        // Group 11 is download and play, which must play the local copy instead of streaming it.
        select(2, 11);
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(cached(SONG).exists());
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void cancelEndsASlowDownloadWithoutFile() throws InterruptedException {
        slow = true;
        activity = host.launch();
        select(2, 12);
        // Only the main looper runs here, so the download stays queued and doesn't start yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Queued", state(2));
        assertNotNull(host.rowMenuItem(2, 13));
        // The downloader's worker runs on its own; host.run() would wait for the whole download.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits up to 500 times 10 ms, or 5 seconds, for the first progress.
        for (int i = 0; i < 500 && map().getItem(SONG).progress == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, map().getStatus(SONG));
        // While downloading, the download item is gone; group 13 is cancel.
        assertNull(host.rowMenuItem(2, 12));
        select(2, 13);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, map().getStatus(SONG));
        assertFalse(cached(SONG).exists());
        assertNotNull(host.rowMenuItem(2, 12));
    }

    @Test
    public void rewindResetsAnotherTracksStoredPosition() {
        activity = host.launch();
        // Track 0 plays for 300 ms before track 1 is started, so it keeps a stored position above
        // 0 while no longer current, and rewind (group 18) shows for that reason alone.
        row(0).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        row(1).performClick();
        host.run();
        assertTrue(map().getItem("tone_a.wav").position > 0);
        select(0, 18);
        host.run();
        assertEquals(0, map().getItem("tone_a.wav").position);
        // Once reset and not current, track 0 offers no rewind.
        assertNull(host.rowMenuItem(0, 18));
    }

    @Test
    public void activityCacheFileIsMergedOnceAndDeleted() throws IOException {
        // A file under this name is merged into the shared map at launch and then removed.
        save(SONG, 700, "Audio148100_cache.dat");
        activity = host.launch();
        assertEquals(700, map().getItem(SONG).position);
        assertFalse(host.app.getFileStreamPath("Audio148100_cache.dat").exists());
        host.controller.pause().stop();
        // A file written after the first merge must not be read by a later launch.
        save("http://example.com/other.mp3", 900, "Audio148100_cache.dat");
        newProcess();
        activity = host.launch();
        assertEquals(700, map().getItem(SONG).position);
        assertFalse(map().hasItem("http://example.com/other.mp3"));
    }

    @Test
    public void syncUnpinsARemovedFileAndMarksThePlayingTrack() {
        activity = host.launch();
        select(2, 12);
        host.run();
        // The cached file is removed without telling the cache, and the next playback must notice
        // that it is gone.
        assertTrue(cached(SONG).delete());
        row(0).performClick();
        host.run();
        assertFalse(map().isCached(SONG));
        assertEquals("", state(2));
        assertEquals("Playing", state(0));
    }

    @Test
    public void cacheServiceIntentsFromOtherCallers() throws IOException {
        save(SONG, 700, "other.dat");
        start("START", "FILENAME", null);
        // The map loaded from other.dat is registered under that file name.
        start("LOAD_CACHE", "FILENAME", "other.dat");
        assertEquals(700, AudioCacheService.getCacheMap("other.dat").getItem(SONG).position);
        start("DOWNLOAD", "FROM_URI", SONG);
        assertArrayEquals(AUDIO, Files.readAllBytes(cached(SONG).toPath()));
        // Asked again, the cached copy is reported and the service stays out of the foreground.
        start("DOWNLOAD", "FROM_URI", SONG);
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        start("SAVE_CACHE", "FILENAME", "mine.dat");
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, "mine.dat", new CancelSignalImpl());
        assertTrue(saved.isCached(SONG));
        // The service is destroyed while the file is being deleted.
        AudioCacheService service = host.service(AudioCacheService.class);
        // The private cacheMap field is read before onDestroy, so its state can be checked after
        // the service is gone.
        AudioCacheMap map = ReflectionHelpers.getField(service, "cacheMap");
        host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", SONG));
        // The command is started by hand and the service destroyed before host.run, so the delete
        // finishes after onDestroy.
        service.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        service.onDestroy();
        host.run();
        assertFalse(cached(SONG).exists());
        assertFalse(map.isCached(SONG));
        // Exactly these four broadcasts arrive, in this order.
        assertEquals("[AudioCacheLoader.broadcast.LOADED other.dat, AudioCache.broadcast.DOWNLOADED " + SONG
                + ", AudioCache.broadcast.SAVED mine.dat, AudioCache.broadcast.DELETED " + SONG + "]", received.toString());
    }

    @Test
    public void downloadErrorsLeaveNoFile() {
        // The first address gets 404, the second a 200 answer typed text/html.
        for (String uri : new String[] {"http://example.com/audio/missing.mp3", "http://example.com/audio/page.mp3"}) {
            start("DOWNLOAD", "FROM_URI", uri);
            assertEquals(CacheItem.Status.ERROR, host.service(AudioCacheService.class).getItem(uri).status);
            assertFalse(cached(uri).exists());
        }
        assertEquals("[AudioCache.broadcast.ERROR 404 Not Found, AudioCache.broadcast.ERROR Unacceptable MIME type text/html]",
                received.toString());
    }

    @Test
    public void loaderReportsLoadedNotFoundAndError() throws IOException {
        save(SONG, 700, "a.dat");
        // A short file that the loader must report as an error.
        Files.write(host.app.getFileStreamPath("bad.dat").toPath(), new byte[] {0, 0, 0, 5});
        for (String name : new String[] {"a.dat", "none.dat", "bad.dat"}) {
            host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", name));
            host.run();
        }
        assertEquals("[AudioCacheLoader.broadcast.LOADED a.dat, AudioCacheLoader.broadcast.FILE_NOT_FOUND none.dat, "
                + "AudioCacheLoader.broadcast.ERROR bad.dat]", received.toString());
        assertEquals(700, AudioCacheService.getCacheMap("a.dat").getItem(SONG).position);
        // A failed load registers no map under its name.
        assertNull(AudioCacheService.getCacheMap("bad.dat"));
    }

    @Test
    public void loaderCancelStopsARunningLoad() throws Exception {
        // A named pipe holds the load (its signal set) until the cancel has arrived; then one entry is due.
        File pipe = new File(host.app.getFilesDir(), "slow.dat");
        // Needs the host's mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        loader.onStartCommand(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "slow.dat"), 0, 1);
        // Opening a named pipe for writing waits until it is opened for reading, so the cancel
        // below arrives while the load is underway.
        try (OutputStream out = new FileOutputStream(pipe)) {
            loader.onStartCommand(new Intent(AudioCacheLoader.ACTION_CANCEL, null, host.app, AudioCacheLoader.class), 0, 2);
            out.write(new byte[] {0, 0, 0, 1});
        }
        host.run();
        assertEquals("[AudioCacheLoader.broadcast.CANCELLED slow.dat]", received.toString());
        // A cancelled load registers no map under its name.
        assertNull(AudioCacheService.getCacheMap("slow.dat"));
    }
}
