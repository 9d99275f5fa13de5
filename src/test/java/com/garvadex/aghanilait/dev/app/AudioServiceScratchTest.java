package com.garvadex.aghanilait.dev.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceScratchTest {
    private static final String P = "com.garvadex.aghanilait.dev.app.";
    private static final String REMOTE_SONG = "http://example.com/audio/song.mp3";

    private Application app;
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source plays for one second, prepared at once; the remote song fails to open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_SONG), new IOException("unreachable"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        playlist = buildPlaylist("Audio148100");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        AudioCacheService.registerMap(AudioCacheMap.SHARED_FILENAME, null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Playlist buildPlaylist(String name) {
        Resources res = app.getResources();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = name;
        builder.setTracks(res.getStringArray(R.array.Audio148100_track_files),
                res.getStringArray(R.array.Audio148100_track_titles),
                res.getStringArray(R.array.Audio148100_track_descriptions),
                res.getStringArray(R.array.Audio148100_track_types));
        return builder.build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction().substring((P + "broadcast.").length());
            String value = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                    : intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                    : intent.hasExtra(P + "extra.ERROR_MESSAGE") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE")
                    : intent.hasExtra(P + "extra.SEEK_POSITION") ? String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1))
                    : String.valueOf(intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
            events.add(action + ":" + value);
        }
        received.clear();
        return events;
    }

    private AudioCacheMap registerSharedMap() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.registerMap(AudioCacheMap.SHARED_FILENAME, map);
        return map;
    }

    @Test
    public void playsAssetPausesResumesStopsAndResumesFromStoredPosition() {
        AudioCacheMap map = registerSharedMap();
        command("PLAY", 0);
        assertEquals(Arrays.asList("TRACK_CHANGED:0", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone A",
                "STATE_CHANGED:Playing"), events());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        idle(300);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals(300, map.getItem("tone_a.wav").position);
        command("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events());
        assertEquals(300, service.getCurrentPosition());

        service.seekTo(400);
        idle(100);
        command("STOP", -1);
        assertEquals(Arrays.asList("POSITION_CHANGED:400", "STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), events());
        assertEquals(500, map.getItem("tone_a.wav").position);
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        assertFalse(service.isPrepared());

        command("PLAY", 0);
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void cachedCopyPlaysInsteadOfStream() throws IOException {
        AudioCacheMap map = registerSharedMap();
        map.setFileName(REMOTE_SONG, "song.mp3");
        map.setPinned(REMOTE_SONG, true);
        File file = new File(map.getPath(REMOTE_SONG));
        file.getParentFile().mkdirs();
        file.createNewFile();
        command("PLAY", 2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        command("PLAY", 3);
        assertTrue(service.isStreaming());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        command("PLAY", 0);
        command("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PREVIOUS", -1);
        assertEquals(4, playlist.getCurrentIndex());
        command("NEXT", -1);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 3, 1, 4, 2));
        command("NEXT", -1);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Live radio", service.getNowPlayingText());
    }

    @Test
    public void endedTrackAdvancesRepeatsOneAndStopsAtEndOfList() {
        command("PLAY", 0);
        received.clear();
        idle(1000);
        assertEquals(Arrays.asList("TRACK_CHANGED:1", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone B",
                "STATE_CHANGED:Playing"), events());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertEquals("TRACK_CHANGED:1", events().get(0));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command("PLAY", 4);
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void failingTrackReportsErrorAndMovesOnUntilAllFailed() {
        command("PLAY", 2);
        assertTrue(events().contains("ERROR:Unable to play Remote song"));
        assertEquals(1, service.errorCount);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // No media info for any source: every track fails to open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        service.errorCount = 0;
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 0);
        assertEquals(5, service.errorCount);
        assertTrue(service.isStopped());
        assertEquals(5, events().stream().filter(e -> e.startsWith("ERROR:")).count());
    }

    @Test
    public void playWaitsForItsPlaylistToLoad() throws InterruptedException {
        controller.destroy();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Intent load = Audio148100_PlaylistManager.createLoadIntent(app, "Audio148100_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio148100")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(buildPlaylist("Other"));
        idle(0);
        assertNull(service.getPlaylist());
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        worker.join();
        idle(0);
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.onStartCommand(play.putExtra(P + "extra.PLAYLIST_ID", "Other"), 0, 2);
        service.setAutoStart(false);
        AudioService.onPlaylistExpanded(buildPlaylist("Other"));
        idle(0);
        assertSame(playlist, service.getPlaylist());
    }
}
