package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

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

/**
 * An IntentService that loads, expands or saves a playlist in the background and broadcasts the
 * result. Requests are sent as Intents with one of the ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE
 * actions; ACTION_CANCEL cancels the running operation.
 */
public class Audio272802_PlaylistManager extends IntentService {
  // Name of the shared preferences in which the playlist manager remembers its status
  private static final String STATUS_KEY =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager";

  public static final String ACTION_LOAD =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.action.CANCEL";

  // For loading operations, caller may indicate the max age of the playlist that it is willing to
  // accept in an Intent extra
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // For expanding operations, the resource ids of additional metadata about the tracks in an
  // un-expanded playlist are given in Intent extras
  public static final String EXTRA_FILES_RES_ID =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Intent extra that provides the option of saving a newly expanded playlist to a file
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Target filename for load and save operations
  public static final String EXTRA_FILENAME =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.FILENAME";

  // Id of the playlist concerned by an expand result
  public static final String EXTRA_PLAYLIST_ID =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.PLAYLIST_ID";

  public static final String ACTION_PLAYLIST_LOADED =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.Audio272802.PlaylistManager.broadcast.ERROR";

  // For not-loaded or error broadcasts, intents provide the playlist manager's status in an
  // extra
  public static final String EXTRA_STATUS =
      "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.PlaylistManager.extra.STATUS";

  /**
   * Contains an up-to-date playlist when available.
   */
  private static Playlist currentPlaylist;

  /**
   * Tracks playlist manager status.
   */
  private volatile PlaylistStatus status;

  /**
   * Used when loading or saving a playlist.
   */
  private volatile Playlist.PlaylistFile playlistFile;

  /**
   * Used when expanding a playlist.
   */
  private volatile Playlist.Expander playlistExpander;

  /**
   * Used to indicate when cancellation has been requested.
   */
  private volatile boolean cancelled;

  /**
   * IntentService runs onHandleIntent for one intent at a time on its worker thread. The status
   * starts as UNKNOWN for each instance.
   */
  public Audio272802_PlaylistManager() {
    super("Audio272802_PlaylistManager");

    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Returns the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    // The field is static, so the playlist outlives this service instance and is shared with
    // callers in the same process.
    return Audio272802_PlaylistManager.currentPlaylist;
  }

