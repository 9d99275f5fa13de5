package com.garvadex.aghanilait.dev.app;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps track addresses to their CacheItems. It is kept in a file of the app's private files, and
 * the cached audio files lie in a folder on external storage.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no listeners, for callers that need one before any is loaded.
     */
    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

    /**
     * The cache file that all screens share (Audio148100's CACHE_FILENAME).
     */
    static final String SHARED_FILENAME = "audio_cache.dat";

    public ItemListener itemListener;
    public MapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The shared map, once AudioCacheService has registered it; else null.
     */
    static AudioCacheMap getShared() {
        return AudioCacheService.getCacheMap(SHARED_FILENAME);
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() when the key has no entry.
     */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Whether the entry's file is saved under a file name.
     */
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.pinned && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * Returns the entry's file path in the cache folder, or "" when it has no file name.
     */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return (fileName != null && fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A file name unique to the address, keeping its extension: "http://a/b/song.mp3" gives the
     * address's MD5 digest in hex followed by ".mp3".
     */
    public String createFileName(String key) {
        String path = key;
        int end = path.length();
        for (char c : new char[] {'?', '#'}) {
            int index = path.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        path = path.substring(0, end);
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = (dot >= 0) ? last.substring(dot) : "";
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.append(extension).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setFileName(String key, String fileName) {
        getOrCreate(key).fileName = fileName;
    }

    /**
     * Adds the entry when missing, and tells itemListener of a change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = getOrCreate(key);
        if (item.status != status) {
            item.status = status;
            ItemListener listener = itemListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setPinned(String key, boolean pinned) {
        getOrCreate(key).pinned = pinned;
    }

    public void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    public void setPosition(String key, int position) {
        getOrCreate(key).position = position;
    }

    /**
     * Takes the entries of the other map that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        if (other != null && other != this) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the entries from the app's private file; FileNotFoundException when there is none. A
     * cancel stops the reading.
     */
    public void load(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            int count = in.readInt();
            for (int i = 0; i < count && !cancelSignal.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Invalid cache file " + fileName, e);
                }
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                item.position = in.readInt();
                items.put(key, item);
            }
        }
    }

    /**
     * Writes the entries to the app's private file. Returns false, leaving the file as it was,
     * when cancelled.
     */
    public boolean save(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
        Map<String, CacheItem> copy = new HashMap<>(items);
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (cancelSignal.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        }
        if (cancelSignal.isCancelled() || !temp.renameTo(file)) {
            temp.delete();
            return false;
        }
        return true;
    }
}
