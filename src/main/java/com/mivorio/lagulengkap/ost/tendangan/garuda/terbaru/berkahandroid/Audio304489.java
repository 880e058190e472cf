/*
 * Shows a list of audio tracks built from resource arrays and drives a bound playback service
 * through explicit intents. Each track can be shared, inspected in an info dialog, queued for
 * download, or set as a ringtone, notification or alarm sound. Playback and playlist news reach
 * the screen through three broadcast receivers that onStart registers and onStop unregisters:
 * service broadcasts update the seek bar, title and play/pause buttons, and playlist-manager
 * broadcasts replace the playlist field, hand it to the service and rebuild the list. The playlist
 * field is shared by the adapter, the service connection and the receivers, and hasActivePlaylist
 * gates most controls. Shuffle and repeat modes live in preferences and are reapplied whenever a
 * list is built or loaded.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio list activity: shows the tracks and controls their playback.
 */

public class Audio304489 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the playback service's broadcasts into control-bar updates. State changes switch the
     * play and pause buttons, the blinking time label and the seek bar. Position changes move the
     * seek bar and its label, text changes set the title, and errors put their message in the
     * title. onStart registers it and onStop unregisters it, so it only runs while the activity is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // hasActivePlaylist is true only when the service is bound and holds a playlist that
            // isSameAs the field here. Broadcasts about some other list, or ones that arrive
            // before the service connects, therefore change nothing on screen.
            if (!hasActivePlaylist()) {
                // We don't care about this broadcast; it's not for us.
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String sState = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf needs the exact name of a PlaybackState. A null extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException, and
                // neither is caught here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    // A track is loading. The title comes from the service, and
                    // updatePlayPauseButtons(true) shows pause because the guard above already
                    // proved the list active. Blinking stops with the label forced visible, and
                    // the position resets to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // onStop sets seekBar to null, so a broadcast arriving after a restart looks
                    // the view up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows real text. When it already holds
                        // the no_track placeholder it is kept, so a stopped player with nothing
                        // queued still reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        {
                            // refreshPlayback rereads duration, position and title from the
                            // service and starts the one-second progressUpdater chain, which keeps
                            // going only while isPlaying stays true.
                            refreshPlayback();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Shows play again and starts blinkController. Its runnable flips the
                        // current time label between visible and invisible on each tick until the
                        // Preparing, Stopped or Playing case stops it.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // Runs after every handled state, so the adapter rebinds each row against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Update current position
                if (seekBar != null) {
                    // The position shares its units with the seek bar maximum, which
                    // refreshPlayback takes from getDuration. A missing extra gives 0.
                    int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String sText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty or missing text becomes the no_track placeholder. Non-empty text is
                // swapped for an empty title when the service reports Stopped and the title
                // already shows real text, the same rule the Stopped case applies.
                if (sText == null || sText.length() == 0) {
                    sText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        sText = "";
                    }
                }
                setTrackTitle(sText);
            }
            else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the stored shuffle and repeat modes, reconcile it with the playback
     * service and rebuild the list. NOT_LOADED asks for an expand instead, and of the errors only
     * a failed expand stops the refresh spinner. Every broadcast then gives a deferred track-info
     * lookup a chance to start.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed from the old playlist before the field is replaced. It is true when the
                // service is bound and holds either no playlist or one that isSameAs the old list.
                // Example: the service plays a different list, so syncPlayer is false and the
                // setPlaylist call and startPosition reset below are skipped.
                boolean syncPlayer = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Read before the swap, so the loaded list takes the modes stored in preferences
                // whatever modes it carried when it was saved.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio304489_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Try to leave the playlist the same way
                    syncServicePlaylist(playlist);
                    // setupList binds the new list to the existing adapter, scrolls back to the
                    // saved list position, and starts track 0 if a play is pending.
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list straight back through the manager, which also makes it the
                    // manager's current playlist. The EXPANDED branch skips this because the
                    // expand request already asks for a save.
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Updates the seek bar and labels for the new list. When that list is now
                    // active and the service is paused, the label starts blinking, as it does
                    // after a fresh bind.
                    refreshPlayback();
                    if (audioService != null && hasActivePlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Ensure current time label starts blinking if playback is paused
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // Existing playlist missing or expired
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same reconciliation as LOADED, but with no save, no playback refresh and no
                // blinking.
                boolean syncPlayer = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio304489_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Try to leave the playlist the same way
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not the manager returned a playlist, so the spinner ends with
                // the expand in both cases.
                stopRefreshProgress();
            }
            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Failed to expand playlist
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
            // A track info lookup of an asset, restored before the list arrived, starts now: a
            // new progress dialog runs onPrepareDialog.
            if (playlist != null && trackInfoItem != null && infoTask == null) {
                // The infoTask == null condition keeps a lookup that is already running from being
                // started a second time.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles the cache service's per-track records
     * with the files on disk and with the playback service. It clears downloaded flags whose files
     * are gone, resumes queued downloads when auto download is on, and moves the playing,
     * streaming or paused state onto the service's current track. The result tells onPostExecute
     * whether any record changed, so the list is redrawn only then. activity must be set before
     * execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio304489 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean modified = false;
            // Without both a playlist and a bound cache service there is nothing to compare, and
            // the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageWritable();
                boolean resumeDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service holds this same list does its current item identify a
                    // row here. Otherwise current is AudioItem.empty(), and isCurrent is read
                    // below only together with syncedWithPlaylist.
                    boolean syncedWithPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = ((syncedWithPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) issued in
                    // onStop ends the walk between two tracks instead of after the whole list.
                    for (int i = 0 ; i < count && !isCancelled() ; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            // Resume downloads, or stop tracking
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the flag unless storage is
                                // writable and the file is present. Example: with storage writable
                                // and the file deleted, the flag is cleared; with storage not
                                // writable, it is cleared even though the file still exists.
                                if (cacheItem.downloaded &&
                                        !(storageAvailable && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download restarts only when auto download is on and the
                                // item is cacheable and not live. It uses the same false, false
                                // arguments as the silent queue action in onContextItemSelected.
                                if (resumeDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it belongs to the service's current track of this
                                    // same list. Among this list's records, only the current track
                                    // can therefore keep an active state.
                                    if (!syncedWithPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's record is rewritten from the service. Playing
                            // while streaming gives STREAMING, playing otherwise gives PLAYING,
                            // and paused gives PAUSED. Any other state skips the write through
                            // continue and leaves modified as it was.
                            if (syncedWithPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Playback is not in an active state;
                                    // this track doesn't need its status updated
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    // Only drop the downloaded flag of missing files here
                    for (int i = 0 ; i < count && !isCancelled() ; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(storageAvailable && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask signature returns Object; onPostExecute casts it
            // back.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread after doInBackground. A cancelled task or an unchanged cache
            // leaves the list as it is, and a changed one rebinds every row.
            Boolean data = (Boolean) o;
            if (!isCancelled() && data && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every intent action and extra below is built on PACKAGE_NAME. The services that exchange
     * these intents must use the same full strings, or the filters registered in onStart will not
     * match.
     */
    private final static String PACKAGE_NAME = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    private final static String ACTION_START = PACKAGE_NAME + ".audio.action.START";
    private final static String ACTION_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    private final static String ACTION_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String ACTION_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    private final static String ACTION_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    private final static String ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    private final static String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    private final static String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    private final static String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    private final static String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    private final static String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    private final static String ACTION_CACHE_DOWNLOAD = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
    private final static String ACTION_CACHE_DELETE = PACKAGE_NAME + ".AudioCache.action.DELETE";
    private final static String ACTION_RINGTONE_SET = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET";
    private final static String ACTION_RINGTONE_ERROR = PACKAGE_NAME + ".SetRingtoneService.ERROR";
    private final static String EXTRA_AUDIO_ITEM = PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM";
    private final static String EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER";
    private final static String EXTRA_RINGTONE_TYPE = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE";
    private final static String ACTION_PLAYLIST_LOAD = PACKAGE_NAME + ".Audio304489.PlaylistManager.action.LOAD";
    private final static String ACTION_PLAYLIST_SAVE = PACKAGE_NAME + ".Audio304489.PlaylistManager.action.SAVE";
    private final static String ACTION_PLAYLIST_EXPAND = PACKAGE_NAME + ".Audio304489.PlaylistManager.action.EXPAND";
    private final static String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio304489.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio304489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio304489.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio304489.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_ERROR = PACKAGE_NAME + ".Audio304489.PlaylistManager.broadcast.ERROR";
    private final static String EXTRA_PLAYLIST_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_PLAYLIST_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    /**
     * Names the preference file that stores the shuffle and repeat modes. The list position and
     * player state go to the separate per-activity file from getPreferences.
     */
    private final static String PREFS_NAME = PACKAGE_NAME + ".AudioActivity";
    /**
     * PLAYLIST_NAME is the id given to every list this activity builds. PLAYLIST_FILENAME names
     * the list file handed to the manager, and CACHE_FILENAME names the file the cache service
     * loads when bound.
     */
    private final static String PLAYLIST_NAME = "Audio304489/playlist_786288_647135_304489";
    private final static String PLAYLIST_FILENAME = "Audio304489_playlist.json";
    private final static String CACHE_FILENAME = "Audio304489_cache.dat";
    /**
     * Preference keys whose values are enum names; getShuffleMode and getRepeatMode turn them back
     * into enums with valueOf.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PLAYLIST_REPEAT = "REPEAT_MODE";
    private final static String CONTENT_NAME = "Audio";
    /**
     * Codes 1 to 3 serve both as storage permission request codes and as the ringtoneType passed
     * between the context menu, saveWithPermission and onRequestPermissionsResult. 50 marks the
     * return from the write settings screen.
     */
    private final static int REQUEST_CODE_RINGTONE = 1;
    private final static int REQUEST_CODE_NOTIFICATION = 2;
    private final static int REQUEST_CODE_ALARM = 3;
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Sound types sent to SetRingtoneService as EXTRA_RINGTONE_TYPE. Alarm is 4, not 3, so
     * REQUEST_CODE_ALARM and TYPE_ALARM are not interchangeable, and saveWithPermission and
     * onRequestPermissionsResult map one to the other.
     */
    private final static int TYPE_RINGTONE = 1;
    private final static int TYPE_NOTIFICATION = 2;
    private final static int TYPE_ALARM = 4;
    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills it.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys used by onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO holds the
     * AudioItem whose lookup was in progress, not a boolean.
     */
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String LAST_BAD_HTML = "LastBad7Html";
    private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";
    /**
     * These are the context-menu group ids, which onContextItemSelected switches on.
     */
    private final static int EVENT_RING = 1;
    private final static int EVENT_NOTIFICATION = 2;
    private final static int EVENT_ALARM = 3;
    private final static int EVENT_SHARE = 4;
    private final static int EVENT_TRACK_INFO = 6;
    /**
     * As an int, 0xFFFFFFFF equals -1. The -1 test in onCreate is therefore true on first use, and
     * the field is replaced by AppInfo's fallback title resource.
     */
    int fallbackTitleRes = 0xFFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, set by onCreateOptionsMenu. It is null when the menu has not been
     * built or the refresh action was removed, and startRefreshProgress and stopRefreshProgress
     * only touch it when it is set.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null. onCreateOptionsMenu starts
     * the spinner when it sees this flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The playback service taken from the binder, used for every playback command. Only onDestroy
     * sets it back to null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private static boolean enabled = true;
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * The pending sound request across the permission dialogs. -1 in either field means no
     * request, and onActivityResult continues only when both are set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the control bar. applyThemeColors, called at the end of onCreate, replaces these
     * initial values.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * bindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still pending is undone too, and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Tracks the cache service connection. audioCacheService itself is not cleared on disconnect.
     */
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the track arrays describe a list the manager has to expand. It switches onCreate,
     * onRestart and onStop to the manager-based load and save path and keeps the refresh action in
     * the menu.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service and the list are both in place.
     * onServiceConnected and setupList clear it after acting, and onCreate resets it to false.
     */
    private boolean pendingPlayTrack;
    /**
     * Set when a non-configuration instance is retained for recreation, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * State of the track info dialog, kept across recreation by onSaveInstanceState and restored
     * in onCreate. The dialog's OK and cancel handlers clear showingTrackInfo.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched or waiting to be fetched. It is non-null from the
     * context menu choice until showTrackInfo, a cancel, a failed asset open or onDestroy clears
     * it.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * The lookup task now running; it is cancelled and cleared when the progress dialog is
     * cancelled and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * The live uri for which remote metadata is skipped, compared by isNewBadHtml. Because it is
     * volatile, a value stored on any thread is seen by the next check.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string by the receiver.
     */
    private String statusText;
    /**
     * Views found lazily with findViewById and cached. onStop drops trackTitleView and seekBar so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Created in the instance initializer, so it is tied to the looper of the thread that creates
     * the activity, the main thread. Runnables posted to it run on that thread, where views may be
     * changed.
     */
    private final Handler handler;
    /**
     * Display rotation seen in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Root of the inflated track info layout. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset; it is null until the dialog is first created.
     */
    private View trackInfoView;
    {
        handler = new Handler();
    }
    // Toggles the current time label on each tick while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label, the second shows
                // it, and so on. Each stop path in the receiver sets the label VISIBLE, so a stop
                // landing on a hidden phase does not leave it hidden.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service position. It then re-posts itself 1000 ms
     * later through the seek bar's queue while the service reports playing, so the chain ends by
     * itself once playback stops. A position of -1 goes to the seek bar unchanged and the label
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1) {
                        // We've got position data
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*
    Service connection to manage playback
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread once bindService connects, and the order matters.
        // refreshPlayback first fills the seek bar and title. Then the playlists are reconciled, a
        // pending play is started, and the mode icons are redrawn from preferences.
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The cast assumes the service returns a ServiceBinder; its serviceReference supplies
            // the AudioService instance.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Initialize current track's data
            refreshPlayback();
            // Ensure current time label starts blinking if playback is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Use the service's playlist if it holds the same tracks;
                // otherwise pass ours to the service.
                Playlist oldPlaylist = audioService.getPlaylist();
                // A non-empty service list wins only when it isSameAs ours. In that case we adopt
                // that object, so its current index and state carry over to the rows. A non-empty
                // list that differs is left playing and ours is not pushed, while an empty or
                // missing one gets ours.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted object, so the rows and the
                            // service now share one playlist instance.
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // Pass the standard playlist to the service:
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingPlayTrack) {
                    playTrack(0);
                    pendingPlayTrack = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // Called only when the connection is lost unexpectedly; unbindService in onStop does
            // not trigger it, so onStop clears serviceBound itself. audioService is left set here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Loads the cache records from CACHE_FILENAME as soon as the service is bound.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            // The cache store reference is dropped together with the connection.
            cacheStore = null;
        }
    };

    /**
     * The menu item id carries the track index and the group id carries the action, both set in
     * onCreateTrackContextMenu. An id of -1 or an unknown group goes to the superclass. Groups 11
     * to 19 cover download, playback and cached-file commands. Any group handled here returns
     * true, even when a guard made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean trackEvent = false;

        switch (menuItem.getGroupId()) {
            case EVENT_RING:
                // A sound needs two grants in turn: writing system settings, then storage. With
                // the settings grant already present, the storage check starts now. Otherwise the
                // system settings screen comes first, and onActivityResult resumes with the stored
                // request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE,
                                trackIndex);
                    }
                }
                break;

            case EVENT_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION,
                                trackIndex);
                    }
                }
                break;

            case EVENT_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM,
                                trackIndex);
                    }
                }
                break;

            // The share text comes from buildNowPlayingText. An item with no title and no uri
            // yields empty text, which becomes listening_to with the app name. A missing list or
            // item shows a toast and sends nothing.
            case EVENT_SHARE:
                if (shareEnabled) {
                    String message;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            message = buildNowPlayingText(item);
                            if (message.length() == 0) {
                                message = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, fallbackTitleRes));
                            }
                        } else {
                            message = null;
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = null;
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (message != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(intent);
                    }
                }
                break;

            // trackInfoItem is set before showDialog because onPrepareDialog reads it to pick and
            // start the lookup.
            case EVENT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.source.isLive();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // With a bound cache service the download is requested directly. Otherwise
            // AudioCacheService is started with an intent carrying the uri and the autoplay flag.
            // Live and non-cacheable items are ignored.
            case 11: // Queue downloads
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false,
                                    true);
                        } else {
                            Intent intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI,
                                    item.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }
                        trackEvent = true;
                    }
                }
                break;

            // Same as the queue action, but with autoplay false and no analytics event.
            case 12: // Queue silent downloads
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false,
                                    false);
                        } else {
                            Intent intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI,
                                    item.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service; with none bound, nothing is
            // sent.
            case 13: // Cancel queued download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14: // Play
            case 15: // Continue
                playTrack(trackIndex);
                trackEvent = true;
                break;

            // Pause, stop and reset act only on the row that is the current index of a list the
            // service also holds; for any other row the choice does nothing. startPosition and
            // autoplay are reset before the intent goes out.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean syncedWithPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (syncedWithPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean syncedWithPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (syncedWithPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // On the current track the service seeks to 0 and the cached length is zeroed. On
            // another track only the cached length is zeroed, which needs the cache service. The
            // list is redrawn only if one of these ran.
            case 18: // Reset file
                if (audioService != null && playlist != null) {
                    boolean resetDone = false;
                    boolean syncedWithPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (syncedWithPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setLength(
                                    playlist.getUri(trackIndex),
                                    0);
                        }
                        resetDone = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setLength(playlist.getUri(trackIndex),
                                0);
                        resetDone = true;
                    }
                    if (resetDone) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the chosen item's cached file, directly when the cache service is bound and
            // otherwise through an ACTION_CACHE_DELETE intent that starts the service.
            case 19: // Delete file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    ACTION_CACHE_DELETE, null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI,
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (trackEvent) {
            eventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Builds the screen in a fixed order. The controls and list views come first, because
     * restoring state and building the playlist call setTrackTitle and setupList, which need them.
     * Saved dialog state follows, then the choice of playlist source, and last the ad, the
     * rotation and the default tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio304489_activity_title);

        ViewStub viewStub;

        // The control bar is a ViewStub that is replaced once by R.layout.music_controls; the
        // button lookups below only find views after this inflate.
        viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks it up as R.id.music_controls, which works only if
            // the layout root carries that id.
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set click listeners
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
            // other buttons only need the shared click listener.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton otherButton;
        otherButton = findViewById(R.id.prev);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = findViewById(R.id.next);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = findViewById(R.id.indicator_shuffle);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = findViewById(R.id.indicator_repeat);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in the receivers and menu handlers, so the
        // layout must provide R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // If all contents have the same size
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppInfo.getFallbackTitleRes(this);
        }

        // Initialize dialog states
        boolean gettingTrackInfo = false;
        // Restores the dialog and progress flags written by onSaveInstanceState. A saved lookup
        // item means track info was being fetched, which changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored title is shown at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingPlayTrack = false;

        // When the manager is idle, the list source is chosen here. When it is busy loading or
        // expanding, its broadcast will deliver the list, so no list is built now.
        if (!Audio304489_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio304489_track_types,
                    R.array.Audio304489_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the menu. The age passed below is 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms; with track info shown or pending it is 0 instead.
                needRefreshAction = true;
                // Reload the expanded playlist daily to keep it fresh;
                // force a load while track info is shown or being fetched
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ?
                        (24L * 60L * 60L * 1000L) : 0L);
            } else {
                // A list that needs no expanding is built straight from the four resource arrays
                // with the stored modes. It is bound at once, since no manager request is made and
                // no broadcast will follow.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio304489_track_files,
                        R.array.Audio304489_track_titles,
                        R.array.Audio304489_track_descriptions,
                        R.array.Audio304489_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupList();
            }
        } else {
            // With no saved state the flags are recomputed; after recreation they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio304489_track_types,
                        R.array.Audio304489_track_files);
            }
            // An expand is still running, so the spinner shows until a manager broadcast stops
            // it.
            if (Audio304489_PlaylistManager.isExpanding(this)) {
                // A playlist is being manipulated; set the refresh indicator
                // while we wait for the response from the service
                startRefreshProgress();
            }
        }

        // Turn on screen volume buttons for music media stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                findViewById(R.id.contentAdLayout));

        // Keeps the display rotation seen at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default theme to play/pause & other controls
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304489_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CONTENT_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Creates each managed dialog once. Android caches it and calls onPrepareDialog on every show,
     * so per-show content belongs there. removeDialog discards the cached dialog, so the next show
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch(dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children. OK and cancel both clear showingTrackInfo, so a later
                // recreation does not reopen the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next show creates it anew and onPrepareDialog starts a new lookup. With no task
                // running, it does nothing.
                progDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progDlg;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Runs when the menu is built. The share action is shown as an icon when enabled and removed
     * otherwise. The refresh action stays only when needRefreshAction is set, and a spinner
     * request recorded before the menu existed is honoured here once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // startRefreshProgress now finds refreshItem set, so it installs the spinner view and
            // clears startProgressWhenReady.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // After super, any running lookup is cancelled, and the lookup item and service reference
        // are dropped.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true when this activity handled the item; otherwise the superclass decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // The shuffle choices apply the mode but leave handled false, so the final result
            // comes from the superclass.
            case R.id.shuffle_mode_off:
            {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            // The repeat choices need a playlist. Without one, handled stays false and the
            // superclass decides.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            // Stop always counts as handled, even with no service to stop.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;

            // Always shows the no_current_track message; no scrolling takes place.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // savePrefs first stores the first fully visible row, so setupList can scroll back
                // there when the expanded list arrives.
                savePrefs();
                expandPlaylist();
                handled = true;
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // The text is chosen in order of preference: the service's now-playing text when a
                // track is prepared, then the playlist's current item, then a line naming the app.
                // Example: nowPlaying "Song" on a remote item gives listening_to("Song"), a space
                // and its uri. An empty nowPlaying on a remote item gives the uri alone,
                // unwrapped.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Get from playback service
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }  else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get from playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackTitleRes));
                }
                handled = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * savePrefs stores the list position, playback state and current index each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePrefs();

        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each field from the trackInfo values. For the progress dialog,
     * starts the lookup that fits trackInfoItem: remote metadata for a live item, a file
     * descriptor read for an asset, or a stream read otherwise. With no item, the dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;
                titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, trackInfoShoutcast and description all follow one rule. A
                // non-empty value shows its heading, divider and text. An empty or null value
                // hides all three with GONE, so no blank row remains.
                View artistHeadingLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingLabel != null) {
                        albumHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingLabel != null) {
                        albumHeadingLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingLabel != null) {
                        yearHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingLabel != null) {
                        yearHeadingLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Posted so the saved scroll offset is applied after the dialog lays out
                        // its content; scrolling earlier would meet a view with no height yet.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live item gets remote metadata only when isNewBadHtml says its uri differs
                // from lastBadHtml. For the uri stored there, the dialog shows empty metadata at
                // once instead.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // The result listener gets this activity and the item, and the error
                        // runnable gets this activity, so both can report back when the task ends.
                        RemoteInfoTask metadataTask = new RemoteInfoTask(
                                new Audio304489TrackInfoResultListener(this, item), new Audio304489TrackInfoErrorRunnable(this));
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Non-live items report through this one completion listener, whichever task
                    // reads them.
                    CompletionListener callback = new Audio304489TrackInfoCompletionListener(this, item);
                    if (item.isAsset()) {
                        // The asset lies in the list's folder: restored before the list arrived,
                        // the lookup waits for the list's broadcast.
                        if (playlist == null) {
                            return;
                        }
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch then clears the lookup state and posts a
                            // fallback for the same item, so the progress dialog still gets an
                            // answer.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio304489TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other non-live item is read from its uri by a StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no item there is nothing to fetch. Removal is posted so it runs after the
                // current show call returns, not inside it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Runs before each display of the menu and checks the submenu entries that match the shuffle
     * and repeat modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem;
        SubMenu subMenu;
        subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                subItem = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int subItemId;
                // Example: a stored ONE_TRACK checks repeat_mode_single; OFF and any other value
                // check repeat_mode_off.
                switch (currentMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the one saveWithPermission passed to requestPermissions,
     * REQUEST_CODE_RINGTONE to REQUEST_CODE_ALARM. A grant in the first result starts setAsSound
     * for pendingTrackIndex; for example, code 3 granted calls setAsSound with TYPE_ALARM, 4. The
     * pending request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from stop with an expandable list, the manager's stored status
     * decides the work. EXPANDED expands again, SAVED reloads with a one-day age, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAdCounter();
            PlaylistStatus playlistStatus =
                    Audio304489_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload at least once a day
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause sets it back to
        // false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item as a Parcelable, the dialog flag and
     * texts, the spinner and refresh flags, and the title. The scroll offset is read from the live
     * dialog only while it is showing; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Each start binds the playback service, registers three receivers and refreshes the controls.
     * onStop undoes the binding and the registrations, so the two methods must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the preference for player type for content
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service to create if needed
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart before the connection
            // arrives does not bind twice. BIND_AUTO_CREATE creates the service if it is not
            // running.
            bindRequested = true;
            Intent intent = new Intent(
                    ACTION_START,
                    null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            // Bind to playback service to create if needed
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters it and nulls the field. Repeated starts therefore do not register a
            // receiver twice.
            IntentFilter filter = new IntentFilter(
                    ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    ACTION_PLAYLIST_LOADED);
            filter.addAction(
                    ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(
                    ACTION_PLAYLIST_SAVED);
            filter.addAction(
                    ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this only disables the seek bar;
        // onServiceConnected refreshes again once the service is set.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persist the playlist unless a save is already under way
        if (playlistExpandable && !Audio304489_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache pass is cancelled with interruption, and doInBackground also checks
        // isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from services, as needed
        if (serviceBound || bindRequested) {
            // unbindService does not call onServiceDisconnected, so both flags are reset here by
            // hand.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers, as needed
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so later calls look them up again.
        // Dropping trackTitleView also lets refreshPlayback reset the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A statusBarColor of -1 means no toolbar colour came in, so the control bar keeps its
     * background. actionBarColor goes to applyThemeColors as the accent; when it is -1, the tints
     * are derived from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handle button pressed events
     */

    @Override
    public void onClick(View view) {
        // Handles the control bar. Play and pause go to the service. Previous and next go to the
        // service when its list is ours, and otherwise only move the index in the local list and
        // redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over our list even if the service holds another, and starts at
                    // our current index, or 0 when no list exists.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Example: with the service bound to a different list, previous is only called on
                // our own list and the rows are redrawn; the service is not told.
                if (hasActivePlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (hasActivePlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible whenever both exist: pause when canPause is true
     * and the list is active, play otherwise. Example: canPause true while the service holds
     * another list shows play.
     */
    private void updatePlayPauseButtons(boolean canPause) {
        boolean ready =
                (canPause && hasActivePlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!ready) {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ready)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative positions are ignored; any other index goes to playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the track index and group ids the action, which onContextItemSelected reads
     * back. The track info entry needs an item. The ringtone entry also needs phone service, so
     * devices without telephony never offer it.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            int itemIndex = position;
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(EVENT_TRACK_INFO, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(EVENT_RING, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(EVENT_NOTIFICATION, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(EVENT_ALARM, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(EVENT_SHARE, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An accent of -1 means none was given. The primary tint then becomes the contrast colour of
     * the toolbar theme's colour, or keeps its value when the theme attribute does not resolve.
     * The secondary tint starts as the primary and, when the theme resolves, is derived from the
     * toolbar colour and the primary. The primary tints play, pause, prev, next and the text; the
     * secondary tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int newAccentColor) {
        // Without an explicit accent, derive the tint from the toolbar theme
        if (newAccentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int toolbarColor =
                        ThemeUtils.getThemeColor(this, themeResId);
                primaryTint = ThemeUtils.getContrastColor(toolbarColor);
            }
        } else {
            primaryTint = newAccentColor;
        }
        secondaryTint = primaryTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this, themeResId);
            secondaryTint = ThemeUtils.getSecondaryColor(toolbarColor, primaryTint);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * statusText is set even when no title view exists, so the saved state and the receiver's
     * no_track checks see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Needs both an adapter item at trackIndex and a service reference; without either, only the
     * local index moves. The service gets our list and a play intent for trackIndex. When no
     * connection exists, the same intent is used to bind; otherwise refreshPlayback resets the
     * controls for the new track.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX,
                    trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshPlayback take the title from the service
            // for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Bind to playback service to create if needed
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                // Reset service state for this new track
                refreshPlayback();
            }
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names. Any other value
     * throws IllegalArgumentException, so callers must pass one of the three.
     */
    private String getTypeName(int eventType) {
        int resId;

        switch (eventType) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + eventType);
        }

        return getString(resId);
    }

    /**
     * Example: CONTENT_NAME "Audio" gives "audio_event".
     */
    private static String eventName() {
        return CONTENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index with an item, a
     * non-live source, and phone service when the sound is a ringtone. The first failure shows a
     * toast naming the problem. If all pass, SetRingtoneService gets the item, the list folder and
     * the type.
     */
    private void setAsSound(int trackIndex, int eventType) {
        // Check that storage is mounted
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(eventType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && eventType == TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, eventType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(eventType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        Dialog dialog =
                new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * Stores the request, then asks the user. OK opens the system screen for this package, whose
     * return lands in onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Cancel, back or any other
     * button clears the stored request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener;
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:" + PACKAGE_NAME);
                        intent.setData(uri);
                        startActivityForResult(intent,
                                REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * A sound needs storage permission. Without it, either a rationale is shown and the request
     * follows on OK, or the request is made at once, with ringtoneType as the request code;
     * onRequestPermissionsResult then finishes the work. With the permission, the code maps to a
     * type and the request ends; for example, REQUEST_CODE_ALARM (3) maps to TYPE_ALARM (4).
     */
    private void saveWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Check for write storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission not granted; explain
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user and request again
                // only if the user agrees
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener;
                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request again
                                ActivityCompat.requestPermissions(
                                        Audio304489.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                // pendingRingtoneType & pendingTrackIndex stay set until request finishes
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // Request again
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Store the data for the requested track
            switch (ringtoneType) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(trackIndex, TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION:
                    setAsSound(trackIndex, TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM:
                    setAsSound(trackIndex, TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Result of the system screen for the write settings permission
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write settings screen is handled here. The pending request lives only in
        // fields, not in saved state, so if the activity was recreated in between both are -1 and
        // nothing continues.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Check for permission to write settings
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Permission denied
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An app-wide named preference file, separate from the per-activity file that savePrefs and
     * setupList use for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton imageButton;
        int tintColor;

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL restores the shuffle drawable with the secondary tint. SHUFFLE keeps the
            // current drawable with the primary tint, so on and off differ by tint.
            switch (newMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryTint;
                    break;

                case SHUFFLE:
                    tintColor = primaryTint;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our list, then to the service's list, then to the icon and preferences.
     * message is shown as a toast when non-empty; menu choices pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Ours is shuffled first, so the hasSameOrder test below compares the service's
                // list with the new order.
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        // Switch to the new mode in the playlist contained by the service
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle again if both playlists have the same basis
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        // Update button
        updateShuffleIcon(newMode);

        // Store the mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                // commit writes the preference before returning, so a getShuffleMode right after
                // reads the new mode.
                editor.commit();
            }
        }

        // Show a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView imageView;
        int tintColor;

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF shows the repeat drawable in the secondary tint, ONE_TRACK shows the repeat-one
            // drawable in the primary tint, and ALL_TRACKS ends with the repeat drawable in the
            // primary tint applied by the final setColorFilter.
            switch (newMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryTint;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryTint;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
     * playlist, and it is stored under PLAYLIST_REPEAT.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Pass the mode to the Audio Service and/or playlist
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update button
        updateRepeatIcon(newMode);

        // Store the mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT, newMode.name());
                editor.commit();
            }
        }

        // Show a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences come first. A missing key reads as OFF, and a stored name that is not a
     * RepeatMode makes valueOf throw. The playlist and the service are consulted only when no mode
     * was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefValue = prefs.getString(
                    PLAYLIST_REPEAT, Playlist.RepeatMode.OFF.name());
            currentRepeatMode = Playlist.RepeatMode.valueOf(prefValue);
        }
        if (currentRepeatMode == null) {
            if (playlist != null) {
                currentRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentRepeatMode = audioService.getRepeatMode();
            } else {
                currentRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentRepeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefValue = prefs.getString(
                    PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            currentShuffleMode = Playlist.ShuffleMode.valueOf(prefValue);
        }
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing maxAge in milliseconds as
     * EXTRA_PLAYLIST_MAX_AGE; onRestart passes one day, 86,400,000. The receiver treats LOADED as
     * the new list and NOT_LOADED as a cue to expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                ACTION_PLAYLIST_LOAD, null,
                this,
                Audio304489_PlaylistManager.class);
        intent.putExtra(
                EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(
                EXTRA_PLAYLIST_MAX_AGE,
                maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                ACTION_PLAYLIST_SAVE, null,
                this,
                Audio304489_PlaylistManager.class);
        intent.putExtra(
                EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        // The static current playlist is set before the service starts, because startService
        // returns at once and the manager handles the intent later.
        Audio304489_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                ACTION_PLAYLIST_EXPAND, null,
                getApplicationContext(),
                Audio304489_PlaylistManager.class);
        // The list sent for expanding carries only its id, source, modes and class name; the
        // tracks come from the resource ids in the extras. SAVE_AFTER_EXPANDING asks the manager
        // to save the result. The spinner runs until an EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist fixedPlaylist =
                builder.build();
        Audio304489_PlaylistManager.setCurrentPlaylist(fixedPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_FILES_RES_ID,
                R.array.Audio304489_track_files);
        intent.putExtra(EXTRA_PLAYLIST_TITLES_RES_ID,
                R.array.Audio304489_track_titles);
        intent.putExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
                R.array.Audio304489_track_descriptions);
        intent.putExtra(
                EXTRA_PLAYLIST_TRACK_TYPES_RES_ID,
                R.array.Audio304489_track_types);
        intent.putExtra(
                EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(
                EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * With the menu built, the spinner replaces the refresh icon now. Before that only
     * startProgressWhenReady is set, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        boolean needStart = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needStart = false;
        }
        startProgressWhenReady = needStart;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE returns false, as
     * on a device without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean allowed;
        // Below Android 6.0 (API 23), writing system settings is granted at install, so the check
        // is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private boolean hasActivePlaylist() {
        // Guards the receiver and most controls. It requires a bound service, a list, and isSameAs
        // confirming the service holds the same one.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean cachedFileExists(String uri) {
        // False for a null or empty uri or an unbound cache service; otherwise the file at the
        // cache service's path for the uri must exist.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At every call site the playlist field already holds newPlaylist. So the isIdentical
        // test asks whether the service still holds that same object; if it does, the index
        // transfer is skipped.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.isIdentical(playlist)) {
                    // When the service's list is unrelated to the new one, the method returns
                    // before setPlaylist, so the service keeps its own list.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only while it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri. Example: if item 3 of the old list no longer matches the
                    // service's current item and the new list holds that item at 5, index 5
                    // becomes current.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's state is copied onto the new list before it replaces the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The seek bar is looked up afresh on every call, and without an active list it is only
     * disabled. With one, it is enabled, sized to the duration, moved to the position with
     * matching labels, given a user-seek listener, and paired with the right play or pause button.
     * Playing also starts the one-second progressUpdater.
     */
    private void refreshPlayback() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !hasActivePlaylist()) {
            // Disable the Seek Bar (no active playlist)
            seekBar.setEnabled(false);
            return;
        }

        // Enable the Seek Bar (playlist active)
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is set only when no title view is cached, which is the case after onStop
            // or playTrack dropped it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int curPos = audioService.getCurrentPosition();
            if (curPos != -1) {
                // We've got position data
                seekBar.setProgress(curPos);
                setCurrentTime(TimeFormatter.format(curPos));
            } else {
                // Reset the progress bar
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTime(TimeFormatter.format(totalDuration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            // Reset the Seek Bar
            seekBar.setProgress(0);
        }

        // Each call installs a new listener, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls this class makes, so only drags seek
                // the service. The label follows the drag even when the list is not active.
                if (fromUser && audioService != null) {
                    if (hasActivePlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * One Toast is created and reused, so each message replaces the previous text instead of
     * creating another toast. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // Example: lastBadHtml equal to the uri gives false, so no remote lookup. A different uri,
        // or a null lastBadHtml, gives true, and a null uri gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Binds the current playlist. The first call creates the adapter, with this activity as its
     * click listener and context menu creator, and later calls only swap its list. The list then
     * scrolls to the position savePrefs stored, or 0 when none, and a pending play starts track 0.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        int whichLayout = R.layout.audio_list_row_audio304489;
        // Reuse the adapter if one is already set
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, whichLayout));
        } else {
            PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (oldAdapter != null) {
                oldAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences pr = getPreferences(MODE_PRIVATE);
        if (pr != null) {
            int listIndex = pr.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Start the first track if playback is pending
        if (pendingPlayTrack && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameService = playlist.isSameAs(servicePlaylist);
            // Track 0 starts only when the service is stopped, or paused on a different list; a
            // service paused on this list is left to resume.
            if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                playTrack(0);
            }
            pendingPlayTrack = false;
        }
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". Remote items
     * add their uri, and an empty title uses the uri alone. A result that is not empty is wrapped in
     * the listening_to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message;
        message = "";
        if (item != null) {
            String showName = item.title;
            if (showName != null && showName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song" with only album "Live" gives "Song (Live)"; with no
                // artist, album or year it is just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    message = showName + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = showName;
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // An item without a title uses its uri alone. With no uri either, the result stays
                // empty and is returned without the listening_to wrapper.
                String uri =
                        item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        if (message.length() > 0) {
            message = getString(R.string.listening_to, message);
        }
        return message;
    }

    /**
     * Stores the first completely visible row in the per-activity preferences, with -1 (no row
     * fully visible) stored as 0, plus the playlist's state name and current index. Without a
     * layout manager nothing is stored.
     */
    private void savePrefs()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pr = getPreferences(MODE_PRIVATE);
            if (pr != null) {
                SharedPreferences.Editor edit = pr.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Fills the dialog fields, treating the TrackMetadata.empty() instance, matched by identity,
     * as the no-metadata case. With metadata, the title is the item title, two line breaks and the
     * song title when that is non-empty. The trackInfoShoutcast text lists status, listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are cleared, so those
     * rows are hidden.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String metadataInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                    item.title +
                            newLine + newLine + metadata.getSongTitle() :
                    item.title;
            // A non-zero onlineStatus selects the online text; 0 selects the offline one.
            metadataInfo = getString(((metadata.onlineStatus != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            metadataInfo = "";
        }
        trackInfoShoutcast = metadataInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The lookup state is cleared on the calling thread, while the dialog swap is posted to
     * handler, which runs it on the main thread. The progress dialog is removed before the info
     * dialog is shown, and the scroll offset is reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
