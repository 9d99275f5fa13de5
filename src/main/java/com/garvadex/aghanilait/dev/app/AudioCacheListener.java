package com.garvadex.aghanilait.dev.app;

/**
 * The type of the screen's cacheListener field.
 */
public interface AudioCacheListener {
}
