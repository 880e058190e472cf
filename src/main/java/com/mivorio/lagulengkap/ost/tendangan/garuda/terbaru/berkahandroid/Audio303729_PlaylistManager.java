/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * by a broadcast and by a status kept in shared preferences. IntentService hands intents one at a
 * time to onHandleIntent on a worker thread, while onStartCommand sees each intent on the main
 * thread first, which is how ACTION_CANCEL reaches a job already running. A successful load or
 * expand stores its result in the static currentPlaylist, which expand and save then read, so a
 * load (or setCurrentPlaylist) must come before either of them. Other components poll the
 * persisted status through readStatus and the isLoading, isExpanding and isSaving helpers.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303729_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent. ACTION_CANCEL takes effect in onStartCommand, and its
     * queued copy does nothing afterwards.
     */
    public static final String ACTION_LOAD = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts. Every one is sent with CATEGORY_DEFAULT, so receivers' filters must
     * accept that category.
     */
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_MANAGER_ERROR_BROADCAST = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager.broadcast.ERROR";

    /**
     * The status enum's name() is stored under this key in this preferences file, and readStatus
     * parses it back.
     */
    public static final String PLAYLIST_MANAGER_STATUS_PREFS_FILE = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303729.PlaylistManager";
    public static final String PLAYLIST_MANAGER_STATUS_PREFS_KEY = "STATUS";

    public static final String EXTRA_FILENAME = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Omitted, it defaults to 24*60*60*1000 = 86,400,000 ms in onHandleIntent, and a value of zero
     * or less turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared by every instance of the service and written only from the worker thread, on a
     * successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel. savePlaylist also reuses loader, so a cancel during a
     * save targets the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared, so while this service instance lives, every later
     * load or expand is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio303729_PlaylistManager() {
        super("Audio303729_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the playlist is missing, stale, unreadable, or the loader was cancelled or
     * failed. In the cancelled case the status is left as it was; a file that is not valid JSON is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so the age counts from when the request
                // started rather than from when reading finished.
                final long millisecsBefore = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a file stamped two hours before the
                    // read, age is 7,200,000, so the playlist is FRESH. A stamp later than the
                    // clock gives a negative age, which is STALE unless maxAge is zero or less.
                    final long ageInMillisecs = (millisecsBefore - loader.timestamp);
                    if ((maxAge <= 0) || ((ageInMillisecs >= 0) && (ageInMillisecs <= maxAge))) {
                        playlist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled, unfailed load returns null here without touching the status.
                return playlist;
            } catch (final FileNotFoundException fnf) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Yields UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_FILE, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PLAYLIST_MANAGER_STATUS_PREFS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename skips SAVING and goes straight to ERROR_SAVING with an
     * error broadcast. On success the status becomes SAVED and a saved broadcast carries the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    updateStatus(PlaylistStatus.SAVED);
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached when the arguments were rejected or loader.save threw. The error broadcast reads
        // the status set just before it.
        if (!saved)
            updateStatus(PlaylistStatus.ERROR_SAVING);
        if (!saved)
            broadcastError(filename, null);
    }

    /**
     * The field and the preferences are both updated. commit() writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_FILE, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_PREFS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller sets the status first. The filename
     * and id are attached only when non-null.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (playlistFilename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may go on to
     * save.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone while SAVING, so destruction does not cut off a file
        // write. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status goes to LOADING first, so pollers see the job before the file is read.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation from any source is checked after loadPlaylist returns. A
                    // cancelled load becomes CANCELLED_LOADING with an error broadcast, even if a
                    // playlist was read.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when a playlist was actually built,
                                // and it is set before the broadcast goes out.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra tells receivers why: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once, so the whole expand works from a single playlist even if another
                // thread replaces the static field.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so it is savePlaylist that rejects it
                    // later, setting ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before building leaves currentPlaylist unchanged and
                    // reports CANCELLED_EXPANDING with the playlist id.
                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the current id and title and copies the
                                // description, link, image and author. The four resource arrays
                                // then go to addTracks, and build() produces the new playlist.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descrsResId);
                                    final String[] trackTypes = resources.getStringArray(typesResId);
                                    expander.description = playlist.description;
                                    expander.linkUrl = playlist.linkUrl;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    final Playlist.PlaylistBuilder result = expander.addTracks(filenames, titles, descriptions, trackTypes);
                                    expandedPlaylist = result.build();
                                }
                            }
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // The expander can be cancelled during addTracks from onStartCommand, so it is
                    // checked again after building.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers that call getCurrentPlaylist see the new
                                // tracks.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // Saving runs only after the EXPANDED broadcast, and it moves the
                            // status on to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a current playlist, and with none the error broadcast
                    // carries neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The filename extra may be absent, and savePlaylist turns that case into
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
