/*
 * Checks the sound choices on a track row's menu: making the track the ringtone, notification or
 * alarm sound, sharing it, and the cases the screen refuses. Each test picks a row and a menu
 * group through select. It then reads the outcome from Robolectric's shadows: the file copied into
 * the public folder, the MediaStore insert naming that file, and the default uri held in the
 * settings. Setup mounts external storage and grants the storage permission before launching, so
 * tests that need a refusal take these away again; tearDown must destroy the screen afterwards.
 */
package com.garvadex.aghanilait.dev.app;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class RingtoneTest {
    /**
     * Gives the tests the application, the activity controller, row menu items and run(); a new
     * one is made for every test.
     */
    private Host host;
    private Audio148100 activity;

    @Before
    public void setUp() {
        // Robolectric's fake media provider refuses a row naming its own file; without it the resolver
        // records the insert and answers a uri.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The copy needs mounted storage; liveStreamAndMissingStorageAreRefused unmounts it to get
        // the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Granted before launch so a plain choice needs no prompt; storagePermissionIsAskedFirst
        // denies it again.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch();
    }

    @After
    public void tearDown() {
        // Until then the screen stays in the LocalBroadcastManager, which outlives the test.
        host.controller.pause().stop().destroy();
    }

    /**
     * Picks the context menu entry of a group on a row, then runs the host so the copy and the
     * settings change finish before any assert; in these tests groups 1 to 3 are ringtone,
     * notification and alarm, and group 4 shares.
     */
    private void select(int row, int group) {
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, host.rowMenuItem(row, group));
        host.run();
    }

    /** Android asks the app op whether the app may write the system settings. */
    private void writeSettings(int mode) {
        // MODE_ERRORED makes the screen send the user to the system screen first; MODE_ALLOWED
        // lets the choice go through.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Row 0 is the bundled asset tone_a.wav, so its bytes are what the copy must hold.
     */
    private void assertSound(int insert, int type, String folder) throws Exception {
        assertSound(insert, type, folder, "tone_a.wav", Files.readAllBytes(Paths.get("src/main/assets/audio/tone_a.wav")));
    }

    /** The track's copy in the folder is the MediaStore row of the given insert, the type's default sound. */
    private void assertSound(int insert, int type, String folder, String name, byte[] bytes) throws Exception {
        // The copy keeps the track's file name inside the type's public folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // The insert's DATA column must name that very file, so the MediaStore row points at the
        // copy.
        assertEquals(file.getPath(), shadowOf(host.app.getContentResolver()).getInsertStatements().get(insert)
                .getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // Row ids follow insert order from 1: insert 0 must give the content uri plus /1, and
        // insert 2 gives /3.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(file.getPath()) + "/" + (insert + 1),
                String.valueOf(getActualDefaultRingtoneUri(host.app, type)));
    }

    @Test
    public void eachChoiceMakesTheTrackThatDefaultSound() throws Exception {
        // The arrays line up by index with menu groups 1, 2 and 3; each pass adds one insert, so
        // pass i checks insert i.
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            select(0, i + 1);
            assertSound(i, types[i], folders[i]);
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Group 2 is the notification choice; with the op refused a dialog comes up first, and its
        // positive button leads to the system screen.
        select(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // Nothing is set before the result comes back.
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
        // The op is allowed before the result is delivered; the screen then carries out the same
        // notification choice as insert 0.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertSound(0, TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void storagePermissionIsAskedFirst() throws Exception {
        // Without the permission the alarm choice asks for it instead of copying.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting and then delivering the result lets the waiting alarm choice go on to insert 0.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSound(0, TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void remoteTrackIsDownloaded() throws Exception {
        byte[] body = "ID3 remote song".getBytes("UTF-8");
        // The local server sends the body as the remote row's file; select sits inside try so the
        // server stops even if it throws, and the copy must be done by the time select returns,
        // since the check comes after the stop.
        HttpServer server = Host.startServer(exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            select(2, 1);
        } finally {
            Host.stopServer(server);
        }
        // The copy is named after the remote file and holds exactly the served bytes.
        assertSound(0, TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "song.mp3", body);
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() {
        // Row 3 is the live stream, which has no file to copy.
        select(3, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(0, 2);
        assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
        // Neither refusal may reach the content resolver.
        assertEquals(0, shadowOf(host.app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void shareOneTrack() {
        // Group 4 shares just that row's track, named in the text.
        select(0, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Tone A", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
