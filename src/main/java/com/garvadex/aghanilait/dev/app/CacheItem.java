package com.garvadex.aghanilait.dev.app;

/**
 * One entry of an AudioCacheMap: the cached file of a track and its download or play status.
 */
public class CacheItem {
    /**
     * The download states that AudioCacheService sets, and the play states that the screen's
     * CacheSyncTask sets. READY means not cached.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The file's name in the cache folder; empty when there is none.
     */
    public String fileName = "";
    public Status status = Status.READY;
    /**
     * Whether its file is saved.
     */
    public boolean pinned;
    public int progress;
    /**
     * The stored playback position, in milliseconds.
     */
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
