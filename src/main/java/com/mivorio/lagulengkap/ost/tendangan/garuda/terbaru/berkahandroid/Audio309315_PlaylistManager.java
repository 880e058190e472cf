/*
 * Runs LOAD, EXPAND, SAVE and CANCEL requests against one static playlist that every instance and
 * caller shares. Requests run one at a time on the IntentService worker. Each step records its
 * PlaylistStatus both in the `status` field and in a preferences file. Other components poll that
 * file through `readStatus` and the `is...` helpers, and they hear the outcome through broadcasts
 * that carry the status, filename or playlist id. EXPAND and SAVE read the playlist that a
 * successful LOAD, an earlier EXPAND or `setCurrentPlaylist` put in place, so one of those must
 * come first. CANCEL is caught in `onStartCommand` on the main thread, so it can reach the loader
 * or builder that the worker is using.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the shared playlist on its worker
 * thread. The current status is kept in shared preferences, and the results
 * are sent out as broadcasts.
 */
public class Audio309315_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers. Only a successful load or expand in this
     * class replaces it (besides `setCurrentPlaylist`), and each does so before its broadcast, so
     * receivers calling `getCurrentPlaylist` see the new playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written. `onDestroy` reads it so that a save is not
     * cancelled, and error broadcasts copy its name. It is volatile because the main thread reads
     * it while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. Each call replaces it, so cancelling only ever
     * reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * CANCEL sets this on the main thread, and the worker checks it between steps. No shown code
     * sets it back to false.
     */
    private volatile boolean cancelled;

    public Audio309315_PlaylistManager() {
        // Names the worker thread that runs `onHandleIntent`.
        super("Audio309315_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Rereads the preferences on each call, so it reports the latest committed status rather than
     * this instance's field. It returns UNKNOWN when no status has been stored. A stored string
     * that is not an enum constant name makes `valueOf` throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus tmpStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(
                        "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager",
                        0);
        if (prefs != null && prefs.contains("STATUS"))
            tmpStatus = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return (tmpStatus);
    }

    /**
     * Lets callers install a playlist for a later EXPAND or SAVE without loading a file.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True during LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus tmpStatus = readStatus(context);
        return (tmpStatus == PlaylistStatus.LOADING || tmpStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True during SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus tmpStatus = readStatus(context);
        return (tmpStatus == PlaylistStatus.SAVING || tmpStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field first so that a broadcast sent right after carries the new status.
     * `commit()` writes synchronously on the calling thread, so the preference holds the new value
     * before the next step runs.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager",
                0);
        if (prefs != null) {
            SharedPreferences.Editor localEditor = prefs.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS",
                        newStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * Every failure and cancellation uses this one action. Receivers tell them apart by the STATUS
     * extra, and the filename or playlist id is added only when non-null.
     */
    private void broadcastError(String file, String playlistID) {
        Intent resultIntent = new Intent();
        resultIntent
                .setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS",
                status.name());
        if (file != null)
            resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
                    file);
        if (playlistID != null)
            resultIntent.putExtra(
                    "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Cancel a pending or running file operation unless a save is in
    // progress, and a pending or running expand operation
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent in) {
        if (in != null) {
            String action = in.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked. For an empty or missing name
                // it is replaced at once by ERROR_LOADING.
                writeStatus(PlaylistStatus.LOADING);
                String file = in.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                long maxAgeInMilliSecs = in.getLongExtra(
                        "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (file == null || "".equals(file)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(file, maxAgeInMilliSecs);
                    // Any of the three cancellation sources marks the load as cancelled, even when
                    // a playlist came back.
                    if (cancelled
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (newPlaylist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS",
                                status.name());
                        notLoadedIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
                                file);
                        sendBroadcast(notLoadedIntent);
                    } else if (newPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(resultIntent);
                    }
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Copies the static into a local so that a concurrent `setCurrentPlaylist` cannot
                // change the source while the build runs.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist newPlaylist = null;
                    String mainPlaylistId = sourcePlaylist.id;
                    // All four ids must name string-array resources. The default 0 names none, and
                    // `getStringArray` then throws Resources.NotFoundException, which nothing here
                    // catches.
                    int filesResId = in.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = in.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = in.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = in.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAsFile = in.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
                    // The flag is read unless the filename is exactly "", so FILENAME "" always
                    // gives false. With no FILENAME extra the flag is still read, and a requested
                    // save then ends in ERROR_SAVING inside `savePlaylist`.
                    boolean saveAfterExpanding = (!("".equals(saveAsFile)) ? in.getBooleanExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
                    // Checks for a CANCEL that arrived before the build starts and returns without
                    // creating a builder.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field rather than a local so that `onStartCommand` and
                            // `onDestroy` can cancel it while `addTracks` or `build` runs.
                            expander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the source's description, album, artist and image over.
                                // Together with the id and title passed to the constructor, this
                                // gives the expanded playlist the same identity as its source.
                                expander.description = sourcePlaylist.description;
                                expander.album = sourcePlaylist.album;
                                expander.artist = sourcePlaylist.artist;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, so a build cancelled partway is reported as
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mainPlaylistId);
                    } else if (newPlaylist != null) {
                        // When a save follows, `savePlaylist` moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING. The final stored status is then no longer
                        // EXPANDED.
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveAsFile);
                        }
                    } else {
                        // Reached when `getResources()` returned null or the builder produced no
                        // playlist.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, mainPlaylistId);
                    }
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever `currentPlaylist` holds. If it is null, or FILENAME is missing or
                // empty, `savePlaylist` reports ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                String file = in.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, file);
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
        // LOAD or EXPAND is still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to `onDestroy`, which cancels again whatever is still
                // pending or running.
                stopSelf();
            }
        }
        // CANCEL is still passed to super and queued, and it then reaches `onHandleIntent`, where
        // it does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist newPlaylist = null;
        // A new loader per call keeps its timestamp, failure flag and cancel mode tied to this
        // file only.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Now is captured before the read, so time spent reading does not count towards
                // the file's age.
                long nowReferenceTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A failed read writes ERROR_LOADING and returns null, since the branch below is
                // skipped.
                if (fileLoader.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // With a positive maximum age, a file older than that or
                    // modified in the future is stale
                    long ageInMilliSecs = nowReferenceTime - fileLoader.timestamp;
                    // Example with the default maximum: a timestamp 3,600,000 ms before now gives
                    // age 3,600,000, which is FRESH. A timestamp 90,000,000 ms old exceeds
                    // 86,400,000, which is STALE. A timestamp 1,000 ms ahead gives age -1,000,
                    // also STALE. Any maximum of 0 or less accepts every age.
                    if (maxAgeInMilliSecs <= 0
                            || ((ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeInMilliSecs))) {
                        // FRESH is written only after a successful read. If the read throws, the
                        // status becomes ERROR_LOADING, as it does for a file that is not playlist
                        // JSON. A cancelled load writes no status here.
                        newPlaylist = fileLoader.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (newPlaylist);
    }

    private void savePlaylist(Playlist playlist, String output) {
        // A null playlist or a null or empty name fails before any loader is made, and the error
        // broadcast carries the name as given.
        if (playlist == null || output == null || "".equals(output)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(output, null);
        } else {
            writeStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader that wraps the playlist. Because the status is
            // SAVING, `onDestroy` leaves this loader running.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, output);
                    // SAVED is written before the broadcast, so receivers that read the status see
                    // SAVED.
                    writeStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent
                            .setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", output);
                    sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(output, null);
                }
            }
        }
    }
}
