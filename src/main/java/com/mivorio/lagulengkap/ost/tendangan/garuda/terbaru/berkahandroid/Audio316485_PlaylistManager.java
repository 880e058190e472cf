/*
 * Loads, extends and saves one playlist on an IntentService worker thread in response to LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports each outcome as a broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the isX helpers. The playlist that was loaded or expanded is
 * held in a static field. EXPAND builds on that playlist, and SAVE writes whatever it holds.
 * CANCEL is caught in onStartCommand on the main thread, which sets a flag and cancels the active
 * loader or builder that the worker checks later.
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

public class Audio316485_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load and each save, so onDestroy and onStartCommand always cancel through
	 * the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	
	public Audio316485_PlaylistManager() {
		super("Audio316485_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN. The preferences keep the last persisted
		// status until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	} // Audio316485_PlaylistManager
	
	/**
	 * Returns null until a LOAD, EXPAND or setCurrentPlaylist call has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist
	
	/**
	 * Returns null on cancel, failure, a stale cache, a missing file or an IO error. Each case
	 * except cancel records its own status, which the PLAYLIST_NOT_LOADED broadcast then
	 * reports.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return(null);
		} // if
		try {
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // if
			// A cancel returns null without setting any status. onHandleIntent detects the cancel
			// itself and records CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				return(null);
			} // if
			// The age is measured from startTime, which was taken before load, so the time spent
			// loading is not counted.
			long playlistAge = startTime - loader.timestamp;
			// A maxCacheAgeMillis of zero or less turns the age check off. A negative age, meaning
			// timestamp is later than startTime, also counts as stale. With a one-day limit
			// (86400000), a playlist loaded 90000000 ms before startTime is rejected.
			if ((maxCacheAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxCacheAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return(null);
			} // if
			// FRESH is recorded only after the conversion returns without an exception.
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} // try
		return(playlist);
	} // loadPlaylist
	
	/**
	 * Reads the persisted status, so it works from any component. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} // if
		return(status);
	} // readStatus
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // setCurrentPlaylist
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // if
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loading loader, so onDestroy sees a SAVING status with this loader and
		// leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		} // if
		try {
			loader.save(this, filename);
			// SAVED is recorded before the PLAYLIST_SAVED broadcast, so a receiver that calls
			// readStatus sees the finished state.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} // try
	} // savePlaylist
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			} // if
		} // if
	} // setStatus
	
	/**
	 * Sends the current status field as an extra, so every caller sets the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
		} // if
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} // if
		sendBroadcast(broadcast);
	} // broadcastError
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	} // isExpanding
	
	/**
	 * EXPANDING counts as loading. It also counts as saving, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	} // isLoading
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	} // isSaving
	
	@Override
	public void onCreate() {
		super.onCreate();
	} // onCreate
	
	@Override
	public void onDestroy() {
		// A loader that is writing a file is not cancelled, so the save can finish.
		if (status != PlaylistStatus.SAVING) { // Don't cancel when saving
			if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
			} // if
		} // if
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		} // if
		super.onDestroy();
	} // onDestroy
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		} // if
		String action = intent.getAction();
		if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
			// Defaults to one day (86400000 ms) when the intent carries no maximum age.
			long maxCacheAgeMillis = intent.getLongExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // if
			Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);
			// Checked after the load because a cancelled load returns null with no status of its
			// own, and that case must not reach the PLAYLIST_NOT_LOADED path.
			if (cancelled || ((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} // if
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist recorded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver that calls getCurrentPlaylist gets the
					// new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} // if
			} // if
		} else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Takes a snapshot of the static field so the whole expand works on one playlist, even
			// if setCurrentPlaylist is called meanwhile.
			Playlist prevPlaylist = currentPlaylist;
			String playlistId = null;
			if (prevPlaylist != null) {
				playlistId = prevPlaylist.id;
				// The resource ids default to 0 when missing, and getStringArray is then asked for
				// id 0.
				int filesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, because "".equals(null) is false. savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean shouldSaveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				} else {
					if (prevPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the previous id and title. The next lines copy
							// path, description, extra and flags, so the expanded playlist keeps
							// its identity.
							expander = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.path = prevPlaylist.path;
								expander.description = prevPlaylist.description;
								expander.extra = prevPlaylist.extra;
								expander.flags = prevPlaylist.flags;
								// Appends the tracks described by the four parallel resource
								// arrays, then builds a new Playlist.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} // if
						} // if
					} // if
				} // if
				// A CANCEL that arrives while addTracks is running is seen here. It is reported
				// with the id captured before the expand began.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} // if
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} // if
				// EXPANDED is recorded before any save, so with SAVE_AFTER_EXPANDING the status
				// then moves on to SAVING and SAVED.
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcast);
				} // if
				if (shouldSaveAfterExpanding) {
					savePlaylist(playlist, filename);
				} // if
			} else {
				// Reached when no current playlist exists. Then playlistId is still null, so the
				// error broadcast carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} // if
		} else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist records SAVING again, or ERROR_SAVING when the playlist or filename is
			// missing.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled in onStartCommand
		} // if
	} // onHandleIntent
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while
		// the worker is still busy with an earlier intent.
		if ((intent != null) && ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
			} // if
			if (expander != null) {
				expander.cancel();
			} // if
			// This leads to onDestroy, which repeats the loader and builder cancellation.
			stopSelf();
		} // if
		// super still queues the intent. When CANCEL reaches onHandleIntent, it matches an empty
		// branch and does nothing.
		return(super.onStartCommand(intent, flags, startId));
	} // onStartCommand
	
} // Audio316485_PlaylistManager
