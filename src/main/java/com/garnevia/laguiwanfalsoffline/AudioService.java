/*
 * Runs one MediaPlayer at a time over a Playlist, keeping a State that is copied into
 * playlist.playerState and broadcast on each change. A PLAY for another playlist id is parked in
 * pendingPlayIntent while its load PendingIntent runs; the static playlistLoaded or
 * playlistExpanded later passes the list to the running instance on the main thread, which plays
 * the parked request or swaps in the new list. playTrack chooses a source, first asset, then
 * shared-cache download, then the uri itself, and prepares it asynchronously; onPrepared starts
 * it, and onCompletion asks the playlist for the next index. Callbacks from a player already
 * released are dropped by comparing it with the player field.
 */
package com.garnevia.laguiwanfalsoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens bind to it through LocalBinder and
 * drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports what it does through
 * local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped at start and after stop or a failure; Preparing from playTrack until onPrepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.garnevia.laguiwanfalsoffline.audio.action.START";
    static final String ACTION_PLAY = "com.garnevia.laguiwanfalsoffline.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.garnevia.laguiwanfalsoffline.audio.action.PAUSE";
    static final String ACTION_STOP = "com.garnevia.laguiwanfalsoffline.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.garnevia.laguiwanfalsoffline.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.garnevia.laguiwanfalsoffline.audio.action.NEXT";

    private static final String PREFIX = "com.garnevia.laguiwanfalsoffline.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";

    /** The cache map that the playlist screen registers with AudioCacheService. */

    /** The running instance, for the static calls from the playlist manager's worker thread. */
    private static volatile AudioService instance;

    /** Where the next track that is prepared starts, in milliseconds. */
    public int startPosition;

    private boolean autoResume;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * The track's title, else its file name, or the EXTRA_TITLE of a PLAY still waiting for its
     * playlist.
     */
    private String nowPlayingText = "";
    /**
     * True only when the source is the item's own remote uri, not an asset or a cached download.
     */
    private boolean streaming;
    /**
     * Kept from the last PLAY that carried it and sent with every STATE_CHANGED.
     */
    private int playerType;
    MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    /** A play intent waiting for its playlist to be loaded, and the id of that playlist. */
    private Intent pendingPlayIntent;
    /**
     * Always set and cleared together with pendingPlayIntent, which keepInStep relies on when it
     * calls equals on this id.
     */
    private String pendingPlaylistId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only while it still points at this service, so a later instance is
        // never dropped by an earlier one being destroyed.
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
        // A new binder for each bind, each wrapping this same service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // With START_NOT_STICKY the system does not restart a killed service with a null
            // intent unless intents are pending, so a null one is just ignored.
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without the extra keeps the type it had.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no playlist id, or with the id of the playlist already held, plays at
            // once from that playlist.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
                // Not our playlist: have it loaded, and play when playlistLoaded brings it.
                pendingPlayIntent = intent;
                pendingPlaylistId = playlistId;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    nowPlayingText = title;
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    // If the PendingIntent is cancelled the parked request is dropped, so a later
                    // playlist of that id starts nothing; with no load intent it waits for any
                    // matching playlistLoaded.
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlayIntent = null;
                        pendingPlaylistId = null;
                    }
                }
            } else {
                // -1 when the extra is missing, which play turns into the current index.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && (playlist.size() > 0)) {
                // An index with no item is ignored by playTrack.
                playTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && (playlist.size() > 0)) {
                playTrack(playlist.next(Playlist.Advance.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes on the state the service already has.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while a track is loaded in the player: preparing, playing or paused. */
    public boolean hasTrack() {
        return (currentItem != null) && (state != State.Stopped);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current track is read from its remote uri rather than a local file. */
    public boolean isStreaming() {
        return streaming && (state != State.Stopped);
    }

    /**
     * The screen turns this off whenever it takes charge of playback. The service never resumes a
     * track on its own, so the flag is only recorded.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Position in milliseconds, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        // Preparing also gives -1, because the player is not ready to report a position.
        if ((player == null) || ((state != State.Playing) && (state != State.Paused))) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    /** Duration in milliseconds, or -1 when no track is loaded. */
    public int getDuration() {
        if ((player == null) || ((state != State.Playing) && (state != State.Paused))) {
            return -1;
        }
        return player.getDuration();
    }

    /** Seeks the loaded track; while it is preparing, it will start at that position. */
    public void seekTo(int millis) {
        if ((player != null) && ((state == State.Playing) || (state == State.Paused))) {
            player.seekTo(millis);
        } else if (state == State.Preparing) {
            // Stored for onPrepared, which seeks there before starting.
            startPosition = millis;
        }
    }

    /** A loaded playlist replaces the service's playlist of the same id and meets a waiting play. */
    public static void playlistLoaded(Playlist loaded) {
        // May be called from a worker thread; postInStep moves the work to the main looper, so all
        // playback state is changed on one thread.
        postInStep(loaded);
    }

    public static void playlistExpanded(Playlist expanded) {
        postInStep(expanded);
    }

    private static void postInStep(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The instance is read when the runnable runs, so a service destroyed in the
                // meantime receives nothing.
                AudioService service = instance;
                if (service != null) {
                    service.keepInStep(newPlaylist);
                }
            }
        });
    }

    private void keepInStep(Playlist newPlaylist) {
        // A parked PLAY takes priority: the first non-empty list with its id becomes the playlist
        // and plays the requested index.
        if ((pendingPlayIntent != null) && (newPlaylist.size() > 0)
                && pendingPlaylistId.equals(newPlaylist.playlistId)) {
            Intent intent = pendingPlayIntent;
            pendingPlayIntent = null;
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            return;
        }
        // Otherwise only a different, non-empty list that matches the one held replaces it;
        // anything else is ignored.
        if ((playlist == null) || (playlist == newPlaylist) || (newPlaylist.size() == 0)
                || !playlist.matches(newPlaylist)) {
            return;
        }
        // The new list keeps the modes and goes on from the track being played, found by uri.
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        if (currentItem != null) {
            // If the playing uri sits at index 3 of the new list, that list's current index
            // becomes 3; if it is absent, the new list keeps its own current index.
            for (int i = 0; i < newPlaylist.size(); i++) {
                AudioItem item = newPlaylist.getItem(i);
                if ((item != null) && (currentItem.uri != null) && currentItem.uri.equals(item.uri)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        setPlaylist(newPlaylist);
    }

    /** PLAY: resumes the paused track when asked for it again, otherwise plays the index. */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        if (index < 0) {
            // A current index of -1 starts from track 0.
            index = (playlist.getCurrentIndex() >= 0) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only when paused on the same index with an item equal in every field; any other
        // case restarts from the beginning through playTrack.
        if ((state == State.Paused) && (player != null) && (index == playlist.getCurrentIndex())
                && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index moves before preparing, so next and previous step from this track even if it
        // fails to load.
        playlist.setCurrentIndex(index);
        // The old player goes first; any late callback from it fails the mp != player checks.
        releasePlayer();
        currentItem = item;
        nowPlayingText = ((item.title != null) && (item.title.length() > 0))
                ? item.title : AudioItem.getFileName(item.uri);
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // A cached copy is looked up for every track, but an asset is still read from the
            // app's assets.
            String downloaded = AudioCacheMap.findDownloadedPath(item.uri);
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (downloaded != null) {
                player.setDataSource(downloaded);
            } else {
                // Only http or https uris count as streaming; a file path played from here leaves
                // it false.
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A bad source stops playback and broadcasts ERROR; TRACK_CHANGED is never sent for
            // it.
            fail(item);
            return;
        }
        // Listeners get TRACK_CHANGED, then STATE_CHANGED as Preparing, then the new text, all
        // before preparation starts.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(text);
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing is ignored and the track starts
        // once prepared.
        if ((player != null) && (state == State.Playing)) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Also discards a seek requested while preparing.
        startPosition = 0;
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The start position is used once, then reset so the next track starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /** The playlist's repeat and shuffle modes decide what follows; -1 means the list is over. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((mp != player) || (playlist == null)) {
            return;
        }
        int index = playlist.next(Playlist.Advance.AUTOMATIC);
        if (index < 0) {
            // stop releases the player and broadcasts Stopped; the playlist keeps its last index.
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    /** Stops, then tells the screen which track could not be played. */
    private void fail(AudioItem item) {
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        // A null item gives "Unable to play the track"; a null title falls back to the uri, so
        // "a.mp3" gives "Unable to play a.mp3".
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to play "
                + ((item == null) ? "the track" : ((item.title != null) ? item.title : item.uri)));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so that getCurrentPosition, pause and seekTo see no player.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist's copy is updated first, so a listener reading it on the broadcast sees the
        // new state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The DEFAULT category is added to every broadcast this service sends.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
