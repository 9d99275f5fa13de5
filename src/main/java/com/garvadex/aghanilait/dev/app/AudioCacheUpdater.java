package com.garvadex.aghanilait.dev.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded track in the cache map of another cache file and saves that map, in the
 * foreground. The outcome is broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.garvadex.aghanilait.dev.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.garvadex.aghanilait.dev.app.extra.";
    /**
     * The signal of the current update; onDestroy cancels it.
     */
    private volatile CancelSignal cancelSignal;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) cancelSignal.cancel();
        super.onDestroy();
    }

    /**
     * Uses the registered map of AUDIO_CACHE_FILENAME, else the one loaded from that file, else a
     * new one, and registers it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        boolean saved = false;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            CancelSignal signal = cancelSignal = new CancelSignalImpl();
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(this, fileName, signal);
                    } catch (FileNotFoundException e) {
                        // A new map
                    }
                    // A map whose loading was cancelled is not registered.
                    if (!signal.isCancelled()) AudioCacheService.registerMap(fileName, map);
                }
                if (!signal.isCancelled()) {
                    map.setFileName(key, new File(path).getName());
                    map.setPinned(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    saved = map.save(this, fileName, signal);
                }
                result = saved ? "SAVED" : signal.isCancelled() ? "CANCELLED" : "ERROR";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garvadex.aghanilait.dev.app.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
                        .putExtra(EXTRA + "KEY", key).putExtra(EXTRA + "PATH", path));
    }
}
