/*
 * Drives the audio screen the Host launches through taps, clicks, and toolbar and row menu
 * entries, then reads the result from both the views and AudioService, which s() looks up from the
 * host on each call. Every action is followed by host.run(), and clock() moves the main looper's
 * time on for progress, blinking and track ends. setUp makes every fake media file 1500 ms long
 * unless a test installs another provider, so the times and track ends below follow from that
 * length. Rows are read as RecyclerView children, so the h900dp height must leave room for all
 * five.
 */
package com.garvadex.aghanilait.dev.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The audio screen's jobs as the Host launches it, and the player rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ScreenTest {
    /**
     * Prefixes for the service's intent actions and extras; startService("PLAY") sends ACTION +
     * "PLAY".
     */
    private static final String ACTION = "com.garvadex.aghanilait.dev.app.audio.action.";
    private static final String EXTRA = "com.garvadex.aghanilait.dev.app.extra.";
    private Host host;
    private Audio148100 a;

    @Before
    public void setUp() {
        // Each data source reports 1500 ms with no prepare delay, so a track shows 0:01 as its
        // length and ends after clock(1500).
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        host = new Host();
    }

    /**
     * Kept out of setUp: failingTracks sets a player failure before the screen starts, and
     * playWaitsForItsPlaylistToLoad never opens it.
     */
    private void open() {
        a = host.launch();
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void click(int id) {
        v(id).performClick();
        host.run();
    }

    /**
     * Reads the RecyclerView's child at that position; the tests take it as the track of the same
     * index.
     */
    private View row(int i) {
        return ((RecyclerView) v(R.id.recycler)).getChildAt(i);
    }

    private void tap(int i) {
        row(i).performClick();
        host.run();
    }

    /**
     * A row counts as marked only when its background is exactly the current_track color.
     */
    private boolean marked(int i) {
        return ((ColorDrawable) row(i).getBackground()).getColor() == a.getResources().getColor(R.color.current_track);
    }

    /**
     * Picks a toolbar entry by id through the activity's handler rather than a view click.
     */
    private void menu(int id) {
        a.onOptionsItemSelected(((Toolbar) v(R.id.toolbar)).getMenu().findItem(id));
        host.run();
    }

    private boolean checked(int id) {
        return ((Toolbar) v(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    /**
     * In these tests group 14 plays, 16 pauses and 17 stops the row's track.
     */
    private void rowMenu(int i, int group) {
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, host.rowMenuItem(i, group));
        host.run();
    }

    /**
     * Advances the main looper's clock so delayed work such as progress updates, blinking and a
     * track's end gets to run.
     */
    private void clock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /**
     * The controller hands back a new activity after recreate, so a must be replaced before any
     * view is read.
     */
    private void recreate() {
        host.controller.recreate();
        host.run();
        a = host.controller.get();
    }

    private AudioService s() {
        return host.service(AudioService.class);
    }

    private int index() {
        return s().getPlaylist().getCurrentIndex();
    }

    /**
     * The icon's PorterDuff filter color, the tint that is compared against the toolbar title's
     * color.
     */
    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageView) v(id)).getColorFilter()).getColor();
    }

    /**
     * The drawable resource the icon was built from, which tells repeat-one apart from repeat-all.
     */
    private int image(int id) {
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the text color of the toolbar's first TextView child, its title, as the foreground
     * color that active controls share.
     */
    private int foreground() {
        Toolbar bar = (Toolbar) v(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                return ((TextView) bar.getChildAt(i)).getCurrentTextColor();
            }
        }
        throw new AssertionError("no toolbar title");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private void assertTimes(String current, String total) {
        assertEquals(current, text(R.id.time_current));
        assertEquals(total, text(R.id.time_total));
    }

    /** Job 1. */
    @Test
    public void opensTheAudioScreen() {
        open();
        assertEquals("Audio", ((Toolbar) v(R.id.toolbar)).getTitle());
        String[] titles = a.getResources().getStringArray(R.array.Audio148100_track_titles);
        assertEquals(5, ((RecyclerView) v(R.id.recycler)).getChildCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
        }
        int fg = foreground();
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next}) {
            assertEquals(fg, tint(id));
        }
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            // Shuffle and repeat start off: same RGB as the title but another alpha, e.g.
            // 0x61202020 against 0xFF202020; masking with 0xffffff drops the alpha byte.
            assertTrue(tint(id) != fg && (tint(id) & 0xffffff) == (fg & 0xffffff));
        }
        // Nothing plays yet, so the pause button is hidden and both times read zero.
        assertEquals(View.GONE, v(R.id.pause).getVisibility());
        assertEquals("No track", text(R.id.track_title));
        assertTimes("0:00", "0:00");
        assertEquals(View.GONE, v(R.id.contentAdLayout).getVisibility());
    }

    /** Job 2. */
    @Test
    public void tapPlaysTheTrack() {
        open();
        tap(0);
        assertTrue(s().isPlaying());
        assertEquals("Tone A", s().getNowPlayingText());
        assertEquals("Tone A", text(R.id.track_title));
        // The seek bar's maximum is the track length in ms, 1500, which shows as 0:01 total; one
        // second later the current time reaches 0:01 too.
        assertEquals(1500, ((SeekBar) v(R.id.seekbar)).getMax());
        assertTimes("0:00", "0:01");
        assertEquals(View.VISIBLE, v(R.id.pause).getVisibility());
        assertEquals(View.GONE, v(R.id.play).getVisibility());
        assertTrue(marked(0));
        assertFalse(marked(1));
        clock(1000);
        assertTimes("0:01", "0:01");
    }

    /** Job 3. */
    @Test
    public void playPauseAndStop() {
        open();
        tap(0);
        click(R.id.pause);
        assertTrue(s().isPaused());
        assertEquals(View.VISIBLE, v(R.id.play).getVisibility());
        View time = v(R.id.time_current);
        // While paused, the current time blinks: hidden after 500 ms, shown again 500 ms later.
        clock(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        clock(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        clock(500);
        // The third half second hides the time again, so play must show it again.
        click(R.id.play);
        assertTrue(s().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        menu(R.id.stop);
        assertTrue(s().isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        // The same play, pause and stop, through the row menu of the track now playing.
        tap(1);
        rowMenu(1, 16);
        assertTrue(s().isPaused());
        rowMenu(1, 14);
        assertTrue(s().isPlaying());
        rowMenu(1, 17);
        assertTrue(s().isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    /** Job 4. */
    @Test
    public void previousAndNext() {
        open();
        tap(0);
        click(R.id.next);
        assertEquals(1, index());
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(marked(1));
        click(R.id.prev);
        assertEquals(0, index());
        menu(R.id.stop);

        // A one-track playlist is given straight to the service: the marks on the screen's list
        // still move with next and previous, while the service ends stopped and the new playlist
        // never gets a current index (-1).
        Playlist.Builder builder = new Playlist.Builder(a);
        builder.name = "Other";
        builder.setTracks(new String[] {"tone_b.wav"}, null, null, null);
        Playlist other = builder.build();
        s().setPlaylist(other);
        click(R.id.next);
        assertTrue(marked(1));
        assertFalse(marked(0));
        click(R.id.prev);
        assertTrue(marked(0));
        assertTrue(s().isStopped());
        assertEquals(-1, other.getCurrentIndex());
    }

    /** Job 5. */
    @Test
    public void seekBarSeeks() {
        // A 60 s track lets a tap at the middle land well inside 20000 to 40000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(src -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        open();
        tap(0);
        click(R.id.pause);
        SeekBar bar = (SeekBar) v(R.id.seekbar);
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f;
        // A down and an up at the bar's middle with the same timestamp make a tap there; although
        // the player is paused, the seek must still move the service's position.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
        host.run();
        int progress = bar.getProgress();
        assertTrue(progress > 20000 && progress < 40000);
        assertEquals(progress, s().getCurrentPosition());
        assertEquals(TimeFormat.format(progress), text(R.id.time_current));
        // A seek from the service side moves the bar and the time: 45000 ms shows as 0:45.
        s().seekTo(45000);
        host.run();
        assertEquals(45000, bar.getProgress());
        assertEquals("0:45", text(R.id.time_current));
    }

    /** Job 6. */
    @Test
    public void shuffleAndRepeatModes() {
        open();
        int fg = foreground();
        // Each indicator click toggles its mode and toasts it; an active mode takes the title's
        // full color.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(fg, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertNotEquals(fg, tint(R.id.indicator_shuffle));
        // Repeat cycles through off, one track, all tracks and back to off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, image(R.id.indicator_repeat));
        assertEquals(fg, tint(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, image(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        assertNotEquals(fg, tint(R.id.indicator_repeat));

        // Modes set from the menu must survive recreate, both as checked items and as indicators,
        // and reach the service once a track plays.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        recreate();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(fg, tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, image(R.id.indicator_repeat));
        tap(2);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s().getRepeatMode());
    }

    /** The service follows the repeat mode when a track ends. */
    @Test
    public void trackEndFollowsRepeatMode() {
        open();
        menu(R.id.repeat_mode_single);
        tap(1);
        // clock(1500) is the whole track length, so each step ends the track: repeat one plays row
        // 1 again, repeat all wraps from 4 to 0, and off leaves row 4 current and stops.
        clock(1500);
        assertEquals(1, index());
        assertTrue(s().isPlaying());
        menu(R.id.repeat_mode_all);
        tap(4);
        clock(1500);
        assertEquals(0, index());
        menu(R.id.repeat_mode_off);
        tap(4);
        clock(1500);
        assertEquals(4, index());
        assertTrue(s().isStopped());
    }

    /** Next and previous at the ends of the list, per repeat mode. */
    @Test
    public void nextAndPreviousAtTheEnds() {
        open();
        tap(0);
        // With repeat off, previous on the first track and next on the last both stay put.
        click(R.id.prev);
        assertEquals(0, index());
        tap(4);
        click(R.id.next);
        assertEquals(4, index());
        // Repeat all wraps both ways: next from 4 gives 0 and previous from 0 gives 4.
        menu(R.id.repeat_mode_all);
        click(R.id.next);
        assertEquals(0, index());
        click(R.id.prev);
        assertEquals(4, index());
        // Under repeat one, next still moves on, here wrapping from 4 to 0, and keeps playing.
        menu(R.id.repeat_mode_single);
        click(R.id.next);
        assertEquals(0, index());
        assertTrue(s().isPlaying());
    }

    /** The shuffle order holds every track once, and next follows it to its end. */
    @Test
    public void shuffleOrderCoversEveryTrackOnce() {
        open();
        click(R.id.indicator_shuffle);
        // Copied before anything plays, so the order checked is the one set up when shuffle was
        // switched on.
        List<Integer> order = new ArrayList<>(s().getPlaylist().shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(order));
        // Starting at the order's first entry, five nexts visit the order in turn; the fifth, at
        // its end with repeat off, leaves the last entry current.
        tap(order.get(0));
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            played.add(index());
            click(R.id.next);
        }
        assertEquals(order, played);
        assertEquals((int) order.get(4), index());
    }

    /** Job 7. */
    @Test
    public void shareAndGoToCurrentTrack() {
        open();
        menu(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // With no track the share text names the screen's title; once a track plays it names the
        // track.
        assertEquals("Listening to Audio", send.getStringExtra(Intent.EXTRA_TEXT));
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    /** Job 13, and a paused player blinks on after the rotation. */
    @Test
    public void rotationRestoresTheTitleLine() {
        open();
        tap(0);
        click(R.id.pause);
        // The manager is reloading the playlist as the screen turns: the list it holds stays shown.
        a.getSharedPreferences("com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        // The list and the paused title must come back after recreate, and the blink starts again.
        recreate();
        assertEquals(5, ((RecyclerView) v(R.id.recycler)).getChildCount());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, v(R.id.play).getVisibility());
        clock(500);
        assertEquals(View.INVISIBLE, v(R.id.time_current).getVisibility());
    }

    /** A failing track shows its error and the next one plays; a whole failing list stops. */
    @Test
    public void failingTracks() {
        // Only the remote song's URL throws on setDataSource, so row 2 fails and row 3, the live
        // radio, plays in its place.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/audio/song.mp3"), new IOException());
        open();
        List<String> lines = new ArrayList<>();
        ((TextView) v(R.id.track_title)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int st, int c, int af) {
            }

            public void onTextChanged(CharSequence t, int st, int b, int c) {
            }

            public void afterTextChanged(Editable e) {
                lines.add(e.toString());
            }
        });
        tap(2);
        assertTrue(lines.toString(), lines.contains("Unable to play Remote song"));
        assertEquals("Live radio", text(R.id.track_title));
        assertEquals(3, index());
        assertTrue(s().isPlaying());

        // A null MediaInfo makes every track fail; with repeat all on, errorCount reaches 5, one
        // per row, and the service stops instead of going round again.
        ShadowMediaPlayer.setMediaInfoProvider(src -> null);
        menu(R.id.repeat_mode_all);
        tap(1);
        assertEquals(5, s().errorCount);
        assertTrue(s().isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    /** Job 14: AudioService's own actions. */
    @Test
    public void serviceActionsForOtherCallers() {
        open();
        // START alone leaves the service stopped; PLAY without extras starts track 0.
        startService("START");
        assertTrue(s().isStopped());
        startService("PLAY");
        assertEquals("Tone A", s().getNowPlayingText());
        startService("NEXT");
        assertEquals(1, index());
        startService("PREVIOUS");
        assertEquals(0, index());
        startService("PAUSE");
        assertTrue(s().isPaused());
        // PLAY after PAUSE resumes: 500 ms later the position is at least 500 past the paused one.
        int paused = s().getCurrentPosition();
        startService("PLAY");
        clock(500);
        assertTrue(s().getCurrentPosition() >= paused + 500);
        startService("STOP");
        assertTrue(s().isStopped());
    }

    /** Job 14: a PLAY naming another playlist waits for the manager to load it, then plays. */
    @Test
    public void playWaitsForItsPlaylistToLoad() {
        // The Other playlist is saved to o.json through the manager first, so the load intent
        // below has a file to read.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Other";
        builder.setTracks(new String[] {"tone_a.wav", "tone_b.wav"}, new String[] {"A", "B"}, null, null);
        Audio148100_PlaylistManager.setCurrentPlaylist(builder.build());
        host.app.startService(new Intent(Audio148100_PlaylistManager.ACTION_SAVE, null, host.app,
                Audio148100_PlaylistManager.class).putExtra(Audio148100_PlaylistManager.extra.FILENAME, "o.json"));
        host.run();
        Intent load = Audio148100_PlaylistManager.createLoadIntent(host.app, "o.json");
        // PLAY names a playlist the service does not hold and carries the intent that loads it; by
        // the time run() returns, the service has Other and plays its track 1, titled B.
        startService(new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "Other")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("Other", s().getPlaylist().id);
        assertTrue(s().isPlaying());
        assertEquals("B", s().getNowPlayingText());
    }

    /**
     * Both overloads start AudioService and run the host before returning.
     */
    private void startService(String action) {
        startService(new Intent(ACTION + action, null, host.app, AudioService.class));
    }

    private void startService(Intent intent) {
        host.app.startService(intent);
        host.run();
    }
}
