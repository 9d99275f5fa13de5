/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Every step records a status both in a volatile
 * field and in a private preferences file. The static isExpanding-style helpers read that file
 * from any component, and the error and not-loaded broadcasts carry the latest status name. A
 * successful load or expand replaces the static currentPlaylist, which later expand and save
 * requests work from, so those need a load or a setCurrentPlaylist call first. Cancel requests are
 * caught in onStartCommand on the main thread and reach the worker through volatile flags and the
 * shared file and expander objects.
 */
package com.garvadex.aghanilait.dev.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio148100_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it is shared by every request and outlives each service instance; it is set by a
     * successful load or expand and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * The file object of the request in progress; volatile because onStartCommand and onDestroy
     * mark it cancelled on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never reset in this class, so once true it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, and onDestroy checks it to leave a running save alone.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio148100_PlaylistManager() {
        super("Audio148100_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is used
     * however old it is; an intent without this extra gets the one-day default read in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio148100_PlaylistManager.class);
        intent.putExtra(Audio148100_PlaylistManager.extra.FILENAME, filename);
        intent.putExtra(Audio148100_PlaylistManager.extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the named file into a new PlaylistFile, kept in the field so a cancel can reach it,
     * then wraps it in a Playlist unless it is stale. Returns null when the file was cancelled,
     * failed, stale, missing or unreadable, and only the last three set a status here. For
     * example, with maxAge 3000 and a file stamped 1000 read at now 5000, age is 4000 and the
     * result is STALE; a timestamp later than now gives a negative age, which is treated as stale
     * too.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        PlaylistManagerStatus errorStatus = null;

        try {
            // Taken before the file is read, so the time spent reading doesn't count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled()
                    && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                long age = now - playlistFile.timestamp;
                if (maxAge > 0
                        && (age < 0
                        || age > maxAge)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService learns of the new playlist before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {
            errorStatus = PlaylistManagerStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistManagerStatus.ERROR_LOADING;
        }

        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status the service last persisted through setStatus, so callers see progress
     * without a reference to the service; with no stored value the result is UNKNOWN.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null
                && sp.contains(preference.STATUS)) {
            String statusName = sp.getString(preference.STATUS, PlaylistManagerStatus.UNKNOWN.name());
            status = PlaylistManagerStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant above, so a receiver can
     * recognise all of them by prefix.
     */
    public static String getActionPrefix() {
        return "com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio148100_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a buffered data stream to a private app file of the given name,
     * and tracks progress in the PlaylistFile state: RUNNING, then COMPLETED or FAILED. A null
     * playlist or a null or empty name ends at ERROR_SAVING without opening any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);

        try {
            // Marked RUNNING before the stream opens, so a failure inside openFileOutput also
            // passes through the catch below and ends as FAILED.
            playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
            DataOutputStream dos = null;

            try {
                dos = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, MODE_PRIVATE)));
                playlistFile.write(dos);
                playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETED;
            } catch (IOException e) {
                playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                throw e;
            } finally {
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            // Reached only when the write, flush and close all succeeded; if any of them throws,
            // control goes straight to the outer catch.
            setStatus(PlaylistManagerStatus.SAVED);

            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(Audio148100_PlaylistManager.extra.FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the persisted copy match; commit
     * writes synchronously, so a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.garvadex.aghanilait.dev.app.Audio148100.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(preference.STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers set the failure status before
     * calling; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(extra.STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(extra.FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go by the persisted status rather than the field, so any component with a
     * Context can use them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate so it exists before any intent reaches onHandleIntent; every
        // broadcast in this class goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; for any other status a pending or running file
        // gets the same CANCELLED mark that a cancel request sets.
        if (status != PlaylistManagerStatus.SAVING) {
            if (playlistFile != null
                    && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                    || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // An expander still pending or running is stopped through its cancel method, whatever the
        // status.
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(Audio148100_PlaylistManager.extra.FILENAME);
                // Without the extra the max age defaults to 86400000 ms, one day; createLoadIntent
                // passes 0 to skip the check.
                long maxAge = intent.getLongExtra(Audio148100_PlaylistManager.extra.MAX_AGE_MILLISECS, 86400000L);
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel seen after the load takes precedence over whatever loadPlaylist
                // reported: the status becomes CANCELLED_LOADING and an error goes out instead of
                // a loaded broadcast.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(Audio148100_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(Audio148100_PlaylistManager.extra.FILENAME, filename);
                    playlistLoadedIntent.putExtra(Audio148100_PlaylistManager.extra.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(Audio148100_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist.
                    playlistNotLoadedIntent.putExtra(Audio148100_PlaylistManager.extra.STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(Audio148100_PlaylistManager.extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Resources resources = null;
                    Playlist expandedPlaylist = null;
                    String id = playlist.id;
                    int filesResId = intent.getIntExtra(Audio148100_PlaylistManager.extra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio148100_PlaylistManager.extra.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio148100_PlaylistManager.extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio148100_PlaylistManager.extra.TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio148100_PlaylistManager.extra.FILENAME);
                    // Saving after expansion needs the flag set and a file name that isn't empty;
                    // the name is passed on to savePlaylist, which rejects a null one.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(Audio148100_PlaylistManager.extra.SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null
                            && (resources = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        String[] audioFiles = resources.getStringArray(filesResId);
                        String[] audioTitles = resources.getStringArray(titlesResId);
                        String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                        String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                        // Carries the current playlist's settings, properties, metadata and extras
                        // over to the expander before the tracks are added.
                        playlistExpander.settings = playlist.settings;
                        playlistExpander.properties = playlist.properties;
                        playlistExpander.metadata = playlist.metadata;
                        playlistExpander.extras = playlist.extras;
                        expandedPlaylist = playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                    }

                    // The expander can be cancelled from the main thread at any point while tracks
                    // are added or the playlist is built, so its flag is checked again after
                    // building.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and the
                            // expanded broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }

                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(Audio148100_PlaylistManager.extra.PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpandedIntent);

                            // The save runs on this thread after the expanded broadcast has been
                            // sent, so a SAVED or error broadcast always follows the EXPANDED one.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Marks SAVING before savePlaylist so isSavingOrExpanding is true from the start;
                // savePlaylist then saves currentPlaylist, or reports ERROR_SAVING if there is
                // none.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(extra.FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handled here rather than in onHandleIntent so it reaches a job that is still running
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // The volatile flag and the file and expander marks are what the worker thread checks
            // to notice the cancel.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to IntentService like any other intent; onHandleIntent
        // does nothing for the CANCEL action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keys for intent extras. Their prefix lacks the Audio148100 part, so getActionPrefix doesn't
     * match them.
     */
    public static class extra {
        public static final String STATUS = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.STATUS";
        public static final String FILES_RES_ID = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String FILENAME = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.FILENAME";
        public static final String PLAYLIST_ID = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.PLAYLIST_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String MAX_AGE_MILLISECS = "com.garvadex.aghanilait.dev.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    /**
     * Keys in the private preferences file that setStatus writes and readStatus reads.
     */
    public static class preference {
        public static final String STATUS = "STATUS";
    }
}
