package com.garvadex.aghanilait.dev.app;

import android.os.Environment;

public final class CachePrefs {
    private CachePrefs() {
    }

    /**
     * Whether the external storage that holds the cache folder is mounted writable.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloads left queued resume. No settings screen keeps this setting, so it is on.
     */
    public static boolean isAutoCacheEnabled() {
        return true;
    }
}
