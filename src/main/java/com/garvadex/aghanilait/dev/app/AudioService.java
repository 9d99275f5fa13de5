package com.garvadex.aghanilait.dev.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written.
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    public int errorCount;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() { return "com.garvadex.aghanilait.dev.app.audio.action.PLAY"; }
    public String getPauseAction() { return "com.garvadex.aghanilait.dev.app.audio.action.PAUSE"; }
    public String getStopAction() { return "com.garvadex.aghanilait.dev.app.audio.action.STOP"; }
    public String getPreviousAction() { return "com.garvadex.aghanilait.dev.app.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.garvadex.aghanilait.dev.app.audio.action.NEXT"; }
    public State getState() { return State.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public void setPlaylist(Playlist playlist) { }
    public Playlist getPlaylist() { return null; }
    public AudioItem getCurrentItem() { return null; }
    public void setAutoStart(boolean autoStart) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getNowPlayingText() { return ""; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
