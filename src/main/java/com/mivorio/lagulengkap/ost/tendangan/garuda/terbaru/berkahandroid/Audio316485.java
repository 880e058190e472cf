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
 * Acts as click listener for the control buttons and as row click and context menu callback for
 * PlaylistAdapter. Most methods null-check audioService and playlist, because either can be
 * missing: the service until playerConnection reports it, and the list until it is built or a
 * manager broadcast delivers it.
 */
public class Audio316485 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the list from
     * Audio316485_PlaylistManager.getCurrentPlaylist(), put the stored repeat and shuffle modes on
     * it, sync it with the service and redraw. NOT_LOADED starts an expansion instead, and ERROR
     * ends the spinner for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean shouldSyncService;
            String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, because the test compares the
                // service's list with the old local list. It is true when the service has no list
                // yet or plays the same list as this screen, so a list that belongs to other
                // playback is not replaced later in this branch.
                shouldSyncService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio316485.this.playlist));
                // The modes come from preferences, so the user's last choice wins over whatever
                // modes the loaded list carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio316485_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio316485.this.playlist = playlist;
                    Audio316485.this.playlist.repeatMode = repeatMode;
                    Audio316485.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the service's current index and playback state onto the
                    // new list and hands it to the service when one is bound.
                    syncPlaylist(Audio316485.this.playlist);
                    refreshAdapter();
                    refreshSettingsIcons();
                    // Only the loaded branch saves here. The expanded branch skips this because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (shouldSyncService) {
                        audioService.setPlaylist(Audio316485.this.playlist);
                        // Resetting startPosition to 0 makes the next play start at the beginning
                        // of the track.
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    // When the service is paused on this list, the current time label starts
                    // blinking, as it does for a Paused state broadcast.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so a fresh one is built from the resource arrays
                // by expanding.
                expandPlaylist();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                shouldSyncService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio316485.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio316485_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio316485.this.playlist = playlist;
                    Audio316485.this.playlist.repeatMode = repeatMode;
                    Audio316485.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio316485.this.playlist);
                    refreshAdapter();
                    refreshSettingsIcons();
                    if (shouldSyncService) {
                        audioService.setPlaylist(Audio316485.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no list arrived, so the refresh spinner started by expandPlaylist
                // always stops after an expansion broadcast.
                stopRefreshAnimation();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds the name of a PlaylistStatus constant. A name that is not a
                // constant makes valueOf throw IllegalArgumentException.
                String statusName = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // ERROR_EXPANDING stops the spinner and falls through to the return shared
                        // with the saving and loading errors, so none of these errors restarts the
                        // pending track info lookup below. Any other status falls out of the
                        // switch and reaches that check.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                    }
                }
            }
            // A track info lookup of an asset, restored before the list arrived, starts now: a
            // new dialog 3 runs onPrepareDialog.
            if (Audio316485.this.playlist != null && pendingItem != null && infoTask == null) {
                removeDialog(3);
                showDialog(3);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; onReceive only reads the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's entries for this list in line with the files
     * on disk and the player's state, returning Boolean.TRUE when any entry changed so
     * onPostExecute can redraw the rows. The activity field must be set before execute, because
     * doInBackground reads it at once.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio316485 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per pass, so every item in the loop is judged
                // against the same values.
                boolean isCachingEnabled = CachePolicy.isStorageWritable();
                boolean isAutoCachingEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item only counts when the service plays this same
                    // list. Otherwise AudioItem.empty() is used as the playing item for the
                    // matches test below.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.matches(playingItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is not writable or the
                                // cached file is no longer on disk, so the row stops showing a
                                // download that cannot be played.
                                if (cacheItem.downloaded && !(isCachingEnabled && activity.isCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloading on, a QUEUED entry is downloaded now,
                                // but only for cacheable items that are not live streams.
                                if (isAutoCachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !itemIsPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is playing gets STREAMING or PLAYING from the
                            // service's mode, or PAUSED when paused. A stopped player leaves its
                            // state as set above.
                            if (isCurrentPlaylist && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are checked, using
                    // the same rule as in the loop above.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(isCachingEnabled && activity.isCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped when the task was cancelled, as onStop does, or when the list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates. Every action is ignored unless this list
     * is the one the service plays (isPlaybackActive), so playback started from another list does
     * not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text;
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.STATE");
                    intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name. A missing extra makes
                    // valueOf throw NullPointerException, and an unknown name makes it throw
                    // IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared: its title is shown, the pause button
                        // replaces play, and the seek bar and time label go back to zero before
                        // the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // setupSeekBar reads the new duration and position and starts the
                            // once-a-second position updates.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        // A stop clears the title unless it already shows the no_track text, which
                        // is kept as it is.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change every row is redrawn, so the playing row's marker
                    // follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The same value is used as seek bar progress and, formatted, as the
                        // current time label, so both stay in step. A missing extra counts as 0.
                        int progress = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                        return;
                    }
                    return;
                } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.NOW_PLAYING_TEXT");
                    // A null or empty text falls through to the no_track string.
                    if (text != null) {
                        if (text.length() != 0) {
                            // While the service is stopped, incoming text blanks the title rather
                            // than showing it, unless the title already reads no_track, in which
                            // case the text is shown.
                            if (audioService != null
                                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                            setTrackTitle(text);
                            return;
                        }
                    }
                    text = getString(R.string.no_track);
                    setTrackTitle(text);
                    return;
                } else if (!"com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.ERROR_MESSAGE");
                        if (text != null) {
                            setTrackTitle(text);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts at -1 and is replaced in onCreate by AppInfo.getFallbackTitleRes. The share code
     * passes it to AppInfo.getAppName for the fallback text.
     */
    int appColor = -1;
    private CacheRefreshTask cacheRefreshTask;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheStore;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState stores it while that dialog is
     * open, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared against
     * no_track by the state and text broadcasts.
     */
    private String statusText;
    /**
     * The refresh menu entry, or null before the menu exists or when the menu removed it. The
     * spinner methods swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set by playerConnection when the service connects and cleared only in onDestroy, so it can
     * stay set after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * The list on screen. When the service already plays the same list, onServiceConnected
     * replaces this with the service's own instance, so both then share one index and state.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The six trackInfo strings are filled by fillTrackInfo, shown by onPrepareDialog for dialog
     * 2, and kept in the saved state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info lookup has been asked for but not finished. It is kept in the saved state,
     * so after recreation the lookup runs again from onPrepareDialog or from the playlist
     * broadcast.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. While it is set, the playlist receiver does not start a second lookup,
     * and cancelling dialog 3 cancels it.
     */
    InfoTask infoTask;
    /**
     * isNewError compares a live item's uri with this value; an equal uri skips the remote lookup
     * and shows the dialog without metadata. It is kept in the saved state under LastBad7Html.
     */
    volatile String lastBadHtml;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Builds the share and now-playing line. For example, title "Song", artist "Band", empty album
     * and year "1999" give "Song (Band, 1999)". A remote item then gets a space and its url
     * appended. The result is wrapped in listening_to, unless it is empty.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    // Artist, album and year appear in that order, each later part after ", ". For
                    // example, album "Live" and year "2001" with no artist give "Song (Live,
                    // 2001)".
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                text = title;
                // A remote item always has its url appended, so a shared line for a stream can be
                // opened from the text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // With no title and no url, the text stays empty and is returned as it is.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    // Toggles the current time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label's visibility and records the new state in timeHidden, so
            // the time blinks once per tick while the controller runs.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * True while the blinking has left the time label hidden.
     */
    private boolean timeHidden = false;

    @Override
    public void onTrackSelected(int position) {
        // A negative position is ignored, so no play request reaches the service.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. typeFlag is 1 for ringtone, 2 for
     * notification and 4 for alarm, matching getTypeLabel. External storage must be mounted, live
     * streams are refused, and a ringtone is refused on devices without a phone radio; any failure
     * shows a toast and starts nothing.
     */
    private void setAsSound(int index, int typeFlag) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            Toast errorToast;
            if (playlist != null) {
                // An out-of-range index leaves audioItem null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        errorToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(typeFlag)}), Toast.LENGTH_LONG);
                    } else {
                        if (!isPhoneCapable()) {
                            if (typeFlag == 1) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The service receives the item, the list's folder and the type flag. Its
                        // result comes back as a broadcast to SetRingtoneReceiver.
                        Intent srvIntent = new Intent(this, SetRingtoneService.class);
                        srvIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.AUDIO_ITEM", audioItem);
                        srvIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        srvIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_TYPE", typeFlag);
                        startService(srvIntent);
                        return;
                    }
                } else {
                    errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                }
            } else {
                errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            }
            errorToast.show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(typeFlag)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is there. Kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track arrays. When true, the list goes through the
     * manager service (load, expand, save); when false, onCreate builds it directly from the
     * resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection is reported, so onStart does not
     * bind a second time and onStop still unbinds when the connection never completed.
     */
    private boolean bindRequested = false;

    private int rotation = -1;

    /**
     * Accepts only the flags 1, 2 and 4. Menu type 3 (alarm) must therefore be mapped to flag 4
     * before it reaches setAsSound, as saveWithPermission and onRequestPermissionsResult do.
     */
    private String getTypeLabel(int type) {
        int labelRes;
        switch (type) {
            case 1:
                labelRes = R.string.ringtone;
                break;
            case 2:
                labelRes = R.string.notification_sound;
                break;
            case 4:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelRes);
    }

    /**
     * Type and row index of a set-as-sound request waiting on the settings screen or a permission
     * dialog; -1 means nothing is pending. Every end of the flow resets both.
     */
    private int permissionType = -1;
    private int permissionIndex = -1;

    /**
     * These switches decide which context menu entries appear and whether share sits in the
     * toolbar as an action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean isShareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Applies the mode to the local list and to the service's list, refreshes the icon, stores the
     * mode under PLAYLIST_MODE and shows the optional toast. The service's list is not shuffled
     * again when hasSameOrder reports it already matches the local list, which covers the case
     * where both hold one shared instance already shuffled just above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this reads the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Shuffle on shows the icon in the full text color, and off in the dimmer tint color. The
     * SHUFFLE branch keeps the current drawable and only recolors it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int colorInt;
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                    colorInt = tintColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorInt = tintColor;
                    shuffleButton.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    colorInt = textColor;
                    shuffleButton.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, refreshes the icon, stores it
     * under REPEAT_MODE and shows the optional toast. It does not require either the service or
     * the list to be present.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OFF is drawn in the tint color, and ONE_TRACK and ALL_TRACKS in the text color; ONE_TRACK
     * also switches to the repeat-one drawable. The filter applied after the switch sets the final
     * color for the three named modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int colorInt;
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorInt = textColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorInt = textColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorInt = tintColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it must tell them apart by the which argument. The
        // cancel listener covers dismissal by back key or outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * this list is the one the service plays; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause;
        if (show && isPlaybackActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is not empty, and the cache file for
     * that name exists on disk.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewError(String url) {
        // A null uri never counts as new, so a live item without a uri is shown without a remote
        // lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean retainingInstance;

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install time, so this returns
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as incapable; a missing TelephonyManager is treated as a
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of the set-as-sound flow when system settings may not be written. It stores the
     * pending type and index, then on OK opens the system write-settings screen with request code
     * 50, which onActivityResult handles. Cancel or back clears the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        this.permissionType = type;
        this.permissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The permission is checked again rather than trusting resultCode. When granted, the
        // stored request continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionIndex != -1) {
                    saveWithPermission(permissionType, permissionIndex);
                }
            } else {
                this.permissionType = -1;
                this.permissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Second step of the flow: the storage permission. The menu type doubles as the permission
     * request code, so onRequestPermissionsResult maps 1, 2 and 3 back to sound flags 1, 2 and 4,
     * as the switch below does when the permission is already granted.
     */
    private void saveWithPermission(int type, int index) {
        this.permissionType = type;
        this.permissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains the need first, and
            // only OK requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio316485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                        break;
                                    default:
                                        permissionType = -1;
                                        permissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // A finished request clears the pending state so a later result cannot repeat it.
            this.permissionType = -1;
            this.permissionIndex = -1;
        }
    }

    /**
     * Hands listInCode to the bound service while keeping the service's position. When the service
     * holds the same list (isSameAs) as a different object, its current index is copied over: the
     * service's own index when it still points at the service's current item, or otherwise that
     * item's position in listInCode, found by item and then by uri. For example, with the service
     * index at -1 and its current item at position 5 in listInCode, 5 becomes current; when
     * nothing is found the index stays as it was.
     */
    private void syncPlaylist(Playlist listInCode) {
        if (audioService != null && listInCode != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.checkState();
                if (!currentServicePlaylist.isIdentical(playlist)) {
                    if (!currentServicePlaylist.isSameAs(listInCode)) {
                        // The service plays some other list, so nothing is handed over and that
                        // playback is left alone.
                        return;
                    }
                    int serviceIndex = currentServicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        serviceIndex = -1;
                        if (serviceItem != null) {
                            serviceIndex = listInCode.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = listInCode.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    if (listInCode.isValidIndex(serviceIndex)) {
                        listInCode.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state so its rows show the right play
                // marker.
                listInCode.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(listInCode);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int textColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * A playingTextColor of -1 means the text color is derived from the toolbar theme as its
     * contrast color. The tint is then that theme's secondary color against the text color. Main
     * controls, title and times take the text color, and the shuffle and repeat indicators take
     * the tint.
     */
    private void applyColors(int playingTextColor) {
        if (playingTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            textColor = playingTextColor;
        }
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), textColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        //do nothing
    }

    @Override
    protected void onToolbarSwatchReady(int overallBgColor, int actionBarItemColor) {
        // A background of -1 keeps the controls' current background; the item color is applied
        // either way.
        if (overallBgColor != -1) {
            toolbarColor = overallBgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(actionBarItemColor);
    }

    private static boolean verbose = true;
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time label from the service and reposts itself every 1000 ms only
     * while the service is playing, so the updates stop by themselves after a pause or stop. A
     * position of -1 shows "0:00".
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(mUpdateTimeTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Inflates the music controls, wires the buttons and the list, restores the saved state, and
     * then picks how the playlist arrives: wait for a manager already loading, start a load for an
     * expandable list, or build the list at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio316485_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            // When the stub inflates nothing, it is hidden so the layout does not keep an empty
            // space.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only set when still -1, so a value already present is kept.
        if (appColor == -1) {
            appColor = AppInfo.getFallbackTitleRes(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as restoring track info even when the dialog was not yet
            // showing, which changes the load's max age below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        // The manager is already working, for example after a rotation, so no second load starts
        // and its broadcast will deliver the list. On a fresh start the expandable flags are
        // computed here; after recreation they come from the saved state.
        if (Audio316485_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio316485_track_types, R.array.Audio316485_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio316485_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio316485_track_types, R.array.Audio316485_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Asks for a stored list up to 86400000 ms (24 hours) old, or passes 0 when the
                // track info dialog is being restored.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id as expandPlaylist uses, so a list built here and one built by
                // expansion carry one id.
                builder.id = "Audio316485/playlist_786288_647135_316485";
                Playlist.PlaylistBuilder playListBuild = builder.fromResources(this, R.array.Audio316485_track_files, R.array.Audio316485_track_titles, R.array.Audio316485_track_descriptions, R.array.Audio316485_track_types);
                playListBuild.source = Playlist.PlaylistSource.AUTOMATIC;
                playListBuild.shuffleMode = getShuffleMode();
                playListBuild.repeatMode = getRepeatMode();
                playListBuild.className = getClass().getName();
                this.playlist = playListBuild.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Sets theme-derived colors now; onToolbarSwatchReady may override them later.
        applyColors(-1);
    }

    /**
     * Asks the manager service to load the list stored in Audio316485_playlist.json, accepting it
     * when no older than maxAgeInMillisecs. The outcome arrives as a LOADED, NOT_LOADED or ERROR
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.action.LOAD", null, this, Audio316485_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", "Audio316485_playlist.json");
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo. Dialog
        // 3 is the indeterminate progress shown during a lookup.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and clears the pending item, so the
                        // playlist receiver does not start the lookup again. When no task is
                        // running, as while an asset lookup waits for the playlist, nothing is
                        // cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: each of artist, album, year, stream metadata
     * and description shows its heading, line and text only when the value is not empty. Dialog 3
     * starts the lookup for pendingItem, picking the task by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView alertTitle;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                alertTitle = this.trackInfoView.findViewById(R.id.title_text);
                if (alertTitle != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    alertTitle.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. The saved offset is only reapplied when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                CompletionListener listener;
                // Live items use RemoteInfoTask unless their uri equals lastBadHtml, in which case
                // the info dialog opens with empty metadata and no network lookup.
                if (item.source.isLive()) {
                    if (isNewError(item.uri)) {
                        this.pendingItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio316485RemoteInfoListener(this, item), new Audio316485TrackInfoFailedRunnable(this));
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                listener = new Audio316485TrackInfoListener(this, item);
                // Asset items are read from the app's assets. With folder "audio" and uri "a.mp3"
                // the path is "audio/a.mp3"; a null or empty folder uses "a.mp3" alone.
                if (item.isAsset()) {
                    // The asset lies in the list's folder: restored before the list arrived, the
                    // lookup waits for the list's broadcast.
                    if (this.playlist == null) {
                        return;
                    }
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist.folder;
                        String location = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio316485ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read by StreamInfoTask from its uri.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // in a post that runs after this callback returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ends a lookup: the task state is cleared at once, so a new lookup may start. The dialog swap
     * is posted to the handler, which was created on the main thread, so callers on other threads
     * reach the UI through it. Inside, the progress dialog is removed, the fields are filled, the
     * scroll resets to the top and dialog 2 opens.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String metadataText;
        String titleText;
        // Only the shared TrackMetadata.empty() instance, or null, counts as no metadata, since
        // the test is by identity.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            titleText = item.title;
            metadataText = "";
        } else {
            String crlf = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // For item title "Radio" and stream song "Tune" the title becomes "Radio", a blank
                // line, then "Tune".
                titleText = item.title + crlf + crlf + metadata.getSongTitle();
            } else {
                titleText = item.title;
            }
            // The stream block holds five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            metadataText = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf + getString(R.string.metadata_current_listeners,
                    new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + crlf + getString(R.string.metadata_peak_listeners,
                    new Object[]{Integer.valueOf(metadata.peakListeners)}) + crlf + getString(R.string.metadata_max_listeners,
                    new Object[]{Integer.valueOf(metadata.maxListeners)}) + crlf + getString(R.string.metadata_bitrate,
                    new Object[]{Integer.valueOf(metadata.bitrate)});
        }
        this.trackInfoTitle = titleText;
        this.trackInfoShoutcast = metadataText;
        // Artist, album and year are always cleared here, so those sections stay hidden in the
        // dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for lists that need it. A spinner asked for before the
        // menu existed is started now that the item is available.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the stored repeat mode, with OFF when nothing is stored. An unknown stored name makes
     * valueOf throw. The fallbacks below only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row plus the list's playback state and current index in the
     * activity's own preferences file, which is separate from getPrefs. refreshAdapter scrolls
     * back to listIndex.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, and is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored shuffle mode under PLAYLIST_MODE, with SEQUENTIAL when nothing is stored.
     * An unknown stored name makes valueOf throw. The fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Repeat entries are unhandled without a list, so the base class sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries apply the mode but still report unhandled, so the base class
                // also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                String title;
                String metadata = "";
                // With no prepared player, the share text comes from the list's current item, or
                // falls back to "listening to" plus the app name. For example, title "Song" and
                // artist "Band" share as listening_to applied to "Song (Band)".
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        metadata = nowPlayingText(playlist.getCurrentItem());
                    }
                    if (metadata.length() == 0) {
                        metadata = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appColor)});
                    }
                    title = metadata;
                } else {
                    // With a prepared player, its now-playing text is shared unless empty or
                    // no_track, and a remote item's url is appended, as nowPlayingText does.
                    title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        metadata = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (metadata.length() > 0) {
                            metadata = metadata + " ";
                        }
                        metadata = metadata + currentItem.uri;
                    }
                    title = metadata;
                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appColor)});
                    }
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionType = -1;
        this.permissionIndex = -1;
    }

    private boolean isPlaybackActive() {
        // True only when both the service and the list exist and the service's list is the same as
        // this one.
        return (audioService == null || playlist == null) ? false : playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlink() {
        // Forces the label visible, so stopping the blink does not leave the time hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The adapter is created on the first call and has its list swapped later, then the list
     * scrolls back to the saved listIndex. When refreshPending is set and the service is stopped,
     * or paused on another list, track 0 starts playing and the flag clears.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316485));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    private boolean refreshPending;

    private void refreshSettingsIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Makes index current locally and, when the adapter has that row and the service is known,
     * hands the list to the service and sends a play intent with the index. titleView is dropped
     * so the next setupSeekBar refreshes the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // audioService can outlive the binding, since onStop unbinds but only onDestroy clears
            // it, so the play intent is also used to bind again. setupSeekBar then waits for
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            setupSeekBar();
        }
    }

    /**
     * The seek bar is enabled only while this list plays. When the player is prepared, the maximum
     * becomes the duration and the position, labels and once-a-second updates are set; otherwise
     * progress stays at 0 until a Playing broadcast calls this again.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String currentText = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentText);
                    progress = audioService.getDuration();
                    String totalText = "0:00";
                    if (progress != -1) {
                        totalText = TimeFormatter.format(progress);
                    }
                    setTotalTime(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(mUpdateTimeTask, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Puts a freshly built list with this screen's id and modes into the manager's static slot,
     * then asks the manager to fill it from the resource arrays and save it to
     * Audio316485_playlist.json when done. The result arrives as a PLAYLIST_EXPANDED broadcast,
     * and the spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio316485_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio316485/playlist_786288_647135_316485";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio316485_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316485_track_files);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316485_track_titles);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316485_track_descriptions);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316485_track_types);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", "Audio316485_playlist.json");
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.action.SAVE", null, this, Audio316485_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", "Audio316485_playlist.json");
        // The SAVE intent only carries the file name, so the list to save must be placed in the
        // manager's static slot before the service starts.
        Audio316485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are brought back in line on restart: an expanded list is expanded
        // again, and a saved one is reloaded with a 24-hour max age. Other statuses start nothing.
        if (this.playlistExpandable) {
            AdManager.resetAdCounter();
            PlaylistStatus status = Audio316485_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys.
        return getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean serviceBound = false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones onCreate reads. The scroll offset is only written while the info
        // dialog shows, so otherwise onCreate falls back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or already asked, then registers each receiver once,
     * guarded by its null field. setupSeekBar leaves the bar disabled until the service is known
     * and plays this list.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio316485_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinds whether the connection completed or was only requested, then clears both flags
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // View references are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled and the pending item dropped, so no result reaches a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the local list to the service and plays its current index, or 0
                    // without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While this list plays, previous and next go through the service. Otherwise only
                // the local cursor moves and the rows are redrawn.
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
                // its toast.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id of each entry is the row index and the group id is the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone (only on phones), 2 notification, 3 alarm,
     * 4 share. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled) {
                if (isPhoneCapable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.isShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row index and goes to the base class.
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent;
                boolean handled = false;
                switch (groupId) {
                    // The three sound groups first need permission to write system settings, then
                    // storage permission, before setAsSound runs.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(1, index);
                            } else {
                                requestWriteSettings(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(2, index);
                            } else {
                                requestWriteSettings(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(3, index);
                            } else {
                                requestWriteSettings(3, index);
                            }
                        }
                        break;
                    case 4:
                        // Sharing one row uses nowPlayingText, falling back to "listening to" plus
                        // the app name when the text is empty.
                        if (this.isShareEnabled) {
                            intent = null;
                            if (this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(index);
                                if (shareItem != null) {
                                    String text = nowPlayingText(shareItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appColor)});
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        // Downloads the row's cacheable, non-live track with autoplay, through the
                        // bound cache service or, when it is not bound, a DOWNLOAD intent to
                        // AudioCacheService.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case 12:
                        // Same as the previous group, but without autoplay.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null) {
                                this.audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both start the row's track.
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop only act when the row is the current track of the list
                        // the service is playing.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        // For the playing row this seeks to 0 and resets its cached length; for
                        // other rows only the cached length resets. The rows are redrawn only when
                        // something was done.
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setLength(this.playlist.getUri(index), 0);
                                }
                                handled = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setLength(this.playlist.getUri(index), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the row's cached file, directly or via a DELETE intent when the
                        // cache service is not bound.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(selectedItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(index);
                if (infoItem != null) {
                    infoItem.source.isLive();
                    // Group 6 stores the row as the pending item and shows dialog 3, whose
                    // onPrepareDialog starts the lookup.
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * When the service connects, its instance is kept and the seek bar and blink follow its state.
     * If the service already holds a non-empty list that is the same as this one, the activity
     * adopts the service's instance so both share one index and state. If it holds no list or an
     * empty one, it receives this list. A different non-empty list is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            setupSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio316485.this.playlist.isSameAs(servicePlaylist)) {
                        Audio316485.this.playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio316485.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio316485.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (Audio316485.this.refreshPending) {
                    Audio316485.this.playTrack(0);
                    Audio316485.this.refreshPending = false;
                }
            }
            Audio316485.this.refreshSettingsIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio316485.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told which cache file this screen uses as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("Audio316485_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * With the refresh item present, its action view becomes the progress layout. Without it,
     * startProgressWhenReady records the request so onCreateOptionsMenu can start the spinner
     * later.
     */
    private void startRefreshAnimation() {
        boolean startNow;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startNow = false;
        } else {
            startNow = true;
        }
        this.startProgressWhenReady = startNow;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }
}
