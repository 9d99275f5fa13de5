/*
 * Handles each request on IntentService's worker thread. It copies the track into the public
 * folder for its sound type, inserts a MediaStore row flagged for that type, and makes the row the
 * default sound. The outcome is sent as a local broadcast, either BROADCAST_RINGTONE_SET or
 * BROADCAST_ERROR carrying the exception text. open picks the copy's source in a fixed order:
 * asset, cached file from the shared AudioCacheMap, remote URL, absolute path, and last a content
 * URI.
 */
package com.garvadex.aghanilait.dev.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder of a sound type, adds the copy to the MediaStore and makes
 * it the default sound of that type. The outcome goes out as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.garvadex.aghanilait.dev.app.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.garvadex.aghanilait.dev.app.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.garvadex.aghanilait.dev.app.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.garvadex.aghanilait.dev.app.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.garvadex.aghanilait.dev.app.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.garvadex.aghanilait.dev.app.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // When the type extra is absent, the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
            String name = file.getName();
            // The extension after the last dot is lowercased, so "Song.MP3" gives "mp3"; a name
            // without a dot is looked up whole.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Each of the three flags is true only for its own type, so at most one is set.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            // A refused insert becomes an IOException so that it goes out as the error broadcast.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file.getPath());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Every category of an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT in theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track, named after the last segment of its address, into the type's folder.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders, and every other value goes to the
        // ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked, so a folder that can't be made surfaces as an
        // IOException when FileOutputStream opens the file.
        dir.mkdirs();
        // The file is named after the address's last path segment, and an existing file of that
        // name is truncated and overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // try-with-resources closes both streams, even when the copy fails partway.
        try (InputStream in = open(item, folder, AudioCacheMap.getShared()); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * The order matters: an asset never consults the cache, and a cached remote track is read from
     * disk instead of being fetched again.
     */
    private InputStream open(AudioItem item, String folder, AudioCacheMap cacheMap) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the given folder, as "folder/uri".
            return getAssets().open(folder + "/" + item.uri);
        }
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            return new FileInputStream(cacheMap.getPath(item.uri));
        }
        if (item.isRemote()) {
            return new URL(item.uri).openConnection().getInputStream();
        }
        // A leading slash marks a file path; any other address is opened through the content
        // resolver.
        return item.uri.startsWith("/") ? new FileInputStream(item.uri)
                : getContentResolver().openInputStream(Uri.parse(item.uri));
    }
}
