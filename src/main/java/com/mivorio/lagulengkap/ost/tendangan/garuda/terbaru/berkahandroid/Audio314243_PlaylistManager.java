/*
 * Runs a background service that loads, expands and saves one playlist at a time, keeping the
 * result in a process-wide static field and reporting each outcome as a broadcast. Work intents
 * run one after another on the IntentService worker thread. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running loader or builder. Every state change
 * goes through setStatus, which also writes the status to private shared preferences so the static
 * getStatus helpers can read it from any component. Because broadcastError copies the current
 * status into its intent, each failure path sets the status first and then broadcasts.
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

public class Audio314243_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any one service instance. Other classes read it through
	 * getCurrentPlaylist, and LOAD and EXPAND replace it before their success broadcast is sent.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status, read by onDestroy and copied into broadcasts; the
	 * persisted copy lives in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * sets and uses these fields on the worker thread; loader is replaced by each load and by each
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelRequested;

    public Audio314243_PlaylistManager() {
    	super("Audio314243_PlaylistManager");
	}

	@Override
    public void onCreate() {
		super.onCreate();
	}

	@Override
    public void onDestroy() {
		// A running or pending load is marked cancelled except while saving, so a save going
		// through the same loader field is not flagged; a live builder is cancelled outright.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
		}
		if(builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		// LOAD reads the file named in FILENAME, rejects it if it is older than MAX_AGE_MILLISECS,
		// and on success makes it the current playlist.
		if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
			// The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a value of 0 or
			// less turns the age check off in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
			// A null or empty name fails at once with ERROR_LOADING; the error broadcast then has
			// no FILENAME extra when the name is null.
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation wins over any result: even a playlist that loaded is dropped if a
			// CANCEL arrived or if the loader or builder reports cancelled.
			if(cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// A null playlist here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
			// that status name goes into PLAYLIST_NOT_LOADED.
			if(playlist == null) {
				Intent broadcastNotLoaded = new Intent();
		        broadcastNotLoaded.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcastNotLoaded.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS", status.name());
	        	broadcastNotLoaded.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", fileName);
	        	sendBroadcast(broadcastNotLoaded);
			} else {
				if(playlist != null) {
					Intent broadcastLoaded = new Intent();
			        broadcastLoaded.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		        	// The playlist is stored before the broadcast is sent, so a receiver calling
		        	// getCurrentPlaylist sees the new one.
		        	setCurrentPlaylist(playlist);
		        	broadcastLoaded.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", fileName);
		        	sendBroadcast(broadcastLoaded);
				}
			}
		} else if("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.action.EXPAND".equals(action)) {
			// Fill the current playlist with the tracks listed in the given string-array resources
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already set by LOAD or an earlier EXPAND; its id, title,
			// author, link, description and image are carried into the rebuilt playlist.
			Playlist emptyPlaylist = currentPlaylist;
			if(emptyPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept in a local so the later error broadcasts carry the id of the playlist being
			// expanded.
			String emptyPlaylistId = emptyPlaylist.id;
			Playlist expandedPlaylist = null;
			// Each extra is the id of a string-array resource, and the four arrays are handed
			// together to addTracks.
			int filesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME");
			// An empty FILENAME forces no save; a null one still reads the flag, and savePlaylist
			// then ends with ERROR_SAVING.
			final boolean saveAfterExpanding = 
				"".equals(fileName) ? 
				false : 
				intent.getBooleanExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// A CANCEL that arrived before this point stops the expansion before any resources are
			// read.
			if(cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, emptyPlaylist.id);
				expandedPlaylist = null;
				return;
			} else if(emptyPlaylist == null) {
				expandedPlaylist = null;
            } else {
				Resources resources = getResources();
				if(resources == null) {
					expandedPlaylist = null;
				} else {
            		// Stored in the field rather than a local so that a CANCEL in onStartCommand
            		// or onDestroy can reach this builder while addTracks or build runs.
            		builder = new Playlist.PlaylistBuilder(emptyPlaylist.id, emptyPlaylist.title);
					if(builder == null) {
						expandedPlaylist = null;
					} else {
					    String[] files = resources.getStringArray(filesResId);
					    String[] titles = resources.getStringArray(titlesResId);
					    String[] descriptions = resources.getStringArray(descriptionsResId);
					    String[] trackTypes = resources.getStringArray(trackTypesResId);
					    builder.author 							= emptyPlaylist.author;
						builder.linkUrl = emptyPlaylist.linkUrl;
						builder.description 								= emptyPlaylist.description;
					    builder.imageUrl 						= emptyPlaylist.imageUrl;
					    
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
            	}
			}

			// Checked after build, so a cancel during track adding is reported as
			// CANCELLED_EXPANDING even if build returned a playlist.
			if(builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, emptyPlaylistId);			
				return;
			}
            
			if(expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, emptyPlaylistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
    			if(expandedPlaylist != null) {
    				Intent broadcastExpanded = new Intent();
		            broadcastExpanded.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
    				setCurrentPlaylist(expandedPlaylist);
    				broadcastExpanded.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
    				sendBroadcast(broadcastExpanded);
    			}
				// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or ERROR.
				if(saveAfterExpanding ) {
					savePlaylist(expandedPlaylist, fileName);
				}
			}
		} else if("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is current; with none set, or with a missing file name,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME"));
       	} else if("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancel requests are handled in onStartCommand
       	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect at once instead of waiting behind the running LOAD or EXPAND.
		if (intent != null && "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.action.CANCEL".equals(intent.getAction())) { 
			cancelRequested = true;  
			if(loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;  
			}
			if(builder != null) {
				builder.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still passed on, so it is queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns a playlist only when the file was read and is fresh enough; any other outcome
     * returns null with the reason left in status, except a cancelled load, which leaves status as
     * it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			PlaylistStatus status = null;
	    	try {
	        	// The time is taken before loading, so the time spent reading is not counted in
	        	// the playlist's age.
	        	long now =System.currentTimeMillis(); 
				loader.load(this, fileName);
            	if(loader.isCancelled()) return null;
            	// A file that is not valid JSON could not be read.
            	if(loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		return null;
            	}
				long playlistAge = now - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age is 90,000,000, which is over the limit, so the result is STALE; a
				// timestamp in the future gives a negative age and is also STALE.
				if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {  
					status = PlaylistStatus.STALE;
				} else {
					// Only a fresh playlist is converted; a stale one never is, so null is
					// returned for it.
					loadedPlaylist = loader.toPlaylist(this);
					status = PlaylistStatus.FRESH;
				}
	    	} catch(FileNotFoundException fnfe) {
	    		// Caught before IOException, its superclass, so a missing file is reported as
	    		// NOT_FOUND rather than ERROR_LOADING.
	    		status = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();	  			
				status = PlaylistStatus.ERROR_LOADING;
			}
			if(status != null) {
				setStatus(status);
			}
		}
		return loadedPlaylist;
    }

	/**
	 * Reads the persisted status, so callers can check the service state without a reference to a
	 * service instance, even after it has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = 
			contextWrapper.getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager", Context.MODE_PRIVATE);
		
		if(preferences != null && preferences.contains("STATUS")) {
			// Stored values are written by setStatus as enum names, so valueOf maps them back;
			// with nothing stored, the result is UNKNOWN.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null or empty name, or an IOException from save all fall through to
        // ERROR_SAVING and an error broadcast carrying the file name.
        if(playlist != null && fileName != null && !"".equals(fileName)) {
        	setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist for writing and replaces the loader field, and
			// onDestroy leaves it unmarked while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			
			try {
				loader.save(this, fileName);
	        	// SAVED is set before the broadcast, so receivers that call getStatus see the
	        	// final state.
	        	setStatus(PlaylistStatus.SAVED);
		        Intent broadcastSaved = new Intent();
		        broadcastSaved.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastSaved.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastSaved);
				return;
			} catch(IOException e) {
				e.printStackTrace();	  			
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the field and commits synchronously, so once this returns, getStatus from any
	 * context reads the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences preferences = 
			getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager", Context.MODE_PRIVATE);

		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
    	// An error sent before setStatus would carry the previous state's name.
    	broadcastError.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS", status.name());
    	if(fileName != null) broadcastError.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", fileName);
    	if(playlistId != null) broadcastError.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	sendBroadcast(broadcastError);	
	}
	
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
