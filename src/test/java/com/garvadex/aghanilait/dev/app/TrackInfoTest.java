/*
 * Tests the track info dialog that row menu group 6 opens, for an asset, a remote file and a live
 * stream. Tags come from ShadowMediaMetadataRetriever, and the stream's statistics come from a
 * local HttpServer. The server logs each /7.html request and can hold its reply until release is
 * counted down. texts() reads whichever dialog is shown, so tests run the host before reading it.
 * The tests pin down how the statistics page is parsed, that a failed page is not fetched twice,
 * that cancelling stops the lookup, and that the dialog returns after a rotation.
 */
package com.garvadex.aghanilait.dev.app;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class TrackInfoTest {
    /**
     * Seven comma fields; the last, the song title, keeps its own comma, and in STREAM the numbers
     * show as 5 listeners, 4 unique, peak 9, maximum 100 and 128 kbps.
     */
    private static final String PAGE = "<html><body>5,1,9,100,4,128,Song, with comma</body></html>";
    /**
     * The dialog texts PAGE must produce, in texts() order; artist, album and year are hidden.
     */
    private static final String[] STREAM = {"Live radio\n\nSong, with comma", null, null, null,
            "The stream is online.\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBit rate: 128 kbps",
            "A live stream"};
    /**
     * Written from server threads and read by the test, hence a concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds a waiting reply until counted down once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private Audio148100 activity;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new Host();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        // Until then the screen stays in the LocalBroadcastManager, which outlives the test.
        host.controller.pause().stop().destroy();
        // Counted down before the server stops, so a reply still held by a test that never
        // released it can finish.
        release.countDown();
        if (server != null) {
            Host.stopServer(server);
        }
    }

    /** Serves the stream's statistics page (null: 404), once release is counted down. */
    private void serve(String page, boolean wait) throws Exception {
        server = Host.startServer(exchange -> {
            String uri = exchange.getRequestURI().toString();
            // Only statistics page requests are counted, each logged with its User-Agent.
            if (uri.endsWith("/7.html")) {
                requests.add(uri + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            try {
                if (wait) {
                    release.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = (page != null && uri.endsWith("/7.html")) ? page.getBytes("UTF-8") : new byte[0];
            // An empty body answers 404 with length -1, which HttpServer sends as no body; a null
            // page or any other path gets this.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Does not run the host, so cancellingTheWaitCancelsTheLookup can act while the lookup is
     * still pending.
     */
    private void select(int row, int group) {
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, host.rowMenuItem(row, group));
    }

    /** The shown track info dialog's texts: title, artist, album, year, stream, description (null: hidden). */
    private static String[] texts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) dialog.findViewById(ids[i]);
            // A view that is not visible gives null, so expected arrays mark hidden fields with
            // null.
            texts[i] = (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
        }
        return texts;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The task reads the asset's range of the package file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform turns the asset's file descriptor into "asset@" plus its start offset, the
        // same key the metadata is stored under.
        DataSource source = DataSource.toDataSource("asset@"
                + activity.getAssets().openFd("audio/tone_a.wav").getStartOffset());
        int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR,
                METADATA_KEY_MIMETYPE, METADATA_KEY_DURATION, METADATA_KEY_BITRATE};
        // 61500 ms shows as 1:01 and 705600 bit/s as 705 kbps; the stream line stays hidden.
        String[] values = {"A440", "Tester", "Tones", "2024", "audio/x-wav", "61500", "705600"};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
        select(0, 6);
        host.run();
        assertArrayEquals(new String[] {"A440", "Tester", "Tones", "2024", null, "audio/x-wav, 1:01, 705 kbps"}, texts());
    }

    @Test
    public void remoteTrackShowsItsTagsAndItsOwnDescription() {
        String song = "http://example.com/audio/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_TITLE, "Song tag");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Singer");
        // Row 2 is the remote song; its description comes from the track, not the tags, and the
        // untagged album and year stay hidden.
        select(2, 6);
        host.run();
        assertArrayEquals(new String[] {"Song tag", "Singer", null, null, null, "An audio file on a web server"}, texts());
    }

    @Test
    public void liveStreamShowsItsStatisticsPage() throws Exception {
        serve(PAGE, false);
        select(3, 6);
        host.run();
        assertArrayEquals(STREAM, texts());
        assertEquals(1, requests.size());
        // Exactly one request, to port 8000 of the stream's host, with a browser-style agent.
        assertTrue(requests.get(0), requests.get(0).startsWith("http://example.com:8000/7.html Mozilla/5.0 "));
    }

    @Test
    public void failedStreamPageIsNotAskedForAgain() throws Exception {
        // A null page makes the server answer 404, so only the track's own texts show.
        serve(null, false);
        String[] own = {"Live radio", null, null, null, null, "A live stream"};
        select(3, 6);
        host.run();
        assertArrayEquals(own, texts());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        select(3, 6);
        host.run();
        assertArrayEquals(own, texts());
        // The second opening shows the same texts without a second request.
        assertEquals(1, requests.size());
    }

    @Test
    public void malformedPageIsNoMetadata() {
        // A field that is not a number, or too few fields, both give the shared empty instance.
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("<html><body>5,1,9,100,4,fast,Song</body></html>"));
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("5,1,9"));
    }

    @Test
    public void cancellingTheWaitCancelsTheLookup() throws Exception {
        serve(PAGE, true);
        select(3, 6);
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The waiting dialog is cancelled while the server still holds its reply; releasing the
        // reply afterwards must not bring up the info dialog.
        waiting.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        host.run();
        assertSame(waiting, ShadowDialog.getLatestDialog());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void dialogComesBackAfterRotation() throws Exception {
        serve(PAGE, false);
        select(3, 6);
        host.run();
        int id = shadowOf(activity).getLastShownDialogId();
        host.controller.recreate();
        host.run();
        // Android shows the saved managed dialog again; Robolectric's ShadowActivity keeps none.
        host.controller.get().showDialog(id);
        assertArrayEquals(STREAM, texts());
        // The statistics come back after recreate without a second request.
        assertEquals(1, requests.size());
    }
}
