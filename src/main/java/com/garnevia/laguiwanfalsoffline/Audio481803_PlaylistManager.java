package com.garnevia.laguiwanfalsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** PlaylistManager is a service that loads and expands a Playlist
 * object on a background thread.  It also saves a previously
 * expanded Playlist to a file.
 * <p>The current status of the service is stored under the key STATUS
 * in the SharedPreferences named
 * com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.
 * The getStatus() and isLoadingOrExpanding() methods help with this.
 * <p>When a playlist has been loaded, expanded or saved, the service
 * sends a local broadcast with the action
 * com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager
 * .broadcast.PLAYLIST_LOADED
 * or the similar broadcast for
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED, etc.
 */
public class Audio481803_PlaylistManager extends IntentService {

    /**
     * These fields are read and written both by onStartCommand and onDestroy on the main thread
     * and by onHandleIntent on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistFileLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so the playlist outlives this service instance and is read by other components through
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Audio481803_PlaylistManager.currentPlaylist = currentPlaylist;
  }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  public Audio481803_PlaylistManager() {
    super("Audio481803_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set up the broadcaster
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader that is reading or writing is cancelled here, except while the status is SAVING, so a
   * save in progress is left to finish.
   */
  @Override
  public void onDestroy() {
    // Cancel any current activity
    if ((status != PlaylistStatus.SAVING)
        && (fileLoader != null)
        && ((fileLoader.state == Playlist.PlaylistFileLoader.FileState.READING)
            || (fileLoader.state == Playlist.PlaylistFileLoader.FileState.WRITING))) {
    	fileLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
    }
    if ((expander != null)
    && ((expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
    || (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTING))) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * CANCEL is handled here on the main thread because IntentService queues intents one at a time.
   * In onHandleIntent it would wait behind the job it is meant to stop.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
    	// Only ever set to true, so once set it applies to every later intent handled by this
    	// instance.
    	cancelled = true;
        if (fileLoader != null) {
          fileLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
  // Guard against null parameter
  if (intent != null) {
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Show in progress
      setStatus(PlaylistStatus.LOADING);

      // Load playlist from file
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The one-day default applies only when the extra is absent.
      // createLoadIntent always puts 0, which disables the age check.
      final long maxAgeMillisecs = intent.getLongExtra(
    		  EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

      if ((filename != null) && !"".equals(filename)) {
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked after loading, so a cancelled job reports CANCELLED_LOADING even
        // if a playlist was read.
        if (cancelled
            || ((fileLoader != null) && fileLoader.isCancelled())
            || ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist == null) {
          // The status was set while loading
	      // Broadcast an intent that indicates that
	      // the playlist failed to load
	      final Intent newIntent = new Intent();
	      newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      newIntent.putExtra(EXTRA_STATUS, status.name());
	      newIntent.putExtra(EXTRA_FILENAME, filename);
	      broadcaster.sendBroadcast(newIntent);
        } else {
          // Broadcast Intent that playlist was loaded
          final Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only on success, and before the broadcast, so receivers
          // can fetch it at once.
          currentPlaylist = playlist;
          newIntent.putExtra(EXTRA_FILENAME, filename);
          newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
          broadcaster.sendBroadcast(newIntent);
        }
      } else {
        // Filename not provided
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Show in progress
      setStatus(PlaylistStatus.EXPANDING);

      // Expand playlist
      final Playlist sparsePlaylist = currentPlaylist;

      if (sparsePlaylist != null) {
        // Keep the playlist id and save flag for the broadcasts below
        final String playlistId = sparsePlaylist.playlistId;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a non-empty filename. A missing filename passes this test and
        // is rejected by savePlaylist with ERROR_SAVING.
        final boolean save = !"".equals(filename) && intent.getBooleanExtra(
        		EXTRA_SAVE_AFTER_EXPANDING, false);

        // Expand the playlist
        final Playlist expandedPlaylist;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sparsePlaylist.playlistId);
          expandedPlaylist = null;
        } else {
          final Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(
                sparsePlaylist.playlistId, sparsePlaylist.folderName);
            // Get data from intent
            int arrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final String[] files = resources.getStringArray(arrayId);
            arrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final String[] titles = resources.getStringArray(arrayId);
            arrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final String[] descriptions = resources.getStringArray(arrayId);
            arrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String[] trackTypes = resources.getStringArray(arrayId);

            // Expand the playlist
            expander.rootFolder = sparsePlaylist.rootFolder;
            expander.fileNameSuffix = sparsePlaylist.fileNameSuffix;
            expander.fileExtension = sparsePlaylist.fileExtension;
            expander.mediaFolder = sparsePlaylist.mediaFolder;
            expandedPlaylist = expander.expandTracks(
            		files, titles, descriptions, trackTypes).build();
          } else {
            expandedPlaylist = null;
          }
        }

        // Handle expansion result and save if appropriate
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          // Show success
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is passed the sparse playlist before currentPlaylist is swapped for the
          // expanded one.
          AudioService.playlistExpanded(sparsePlaylist);

          // Broadcast Intent that the playlist was expanded
          final Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
          broadcaster.sendBroadcast(newIntent);

          // Save playlist
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        // No playlist to expand
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Show in progress
      setStatus(PlaylistStatus.SAVING);

      // Save playlist to file
      savePlaylist(
          currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Do nothing
    }
  }
  }

  /**
   * Returns null when the file is missing, unreadable, failed, cancelled or older than
   * maxAgeMillisecs. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
    Playlist playlist = null;

    // Load the playlist file into the file loader
    fileLoader = new Playlist.PlaylistFileLoader();
    try {
      // Load from file
      final long currentTimeMillis = System.currentTimeMillis();
      fileLoader.load(this, fileName);

      // Test maximum age of playlist
      if (!fileLoader.isCancelled() &&
      		(fileLoader.state != Playlist.PlaylistFileLoader.FileState.FAILED)) {
        final long ageMillisecs = currentTimeMillis - fileLoader.loadTimeMillis;
        // A max age of 0 or less means no limit. A negative age, from a load time in the future,
        // counts as stale. With a one-day limit, a file saved two days earlier is STALE.
        if ((maxAgeMillisecs <= 0)
            || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
          // Create playlist from loader
          playlist = new Playlist(fileLoader, this);
          setStatus(PlaylistStatus.FRESH);

          AudioService.playlistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } else if (fileLoader.state == Playlist.PlaylistFileLoader.FileState.FAILED) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * SAVED is broadcast only after the stream is flushed and closed. A failure in open, write,
   * flush or close ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      // Create fileloader and load playlist into it
      fileLoader = new Playlist.PlaylistFileLoader(playlist);
      // Create output stream and save
      try {

        // WRITING lets a CANCEL from onStartCommand mark the loader CANCELLED, while onDestroy
        // leaves it alone because the status is SAVING.
        fileLoader.state = Playlist.PlaylistFileLoader.FileState.WRITING;
        DataOutputStream os = null;
        try {
          os = new DataOutputStream(
              new BufferedOutputStream(
                  openFileOutput(fileName, Context.MODE_PRIVATE)));
          fileLoader.write(os);
          fileLoader.state = Playlist.PlaylistFileLoader.FileState.WRITTEN;
        } catch (IOException e1) {
          fileLoader.state = Playlist.PlaylistFileLoader.FileState.FAILED;
          // Rethrown so the outer catch sets ERROR_SAVING and broadcasts. The finally block
          // still closes the stream first.
          throw e1;
        } finally {
          // Ensure all writing is complete and the file is closed
          if (os != null) {
            try {
              os.flush();
            } finally {
              os.close();
            }
          }
        }

        // Set status and broadcast success
        setStatus(PlaylistStatus.SAVED);
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(newIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  /**
   * The volatile field serves this instance. commit() writes synchronously so getStatus in other
   * components sees the change at once, and it blocks, which is acceptable on the worker thread.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(
        "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFKEY_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager",
        Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFKEY_STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name no longer matches a constant.
      // Renaming a PlaylistStatus value breaks statuses already stored.
      status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Max age 0 disables the age check, so any readable saved playlist is accepted.
   */
  static Intent createLoadIntent(final Context context,
                                 final String fileName) {
    final Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio481803_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Sends the current status field, so setStatus must be called before this.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    final Intent newIntent = new Intent();
    newIntent.setAction(BROADCAST_ERROR);
    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    newIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      newIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(newIntent);
  }

  /** Provides the prefix used for the Audio481803_PlaylistManager
   * action names and broadcast action names.
   * @return The prefix, ending with "PlaylistManager."
   */
  public static String getActionPrefix() {
    return "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.";
  }

  /** Specifies that a playlist should be loaded from file.
   * Requires an EXTRA_FILENAME extra.
   * Optionally an EXTRA_MAX_AGE_MILLISECS extra.
   */
  private static final String ACTION_LOAD =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.action.LOAD";

  /** Specifies that the current playlist should be expanded and possibly saved.
   * Requires the EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
   * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID extras.
   * Optionally an EXTRA_FILENAME and an EXTRA_SAVE_AFTER_EXPANDING extra.
   */
  private static final String ACTION_EXPAND =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.action.EXPAND";

  /** Specifies that a playlist should be saved.
   * Requires an EXTRA_FILENAME extra.
   */
  private static final String ACTION_SAVE =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.action.SAVE";

  /** Specifies that the PlaylistManager should be cancelled. */
  private static final String ACTION_CANCEL =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.action.CANCEL";

  /** Specifies a filename.
   * Required if loading or saving a playlist. */
  private static final String EXTRA_FILENAME =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.FILENAME";

  /** When expanding a playlist, specify the string array resources
   * holding the files, titles, descriptions and track types. */
  private static final String EXTRA_FILES_RES_ID =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /** When loading a playlist from file, specifies the maximum acceptable
   *  age of the playlist.  The default value is one day.
   *  A value of zero indicates that there is no maximum. */
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** When expanding a playlist, specifies that the playlist
   * resulting from the expansion should be saved. */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** A broadcast action to notify listeners that a playlist
   * was loaded from file.
   * Includes an EXTRA_PLAYLIST_ID extra with the id of the playlist loaded. */
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /** A broadcast action to notify listeners that a playlist
   * was expanded.
   * Includes an EXTRA_PLAYLIST_ID extra with the id of the playlist expanded. */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /** A broadcast action to notify listeners that a playlist
   * was saved to file. */
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /** A broadcast action to notify listeners that an error event
   * has occurred.
   * Includes an EXTRA_STATUS extra with the current status. */
  private static final String BROADCAST_ERROR =
    "com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.ERROR";

  /* Extras used for broadcasts. */
  private static final String EXTRA_PLAYLIST_ID =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
    "com.garnevia.laguiwanfalsoffline.PlaylistManager.extra.STATUS";

	/**
	 * Key inside the PlaylistManager preferences file, shared by setStatus and getStatus.
	 */
	private static final String PREFKEY_STATUS = "STATUS";
}
