/*
 * Keeps an in-memory audio cache map for the current cache file and coordinates four worker
 * services: FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver read and write maps
 * by file name, and AudioCacheUpdater records downloads that belong to another file's map.
 * Requests arrive through onStartCommand or direct calls over the binder, and results come back as
 * local broadcasts handled by four inner receivers. The receivers update item status in cacheMap,
 * track pending URLs and a count of active downloads, and re-announce results as AudioCache
 * broadcasts. The service stays in the foreground while downloads run, and when the count drops to
 * zero it saves the map if it changed since the last save. A static registry keyed by cache file
 * name lets the static helpers and the worker services reach the same map objects.
 */
package com.garvadex.aghanilait.dev.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works on one current map, cacheMap, which belongs to currentFileName. The receivers exist only
 * between onCreate and onDestroy, so worker results that arrive outside that window are not
 * handled.
 */
public class AudioCacheService extends Service implements PlaylistLoadTask {
    /**
     * Shared by every instance and by the static helpers, and created lazily in registerMap. It is
     * a ConcurrentHashMap, which rejects null values, so registerMap removes the entry instead of
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file that cacheMap belongs to. download() sends it to the downloader as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares it with that extra to tell whether
     * a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Name of the file AudioCacheSaver is writing, or empty when idle (onCreate sets it to "").
     * Only saver broadcasts naming this file are acted on, and startSaving will not start a second
     * save of the same name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the file AudioCacheLoader is reading, or empty when idle. loadFile uses it to skip a
     * duplicate request for a load already in flight.
     */
    private String loadingFileName;
    /**
     * A file whose load waits for the current save to finish. AudioCacheSaverReceiver starts it
     * after any save outcome, and loadFile clears it once its load has started.
     */
    private String pendingFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener that receives each item status change after the broadcast. When it
     * is null, changes are only broadcast.
     */
    private ItemListener statusListener;
    /**
     * URLs handed to the downloader that have not finished. The set is reset to null whenever it
     * empties, so every reader goes through isPending, which treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by download(). Every finish, cancel or error path decrements it and
     * clamps it at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Set only when a SAVED result arrives for savingFileName. A cancelled or failed save leaves
     * it unchanged, so the map still counts as changed and the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and on each completed load or merge. isChangedSinceSave
     * compares it with lastSaveTime. Both start at 0, so nothing counts as changed before the
     * first event.
     */
    private long lastEventTime;

