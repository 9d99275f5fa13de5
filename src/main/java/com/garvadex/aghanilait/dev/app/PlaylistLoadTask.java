package com.garvadex.aghanilait.dev.app;

/**
 * Implemented by AudioCacheService.
 */
public interface PlaylistLoadTask {
}
