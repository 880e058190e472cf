/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a file
 * into the static currentPlaylist, EXPAND rebuilds that playlist from four string-array resources
 * and may then save it, and SAVE writes it to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences under the key STATUS, so the static readStatus
 * and is... helpers can report progress from any context. Results go out as broadcasts with the
 * default category, and failures go through broadcastError, which attaches the current status.
 * EXPAND and SAVE use whatever an earlier LOAD or EXPAND left in currentPlaylist, while CANCEL is
 * acted on in onStartCommand because a queued intent would wait behind the running job.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, builds and saves playlists asynchronously.
 */
public class Audio304489_PlaylistManager extends IntentService
{
  /**
   * The currently loaded / expanded playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * This instance's current status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Instance of playlist loader.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Instance of playlist builder.
   */
  private volatile Playlist.PlaylistBuilder builder;

  /**
   * Flag set if the current operation has been requested to be cancelled.
   */
  private volatile boolean cancelRequested;

  /**
   * Constructor.
   */
  public Audio304489_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio304489_PlaylistManager");
  }

  /**
   * Returns the currently loaded playlist.
   *
   * @return current playlist
   */
  static Playlist getCurrentPlaylist()
  {
    // Static, so it outlives any one service instance; a successful LOAD or EXPAND fills it, and
    // EXPAND and SAVE read it.
    return currentPlaylist;
  }

  /**
   * Loads a playlist file, and returns null if it is not found.
   *
   * @param filename file name
   * @param maxAgeLimit max age
   * @return {@link Playlist} if one was read, otherwise null
   */
  private Playlist loadPlaylistFile(final String filename, long maxAgeLimit)
  {
    Playlist playlist = null;

    // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
    // cancelled while it runs.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      PlaylistStatus newStatus;
      try
      {
        // Taken before loading, so the age is measured from when the load began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // if it was cancelled or could not be read, then stop here
        if (loader.isCancelled() || loader.hasFailed())
        {
          // A cancel leaves the status as set by the caller; onHandleIntent checks the cancel flags
          // next and reports the cancellation.
          return null;
        }

        // check freshness
        long age = now - loader.timestamp;
        // With the default limit of 86400000 ms (one day), a file stamped 25 hours earlier is over
        // the limit and reported STALE. A negative age means a timestamp later than now and is
        // rejected too, and a limit of zero or less turns the check off.
        if (maxAgeLimit > 0 && (age < 0 || age > maxAgeLimit))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        // read it
        playlist = loader.toPlaylist(this);

        // FRESH is set only here, after a file that was read, not cancelled and young enough has
        // been converted.
        setStatus(PlaylistStatus.FRESH);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is not logged, unlike other I/O errors; both cases fall through to the
        // single setStatus below.
        newStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }

      setStatus(newStatus);
    }

    // Reached only after an exception, so playlist is still null here.
    return playlist;
  }

  /**
   * Reads the current status of the playlist manager.
   * @param context context to get the shared pref
   * @return the status read
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // UNKNOWN is returned when nothing has been stored yet. The preference file name must match
    // the one in setStatus, and valueOf throws IllegalArgumentException if the stored text is not
    // a PlaylistStatus name.
    PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(
        "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
    {
      statusRead = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return statusRead;
  }

  /**
   * Sets the currently loaded playlist.
   *
   * @param playlist current playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves a playlist to the given file.
   *
   * @param playlist playlist to save
   * @param filename file name
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // No playlist (SAVE before any LOAD or EXPAND) or a null or empty filename skips straight to
    // the error path below.
    boolean error = playlist == null || filename == null ||
        "".equals(filename);

    if (!error)
    {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist for writing and replaces any earlier loader in the field, so a later
      // cancel acts on this one.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        // Status is committed before the broadcast, so a receiver that calls readStatus already
        // sees SAVED.
        setStatus(PlaylistStatus.SAVED);

        Intent broadcast = new Intent();
        broadcast.setAction(
            "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
            "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);

        // Returning here skips the error path, which is reached only on invalid input or a failed
        // save.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // broadcastError reads the status field, so ERROR_SAVING must be set first.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the current status and saves to shared preferences.
   *
   * @param status new status
   */
  private void setStatus(PlaylistStatus status)
  {
    // commit writes synchronously, so the persisted status is up to date before any broadcast that
    // follows a setStatus call.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error status.
   *
   * @param filename file name, or null
   * @param servicePlaylistId service playlist ID, or null
   */
  private void broadcastError(final String filename,
      final String servicePlaylistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(
        "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Takes the status field as it is now, which the callers set just before calling.
    broadcast.putExtra(
        "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null)
    {
      broadcast.putExtra(
          "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
          filename);
    }
    if (servicePlaylistId != null)
    {
      broadcast.putExtra(
          "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID",
          servicePlaylistId);
    }

    sendBroadcast(broadcast);
  }

  /**
   * Checks whether expanding is in progress.
   * @param context context
   * @return true if expanding, false otherwise
   */
  static boolean isExpanding(final ContextWrapper context)
  {
    // Reads the persisted value, so this works from any context, not only from the running
    // service.
    PlaylistStatus statusRead = readStatus(context);
    return statusRead == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks whether loading or expanding is in progress.
   * @param context context
   * @return true if loading or expanding, false otherwise
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    // LOADING and EXPANDING both count, since either may replace currentPlaylist.
    PlaylistStatus statusRead = readStatus(context);
    return statusRead == PlaylistStatus.LOADING ||
        statusRead == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks whether playlist saving or expanding is in progress.
   * @param context context
   * @return true if saving or expanding, false otherwise
   */
  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus statusRead = readStatus(context);
    // SAVING and EXPANDING both count; an EXPAND may end with a save.
    return statusRead == PlaylistStatus.SAVING ||
        statusRead == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning()))
    {
      loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
    }
    // A pending or running build is cancelled whatever the status.
    if (builder != null && (builder.isPending() || builder.isRunning()))
    {
      builder.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
            "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");

        // The default, 86400000 ms, is one day; the caller can pass zero or less to accept a file
        // of any age.
        long maxAgeLimit = intent.getLongExtra(
            "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000);

        boolean error = filename == null ||
            "".equals(filename);
        if (!error)
        {
          // Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the
          // load was cancelled.
          Playlist playlist = loadPlaylistFile(filename, maxAgeLimit);

          // if it was cancelled, then stop here
          if (cancelRequested ||
              (loader != null && loader.isCancelled()) ||
              (builder != null && builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null)
          {
            // broadcast playlist loaded
            Intent broadcast = new Intent();
            broadcast.setAction(
                "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers can fetch it with getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra(
                "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
          }
          else
          {
            // broadcast playlist not loaded
            Intent broadcast = new Intent();
            broadcast.setAction(
                "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(
                "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS",
                status.name());
            broadcast.putExtra(
                "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
          }
        }
        else
        {
          // A null or empty filename is reported as a load error without touching any file.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPANDING is stored first, so isExpanding and the other helpers report it for the whole
        // build.
        setStatus(PlaylistStatus.EXPANDING);

        // Snapshot of the static field, so the rest of this branch works on one playlist even if
        // the field is replaced.
        Playlist fromPlaylist = currentPlaylist;
        boolean error = fromPlaylist == null;

        if (!error)
        {
          // first off build up a new playlist for this service
          final String servicePlaylistId = fromPlaylist.id;
          int resId, titleResId, descResId, typeResId;
          String filename;
          boolean saveAfterExpanding = false;

          resId = intent.getIntExtra(
              "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", 0);
          titleResId = intent.getIntExtra(
              "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", 0);
          descResId = intent.getIntExtra(
              "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          typeResId = intent.getIntExtra(
              "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra(
              "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");

          // An empty filename turns saving off. A null filename passes this check, and
          // savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(
              "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist playlist = null;
          // A cancel that arrived while this intent was queued stops the work before any resources
          // are read.
          if (cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fromPlaylist.id);
            return;
          }
          else if (fromPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              builder = new Playlist.PlaylistBuilder(fromPlaylist.id,
                  fromPlaylist.title);
              if (builder != null)
              {
                String[] files = resources.getStringArray(resId);
                String[] titles = resources.getStringArray(titleResId);
                String[] descs = resources.getStringArray(descResId);
                String[] types = resources.getStringArray(typeResId);
                // Copies the cache settings and revision, so the expanded playlist keeps those of
                // the one it came from.
                builder.cacheDir = fromPlaylist.cacheDir;
                builder.maxAge = fromPlaylist.maxAge;
                builder.cacheTag = fromPlaylist.cacheTag;
                builder.revision = fromPlaylist.revision;
                playlist = builder.addTracks(files, titles, descs, types)
                    .build();
              }
            }
          }

          // Catches a cancel from onStartCommand or onDestroy that arrived during the build.
          if (builder != null && builder.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, servicePlaylistId);
            return;
          }

          if (playlist != null)
          {
            // EXPANDED is set before the broadcast, so receivers that read the status see the
            // finished state.
            setStatus(PlaylistStatus.EXPANDED);

            // broadcast playlist expanded
            Intent broadcast = new Intent();
            broadcast.setAction(
                "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, so receivers get the expanded playlist from
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra(
                "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
            sendBroadcast(broadcast);

            if (saveAfterExpanding)
            {
              // Runs on the same worker thread after the broadcast, so the status moves from
              // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            // Reached when no Resources object was available or the builder produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, servicePlaylistId);
          }
        }
        else
        {
          // With no current playlist there is no ID to report, so both extras are left out.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.action.SAVE".equals(action))
      {
        // Stored before savePlaylist checks its input, so a null playlist or filename goes from
        // SAVING straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(
            "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
        // Saves whatever LOAD or EXPAND last stored; before either has run this is null and ends
        // as ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // This runs on the calling thread while the worker may be busy, so the cancel takes effect
      // at once rather than after the current job.
      if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio304489.PlaylistManager.action.CANCEL".equals(action))
      {
        // LOAD and EXPAND check this flag and report CANCELLED_LOADING or CANCELLED_EXPANDING.
        cancelRequested = true;
        if (loader != null)
        {
          loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
        }
        if (builder != null)
        {
          builder.cancel();
        }
        // Stopping the service also leads to onDestroy, which cancels any loader or builder still
        // pending or running.
        stopSelf();
      }
    }

    // super queues every intent, CANCEL included, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
