/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome by a broadcast. Each request
 * records its progress in the status field and in a private SharedPreferences file, so other
 * components can poll it through readStatus and the is-checks even when no service instance
 * exists. The static currentPlaylist is the shared hand-off: a successful load or expand replaces
 * it, while EXPAND and SAVE read it. A CANCEL intent acts at once in onStartCommand on the main
 * thread, flagging the running loader or builder, which onHandleIntent checks before it
 * broadcasts.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio313913_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread by persistStatus and read on the main thread in onDestroy,
     * hence volatile; broadcastError also sends its name as the STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * The most recent loader, for either a load or a save, kept so onStartCommand and onDestroy
     * can flag it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * The most recent builder from an EXPAND request, kept for the same main-thread cancellation
     * as store.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared, so any LOAD or EXPAND still queued for this
     * service instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /** Playlist currently loaded in the manager. */
    private static Playlist currentPlaylist;

    public Audio313913_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio313913_PlaylistManager.class.getSimpleName());

        // Only the in-memory value; the preferences file keeps whatever status was last persisted.
        this.status = PlaylistStatus.UNKNOWN;

    } // ctor

    /**
     * Returns UNKNOWN when nothing has been persisted yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name must match the one in persistStatus.
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

            } // contains

        } // preferences

        return status;

    } // readStatus

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so while an expand runs both
     * checks return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    } // isLoading

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    } // isSaving

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);

    } // isExpanding

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;

    } // getCurrentPlaylist

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;

    } // setCurrentPlaylist

    @Override
    public void onCreate()
    {
        super.onCreate();

    } // onCreate

    @Override
    public void onDestroy()
    {
        // loader
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.store != null)
            {
                if (this.store.isPending() || this.store.isRunning())
                {
                    this.store.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;

                } // isPending || isRunning

            } // store

        } // status

        // expander
        if (this.expander != null)
        {
            if (this.expander.isPending() || this.expander.isRunning())
            {
                this.expander.cancel();

            } // isPending || isRunning

        } // expander

        super.onDestroy();

    } // onDestroy

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;

        } // no intent

        // Actions are matched by exact string; an unknown action falls through every branch and
        // does nothing.
        String action = intent.getAction();

        if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.action.LOAD".equals(action))
        {
            persistStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
            // Default maximum age is 86,400,000 ms, one day; a value of 0 or below disables the
            // age check in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of three signals counts as cancelled: the CANCEL flag, a cancelled loader,
                // or a cancelled builder left from an earlier expand in this instance.
                if (!this.cancelled && !(this.store != null && this.store.isCancelled()) && !(this.expander != null && this.expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        broadcastLoadSuccess(filename, playlist);

                    } // playlist
                    else
                    {
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastLoadFailure(filename, status.name());

                    } // !playlist

                } // !cancelled
                else
                {
                    persistStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The error broadcast carries the CANCELLED_LOADING status just persisted,
                    // since broadcastError reads the status field.
                    broadcastError(filename, null);

                } // cancelled

            }
            else
            {
                // A null or empty filename never reaches the loader; only the error broadcast is
                // sent.
                persistStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } // no filename

        }
        else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.action.EXPAND".equals(action))
        {
            // Persisted first, so isLoading and isSaving both report true for the whole expand.
            persistStatus(PlaylistStatus.EXPANDING);

            Playlist playlist;
            String playlistId = null;

            // Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
            // partway through the expand.
            Playlist source = Audio313913_PlaylistManager.currentPlaylist;
            if (source != null)
            {
                playlistId = source.id;

                // Callers must supply all four resource ids; an absent extra reads as 0.
                int filesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpand = false;

                // Saving after the expand needs the SAVE_AFTER_EXPANDING extra set; a null
                // filename still passes this test and is rejected later by savePlaylist.
                if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpand = true;

                } // filename

                if (!this.cancelled)
                {
                    if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder keeps the source id and title, so the expanded playlist
                            // replaces the original under the same id.
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source's settings so the rebuilt playlist behaves
                                // like the one it replaces.
                                this.expander.sourceType = source.sourceType;
                                this.expander.expandMode = source.expandMode;
                                this.expander.sourceFlag = source.sourceFlag;
                                this.expander.extra = source.extra;

                                // The four arrays are passed as parallel lists of file, title,
                                // description and track type.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            } // expander
                            else
                            {
                                playlist = null;

                            } // !expander

                        } // resources
                        else
                        {
                            playlist = null;

                        } // !resources

                    } // source
                    else
                    {
                        playlist = null;

                    } // !source

                } // !cancelled
                else
                {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);

                    playlist = null;
                    return;

                } // cancelled

                // Catches a cancel that arrived during addTracks or build, before EXPANDED is
                // persisted or the result broadcast.
                if (this.expander != null)
                {
                    if (this.expander.isCancelled())
                    {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;

                    } // expander cancelled

                } // expander

                if (playlist != null)
                {
                    persistStatus(PlaylistStatus.EXPANDED);

                    // broadcastExpandSuccess also makes this the current playlist before the
                    // optional save.
                    broadcastExpandSuccess(playlist);

                    // save the expanded playlist if requested
                    if (saveAfterExpand == true)
                    {
                        // Saving runs after the broadcast, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);

                    } // saveAfterExpand

                } // playlist
                else
                {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                } // !playlist

            } // source
            else
            {
                persistStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

            } // !source

        }
        else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.action.SAVE".equals(action))
        {
            persistStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
            // Saves whatever the static current playlist holds now; a null one ends in
            // ERROR_SAVING via savePlaylist.
            savePlaylist(Audio313913_PlaylistManager.currentPlaylist, filename);

        }
        else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.action.CANCEL".equals(action))
        {
            // handled in onStartCommand

        } // ACTION_CANCEL

    } // onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before super queues the intent, so a CANCEL takes effect while
        // an earlier request is still working.
        if (intent != null)
        {
            // handle selective cancel operations
            String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                // loader
                if (this.store != null)
                {
                    this.store.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;

                } // store

                // expander
                if (this.expander != null)
                {
                    this.expander.cancel();

                } // expander

                // Stops the service; onDestroy then repeats the cancellation for anything still
                // pending or running.
                stopSelf();

            } // ACTION_CANCEL

        } // intent

        // The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);

    } // onStartCommand

    private void savePlaylist(Playlist playlist, String filename)
    {
        // check inputs
        if (playlist == null || filename == null || "".equals(filename))
        {
            // Invalid input produces an error broadcast carrying the filename, or none when it is
            // null.
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;

        } // null playlist or filename

        persistStatus(PlaylistStatus.SAVING);

        // Each save replaces store, so a later CANCEL flags this saving loader rather than an
        // earlier one.
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store == null)
        {
            return;

        } // !store

        try
        {
            // On success the file is written before SAVED is persisted, so a poller never sees
            // SAVED for an unwritten file.
            this.store.save(this, filename);

            persistStatus(PlaylistStatus.SAVED);
            broadcastSaveSuccess(filename);

        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();

            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } // ioException

    } // savePlaylist

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        this.store = new Playlist.PlaylistLoader();
        if (this.store == null)
        {
            return null;

        } // !store

        Playlist playlist = null;
        try
        {
            // Taken before the load, so the time spent reading the file is not counted in the
            // playlist's age.
            long timestamp = System.currentTimeMillis();

            this.store.load(this, filename);

            // A file that is not valid JSON could not be read.
            if (this.store.hasFailed())
            {
                persistStatus(PlaylistStatus.ERROR_LOADING);

            } // failed

            // A loader that stopped early or failed returns null.
            if (this.store.isCancelled() || this.store.hasFailed())
            {
                // Returns null; on failure ERROR_LOADING was just persisted, while a cancel leaves
                // the LOADING status for onHandleIntent to replace.
                return playlist;

            } // cancelled || failed

            // For example, now 1,000,000 and saved 900,000 gives an age of 100,000, fresh under
            // the one-day default; a saved timestamp in the future gives a negative age and counts
            // as STALE.
            long ageMillis = timestamp - this.store.timestamp;
            if (maxAgeMillis > 0)
            {
                if (ageMillis < 0 || ageMillis > maxAgeMillis)
                {
                    persistStatus(PlaylistStatus.STALE);

                    return null;

                } // stale

            } // age

            playlist = this.store.toPlaylist(this);

            persistStatus(PlaylistStatus.FRESH);

        }
        catch (FileNotFoundException fileNotFoundException)
        {
            persistStatus(PlaylistStatus.NOT_FOUND);

        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();

            persistStatus(PlaylistStatus.ERROR_LOADING);

        } // try/catch

        return playlist;

    } // loadPlaylist

    private void broadcastLoadSuccess(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers can fetch the playlist with getCurrentPlaylist, since
        // the intent carries only the filename.
        Audio313913_PlaylistManager.currentPlaylist = playlist;

        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);

        sendBroadcast(intent);

    } // broadcastLoadSuccess

    private void broadcastLoadFailure(String filename, String status)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Passed in explicitly by the caller, unlike broadcastError, which reads the status field.
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS", status);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);

        sendBroadcast(intent);

    } // broadcastLoadFailure

    private void broadcastExpandSuccess(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers get only the id in the intent and must read the expanded playlist through
        // getCurrentPlaylist.
        Audio313913_PlaylistManager.currentPlaylist = playlist;

        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        sendBroadcast(intent);

    } // broadcastExpandSuccess

    private void broadcastSaveSuccess(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);

        sendBroadcast(intent);

    } // broadcastSaveSuccess

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the last status persisted, so each caller persists the matching error status
        // before calling this.
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS", this.status.name());

        // Filename and playlist id are each optional; load and save errors send the filename,
        // expand errors the playlist id.
        if (filename != null)
        {
            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);

        } // filename

        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        } // playlistId

        sendBroadcast(intent);

    } // broadcastError

    private void persistStatus(PlaylistStatus status)
    {
        // Memory is updated first so broadcasts read the new value even if the preferences write
        // is skipped.
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());

                // commit writes synchronously, so the new status is on disk before any following
                // broadcast reaches a receiver that calls readStatus.
                edit.commit();

            } // edit

        } // preferences

    } // persistStatus

} // Audio313913_PlaylistManager
