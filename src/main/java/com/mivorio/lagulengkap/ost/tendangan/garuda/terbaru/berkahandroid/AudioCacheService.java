/*
 * Runs an Android service that keeps a per-URI map of cached audio files and coordinates three
 * helper services through intents and broadcasts: FileDownloader fetches files, AudioCacheSaver
 * writes the map to a named file, and AudioCacheLoader reads one back. Requests arrive either as
 * start intents handled in onStartCommand or as direct calls from clients bound through onBind.
 * The AudioCacheStore methods delegate to the current map and return neutral defaults once
 * onDestroy has set it to null. Replies from the helpers reach the three inner receivers
 * registered in onCreate, which update the map and re-broadcast results under AudioCache actions.
 * Switching files happens in order: selectFile saves the loaded map first, and the saver receiver
 * loads the pending file only after that save ends, whatever its outcome.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	private boolean saving;
	private boolean loading;
	/**
	 * Name given to the save in progress, or an empty string when none. saveCache skips a repeat
	 * request for this name, and the saver receiver ignores replies for any other name.
	 */
	private String savingFileName;
	/**
	 * Name given to the load in progress, or an empty string when none. It plays the same matching
	 * and de-duplicating role for loads as savingFileName does for saves.
	 */
	private String loadingFileName;
	/**
	 * Name of the file whose contents are in cache. It stays empty until the loader reports
	 * LOADED, and while it is empty selectFile loads directly instead of saving first.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the current save finishes; an empty string means nothing is waiting.
	 */
	private String pendingFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Starts as an empty map so lookups work before any file is loaded. The loader receiver
	 * replaces it with the loaded map, and onDestroy sets it to null, which the delegate methods
	 * check for.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	/**
	 * Single external observer, called after the STATUS_CHANGE broadcast for each status change;
	 * setListener replaces any previous one.
	 */
	private StatusListener listener;

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From Android 13 (TIRAMISU), receivers registered at run time declare whether other apps
		// may send to them. RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this
		// app, which is where the helper services' replies come from.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}

	/**
	 * Hands the whole map to AudioCacheSaver in an intent extra and records the filename so the
	 * saver's reply can be matched. A null or empty name, a null map, or a second request for the
	 * name already being saved is ignored. The cast requires the map to be an AudioCacheMap.
	 */
	private void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0 && (cache != null) && !filename.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			this.startService(intent);
		}
	}

	/**
	 * This and the other AudioCacheStore overrides below only delegate to the map. When the map is
	 * null they fall back to an empty item, an empty string, NONE or false.
	 */
	@Override
	public final CacheItem getItem(String uri)
	{
		if (cache != null)
			return cache.getItem(uri);
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath()
	{
		if (cache != null)
			return cache.getCacheDirPath();
		return "";
	}

	@Override
	public final void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setLength(String uri, int length)
	{
		if (cache != null)
			cache.setLength(uri, length);
	}

	@Override
	public final void setProgress(String uri, int progress, CacheState status)
	{
		if (cache != null)
			cache.setProgress(uri, progress, status);
	}

	@Override
	public final void setStatus(String uri, CacheState status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}

	@Override
	public final void setPath(String uri, String path)
	{
		if (cache != null)
			cache.setPath(uri, path);
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	/**
	 * Returns true when the request is handled, either by reporting a file already on disk or by
	 * queuing a download. Returns false for a null or empty URI, a null map, or storage that
	 * CachePolicy reports as not writable. With overwrite off, an item flagged as downloaded whose
	 * file is gone falls through and is downloaded again.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoPlay)
	{
		if ((cache != null) && (uri != null) && (uri.length() > 0))
		{
			if (!overwrite && cache.isDownloaded(uri))
			{
				String path = cache.getFilePath(uri);
				if (new File(path).exists())
				{
					// Already downloaded and overwrite disabled:
					cache.setStatus(uri, CacheState.READY);
					// ALREADY_IN_CACHE carries the same URI, path and autoplay extras as the
					// DOWNLOADED broadcast, so a listener can handle both cases the same way.
					Intent intent = new Intent();
					intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TO_PATH", path);
					intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", autoPlay);
					this.sendBroadcast(intent);
					return true;
				}
			}
			if (CachePolicy.isStorageWritable())
			{
				// Marked QUEUED before the downloader starts, so cancelDownload ignores the item
				// until the downloader's DOWNLOADING broadcast moves it on.
				cache.setStatus(uri, CacheState.QUEUED);
				// Creates the cache directory if needed; the result of mkdirs is not checked.
				new File(cache.getCacheDirPath()).mkdirs();
				// The item's path is set to the partial path, while the downloader is given the
				// final file path in TO_PATH.
				String path = cache.getPartialPath(uri);
				cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TO_PATH",cache.getFilePath(uri));
				intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.OVERWRITE", overwrite);
				// Mime types the downloader should not accept:
				ArrayList<String> types = new ArrayList<>();
				types.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.UNACCEPTABLE_MIME_TYPES", types);
				this.startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Generic failure notice with an empty FILE extra and no ERROR_MESSAGE, sent when no specific
	 * message is available.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILE", "");
		this.sendBroadcast(intent);
	}

	/**
	 * Sends the enum constant's name rather than the enum itself, so a receiver recovers it with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(String uri, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILE", uri);
		this.sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String uri)
	{
		if (cache != null)
			return cache.contains(uri);
		return false;
	}

	@Override
	public final boolean isDownloaded(String uri)
	{
		if (cache != null)
			return cache.isDownloaded(uri);
		return false;
	}

	@Override
	public final CacheState getStatus(String uri)
	{
		if (cache != null)
			return cache.getStatus(uri);
		return CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri)
	{
		if (cache != null)
			return cache.getFilePath(uri);
		return "";
	}

	@Override
	public final String getFileName(String uri)
	{
		if (cache != null)
			return cache.getFileName(uri);
		return "";
	}

	@Override
	public final String getPartialPath(String uri)
	{
		if (cache != null)
			return cache.getPartialPath(uri);
		return "";
	}

	/**
	 * Starts AudioCacheLoader for the named file, with the same guards as saveCache. The loaded
	 * map arrives later through AudioCacheLoaderReceiver, which replaces cache. Starting a load of
	 * the pending file also clears it, so that file is not loaded twice.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && (cache != null) && !filename.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			this.startService(intent);
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * filename must not be null. Example: with a.dat loaded, selecting b.dat stores b.dat as
	 * pending and saves a.dat; when the saver reports on a.dat, the receiver calls loadCache with
	 * b.dat. With nothing loaded yet, the file is loaded at once, and reselecting a.dat drops any
	 * pending switch.
	 */
	public final void selectFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (loadedFileName == null || loadedFileName.length() == 0)
				loadCache(filename);
			else if (!filename.equals(loadedFileName))
			{
				pendingFileName = filename;
				saveCache(loadedFileName);
			}
			else
				pendingFileName = ""; // Same as already loaded
		}
	}

	/**
	 * Only an item in DOWNLOADING state gets a CANCEL intent sent to FileDownloader; QUEUED items
	 * and all other states are left alone. The downloader's CANCELLED reply is handled by
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri)
	{
		if ((cache != null) && (uri != null) && (uri.length() > 0))
		{
			CacheState status = cache.getStatus(uri);
			if (status != CacheState.QUEUED)
			{
				if (status == CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", uri);
					this.startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true for any item flagged as downloaded, before the delete has finished and even
	 * when its path is empty. Returns false when storage is not writable or the item is not
	 * downloaded. The outcome of an actual delete is reported later by broadcast.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if ((cache != null) && (uri != null) && (uri.length() > 0) && CachePolicy.isStorageWritable())
		{
			if (cache.isDownloaded(uri))
			{
				final String path = cache.getFilePath(uri);
				if ((path != null) && (path.length() > 0))
				{
					File file = new File(path);
					if (file.exists())
					{
						// DeleteTask runs with the path and reports through onDeleteFinished. The
						// flags are reset only on success, so a failed delete leaves the item
						// marked as downloaded.
						DeleteTask task = new DeleteTask(
							new DeleteTask.DeleteCallback()
							{
								@Override
								public final void onDeleteFinished(boolean success)
								{
									Intent intent;
									if (success)
									{
										cache.setDownloaded(uri, false);
										cache.setStatus(uri, CacheState.READY);
										intent = new Intent();
										intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.DELETED");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", uri);
										intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TO_PATH", path);
									}
									else
									{
										// The message is built from a string resource, with the
										// path as its format argument.
										String message = getString(R.string.unable_to_delete_file, path);
										intent = new Intent();
										intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.ERROR");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.ERROR_MESSAGE", message);
										intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILE", uri);
									}
									sendBroadcast(intent);
								}
							}
						);
						task.execute(path);
					}
					else
					{
						// When there is no file on disk, the flag is cleared at once and no
						// broadcast is sent.
						cache.setDownloaded(uri, false);
						cache.setStatus(uri, CacheState.READY);
					}
				}
				// Reports success even when there was no file to delete:
				return true;
			}
		}
		return false;
	}

	/**
	 * Used by both the saver and loader receivers, so FILENAME here names a cache file, not a URI.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients that bind get a binder wrapping this service, so they can call download,
		// selectFile and the store methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}

	@Override
	public void onCreate()
	{
		// The map is replaced when it is null or the shared EMPTY instance, so the listener below
		// is attached to a map this service owns.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// Each status change is broadcast as STATUS_CHANGE and then passed to the external
		// listener, if one is set.
		cache.setListener(new StatusListener()
		{
			@Override
			public final void onStatusChanged(String uri, CacheState state)
			{
				broadcastStatus(uri, state);
				if (listener != null)
					listener.onStatusChanged(uri, state);
			}
		});
		// Each receiver is registered only if it is not already held. Saver and loader state is
		// reset at the same time, so a stale in-progress name cannot block new requests.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				this.registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				this.registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				this.registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so the saver's reply to that save is
		// not handled here.
		if (downloaderReceiver != null)
		{
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// savingFileName was just reset, so this save is not skipped as a repeat. It must run
		// before cache is set to null, because saveCache does nothing without a map. An empty
		// loadedFileName skips the save.
		this.saveCache(loadedFileName);
		if (cache != null)
		{
			// After this, later changes to the detached map no longer reach this service's
			// broadcasts or its external listener.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Expects an intent with a non-null action. START only brings the service up, and unknown
		// actions are ignored.
		String action = intent.getAction();
		if (!action.equals("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.START"))
		{
			if (action.equals("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME");
				// A missing or empty FILENAME falls back to a fixed default name, the same one
				// LOAD_CACHE uses below.
				if (filename == null || filename.length() == 0)
					filename = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid_cache.dat";
				saveCache(filename);
			}
			else if (action.equals("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.LOAD_CACHE"))
			{
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME");
				if (filename == null || filename.length() == 0)
					filename = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid_cache.dat";
				loadCache(filename);
			}
			else if (action.equals("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.SET_ITEM"))
			{
			}
			else if (action.equals("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DOWNLOAD"))
			{
				String uri = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.OVERWRITE", false);
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", false);
				// The result of download is not used here, so a refused request produces no
				// broadcast.
				download(uri, overwrite, autoPlay);
			}
			else if (action.equals("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DELETE"))
			{
				String uri = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI");
				deleteCachedFile(uri);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless new start intents are pending.
		return android.app.Service.START_NOT_STICKY;
	}

// LISTENERS =================================================================

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles AudioCacheLoader replies, acting only on those whose FILENAME matches
		 * loadingFileName, so replies for a superseded load are ignored. Every matching outcome
		 * clears the in-progress load name.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(loadingFileName))
					{
						loadedFileName = filename;
						// The map unpacked from the broadcast replaces the current one entirely.
						// The old map's status listener does not carry over, so one is attached
						// below.
						cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUDIO_CACHE");
						if (filename.equals(pendingFileName))
							pendingFileName = "";
						// Same forwarding listener as in onCreate, so status changes on the loaded
						// map are also broadcast and passed on.
						cache.setListener(new StatusListener()
						{
							@Override
							public final void onStatusChanged(String uri, CacheState state)
							{
								broadcastStatus(uri, state);
								if (listener != null)
									listener.onStatusChanged(uri, state);
							}
						});
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME", filename);
						sendBroadcast(broadcast);
						loading = false;
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(loadingFileName))
					{
						broadcastCancelled(filename);
						loading = false;
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(loadingFileName))
					{
						broadcastError();
						loading = false;
						loadingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Handles AudioCacheSaver replies for savingFileName only. Saved, cancelled and error
		 * replies all end the save and then load any pending file, so a switch started by
		 * selectFile goes ahead even when the save fails.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(savingFileName))
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME", filename);
						sendBroadcast(broadcast);
						saving = false;
						savingFileName = "";
						if (pendingFileName != null && pendingFileName.length() > 0)
						{
							// loadCache clears pendingFileName itself; the assignment after it
							// also clears the name when loadCache skipped the request.
							loadCache(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}
			else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(savingFileName))
					{
						broadcastCancelled(filename);
						saving = false;
						savingFileName = "";
						if (pendingFileName != null && pendingFileName.length() > 0)
						{
							loadCache(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}
			else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals(savingFileName))
					{
						broadcastError();
						saving = false;
						savingFileName = "";
						if (pendingFileName != null && pendingFileName.length() > 0)
						{
							loadCache(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles FileDownloader replies only for URIs already in the map. Each becomes a status
		 * change, and DOWNLOADING, DOWNLOADED and ERROR also produce an AudioCache broadcast of
		 * their own.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri))
				{
					String path = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", uri);
					broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TO_PATH", path);
					sendBroadcast(broadcast);
				}
			}
			if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri))
				{
					String path = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TO_PATH");
					// The downloaded flag is set before the status, so anything reacting to the
					// DOWNLOADED status already sees the item as downloaded.
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					// Autoplay is echoed back from the downloader's broadcast, carrying the value
					// originally given to download.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", uri);
					broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TO_PATH", path);
					broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri))
				{
					// No AudioCache CANCELLED broadcast is sent here; this service uses that
					// action only for cache file saves and loads.
					cache.setStatus(uri, CacheState.CANCELLED);
				}
			}
			else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri))
				{
					cache.setStatus(uri, CacheState.ERROR);
					String message = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.ERROR_MESSAGE");
					// A downloader message is forwarded as ERROR_MESSAGE; without one, the generic
					// error broadcast is sent instead.
					if (message != null && message.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.ERROR_MESSAGE", message);
						sendBroadcast(broadcast);
					}
					else
						broadcastError();
				}
			}
		}
	}
}
