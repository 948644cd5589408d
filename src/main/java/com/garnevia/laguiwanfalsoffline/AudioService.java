package com.garnevia.laguiwanfalsoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist (thin until the playback issue lands). */
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    public int startPosition;
    private Playlist playlist;

    public static void playlistLoaded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public AudioItem getCurrentItem() { return null; }
    public boolean hasTrack() { return false; }
    public String getNowPlayingText() { return ""; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public State getState() { return State.Stopped; }
    public void setAutoResume(boolean autoResume) { }
    public String getPlayAction() { return "com.garnevia.laguiwanfalsoffline.audio.action.PLAY"; }
    public String getPauseAction() { return "com.garnevia.laguiwanfalsoffline.audio.action.PAUSE"; }
    public String getStopAction() { return "com.garnevia.laguiwanfalsoffline.audio.action.STOP"; }
    public String getPreviousAction() { return "com.garnevia.laguiwanfalsoffline.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.garnevia.laguiwanfalsoffline.audio.action.NEXT"; }
    public void seekTo(int millis) { }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
