package com.garvadex.aghanilait.dev.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer, and tells the screens through local
 * broadcasts.
 */
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.garvadex.aghanilait.dev.app.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.garvadex.aghanilait.dev.app.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.garvadex.aghanilait.dev.app.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.garvadex.aghanilait.dev.app.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.garvadex.aghanilait.dev.app.audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = "com.garvadex.aghanilait.dev.app.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.garvadex.aghanilait.dev.app.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garvadex.aghanilait.dev.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.garvadex.aghanilait.dev.app.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.garvadex.aghanilait.dev.app.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.garvadex.aghanilait.dev.app.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.garvadex.aghanilait.dev.app.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.garvadex.aghanilait.dev.app.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.garvadex.aghanilait.dev.app.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.garvadex.aghanilait.dev.app.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.garvadex.aghanilait.dev.app.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = "com.garvadex.aghanilait.dev.app.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvadex.aghanilait.dev.app.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The live instance, set in onCreate and cleared in onDestroy; the playlist manager's
     * callbacks reach it on the main thread.
     */
    private static AudioService instance;

    public int errorCount;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean autoStart;
    /**
     * The playlist id and track that a PLAY waits for while its playlist loads.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex = -1;

    /**
     * Called on the playlist manager's worker thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called on the playlist manager's worker thread.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Gives a service that waits for this playlist's id the playlist, and plays the kept track
     * while auto start is still on.
     */
    private static void deliverPlaylist(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if (service != null && loaded != null && service.waitingPlaylistId != null
                    && service.waitingPlaylistId.equals(loaded.id)) {
                service.waitingPlaylistId = null;
                service.setPlaylist(loaded);
                if (service.autoStart) {
                    service.autoStart = false;
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public String getNextAction() { return ACTION_NEXT; }
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }

    /**
     * Whether a player holds a prepared track, playing or paused.
     */
    public boolean isPrepared() { return prepared; }

    /**
     * Whether the track plays from a remote address rather than a local or cached file.
     */
    public boolean isStreaming() { return player != null && streaming; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public Playlist getPlaylist() { return playlist; }

    /**
     * The track that the player holds or held last.
     */
    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * Turning auto start off drops a PLAY that waits for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            waitingPlaylistId = null;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The title, with the artist when known, or else the address; empty when stopped.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (state == State.Stopped || item == null) {
            return "";
        }
        if (item.title == null || item.title.length() == 0) {
            return item.uri;
        }
        return (item.artist != null && item.artist.length() > 0) ? item.title + " (" + item.artist + ")" : item.title;
    }

    /**
     * Returns -1 when nothing is prepared.
     */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /**
     * Returns -1 when nothing is prepared.
     */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playCurrent();
            }
        }
        // The START action only starts the service.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming another playlist than this one waits for it: the load intent is sent, and
     * onPlaylistLoaded or onPlaylistExpanded plays the track.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setAutoStart(false);
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track, or the current one for an index outside the list; resumes it when paused.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (player != null && playlist.isCurrentIndex(index) && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Opens the playlist's current track and prepares it asynchronously; onPrepared starts it.
     */
    private void playCurrent() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setState(State.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(p -> onPrepared());
        mp.setOnCompletionListener(p -> onCompletion());
        mp.setOnErrorListener((p, what, extra) -> {
            onTrackError();
            return true;
        });
        try {
            AudioCacheMap map = AudioCacheMap.getShared();
            String uri = currentItem.uri;
            String path = (map != null && map.isCached(uri)) ? map.getPath(uri) : "";
            streaming = false;
            if (path.length() > 0 && new File(path).exists()) {
                mp.setDataSource(path);
            } else if (currentItem.isAsset()) {
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + uri)) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (currentItem.isRemote()) {
                streaming = true;
                mp.setDataSource(uri);
            } else {
                mp.setDataSource(this, Uri.parse(uri));
            }
            mp.prepareAsync();
        } catch (Exception e) {
            onTrackError();
        }
    }

    private void onPrepared() {
        prepared = true;
        AudioCacheMap map = AudioCacheMap.getShared();
        int position = (map != null) ? map.getItem(currentItem.uri).position : 0;
        if (position > 0) {
            player.seekTo(position);
        }
        player.start();
        setState(State.Playing);
    }

    /**
     * A finished track rewinds its stored position; the next one follows the repeat and shuffle
     * modes, and the end of the list with repeat off stops.
     */
    private void onCompletion() {
        releasePlayer();
        storePosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    /**
     * Reports the failed track and moves on, stopping once every track has failed.
     */
    private void onTrackError() {
        releasePlayer();
        errorCount++;
        AudioItem item = currentItem;
        String name = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name)));
        if (errorCount < playlist.size() && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            playCurrent();
        } else {
            stop();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            storePosition(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
    }

    /**
     * Releases the player, storing the position of a prepared track.
     */
    private void releasePlayer() {
        if (player != null) {
            if (prepared) {
                storePosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void storePosition(int position) {
        AudioCacheMap map = AudioCacheMap.getShared();
        if (map != null && currentItem != null) {
            map.setPosition(currentItem.uri, position);
        }
    }

    private void setState(State newState) {
        state = newState;
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
