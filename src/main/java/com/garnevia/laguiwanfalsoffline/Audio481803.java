/*
 * Shows one audio playlist as a RecyclerView list under a music-control bar, and drives playback
 * through a bound AudioService and downloads through an AudioCacheService that is both started and
 * bound. onStart binds both services and registers four local broadcast receivers. onStop saves
 * the playlist, cancels the cache sync task, unbinds and unregisters, so the service fields are
 * null until the bindings connect. The playlist is either built straight from resource arrays or,
 * when expandable, loaded or expanded by a playlist manager service, whose LOADED and EXPANDED
 * broadcasts replace the playlist field and hand it to the audio service. Row context menus start
 * downloads, play control, ringtone setting behind a two-step permission flow, sharing, and a
 * track-info fetch that a progress dialog and then an info dialog present. Shuffle and repeat
 * modes are kept in shared preferences and copied into both the activity's playlist and the
 * service's playlist.
 */
package com.garnevia.laguiwanfalsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity listens for clicks on the control bar itself, and the PlaylistAdapter calls back
 * into it for row taps and for building each row's context menu, so the adapter must be built with
 * this instance as its listeners, which refreshPlaylistAdapter does.
 */
public class Audio481803 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    
    /**
     * Group id of the track-info context item. onContextItemSelected switches on the group id, so
     * this value must stay distinct from the ringtone groups 1 to 3, share group 4 and download or
     * playback groups 11 to 19 used in onCreateTrackContextMenu.
     */
    private static final int MENU_TRACK_INFO = 6;
    
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog by
     * branching on them, so they must differ from each other and from ids the base class handles.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to resume a
     * ringtone request once the user returns.
     */
    private static final int REQUEST_CHECK_SETTINGS = 50;
    
    /**
     * Position of this class's simple name in the activity_000_classes array, found by the scan in
     * onCreate; stays -1 if not listed. The share actions pass it to ActivityTitles.getTitle for
     * their fallback text.
     */
    int activityIndex = -1;
    
    /** Theme helper shared by all instances of this activity. */
    private static AndromoActivity.ThemeHelper _themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Seeds the five context and options menu flags below; nothing in this class assigns those
     * flags afterwards.
     */
    private static boolean _defaultEnabled = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The ringtone request kind (1 ringtone, 2 notification, 3 alarm) and track position waiting
     * on a permission answer; -1 in both means nothing is pending. They are saved in the instance
     * state so the flow survives the activity being recreated while the system settings screen or
     * permission prompt is open.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestAction = -1;
    
    /**
     * Each receiver is null exactly while unregistered: onStart registers only when null and
     * onStop unregisters and nulls, so repeated starts never register the same kind twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The running cache reconciliation; onStop cancels it and a fresh one starts on each cache
     * service connection.
     */
    private CacheSyncTask cacheTask;

    /**
     * Background color supplied by onToolbarSwatchReady and applied to the control bar.
     */
    private int toolbarColor;
    /**
     * One Toast is created lazily and reused by showToast so quick repeated taps replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    // Colors
    private int activeTint = -0x20000001;
    private int inactiveTint = -0x20000001;

    // Menu items
    private boolean ringtoneMenuEnabled = _defaultEnabled;
    private boolean notificationMenuEnabled = _defaultEnabled;
    private boolean alarmMenuEnabled = _defaultEnabled;
    private boolean shareMenuEnabled = _defaultEnabled;
    private boolean shareMenuVisible = _defaultEnabled;

    // Track information dialog
    boolean showingTrackInfo;
    /**
     * The inflated info layout from onCreateDialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The strings below are exactly what the info dialog renders; empty or null entries hide their
     * section. They are saved and restored across recreation along with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is in progress; restored from the saved state so a fetch
     * interrupted by rotation starts again when the progress dialog is prepared.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * A uri for which isNewTrackInfo answers false; volatile so a value written on another thread
     * is seen by the UI thread. When a live stream's uri equals it, the network fetch is skipped.
     */
    volatile String lastInvalidHtml;
    /**
     * True when the playlist is loaded and expanded by the playlist manager rather than built from
     * the static arrays; decides the refresh action, saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    
    /**
     * Requests that track 0 be played once both the service and playlist are ready;
     * onServiceConnected and refreshPlaylistAdapter consume it and reset it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set while the platform retains state for a configuration change, cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The refresh action item, null when the menu is not built yet or the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean refreshAnimationPending;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    
    private Playlist playlist;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask metadataTask;

    /**
     * Reconciles the cache service's records for every playlist track with what is really on
     * storage and with the audio service's playback state, on a background thread. It reads the
     * activity's fields directly, so the activity field must be assigned before execute.
     * doInBackground returns a Boolean saying whether any record changed, and onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio481803 activity;
        
        /**
         * True only when the cache service is bound, the name is non-empty and a file exists at
         * the path the service maps it to.
         */
        private boolean isCachedFile(String filename) {
            return ((activity.audioCacheService != null) && 
                    (filename != null) && 
                    (filename.length() > 0) &&
                    (new File(activity.audioCacheService.getPath(filename)).exists()));
        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a record is changed, so the list is redrawn only if something actually
            // moved.
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Storage counts as available when mounted read-write or read-only; when it is
                // not, every downloaded flag in the loop below is cleared.
                String state = Environment.getExternalStorageState();
                boolean mediaAvailable = false;
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mediaAvailable = true;
                }
                // Checked once before the loop; queued downloads resume only when it was true
                // here.
                boolean networkAvailable = ConnectivityChecker.isNetworkAvailable();
                
                // With the audio service bound the pass also derives playing, streaming, paused
                // and stopped statuses; without it only the downloaded flags are reconciled.
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, the comparison target
                    // becomes an empty item instead of the service's current track, so no row here
                    // is marked now playing from another list's track.
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = null;
                    if (playlistIsPlaying) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // Checked per track so onStop's cancel ends the pass promptly instead of after
                    // the whole list.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isNowPlaying = false;
                            // Tracks are matched by the file name AudioItem.getFileName extracts
                            // from each uri, compared ignoring case; a null uri on either side
                            // leaves isNowPlaying false.
                            if ((nowPlayingItem != null) && (item.uri != null) && (nowPlayingItem.uri != null)) {
                                String sourceFilename = AudioItem.getFileName(item.uri);
                                String nowPlayingFilename = AudioItem.getFileName(nowPlayingItem.uri);
                                isNowPlaying = sourceFilename.equalsIgnoreCase(nowPlayingFilename);
                            }
                            
                            // First, make sure we don't show a file as downloaded that hasn't been or doesn't exist
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A record flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag. A record whose status says
                                // DOWNLOADED but lacks the flag either gains the flag when the
                                // file exists or falls back to status NONE; both branches mark the
                                // pass as updated.
                                if (cacheItem.downloaded) {
                                    if (!mediaAvailable || !isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mediaAvailable && isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                
                                // Taken from the same cacheItem object read before the corrections
                                // above.
                                CacheItem.CacheStatus currentStatus = cacheItem.status;
                                // A queued track restarts its download only with a network, and
                                // only if it is downloadable and not a live stream.
                                if (networkAvailable && currentStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((currentStatus == CacheItem.CacheStatus.PLAYING) || (currentStatus == CacheItem.CacheStatus.STREAMING)) && 
                                        (!playlistIsPlaying || !isNowPlaying)) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, depending on whether the service is streaming, or PAUSED
                            // while paused; a stopped service leaves the status untouched.
                            if (playlistIsPlaying && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service yet: only the downloaded flag and DOWNLOADED status are
                    // corrected, by the same rules as in the branch above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    if (!mediaAvailable || !isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        updated = true;
                                    }
                                } else {
                                    if ((cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)) {
                                        if (mediaAvailable && isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setDownloaded(filename, true);
                                        } else {
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            return updated;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean updated = ((Boolean)result).booleanValue();
            // A cancelled pass redraws nothing, and a missing list or adapter is skipped.
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        /**
         * Nothing to undo on cancel; the task only changes records through the cache service.
         */
        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * serviceBindingStarted is raised before bindService is called so onStart does not bind a
     * second time while the connection is pending, and so onStop still unbinds a binding that has
     * not connected yet.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a LocalBinder holding a reference to the service; the reference may
            // yield null, which is why the code below checks audioService again.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
    
            // Update UI
            refreshPlaybackUi();
            // A service that is already paused on this playlist resumes the blinking time display
            // straight away.
            if ((audioService != null) && isPlaylistActive() && 
                    (audioService.getState() == AudioService.State.Paused)) {
                // Start blinking indicator since paused
                startBlinking();
            }

            // When the service already holds a non-empty playlist that matches ours, the activity
            // adopts the service's object so both share the current index and player state and the
            // adapter shows the live state. Otherwise the activity's playlist is handed to the
            // service. Either way the start position is zeroed and auto-resume turned off.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    // The audio service has a playlist set, update activity playlist with playback related details
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Update adapter to reflect new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // App set a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An AutoPlayTrack index from the launch intent takes priority over a pending
                // start of track 0; whichever runs is consumed here so it does not fire again on a
                // later connection.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            
            // Icons are set after the connection because getShuffleMode and getRepeatMode may fall
            // back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            
            // Registers a pending save file first in case there is a pending save when user leaves activity
            AudioCacheService service = audioCacheService;
            // Before loading this screen's file, the shared cache file is made the service's
            // current file. If the service holds a map under another file name, that map is
            // registered and saved first, then the shared file is selected; a map with no file
            // name selects the shared file directly; no map at all just selects it. The meaning of
            // selectFile's second argument lies in AudioCacheService.
            String pendingSaveFileName = "audio_cache.dat";
            if (pendingSaveFileName.length() > 0) {
                if (service.currentMap != null) {
                    if (!pendingSaveFileName.equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.selectFile(pendingSaveFileName, true);
                        } else {
                            // Register current file as the pending save file, save it,
                            // then switch to the pending save file.
                            AudioCacheService.registerMap(service.currentFileName, service.currentMap);
                            service.saveToCache(service.currentFileName);
                            service.selectFile(pendingSaveFileName, false);
                        }
                    }
                } else {
                    // No current map so just select pending save file
                    service.selectFile(pendingSaveFileName, false);
                }
            }

            // Starts asychronous load of desired cache file, if we are not already loading it
            // This activity's own cache file is loaded in the background by AudioCacheLoader, with
            // MERGE_AND_DELETE set. No load starts when the file is already current in the service
            // or has been marked not found.
            String filename = "Audio481803_cache.dat";
            boolean mergeAndDelete = true;
            if (filename.length() > 0) {
                if (!AudioCacheService.isMarkedNotFound(service, filename)) {
                    if (!filename.equals(service.currentFileName)) {
                        // The loader receives the file name and the merge-and-delete flag as
                        // extras; startService returns at once, so the load finishes later in the
                        // background.
                        Intent loadIntent = new Intent(service, AudioCacheLoader.class);
                        loadIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.FILENAME", filename);
                        loadIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.MERGE_AND_DELETE", mergeAndDelete);
                        service.startService(loadIntent);
                    }
                }
            }

            // The first sync pass starts right after the loader is only requested, so it works on
            // whatever map the service holds at that moment; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio481803.this;
            cacheTask.execute();
        }
    
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    };
    
    /**
     * Each run flips the current-time label between visible and invisible, producing the blink
     * shown while playback is paused; startBlinking and stopBlinking schedule and remove it on the
     * Blinker's own handler.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    
    /**
     * Polls the service once a second to move the seek bar and current-time label. A position of
     * -1 shows "0:00". The runnable reposts itself only while the service reports playing, so
     * pausing or stopping ends the loop, and it also stops once onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int result = audioService.getCurrentPosition();
            if (result != -1) {
                seekBar.setProgress(result);
                setCurrentTimeText(TimeFormatter.format(result));
            } else {
                seekBar.setProgress(result);
                setCurrentTimeText("0:00");
            }
            // Repeat every 1000 millisecs
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared theme helper with the "material" theme name.
        return _themeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The same array onCreate scans to find activityIndex.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481803_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int autoPlayTrackIndex = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the restored state shows the info dialog or a fetch in flight, which
        // forces a playlist reload with age 0.
        boolean getTrackInfo = false;
        
        super.onCreate(savedInstanceState);

        // Register for broadcasts from AudioService
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio481803_activity_title);
        
        // Inflates the stub for music controls
        final ViewStub stubMusicControls = findViewById(R.id.music_controls);
        // The stub is replaced by the control bar layout; NO_ID lets the inflated view keep the id
        // its own layout gives it rather than taking one from the stub.
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            stubMusicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = stubMusicControls.inflate();
            if (inflated == null) {
                // Inflation was not successful, hide the view
                stubMusicControls.setVisibility(View.GONE);
            }
        }
        
        // Get pointers to various views that need to be modified.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check here and throughout, so the layout must
        // contain it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // See if we can find the activity name in our activities list
        if (activityIndex == -1) {
            Resources res = getResources();
            String[] classNames = res.getStringArray(R.array.activity_000_classes);
            String fullClassname = getClass().getName();
            String namespace = getPackageName() + ".";
            for (int i = 0, count = classNames.length; i < count; i++) {
                String s = namespace + classNames[i];
                if (fullClassname.equals(s)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // We can recover data saved during configuration changes.  This saves
        // having to refetch various data after the user rotates their device
        // from portrait to landscape and vice-versa.
        if (savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was interrupted; the progress dialog restored by the
            // platform calls onPrepareDialog again, which restarts the fetch for this item.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is put back on the control bar so it does not flash the default
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Missing keys default to -1, meaning no permission request is pending.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestAction = savedInstanceState.getInt("PendingRequestAction", -1);
        }

        Intent intent = getIntent();
        // The auto-play extra is honoured only on first creation, so a rotation does not restart
        // the requested track.
        if ((intent != null) && (savedInstanceState == null)) {
            // Get options specified on launch intent
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startPlaybackPending = false;

        // Initialize the playlist
        if (!Audio481803_PlaylistManager.isLoadingOrExpanding(this)) {
            
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day. When track info is being restored, 0 is passed
                // instead.
                long age = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || getTrackInfo) {
                    age = 0;
                }
                loadPlaylist(age);
                // Async load calls refreshPlaylistAdapter() when it's completed.
            } else {
                // Load static track list
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio481803/playlist_913345_636870_481803";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio481803_track_files),
                        res.getStringArray(R.array.Audio481803_track_titles),
                        res.getStringArray(R.array.Audio481803_track_descriptions),
                        res.getStringArray(R.array.Audio481803_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.parentTag = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist manager is loading or expanding the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio481803_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adBarLayout = findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adBarLayout);

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to read the text color from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * The argument is a text color, not a background, and it shadows the field of the same name.
     * -1 means read the color from the theme's toolbar style; because -1 is the sentinel, the
     * opaque white value 0xFFFFFFFF, which is -1 as an int, also falls back to the theme. Play,
     * pause, previous, next and the time and title texts get the active tint, while shuffle and
     * repeat start with the inactive tint that updateShuffleIcon and updateRepeatIcon later
     * switch.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // Get theme information from the current theme
        if (toolbarColor == -1) {
            int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getStyleAttributes(this, styleResId));
            }
        } else {
            activeTint = toolbarColor;
        }
        
        // Set default color
        inactiveTint = activeTint;
        // Adjust color as necessary
        int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            // The inactive tint is derived from the active one by the theme's style, so it follows
            // any swatch color passed in.
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getStyleAttributes(this, styleResId),
                    activeTint);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }
        
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere is picked up when returning.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Register/start the Audio Service
        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            // The start action intent is used only for binding; BIND_AUTO_CREATE creates the
            // service if it is not running, and the connection callback fills audioService.
            Intent startIntent = new Intent("com.garnevia.laguiwanfalsoffline.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Started as well as bound, so a download goes on after this screen unbinds.
            Intent cacheIntent = new Intent("com.garnevia.laguiwanfalsoffline.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Attach the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.garnevia.laguiwanfalsoffline.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garnevia.laguiwanfalsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garnevia.laguiwanfalsoffline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garnevia.laguiwanfalsoffline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garnevia.laguiwanfalsoffline.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.garnevia.laguiwanfalsoffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.garnevia.laguiwanfalsoffline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistLoadedFilter = new IntentFilter("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedFilter.addAction("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedFilter.addAction("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedFilter.addAction("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedFilter.addAction("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.ERROR");
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadedFilter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.garnevia.laguiwanfalsoffline.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.PROGRESS");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        
        // Update UI
        refreshPlaybackUi();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Coming back from the background refreshes a dynamic playlist. An EXPANDED playlist is
        // expanded again; a SAVED one is reloaded when older than one day. Other
        // states are left alone.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio481803_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload, forcing load if older than 24 hours
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saving on pause stores the list position and current track even if the process is killed
        // before onStop.
        savePlaybackState();

        retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, since that work writes the
        // playlist itself.
        if (playlistExpandable && !Audio481803_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // The sync task is cancelled before the services are unbound so its loop stops on the next
        // track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed when the binding is only pending, because bindService was
        // already called.
        if (serviceBound || serviceBindingStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // We are no longer interested in UI updates
        trackTitleView = null;
        seekBar = null;
        
        // The spinner is dropped; a manager broadcast that arrives after onStop is not received,
        // since the receivers are gone.
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy() {
        // Cancels a track-info fetch still running so its callback does not open dialogs on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raised only during configuration changes; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Stored only while a fetch is in flight; onCreate reads its presence as the signal to
        // fetch again.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise no
        // value is written and onCreate defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Keys here must match the ones onCreate reads back.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestAction", pendingRequestAction);
        
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * The manager is first given a skeleton playlist carrying this screen's id, type, modes and
     * parent tag but no tracks, then the expand request names the four resource arrays and the
     * JSON file to save into after expanding. The spinner runs until an EXPANDED broadcast or an
     * ERROR broadcast with status ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio481803_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio481803/playlist_913345_636870_481803";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.parentTag = getClass().getName();
        
        Audio481803_PlaylistManager.setCurrentPlaylist(builder.build());
        
        expandIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481803_track_files);
        expandIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481803_track_titles);
        expandIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481803_track_descriptions);
        expandIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481803_track_types);
        expandIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.FILENAME", "Audio481803_playlist.json");
        expandIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }
    
    /**
     * The intent carries only the file name; the playlist itself passes through the manager's
     * static current playlist, so it must be set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.action.SAVE", null,
                this, Audio481803_PlaylistManager.class);
        saveIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.FILENAME", "Audio481803_playlist.json");
        Audio481803_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and afterwards just swaps its playlist, then scrolls to
     * the saved listIndex (0 if none). Playback is started only once the service is bound and only
     * when it is stopped, or paused on another playlist, so a playing or same-list paused service
     * is not interrupted; for example an AutoPlayTrack of 3 while paused on this list plays
     * nothing, yet the index is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Create adapter for recycler view when we know we are about to place 
        // the playlist in a screen
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // With no service yet the auto-play request is kept for onServiceConnected to use.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean matches = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else {
            if (!startPlaybackPending) {
                return;
            }
            boolean matches = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(0);
            }
        }
        startPlaybackPending = false;
    }
    
    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        Analytics.trackEvent("Audio", "Play", "Audio481803");
    }

    /**
     * Marks the position as current, then looks the item up through the adapter's playlist. It
     * returns without starting playback when there is no item or no service, although the current
     * index has already moved. Otherwise the playlist goes to the service and a play intent with
     * the track index starts it.
     */
    private void playTrack(int position) {
        // Mark the track as current
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(position);
        } 
        if ((item == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, 
                this, audioService.getClass());
        intent.putExtra("com.garnevia.laguiwanfalsoffline.extra.TRACK_INDEX", position);
        startService(intent);
        
        // Force status to reload
        trackTitleView = null;
        
        // When unbound, the play intent itself is used to bind, so the service keeps running and
        // the UI catches up when the connection arrives.
        if (!serviceBound) {
            // Start service binding so service will be running in background
            // with intent details even though UI might not show playback status.
            serviceBindingStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // We are bound to service so refresh UI
            refreshPlaybackUi();
        }
    }
    
    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.garnevia.laguiwanfalsoffline.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service and activity playlists, the icon and the stored preference
     * in that order; commit writes synchronously. The message is toasted only when non-empty, so
     * menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Shuffling reorders the activity's playlist, then the service's playlist receives a copy of
     * that order when its item list is empty or the same length, so both play the same sequence; a
     * service list of a different length shuffles on its own. For example an order of 10 against
     * 10 service items is copied, against 12 it reshuffles.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean usePlaylist = false;
                if ((playlist != null) && 
                        (playlist.shuffleOrder != null)) {
                    if (((p.items == null) ||
                            (p.items.size() == 0)) ||
                            (playlist.shuffleOrder.size() == p.items.size())) {
                        // Make activity and background playlists match
                        p.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                        usePlaylist = true;
                    }
                }
                if (!usePlaylist) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }
    
    /**
     * The stored name defaults to OFF, so the fallbacks to the playlist or service run only when
     * no preferences object is returned. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getActivityPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String mode = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getActivityPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String mode = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's player state and current
     * track in this activity's private preferences; refreshPlaylistAdapter reads listIndex back to
     * restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action always sits on the toolbar when visible; otherwise it is removed from
        // the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The spinner deferred by startRefreshAnimation starts here, now that the refresh item
        // exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio items follow the modes stored in
        // preferences, including changes made with the control bar buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    item = sub.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the OFF item so a mode without a case still checks one item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
 
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnResult = false;
        
        switch (item.getItemId()) {
            case R.id.share:
                {                      
                    String shareText = "";

                    if ((audioService != null) && audioService.hasTrack()) {
                        String titleText = audioService.getNowPlayingText();
                        if ((titleText != null) && (titleText.length() > 0) && !(titleText.equals(getString(R.string.no_track)))) {
                            shareText = getString(R.string.listening_to, titleText);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                    
                    // With nothing else to say, the text names this screen's title from
                    // ActivityTitles.
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, 
                                ActivityTitles.getTitle(this, activityIndex));
                    }
                    
                    // Create share intent
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    returnResult = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls only when our playlist is the service's and not stopped; otherwise a
                // toast explains there is no current track.
                if (isPlaylistActive() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                returnResult = true; // consumed
                break;
            case R.id.refresh:
                // Saving first stores the scroll position, which refreshPlaylistAdapter restores
                // after the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio481803");
                Analytics.trackUserAction("Audio", "Refresh", null);
                returnResult = true; // consumed
                break;
            // Returning false passes the item on to the base class's handler after the mode has
            // changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnResult = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnResult = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat items are consumed only when a playlist exists; otherwise the base class
                // sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnResult = true; // consumed
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnResult = true; // consumed
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnResult = true; // consumed
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass()));
                }
                returnResult = true; // consumed
                break;
        }
    
        return returnResult ? true : super.onOptionsItemSelected(item);
    }
    
    /**
     * True only when the service is bound and its playlist matches ours; it gates every action
     * sent to the service about the current track.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }
    
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        
        AudioItem item = playlist.getItem(position);
        
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, 
                    R.string.audio_context_menu_track_info);
            // Groups 11 to 19: the download actions by cache status, play or stream, and the
            // player actions for the current track.
            boolean cached = (audioCacheService != null) && audioCacheService.isCached(item.uri);
            // The cache record is read with getItem and its status used directly.
            if (item.isDownloadable() && (audioCacheService != null)) {
                CacheItem.CacheStatus status = audioCacheService.getItem(item.uri).status;
                if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                }
            }
            // Cached or local tracks offer play, remote uncached ones offer stream; both run
            // playTrack.
            if (cached || !item.isRemote()) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                menu.add(15, position, 0, R.string.audio_context_menu_stream);
            }
            // Pause, stop and reset are offered only for the current track of the playlist the
            // service is using; pause only while playing, stop only when not stopped.
            if (isPlaylistActive() && playlist.isCurrentTrack(position)) {
                if (audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (!audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item appears only on devices with a phone radio.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        // The item id holds the row position; -1 is not a row and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_TRACK_INFO:
                // Store the selected item so we can show track info
                // after downloading data
                if (playlist != null) {
                    // The item is stored first; showing the progress dialog makes onPrepareDialog
                    // start the fetch for it.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // Each sound action first needs the system write-settings permission and then
                    // storage permission; requestWriteSettingsPermission resumes into the storage
                    // step from onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionForAction(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForAction(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForAction(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, 
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            // Create share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // Play (stream download)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play is skipped for missing, non-downloadable or live-stream
                    // items.
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // The play intent to run after the download is wrapped in a PendingIntent with
                    // its own request code, and a second PendingIntent lets the service reload the
                    // playlist from its JSON file; each gets a fresh code from
                    // RequestCodeGenerator so they do not match each other or earlier intents.
                    int requestCode = RequestCodeGenerator.next();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.garnevia.laguiwanfalsoffline.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.PLAYER_TYPE", 0);
                    playIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio481803_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio481803_PlaylistManager.createLoadIntent(this, "Audio481803_playlist.json");
                    playIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    
                    PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pending != null) {
                        // When the cache service is bound the download starts directly; otherwise
                        // the same request goes as a DOWNLOAD intent carrying the uri and the
                        // auto-play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pending);
                        } else {
                            Intent downloadIntent = new Intent("com.garnevia.laguiwanfalsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY_INTENT",
                                    pending);
                            startService(downloadIntent);
                        }
                        
                        Analytics.trackEvent("Audio", "Play", "Audio481803");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // A direct call when bound, otherwise a DOWNLOAD intent with auto-play off.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.garnevia.laguiwanfalsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; the status is checked again in its
                // current map and the cancel goes to FileDownloader only for queued or downloading
                // entries, with the uri, a timestamp and the service's current cache file name.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String currUri = audioItem.uri;
                        if (!((service.currentMap == null) || (currUri == null) || (currUri.length() <= 0))) {
                            CacheItem.CacheStatus status = service.currentMap.getStatus(currUri);
                            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.garnevia.laguiwanfalsoffline.FileDownloader.action.CANCEL", null, service.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", currUri);
                                cancelIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14: // Play (local file)
                playTrack(index);
                
                Analytics.trackEvent("Audio", "Play", "Audio481803");
                break;
            case 15: // Stream
                playTrack(index);
                
                Analytics.trackEvent("Audio", "Play", "Audio481803");
                break;
            case 16: // Pause
                // Pause and stop act only if the chosen row is still the current track of the
                // playlist the service is using.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18: // Reset position
                // For the current track the service seeks to 0 and the stored progress is reset;
                // for any other track only the stored progress is reset, which needs the cache
                // service. The list is redrawn when either happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean needUpdate = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrack(index), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrack(index), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } 
                    }
                }
                break;
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deleting goes straight to the bound service or, when unbound,
                            // through a DELETE intent with the uri.
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            // Tell cache service to delete the file
                            Intent cacheIntent = new Intent("com.garnevia.laguiwanfalsoffline.AudioCache.action.DELETE", null, getApplicationContext(), 
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed.
        return true;
    }
    
    /**
     * The action argument is the track position. The pending pair is stored first so the rationale
     * dialog and onRequestPermissionsResult can find it. With storage permission already granted
     * the sound is set immediately and the pair cleared; otherwise the system prompt is requested
     * with the kind 1 to 3 as request code, after a rationale dialog when the platform asks for
     * one.
     */
    private void requestStoragePermissionForAction(int requestCode, int action) {
        pendingRequestCode = requestCode;
        pendingRequestAction = action;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, the permission is requested again.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio481803.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        // Declining or dismissing the rationale abandons the
                                        // request, so nothing stays pending.
                                        pendingRequestCode = -1;
                                        pendingRequestAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestAction = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(action, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(action, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestAction = -1;
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String rationale, 
            DialogInterface.OnClickListener rationaleOnClickListener, 
            DialogInterface.OnCancelListener rationaleOnCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, rationaleOnClickListener);
        builder.setNegativeButton(android.R.string.cancel, rationaleOnClickListener);
        builder.setOnCancelListener(rationaleOnCancelListener).create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestAction = -1;
    }
    
    /**
     * Stores the pending pair, then after the rationale opens the system screen where the user
     * allows this package to change system settings; the answer comes back to onActivityResult
     * under REQUEST_CHECK_SETTINGS, so the pair must stay set until then.
     */
    private void requestWriteSettingsPermission(int requestCode, int action) {
        pendingRequestCode = requestCode;
        pendingRequestAction = action;
        showPermissionRationale(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings dialog
                                Intent intent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.garnevia.laguiwanfalsoffline"));
                                startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingRequestCode = -1;
                                pendingRequestAction = -1;
                                break;
                        }
                    }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        });
    }
    
    /**
     * Before Android 6.0 the permission is granted at install, so there is nothing to check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Called by the fetch callbacks, which may run off the UI thread, so the dialog work is posted
     * to the main handler. The fetch state is cleared before posting so cancelling no longer
     * targets a finished task.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoData info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No data, or the shared empty instance compared by identity, shows just the
                    // item title.
                    if ((info == null) || (info == TrackInfoData.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        
                        // A song title is placed under the item title after a blank line: "Radio
                        // X" and "Tune" give "Radio X", two line separators, then "Tune". The
                        // status block lists online state, current and unique listeners, peak and
                        // maximum listeners and bitrate, one per line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = 
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared, so those sections stay hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing the dialog runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackUserAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackUserAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    
    /** Ends the fetch state and empties every track info field. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /** Fills the info dialog's views from the fields, as onPrepareDialog does. */
    void populateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView title = trackInfoView.findViewById(R.id.title_text);
        title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        // texts and ids are parallel: row i of ids holds the heading, divider and text view for
        // texts[i], so both arrays must stay in the same order.
        String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
        int[][] ids = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
                { R.id.album_heading, R.id.album_line, R.id.album_text },
                { R.id.year_heading, R.id.year_line, R.id.year_text },
                { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
                { R.id.description_heading, R.id.description_line, R.id.description_text } };
        for (int i = 0; i < texts.length; i++) {
            // A section with an empty field stays hidden.
            int visibility = ((texts[i] != null) && (texts[i].length() > 0)) ? View.VISIBLE : View.GONE;
            for (int id : ids[i]) {
                // Every listed id is used without a null check, so the inflated info layout must
                // contain all of them.
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(ids[i][2])).setText(texts[i]);
        }
    }

    /** Refreshes the info dialog while it is shown. */
    void refreshTrackInfoPanel() {
        if (showingTrackInfo) {
            populateTrackInfoViews();
        }
    }

    /**
     * False for a null uri or one equal to lastInvalidHtml; for live streams a false result skips
     * the network fetch and shows empty info instead.
     */
    private boolean isNewTrackInfo(String uri) {
        return ((uri != null) && !(uri.equals(lastInvalidHtml)));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it after the dialog exists.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a fetch stops the task and removes the dialog, so the next
                // showDialog builds a fresh one and onPrepareDialog starts a new fetch. With no
                // task running the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            
            TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            
            View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
            View viewLine = trackInfoView.findViewById(R.id.artist_line);
            textView = this.trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            viewHeading = trackInfoView.findViewById(R.id.album_heading);
            viewLine = trackInfoView.findViewById(R.id.album_line);
            textView = this.trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            viewHeading = trackInfoView.findViewById(R.id.year_heading);
            viewLine = trackInfoView.findViewById(R.id.year_line);
            textView = this.trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            viewHeading = trackInfoView.findViewById(R.id.description_heading);
            viewLine = trackInfoView.findViewById(R.id.description_line);
            textView = this.trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.VISIBLE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // dialog has laid out its text.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (viewHeading != null) {
                    viewHeading.setVisibility(View.GONE);
                }
                if (viewLine != null) {
                    viewLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without an item there is nothing to fetch; removal and the error toast are posted
            // because the dialog is still being prepared.
            if (trackInfoItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio481803.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackUserAction("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            
            final AudioItem item = trackInfoItem;
            // Live streams are asked for server status through the live-stream info task unless
            // the uri matches lastInvalidHtml, in which case empty info is shown straight away.
            if (item.type.isLiveStream()) {
                if (isNewTrackInfo(item.uri)) {
                    // Store the selected item so we can show track info
                    // after downloading data
                    trackInfoItem = item;
                    // Start a task to get metadata
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio481803_ShoutcastInfoCallback(this, item));
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, TrackInfoData.empty());
                }
            } else {
                trackInfoItem = item;
                MetadataCallback callback = new Audio481803_MetadataCallback(this, item);
                // Bundled tracks are read from the app's assets, prefixed with the playlist folder
                // when it is set: folder "audio" and uri "a.mp3" open "audio/a.mp3". Other tracks
                // are read from their uri by StreamInfoTask.
                if (item.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(callback, new Audio481803_AssetInfoFallback(this, item));
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String fileFolder = playlist.folder;
                        if (!(((fileFolder == null) || "".equals(fileFolder)))) {
                            fileName = fileFolder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        task.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                        	handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio481803.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    Analytics.trackUserAction("Audio", "Show Track Info", 
                                            "Error (AssetManager.openFD exception)");
                                }
                            });
                        }
                    }
                } else {
                    StreamInfoTask task = new StreamInfoTask(callback, new Audio481803_TrackInfoError(this));
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestAction != -1) {
                        requestStoragePermissionForAction(pendingRequestCode, pendingRequestAction);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestAction = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Assumes a phone when no telephony service exists; otherwise any phone type other than NONE
     * counts.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }
    
    /**
     * Needs mounted external storage and a valid position. Live streams are refused, and on a
     * device without a phone radio so is the ringtone type. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.garnevia.laguiwanfalsoffline.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.garnevia.laguiwanfalsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.garnevia.laguiwanfalsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    /**
     * Builds the title followed by album, artist and year in parentheses, joined by ", " and
     * skipping empty parts, then the uri for remote items; with no title the uri alone is used.
     * For example title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)".
     * The result is always wrapped in listening_to, even when empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && 
                    (audioItem.title.length() > 0)) {
                shareText = audioItem.title;
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                boolean haveAlbumText = false;
                boolean haveArtistText = false;
                boolean haveYearText = false;
                if ((albumText != null) && (albumText.length() > 0)) {
                    haveAlbumText = true;
                }
                if ((artistText != null) && (artistText.length() > 0)) {
                    haveArtistText = true;
                }
                if ((yearText != null) && (yearText.length() > 0)) {
                    haveYearText = true;
                }
                if (haveAlbumText || haveArtistText || haveYearText) {
                    shareText += " (";
                    if (haveAlbumText) {
                        shareText += albumText;
                        if (haveArtistText) {
                            shareText += ", " + artistText;
                        }
                        if (haveYearText) {
                            shareText += ", " + yearText;
                        }
                    } else if (haveArtistText) {
                        shareText += artistText;
                        if (haveYearText) {
                            shareText += ", " + yearText;
                        }
                    } else if (haveYearText) {
                        shareText += yearText;
                    }
                    shareText += ")";
                }
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (audioItem.uri != null && 
                    (audioItem.uri.length() > 0)) {
                shareText = audioItem.uri;
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }
    
    /**
     * The text last put on the title line, kept even while the view is missing; comparisons
     * against the no-track string decide whether later updates may overwrite or blank it, and it
     * survives recreation.
     */
    private String statusText;
    
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and plays its current index,
                // or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), 
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garnevia.laguiwanfalsoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    
                    Analytics.trackEvent("Audio", "Play", "Audio481803");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, previous and next only move the
                // current index locally and redraw; otherwise the service is told to skip.
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getPreviousAction(), 
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.next) {
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getNextAction(), 
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between on and off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through: off -> one track -> all tracks -> off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Shows a spinner in place of the refresh icon. Without the menu item yet, the request is
     * remembered in refreshAnimationPending and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
        	MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
        	MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimationPending = false;
    }
    
    /**
     * Update UI
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without the service or with another playlist playing, everything resets to zero and
            // "no track", blinking stops and the list is redrawn.
            if ((audioService == null) || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String titleMsg = getString(R.string.no_track);
                setTrackTitle(titleMsg);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when the view is not cached, nothing
                    // is shown yet or it shows the no-track text, so an error message already on
                    // display stays.
                    if ((trackTitleView == null) || 
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows as "0:00".
                    int result = audioService.getCurrentPosition();
                    if (result != -1) {
                        seekBar.setProgress(result);
                        setCurrentTimeText(TimeFormatter.format(result));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    result = audioService.getDuration();
                    if (result != -1) {
                        setTotalTimeText(TimeFormatter.format(result));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Restarts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
        
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
        
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only if it plays our playlist,
                        // but the time label follows the drag in any case.
                        if (fromUser && (audioService != null)) {
                            // Only send a seek message to the service if its playlist is ours
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
        
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * The manager reloads the JSON playlist if younger than the given age and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand from the
     * resource arrays.
     */
    private void loadPlaylist(long ageToUseInMillisecs) {
        Intent loadIntent = new Intent("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.action.LOAD", null,
                this, Audio481803_PlaylistManager.class);
        loadIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.FILENAME", "Audio481803_playlist.json");
        loadIntent.putExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ageToUseInMillisecs);
        startService(loadIntent);
    }
    
    /**
     * Updates the visibility of Play Music and Pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing our own playlist; in every other case the play
        // button shows, so exactly one of the two is visible.
        boolean doPlay = (isPlaying && isPlaylistActive());
        
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // Shuffle on keeps the current drawable and uses the active tint; any other mode
            // restores the plain icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
            // active tint, OFF and unknown modes with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // The single Toast is reused, so a new message replaces the one on screen instead of
            // waiting behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * These views are looked up lazily and cached; onStop nulls the seek bar and title view so
     * they are found again next time.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    /** Toggled by the blinker to flash the current time. */
    private boolean timeVisible = false;
    
    private SeekBar seekBar;
    private TextView trackTitleView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Sets the total time of the current track to display.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Sets the current time of the current track to display.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Sets the track title to display.
     */
    private void setTrackTitle(String title) {
        // The text is recorded even when the view cannot be found, so onSaveInstanceState still
        // has it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Does nothing until the time view has been cached; otherwise removes the scheduled blink and
     * forces the label visible so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        // Stop blinking indicator
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The running flag prevents posting the blink a second time when it is already scheduled.
     */
    private void startBlinking() {
        // Start blinking indicator unless it is already running
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }
    
    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when both playlists hold the same tracks.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        // The playlist field is compared field by field with the service's playlist; the receivers
        // set the field to newPlaylist before calling, so this usually compares the new list. If
        // any field differs and the service's list does not match the new one, nothing is handed
        // over.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkInitialized();
            Playlist p = playlist;
            boolean same = true;
            if (p != servicePlaylist) {
                if (p != null) {
                    if (!ObjectUtils.equal(servicePlaylist.type, p.type) ||
                            !ObjectUtils.equal(servicePlaylist.id, p.id) ||
                            !ObjectUtils.equal(servicePlaylist.name, p.name) ||
                            !ObjectUtils.equal(servicePlaylist.folder, p.folder) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleMode, p.shuffleMode) ||
                            !ObjectUtils.equal(servicePlaylist.source, p.source) ||
                            !ObjectUtils.equal(servicePlaylist.repeatMode, p.repeatMode) ||
                            !ObjectUtils.equal(servicePlaylist.options, p.options) ||
                            !ObjectUtils.equal(servicePlaylist.items, p.items) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleOrder, p.shuffleOrder)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            if (!same) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.isSame(
                        servicePlaylist.getItem(index), 
                        audioService.getCurrentItem())) {
                    // Service has a different item selected, look it up in the new playlist
                    AudioItem audioItem = audioService.getCurrentItem();
                    index = -1;
                    if (audioItem != null) {
                        if (newPlaylist.items != null) {
                            int count = newPlaylist.items.size();
                            for (int i = 0; i < count; i++) {
                                if (audioItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String f = audioItem.uri;
                            if ((newPlaylist.items != null) && (f != null)) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (f.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list also takes the service's player state before replacing the service's
            // playlist.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garnevia.laguiwanfalsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garnevia.laguiwanfalsoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Cache status changes and download progress are handed to the adapter, which redraws the
     * affected rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Status changes and download progress redraw the rows.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.onCacheBroadcast(intent);
            }
        }
    }
    
    /**
     * Reacts to the playlist manager. On LOADED and EXPANDED the new playlist replaces the field,
     * receives the stored modes and is synced with the service; NOT_LOADED starts an expansion;
     * errors only end the spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service had no
                // playlist or was on our old one; only then is the new playlist forced onto the
                // service.
                boolean servicePlaylistCurrent = 
                    (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio481803_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back through the manager; EXPANDED skips this
                    // because the expand request already asked to save.
                    savePlaylist();
                    
                    if (servicePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlaylistActive() && 
                            (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistCurrent = 
                        (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio481803_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (servicePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignored
            } else if ("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Every service broadcast is ignored unless the service is using this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.garnevia.laguiwanfalsoffline.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.STATE");
                // valueOf throws if the state extra is missing or not a State name.
                AudioService.State state = AudioService.State.valueOf(name);
                switch(state) {
                    // Preparing shows the pause button and zeroed time; Stopped zeroes the bar,
                    // shows play and blanks the title unless it already reads no track; Playing
                    // refreshes everything, which restarts the progress loop; Paused starts the
                    // blink. The list is redrawn after any state change.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) 
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } 
            } else if ("com.garnevia.laguiwanfalsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.garnevia.laguiwanfalsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.garnevia.laguiwanfalsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no track; while the service is stopped, new text is blanked
                // unless the title already shows no track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText != null) 
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.garnevia.laguiwanfalsoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.garnevia.laguiwanfalsoffline.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the track title.
                String errorMessage = intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
	@Override
	protected String getActivityTypeForAnalytics() {
		// Category label the base activity reports to analytics for this screen.
		return "Audio";
	}
	
	@Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to apply its custom window color on this screen.
        return false;
    }
	
	@Override
    protected void onUserLeaveHint() {
    }
}
