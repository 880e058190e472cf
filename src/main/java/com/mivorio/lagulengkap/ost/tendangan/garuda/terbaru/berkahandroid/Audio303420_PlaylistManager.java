/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * while a CANCEL is acted on at once in onStartCommand. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. EXPAND rebuilds the current playlist with tracks
 * from four string-array resources through Playlist.PlaylistBuilder. SAVE writes the current
 * playlist, and results go out as broadcasts carrying a filename, playlist id or status. setStatus
 * keeps progress both in a field and in shared preferences, so the static is* helpers can read it
 * without a service instance, and the loaded or expanded playlist lives in a static field.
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

public class Audio303420_PlaylistManager extends IntentService {

    /**
     * Holds the value last passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it as their status extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance and is what getCurrentPlaylist returns to other
     * components. LOAD and EXPAND replace it only on success, before broadcasting.
     */
    private static Playlist currentPlaylist;
    /**
     * The worker thread assigns loader and expander, while onStartCommand and onDestroy read them
     * on the main thread to cancel, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand on a CANCEL intent, before that intent is queued, so the worker
     * can see it during a running request.
     */
    private volatile boolean cancelled;

    public Audio303420_PlaylistManager() {
        super("Audio303420_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
     * leaves the status unchanged, which is LOADING on the LOAD path; a file that is not valid JSON
     * is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started rather than after a slow read.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = currentTime - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. With the one-day
                    // default of 86,400,000 ms, a file stamped 25 hours earlier has an age of
                    // 90,000,000 and is stale. A stamp in the future gives a negative age and is
                    // also stale.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        //playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that setStatus writes, and gives UNKNOWN when no
        // key is stored. valueOf throws IllegalArgumentException for a string that is not a
        // constant name; setStatus stores name(), so its values read back.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist arises, for example, when SAVE arrives before anything was loaded or
        // expanded. The error broadcast then carries only the status, plus the filename if there
        // is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader points CANCEL and onDestroy at this save. onDestroy leaves the loader
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED is sent only after save returns without an IOException and SAVED has
            // been stored.
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(resultIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field into the extra, so callers set the failing status first. The
     * filename and playlistId extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(resultIntent);
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any
     * ContextWrapper. EXPANDING counts for both the loading and the saving checks.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so a write started by SAVE or by EXPAND's save
        // step is left to finish. Only a pending or running load is marked cancelled, while a
        // pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
                // The default 1000 * 24 * 60 * 60 is computed as an int, 86,400,000, which fits
                // and is widened to long.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 24 * 60 * 60);      //1 day
                // A missing or empty filename fails before a loader is created, so loader keeps
                // whatever an earlier request left there.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any one of three signals counts as a cancel: the service flag, the loader's own
                // state, or a cancelled expander left by an earlier EXPAND on this instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver that calls getCurrentPlaylist
                            // already sees the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // A cancel overrides whatever status loadPlaylist set, even FRESH, and the
                    // loaded playlist is dropped.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                String filename = null;

                // Read once into a local, so the build uses a single playlist even if the static
                // field changes meanwhile.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;

                    // A missing resource extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist. That exception
                    // leaves onHandleIntent with the status still EXPANDING and sends no
                    // broadcast.
                    int filesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, so SAVE_AFTER_EXPANDING may still be read.
                    // savePlaylist then records ERROR_SAVING for the null name.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // The flag is checked once before the build. A cancel that comes during the
                    // build is caught afterwards through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypeResId);

                                // The id and title go in through the constructor and these four
                                // fields are copied, so the expanded playlist keeps the current
                                // one's metadata and takes its tracks from the four arrays.
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                expander.author = current.author;
                                expander.linkUrl = current.linkUrl;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }


                // A built playlist is dropped here when the expander was cancelled, and
                // currentPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    //If the expansion was cancelled, return at this point
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Null means no playlist was built, for example because getResources returned
                // null; the previous playlist stays current.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(resultIntent);
                    }

                    // The save runs inside this same worker call, so the status moves from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED
                    // follows PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }

            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment: the result of the last
                // successful LOAD or EXPAND, or of a setCurrentPlaylist call.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL
        // takes effect during a running request instead of waiting its turn. The intent is still
        // passed to super and queued, and onHandleIntent does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio303420.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // When the service is destroyed, onDestroy applies its own cancel rules to loader
                // and expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