  /**
   * Loads a playlist from the given file; returns null if it is missing, stale, cancelled or
   * unreadable.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist retVal = null;

    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile == null) {
      // If playlist file instantiation failed...
    }
    else {
      try {
        // The time is taken before loading, so delta does not include the load time.
        final long now = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        // On cancellation the status is left unchanged, on failure it is ERROR_LOADING, and null
        // is returned.
        if (this.playlistFile.isCancelled()) {
          // If loading was cancelled...
        }
        else if (this.playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          long delta = now - this.playlistFile.savedAt;
          // A maxAge of 0 or less disables the age check. A negative delta, meaning a save time in
          // the future, counts as stale. For example, with the default one-day maxAge, a file
          // saved 25 hours ago is STALE.
          if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
            // If caller requires freshness of playlist...
            updateStatus(PlaylistStatus.STALE);
          }
          else {
            retVal = new Playlist(this.playlistFile, this);
            updateStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e) {
        // This catch must precede the IOException catch because FileNotFoundException is a
        // subclass of IOException.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return retVal;
  }

  /**
   * Sets the current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Audio272802_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Writes the given playlist to a private file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips writing and falls through to
    // ERROR_SAVING plus an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      try {
        if (this.playlistFile != null) {
          Playlist.PlaylistFile file = this.playlistFile;
          file.state = Playlist.PlaylistFile.State.WRITING;
          DataOutputStream out = null;
          try {
            // MODE_PRIVATE replaces any existing file with the same name.
            out = new DataOutputStream(new BufferedOutputStream(
                openFileOutput(filename, Context.MODE_PRIVATE)));
            file.write(out);
            file.state = Playlist.PlaylistFile.State.DONE;
          }
          catch (IOException e) {
            // The exception is rethrown so the outer catch reaches ERROR_SAVING. An IOException
            // from flush or close in the finally block ends up there as well.
            file.state = Playlist.PlaylistFile.State.FAILED;
            throw e;
          }
          finally {
            if (out != null) {
              try {
                out.flush();
              }
              finally {
                out.close();
              }
            }
          }
          // SAVED is recorded and broadcast only after the stream has closed without error.
          updateStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        // This return skips the shared error path below.
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status is persisted so the static isLoading, isSaving and isExpanding can read it without
   * this instance. commit writes synchronously.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(STATUS_KEY, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This carries whatever status was set last before the error.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * A missing key yields UNKNOWN. A stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(STATUS_KEY, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Cancels any file or expand operation that is still running.
   */
  @Override
  public void onDestroy() {
    // While SAVING, the file's state is not switched to CANCELLED.
    boolean fileHandlingActive = this.playlistFile != null
        && this.status != PlaylistStatus.SAVING;

    if (fileHandlingActive
        && (this.playlistFile.state == Playlist.PlaylistFile.State.READING
            || this.playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
      // If the playlist file was in the middle of handling I/O...
      this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    // Only a pending or running expander is cancelled.
    if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
      // If the playlist expander was in the middle of handling build operations...
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    if (workIntent == null) {
      // Ignore null Intent objects
    }
    else {
      String action = workIntent.getAction();
      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        // The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
        long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            24 * 60 * 60 * 1000);
        // A null or empty filename fails with ERROR_LOADING before any file access.
        if (filename == null || "".equals(filename)) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Cancellation may have been requested while loading
          if (this.cancelled
              || (this.playlistFile != null && this.playlistFile.isCancelled())
              || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist == null) {
              // If we weren't able to load the given playlist, alert the caller but
              // return nothing

              broadcastPlaylistNotLoaded(filename);
            }
            else {
              // We were able to load the playlist; make it the current playlist and
              // broadcast it

              setCurrentPlaylist(playlist);
              broadcastPlaylistLoaded(filename);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist current = getCurrentPlaylist();
        if (current != null) {
          // The id is captured up front so that every error broadcast below can name the playlist.
          String playlistId = current.id;
          // Missing extras default to 0, which is never a valid resource id, so getStringArray
          // below would throw Resources.NotFoundException.
          int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = workIntent.getStringExtra(EXTRA_FILENAME);
          // Saving requires both the extra set to true and a filename that is not empty.
          boolean save = !"".equals(filename)
              && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist;
          if (this.cancelled) {
            playlist = null;
          }
          else {
            if (current == null) {
              playlist = null;
            }
            else {
              final Resources res = getResources();
              if (res == null) {
                playlist = null;
              }
              else {
                // The expander's attributes are configured based on the current playlist's
                // state

                this.playlistExpander = new Playlist.Expander(current.id,
                    current.name);
                if (this.playlistExpander == null) {
                  // If expander could not be instantiated...
                  playlist = null;
                }
                else {
                  // Additional metadata not contained in an un-expanded
                  // playlist
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);

                  // The expanded playlist inherits these attributes from the current playlist.
                  this.playlistExpander.version = current.version;
                  this.playlistExpander.source = current.source;
                  this.playlistExpander.category = current.category;
                  this.playlistExpander.language = current.language;

                  playlist = this.playlistExpander.addTracks(files, titles,
                      descriptions, trackTypes) .build();
                }
              }
            }
          }

          // Cancellation takes precedence over any built result.
          if (this.cancelled || (this.playlistExpander != null
              && this.playlistExpander.isCancelled())) {
            // If playlist expander handled cancellation...
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (playlist == null) {
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
            else {
              // EXPANDED is broadcast before the optional save. A failed save is reported
              // separately as ERROR_SAVING.
              updateStatus(PlaylistStatus.EXPANDED);
              broadcastPlaylistExpanded(playlist);
              if (save) {
                savePlaylist(playlist, filename);
              }
            }
          }
        }
        else {
          // Without a current playlist there is nothing to expand, so the error carries no id.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // SAVING is set here and again inside savePlaylist.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(),
            workIntent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /*
   * Handles cancellation requests right away, before they reach the work queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so a
    // cancel request reaches the operation in progress through the volatile fields.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // Stop after cancelling
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Broadcasts that the playlist was loaded from the given file.
   */
  private void broadcastPlaylistLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
  }

  /**
   * Broadcasts that no playlist could be loaded from the given file, along with the status.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
  }

  /**
   * Makes the expanded playlist the current one and broadcasts its id.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current playlist is replaced before broadcasting, so receivers calling
    // getCurrentPlaylist already see the expanded one.
    setCurrentPlaylist(playlist);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    sendBroadcast(intent);
  }

  /**
   * Broadcasts that the playlist was saved to the given file.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
  }

}