    /**
     * Handles FileDownloader results. A result is handled when it was started for the current file
     * (isPlaylistItem) or its URL is already an item of cacheMap. DOWNLOADED is the exception: its
     * second half also forwards results that belong to other files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.AUDIO_CACHE_FILENAME");
            // A null extra counts as "not the current file", so such a result is handled only if
            // its URL is already an item of cacheMap.
            boolean isPlaylistItem = cacheFile != null && cacheFile.equals(currentFileName);
            if ("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isPlaylistItem || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // download() has already added the URL. The set ignores duplicates, so this
                    // only matters for downloads started elsewhere for an item of this map.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = false;
                    if (isPlaylistItem || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH");
                        // The item is pinned before the status change, so listeners that react to
                        // DOWNLOADED already see it pinned.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY", false)) {
                            // The autoplay intent is fired as soon as the file is downloaded. If
                            // its sender has cancelled it, the exception is swallowed and
                            // bookkeeping continues.
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // This must be read before the URL is removed from pendingDownloads below.
                        // Afterwards isPending would return false, and activeDownloads would never
                        // be decremented for this download.
                        isPending = isPlaylistItem || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            // Clamping covers more completions than starts, for example results
                            // for downloads that were not counted. The last running download
                            // triggers the save and removes the foreground notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs when the download was tagged with another cache file, even if the URL
                    // is also an item of the current map. The result is then recorded in that
                    // other file's map through AudioCacheUpdater. The pending entry was already
                    // removed above in that case, so AudioCacheUpdaterReceiver will not decrement
                    // the counter a second time.
                    if (!isPlaylistItem) {
                        final String toPath = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH");
                        if (cacheFile != null && !cacheFile.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.garvadex.aghanilait.dev.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast, including the autoplay flag
                            // and intent, are copied first. The three puts below then overwrite
                            // the cache file, key and path with the values checked above.
                            if (intent != null) serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isPlaylistItem || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.garvadex.aghanilait.dev.app.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.garvadex.aghanilait.dev.app.extra.TOTAL_BYTES", 0L);
                    // Percent done is computed in long arithmetic before the cast. For example,
                    // 2,500,000 of 10,000,000 bytes gives 100 * 2,500,000 / 10,000,000 = 25. The
                    // totalBytes > 0 test avoids dividing by zero when the size is unknown.
                    if (totalBytes > 0) cacheMap.setProgress(fromUri, (int) (100 * progressBytes / totalBytes));
                    final String toPath = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH");
                    String displayName = toPath != null ? extractFileName(toPath) : "";
                    // The shared builder is updated in place, so the latest progress replaces the
                    // earlier text and bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id as startForeground in download(), so it replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPlaylistItem || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Only a download this service counted is uncounted. A cancel for an item
                        // that was never pending changes its status but leaves activeDownloads
                        // alone.
                        if (isPlaylistItem || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPlaylistItem || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.ERROR_MESSAGE");
                        // With a message, the error text goes out in the FILE extra. Without one,
                        // broadcastError sends FILE as an empty string.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        } else broadcastError();
                        if (isPlaylistItem || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome is accepted only for the file named in
     * savingFileName, so results of an earlier save that a newer startSaving replaced are ignored.
     * All three outcomes clear savingFileName and then start any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvadex.aghanilait.dev.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward. That is what makes
                    // isChangedSinceSave false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(cacheFile);
                    savingFileName = "";
                    // The deferred load is started only after the save is done, and
                    // pendingFileName is cleared before loadFile is called.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        String fileName = pendingFileName;
                        pendingFileName = "";
                        loadFile(fileName);
                    }
                }
            }
            if ("com.garvadex.aghanilait.dev.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFileName)) {
                    broadcastCancelled(cacheFile);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        String fileName = pendingFileName;
                        pendingFileName = "";
                        loadFile(fileName);
                    }
                }
            }
            if ("com.garvadex.aghanilait.dev.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        String fileName = pendingFileName;
                        pendingFileName = "";
                        loadFile(fileName);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED for the current file adopts the loaded map.
     * With the MERGE_AND_DELETE flag, the loaded map absorbs the current one and its source file
     * is deleted. A plain LOADED for any other file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
                if (cacheFile != null && cacheFile.length() > 0) {
                    // The loaded map is looked up in the registry under its own name. If it is not
                    // there, nothing is merged or broadcast.
                    if (intent.getBooleanExtra("com.garvadex.aghanilait.dev.app.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // Skipped for the current file, which would otherwise delete the file
                        // backing cacheMap.
                        if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(cacheFile);
                            if (map != null) {
                                map.mapListener = mapListener;
                                map.itemListener = itemStatusListener;
                                // The current map is merged into the loaded one. The loaded map
                                // then becomes cacheMap and is registered under currentFileName,
                                // so the current name now points at the merged result.
                                if (map != cacheMap && cacheMap != null) map.merge(cacheMap);
                                cacheMap = map;
                                registerMap(currentFileName, cacheMap);
                                File file = getFileStreamPath(cacheFile);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The source file is deleted in the background. The result
                                    // does not matter here, because the file is marked as not
                                    // found and removed from the registry right after.
                                    DeleteFileTask task = new DeleteFileTask(
                                            new DeleteFileTask.DeleteCallback() {
                                                @Override
                                                public final void deleted(boolean success) {
                                                    // Nothing to do here
                                                }
                                            }
                                    );
                                    task.execute(filePath);
                                }
                                // Recording the file as not found keeps isLoaded true for it after
                                // its registry entry is removed on the next lines.
                                markNotFound(AudioCacheService.this, cacheFile);
                                if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(cacheFile);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping the event time makes isChangedSinceSave true, so the
                            // saveIfChanged call below actually starts a save.
                            lastEventTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFile);
                            // The source file is gone, so the merged map is saved at once.
                            saveIfChanged();
                        }
                    } else if (cacheFile.equals(currentFileName)) {
                        // Called while loadingFileName still names this file. If no map is
                        // registered, switchToFile calls loadFile, which then sees the same name
                        // and starts no second load. loadingFileName is cleared only after this
                        // call.
                        switchToFile(cacheFile, true);
                        if (cacheFile.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastEventTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFile);
                        loadingFileName = "";
                    }
                }
            } else if ("com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(loadingFileName)) {
                    broadcastCancelled(cacheFile);
                    loadingFileName = "";
                }
            } else if ("com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
                // A missing merge source is only recorded as not found, and loadingFileName is
                // left untouched. For the load in flight, the failure is reported as a generic
                // error.
                if (intent.getBooleanExtra("com.garvadex.aghanilait.dev.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFile);
                } else if (cacheFile != null && cacheFile.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
                // Errors while loading a merge source are dropped. Only the load in flight reports
                // an error and clears loadingFileName.
                if (!intent.getBooleanExtra("com.garvadex.aghanilait.dev.app.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFile != null && cacheFile.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which follow the SET_DOWNLOADED requests sent by
     * FileDownloaderReceiver for downloads tagged with another cache file. They complete the
     * download bookkeeping that FileDownloaderReceiver skipped for URLs that are not items of the
     * current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvadex.aghanilait.dev.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.PATH");
                    if (intent.getBooleanExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // A URL that is still pending was not an item of cacheMap when DOWNLOADED
                    // arrived, so its count is released here. Otherwise the downloaded broadcast
                    // goes out without touching the counter.
                    boolean isPending = isPending(url);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(url, path);
                }
            } else if ("com.garvadex.aghanilait.dev.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.KEY");
                // Only pending URLs are uncounted. A cancel for a URL whose download was already
                // settled has no effect.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.garvadex.aghanilait.dev.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Compares wall-clock stamps. For example, an event at 1,000 ms after a save at 900 ms means
     * changed. An event in the same millisecond as the save counts as unchanged.
     */
    private boolean isChangedSinceSave() {
        return lastEventTime > lastSaveTime;
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver, which receives only
     * that name. A save of a different name while one is running replaces savingFileName, so the
     * earlier save's result is later ignored.
     */
    private void startSaving(String cacheFile, AudioCacheMap map) {
        if (cacheFile != null && cacheFile.length() > 0 && map != null
                && !cacheFile.equals(savingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(cacheFile, map);
            serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME", cacheFile);
            savingFileName = cacheFile;
            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or
     * handed to FileDownloader. Returns false when there is no map, the name is empty, or the
     * cache is unavailable.
     */
    public final boolean download(String fileNameInCache, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Calling this again while the download runs does nothing, so one URL is never downloaded
        // or counted twice at the same time.
        if (isPending(fileNameInCache)) return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && fileNameInCache != null && fileNameInCache.length() > 0) {
            if (!overwrite && cacheMap.isCached(fileNameInCache)) {
                String filePath = cacheMap.getPath(fileNameInCache);
                // A cache entry whose file has vanished falls through and is downloaded again.
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fileNameInCache, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fileNameInCache, filePath);
                    return true;
                }
            }
            if (CachePrefs.isCacheAvailable()) {
                cacheMap.setStatus(fileNameInCache, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name must be stored before getPath is read below, because TO_PATH is
                // derived from it.
                String fileName = cacheMap.createFileName(fileNameInCache);
                cacheMap.setFileName(fileNameInCache, fileName);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI", fileNameInCache);
                serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH", cacheMap.getPath(fileNameInCache));
                serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY", autoPlay);
                // Tags the download with the current file, so FileDownloaderReceiver can match the
                // result to this map even after a switch to another file.
                serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
                serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.garvadex.aghanilait.dev.app.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Only a download handed to the downloader is counted and shown in the foreground.
                activeDownloads++;
                // The foreground notification is posted before the downloader starts. It is posted
                // again for each new download, with empty text until progress arrives.
                startForeground(R.id.audio_download_notification, notification);
                startService(serviceIntent);
                // Added after startService. Because this runs on the calling thread before any
                // result can be handled, the DOWNLOADED handling still finds the URL pending.
                addPendingDownload(fileNameInCache);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * A null map unregisters the name. A null or empty name is ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) cacheMaps.put(fileName, map);
            else cacheMaps.remove(fileName);
        }
    }

    /**
     * Makes fileName current. A registered map is adopted, and with remapPins the previous map is
     * merged into it first. Without one, an empty map is registered and a load is requested, and
     * the LOADED result calls this method again to merge. The previous map is not merged in that
     * empty case. currentFileName is set last.
     */
    final void switchToFile(String fileName, boolean remapPins) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemStatusListener;
            registerMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            map.mapListener = mapListener;
            map.itemListener = itemStatusListener;
            if (remapPins && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * A repeated request for the file already loading is dropped. Requests for a different file
     * replace loadingFileName, so results for the earlier file no longer match.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(serviceIntent);
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Every item status change counts as a modification: it stamps lastEventTime so the next
     * saveIfChanged saves. It then broadcasts the change and forwards it to statusListener.
     */
    private ItemListener itemStatusListener = new ItemListener() {
        @Override
        public final void onStatusChanged(String fileNameInPlaylist, CacheItem.Status status) {
            lastEventTime = System.currentTimeMillis();
            broadcastStatusChange(fileNameInPlaylist, status);
            if (statusListener != null)
                statusListener.onStatusChanged(fileNameInPlaylist, status);
        }
    };

    /**
     * Reports each file deletion done by a map, as a DELETED broadcast on success or as an error
     * message with the path on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in the order they are declared, so mapListener above is already set
     * when this map is built. itemListener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Null until onCreate. Every broadcast method and every receiver registration depends on it.
     */
    LocalBroadcastManager broadcaster;

    final void broadcastSaved(String fromFile) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.SAVED");
        // Each AudioCache broadcast carries the DEFAULT category. A receiving filter must list
        // that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME", fromFile);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fromFile) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME", fromFile);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. Receivers tell it apart from
     * broadcastErrorMessage by those extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, FILE here carries the item key and the text goes in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fromFile) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME", fromFile);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces that a URL started downloading to the given path, in the same extras that the
     * downloader broadcast uses.
     */
    final void broadcastDownloading(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI", fromUrl);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI", fromUrl);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADING and DOWNLOADED when download() finds the file already on disk,
     * so listeners can play it at once.
     */
    final void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI", fromUrl);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI", uri);
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.garvadex.aghanilait.dev.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, as text.
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.STATUS", status.name());
        intent.putExtra("com.garvadex.aghanilait.dev.app.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * broadcaster must be set first, because the receivers below register with it. Each receiver
     * is registered only if it is not already present, and the saving and loading names are reset
     * to empty alongside.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and a foreground notification on those
        // versions must use a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // The shared DEFAULT_MAP is never used as the working map. A fresh map is made so item
        // changes stay in this service's own instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvadex.aghanilait.dev.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvadex.aghanilait.dev.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvadex.aghanilait.dev.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvadex.aghanilait.dev.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvadex.aghanilait.dev.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvadex.aghanilait.dev.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvadex.aghanilait.dev.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvadex.aghanilait.dev.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * no file name is given. SET_ITEM and unknown actions do nothing. START_NOT_STICKY tells the
     * system not to restart the service after it is killed unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.garvadex.aghanilait.dev.app.AudioCache.action.START")) {
            // Only starts the service
        } else if ("com.garvadex.aghanilait.dev.app.AudioCache.action.SAVE_CACHE".equals(action)) {
            String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
            if ((cacheFile == null || cacheFile.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) cacheFile = currentFileName;
            // With ONLY_IF_CHANGED, the save is skipped when no status change happened since the
            // last successful save.
            if (!intent.getBooleanExtra("com.garvadex.aghanilait.dev.app.extra.ONLY_IF_CHANGED", false)
                    || isChangedSinceSave()) saveCache(cacheFile);
        } else if ("com.garvadex.aghanilait.dev.app.AudioCache.action.LOAD_CACHE".equals(action)) {
            String cacheFile = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FILENAME");
            if ((cacheFile == null || cacheFile.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) cacheFile = currentFileName;
            loadFile(cacheFile);
        } else if (!"com.garvadex.aghanilait.dev.app.AudioCache.action.SET_ITEM".equals(action)) {
            if ("com.garvadex.aghanilait.dev.app.AudioCache.action.DOWNLOAD".equals(action)) {
                String uri = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.garvadex.aghanilait.dev.app.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.garvadex.aghanilait.dev.app.extra.AUTOPLAY_INTENT");
                download(uri, overwrite, autoPlay, pendingIntent);
            } else if ("com.garvadex.aghanilait.dev.app.AudioCache.action.DELETE".equals(action)) {
                String uri = intent.getStringExtra("com.garvadex.aghanilait.dev.app.extra.FROM_URI");
                deleteCachedFile(uri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current map under the current name, and only after a change. An empty
     * currentFileName makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under any name. If that name differs from currentFileName, the
     * registry then holds the same map under both names.
     */
    final void saveCache(String cacheFile) {
        startSaving(cacheFile, cacheMap);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind, wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save. Results arriving after this point are
        // not handled, and the final save's result is not tracked.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs while cacheMap is still set. The save request goes to AudioCacheSaver as a
        // separate service, so it can go on after this service is gone.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        // After this, cacheMap is null. Every public accessor below checks for null and returns a
        // default.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Built once and reused for the foreground notification and all progress updates.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    // Returns the part of the path after the last '/' (or '\' if there is none)
    private static String extractFileName(String path) {
        if (path == null) {
            return "";
        }
        // For example, "/music/a/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", a path
        // with no separator is returned unchanged, and a trailing separator gives "".
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    private void addPendingDownload(String url) {
        // The set is created on the first add. ArraySet ignores duplicate URLs.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    final boolean isPending(String url) {
        // Null-safe on both sides. A null URL is never pending.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Queues a plain download: no overwrite, no autoplay.
     */
    public final boolean queueDownload(String fileName) {
        return download(fileName, false, false, null);
    }

    /**
     * Returns true when the item is cached and the cache is available, whether or not anything is
     * deleted. An existing file is removed in the background and the item is unpinned when that
     * succeeds. A file already missing only resets the item at once.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0
                && CachePrefs.isCacheAvailable() && cacheMap.isCached(fileName)) {
            final String path = cacheMap.getPath(fileName);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The service may be destroyed, and cacheMap cleared, before the task ends.
                    final AudioCacheMap map = cacheMap;
                    DeleteFileTask task = new DeleteFileTask(
                            new DeleteFileTask.DeleteCallback() {
                                @Override
                                public final void deleted(boolean success) {
                                    if (success) {
                                        map.setPinned(fileName, false);
                                        map.setStatus(fileName, CacheItem.Status.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    task.execute(path);
                } else {
                    // The file is already gone, so only the item state is reset, synchronously and
                    // with no DELETED broadcast.
                    cacheMap.setPinned(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }
                return true;
            }
            // A cached item with no path still reports true, without changing anything.
            return true;
        }
        return false;
    }

    /**
     * This and the accessors below forward to cacheMap. When it is null, which happens after
     * onDestroy, they do nothing or return an empty item, false or "".
     */
    public final void setItemPinned(String fileNameInPlaylist, boolean pin) {
        if (cacheMap != null) cacheMap.setPinned(fileNameInPlaylist, pin);
    }

    public final void setItemProgress(String fileNameInPlaylist, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fileNameInPlaylist, progress);
    }

    public final void setItemStatus(String fileNameInPlaylist, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(fileNameInPlaylist, status);
    }

    public final CacheItem getItem(String fileNameInPlaylist) {
        if (cacheMap != null) return cacheMap.getItem(fileNameInPlaylist);
        return CacheItem.empty();
    }

    public final boolean hasItem(String fileNameInPlaylist) {
        if (cacheMap != null) return cacheMap.hasItem(fileNameInPlaylist);
        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) return cacheMap.isCached(url);
        return false;
    }

    public final String getItemPath(String fileNameInPlaylist) {
        if (cacheMap != null) return cacheMap.getPath(fileNameInPlaylist);
        return "";
    }

    /**
     * Whether a map is registered under the file name, or the file is known not to exist.
     */
    static boolean isLoaded(Context ctx, String fileName) {
        // The not-found marker is set for merge sources, so a file merged and deleted still counts
        // as loaded after its registry entry is gone.
        return getCacheMap(fileName) != null || isNotFound(ctx, fileName);
    }

    public final String getFilePath(String fileName) {
        // Resolves against the directory of the shared DEFAULT_MAP, not the directory of the
        // current map.
        return new File(AudioCacheMap.DEFAULT_MAP.getDirectory(), fileName).getPath();
    }

    public final void setPlaybackPosition(String url, int position) {
        if (cacheMap != null) cacheMap.setPosition(url, position);
    }

    /**
     * Looks up the boolean "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. For example, "list.json" is stored as "notfound_list.json", and a missing key
     * counts as false.
     */
    static boolean isNotFound(Context ctx, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so isNotFound sees the mark straight away.
     */
    private static void markNotFound(Context ctx, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }
}
