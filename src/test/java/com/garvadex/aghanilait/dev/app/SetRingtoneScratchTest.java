package com.garvadex.aghanilait.dev.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneScratchTest {
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's FakeMediaProvider refuses _data (scoped storage); without it the shadow
        // resolver records the insert and answers a uri.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent run(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Tone", null, AudioItem.Type.AUDIO));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "audio");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        return received.get(0);
    }

    private void assertSet(String uri, int type, String directory, byte[] expected) throws Exception {
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, run(uri, type).getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), "tone_a.wav");
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(set);
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(file.getPath()) + "/1", set.toString());
        assertEquals(file.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    private static byte[] asset() throws Exception {
        return Files.readAllBytes(Paths.get("src/main/assets/audio/tone_a.wav"));
    }

    @Test
    public void assetBecomesRingtone() throws Exception {
        assertSet("tone_a.wav", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void assetBecomesNotificationSound() throws Exception {
        assertSet("tone_a.wav", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, asset());
    }

    @Test
    public void assetBecomesAlarmSound() throws Exception {
        assertSet("tone_a.wav", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset());
    }

    @Test
    public void remoteTrackIsDownloaded() throws Exception {
        byte[] body = "RIFF remote tone".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/tone_a.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/tone_a.wav";
            assertSet(uri, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, body);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetReportsError() {
        Intent result = run("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        assertNotNull(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
