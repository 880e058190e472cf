/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService. onStart binds the player service and registers three broadcast receivers;
 * onStop saves the playlist, unbinds and unregisters them. The playlist is built straight from
 * resource arrays, or it is loaded and expanded by Audio309315_PlaylistManager, whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts hand the result back through its static
 * current-playlist slot. syncServicePlaylist then lines up the service's track position with the
 * new list. Shuffle and repeat modes live in one named preferences file, while scroll position and
 * playback state go to the activity's own preferences in onPause. Context menu items carry the
 * track position as their item id and lead to setting a sound (after the settings and storage
 * permission steps), sharing, cache actions, or a track info lookup started from onPrepareDialog.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Serves as the click listener for the control bar and as both PlaylistAdapter callbacks. The
 * adapter reports row taps through onTrackSelected and asks for per-row context menus through
 * onCreateTrackContextMenu.
 */
public class Audio309315 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Context menu group ids. The group id picks the action and the item id carries the track
     * position (see onCreateTrackContextMenu), so onContextItemSelected reads the position from
     * getItemId().
     */
    private final static int CONTEXT_TRACK_INFO_ID = 6;
    /**
     * The groups onCreateTrackContextMenu adds next to track info. Each one is gated by the
     * matching allowed flag, both when the menu is built and when an item is handled.
     */
    private final static int CONTEXT_RINGTONE_ID = 1;
    private final static int CONTEXT_NOTIFICATION_ID = 2;
    private final static int CONTEXT_ALARM_ID = 3;
    private final static int CONTEXT_SHARE_ID = 4;
    /**
     * Cache actions handled by the inner switch of onContextItemSelected. As with the other
     * groups, the group id selects the action and the item id is the track position.
     */
    private final static int CONTEXT_CACHE_DOWNLOAD_NOTIFY_ID = 11;
    private final static int CONTEXT_CACHE_DOWNLOAD_ID = 12;
    private final static int CONTEXT_CACHE_LOAD_PLAY_ID = 13;
    private final static int CONTEXT_CACHE_LOAD_ID = 14;
    private final static int CONTEXT_CACHE_PLAY_ID = 15;
    private final static int CONTEXT_CACHE_PAUSE_ID = 16;
    private final static int CONTEXT_CACHE_STOP_ID = 17;
    private final static int CONTEXT_CACHE_SEEK_ID = 18;
    private final static int CONTEXT_CACHE_DELETE_ID = 19;
    /**
     * Permission request codes. They are passed to requestPermissions, kept in
     * permissionRequestCode while a request is pending, and matched again in
     * onRequestPermissionsResult. They share the values 1 to 3 with the context group ids, but the
     * two are never compared with each other.
     */
    private final static int REQUEST_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings page; onActivityResult recognises the page's
     * return by this value.
     */
    private final static int REQUEST_SETTINGS_PERMISSION = 50;
    /**
     * Keys in the getAudioPrefs file. The modes are stored as enum constant names, so
     * loadShuffleMode and loadRepeatMode can turn them back with valueOf.
     */
    private final static String SHUFFLE_PREF = "PLAYLIST_MODE";
    private final static String REPEAT_PREF = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by savePlaybackState. Only
     * NEXT_INDEX_PREF is read back, by refreshList to restore the scroll position.
     */
    private final static String NEXT_INDEX_PREF = "listIndex";
    private final static String CURRENT_TRACK_PREF = "currentTrack";
    private final static String PLAYER_STATE_PREF = "playerState";
    /**
     * Playlist id given to the builder both in onCreate and in expandPlaylist, so a resource-built
     * list and an expanded list carry the same id.
     */
    private final static String PLAYLIST_KEY = "Audio309315/playlist_786288_647135_309315";
    /**
     * File name sent with every LOAD, SAVE and EXPAND request to the playlist manager, so all
     * three work on the same stored list.
     */
    private final static String PLAYLIST_FILENAME = "Audio309315_playlist.json";
    /**
     * Store name passed to loadCache each time the cache service connects.
     */
    private final static String CACHE_STORE_NAME = "Audio309315_cache.dat";
    /**
     * 24 × 60 × 60 × 1000 = 86400000, one day in milliseconds. It is sent as the maximum age of a
     * stored playlist on a normal start and in onRestart.
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Dialog ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppInfo.getFallbackTitleRes, and the
     * share texts use it when no track text is available.
     */
    int appTitleRes = -1;
    private int toolbarColor;
    /**
     * Pending permission request; -1 in either field means none. The request methods set both, and
     * every completion, refusal or cancel path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Copy of the last text passed to setTrackTitle. It is kept even while the title view is
     * missing, saved across recreation, and compared with the no_track string to decide whether a
     * stopped player blanks the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Starting tint values only. applyThemeColors, which onCreate calls, replaces them before any
     * icon is tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding becomes true as soon as bindService is called and serviceBound only once
     * onServiceConnected runs. onStop unbinds when either is set and clears both, so a bind still
     * in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Gate both the entries added in onCreateTrackContextMenu and the handling in
     * onContextItemSelected; with a flag false, the action is neither offered nor carried out.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase toggled by the blinker runnable on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     * showTrackInfo uses this to do its dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Binds the player service. On connect it adopts or hands over the playlist, refreshes the
     * seek bar and icons, and plays the first track if playback is pending.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service is reached through the binder's serviceReference rather than through a
            // method on the service.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs here because isPlayingThisPlaylist, which updateSeekBar depends on, is false
            // until audioService is set.
            updateSeekBar();
            isLoggingEnabled();

            // A player that is already paused when the activity attaches gets the flashing time
            // display at once, the same as a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The playlist can still be null when the service connects first, for an expandable
            // list whose load has not finished. The playlist manager receiver then hands the list
            // to the service later through sendToSvc.
            if (playlist != null && audioService != null) {
                // Do we already have a playlist from the audio service?
                Playlist svcPlaylist = audioService.getPlaylist();

                // When the service holds a non-empty list that isSameAs matches, the activity
                // takes the service's own instance, so both share one current index and shuffle
                // order. A list that does not match is left with the service.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Ensure the service playlist and activity playlist have the same sources
                    if (playlist.isSameAs(svcPlaylist)) {
                        // From here on, playlist and the service playlist are the same object;
                        // syncServicePlaylist sees this through isIdentical.
                        playlist = svcPlaylist;

                        audioService.startPosition = 0;
                        // isCacheEnabled returns false, so this call switches the service's
                        // autoplay off.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // No, send it to the audio service
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // Plays the first track once and clears the flag, so a later reconnect does not
                // restart playback.
                if (playbackPending) {
                    playTrack(0);
                    playbackPending = false;
                }
            }

            // The icons show the stored preferences, not the service's own modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. loadCache runs on every connect, so the service works
     * against this activity's own store file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Same binder pattern as the player connection. The cache service is reached through
            // serviceReference.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_STORE_NAME);
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A cache load task tied to the lost service is dropped along with it.
            cacheLoadTask = null;
            isCacheEnabled();
        }
    };
    /**
     * The activity's current playlist. It stays null for an expandable list until the manager's
     * broadcast arrives, and every user of it checks for null.
     */
    private Playlist playlist;
    /**
     * Chooses the load and expand path in onCreate, whether onStop saves the list and whether
     * onRestart reloads it. It is kept across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Read and cleared by refreshList and by onServiceConnected; whichever runs with both the list
     * and the service available plays track 0.
     */
    private boolean playbackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only while the menu keeps it. It is null before the menu exists
     * and after refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation request made before the menu existed; onCreateOptionsMenu
     * starts the animation when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Looked up again by every updateSeekBar call and cleared in onStop.
     */
    private SeekBar seekBar;
    /**
     * Each tick flips the current-time text between visible and invisible. Every stop() call in
     * this class is followed by forcing the text visible, because the last tick may have left it
     * hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkOn is read before it flips, so consecutive ticks alternate visible and
                // invisible.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    // Metadata stuff
    private View infoView;
    /**
     * True while the track info dialog is meant to be on screen. onPrepareDialog fills the view
     * only when it is set, and it is restored in onCreate.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info lookup is in progress or waiting for a playlist. It is saved as
     * GettingTrackInfo, and a restored value makes onCreate load the playlist with max age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, or null. With pendingItem set and this null, the playlist receiver
     * starts the lookup again.
     */
    InfoTask infoTask;
    /**
     * URI that isNewHtml treats as already failed, so live lookups skip it. Declared volatile
     * because it can be read and written on different threads; it is saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    // Cache download
    private AudioCacheStore cacheLoadTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Start-stop receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so none is ever registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Views looked up on first use by their setters. titleView is cleared by playTrack and onStop
     * so the next updateSeekBar writes the title again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshes the seek bar and time text, then posts itself again one second later for as long
     * as the service reports playing. Once playback stops, the chain ends until updateSeekBar
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Ensure we have the seekbar control
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position, and the time text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Posted on the seek bar, so it runs on the UI thread with the bar's handler.
                    if (audioService.isPlaying()) {
                        // Schedule another check in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returns once the seek bar has been updated; only a missing seek bar reaches
                    // the lines below.
                    return;
                }

                isLoggingEnabled();
            }
        }
    };

    // ----------------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------------

    private String nowPlayingText(AudioItem item) {

        // Builds "title (artist, album, year)" from whichever fields are non-empty, adds the URI
        // for remote items and wraps the text in the listening_to string. For example, title Song,
        // no artist, album A and year 1999 gives "Song (A, 1999)". With no title, only a non-empty
        // URI is used. A null item, or one with neither title nor URI, yields "".
        String result = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // If a track has a title generate an appropriate message with available metadata
                StringBuilder builder = new StringBuilder();

                builder.append(title);

                // Parentheses appear only if at least one of artist, album and year is present, so
                // a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(" (");

                    if (hasArtist) {
                        builder.append(artist);

                        if (hasAlbum) {
                            builder.append(", ").append(album);

                            if (hasYear) {
                                builder.append(", ").append(year);
                            }
                        }
                        else if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasAlbum) {
                        builder.append(album);

                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");
                }

                // The URI is added only for remote items.
                if (item.isRemote()) {
                    // The title is already in the builder here, so the space before the URI is
                    // always added.
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }

                    builder.append(item.uri);
                }

                result = builder.toString();
            }
            else {
                // With no title, the URI alone is used and the remote check is skipped.
                String cacheUri = item.uri;

                if (cacheUri != null && cacheUri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so the share paths can see the
        // length 0 and use the app name instead.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, the sound is set at once and the pending
     * request is cleared. Otherwise the method shows a rationale dialog first, when the system
     * says one is due, or asks the system directly. onRequestPermissionsResult then finishes the
     * job with the stored pendingTrackIndex.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        // Save requestCode and trackIndex for later
        permissionRequestCode = requestCode;
        // Stored before any dialog is shown, because the dialog's positive button reads
        // permissionRequestCode later.
        pendingTrackIndex = trackIndex;

        // Is permission to write to external storage already granted?
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // No, has permission previously been requested and refused?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes, explain to user
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this handler, so it switches on which. Any button
                        // other than positive falls through to default and drops the request.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Request permission
                                ActivityCompat.requestPermissions(Audio309315.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                            break;
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                // Forget the request
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing with back or a touch outside also drops the request, so the
                    // fields never keep a request that nobody will complete.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Forget the request
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Yes, perform the requested task
            switch (requestCode) {
                // An unknown request code sets nothing, but still clears the pending fields below.
                case REQUEST_ALARM_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_RINGTONE_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            // Task completed, forget the request
            permissionRequestCode = -1;
            // Also runs after a call that showed an error toast, so a failed attempt is never
            // retried.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always shows the explanation dialog first. The positive button opens the system
     * write-settings page, and onActivityResult with REQUEST_SETTINGS_PERMISSION continues through
     * requestSoundPermission using the stored code and index.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // Save requestCode and trackIndex for later
        permissionRequestCode = requestCode;
        // These values stay set while the settings page is open. They are all onActivityResult has
        // to continue with.
        pendingTrackIndex = trackIndex;

        // Unlike requestSoundPermission, this path never asks the system directly; the user has to
        // grant the permission on the settings page.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // Open the system page for granting the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for the named application
                        // package.
                        intent.setData(Uri.parse("package:com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid"));
                        // Started for a result, so the return lands in onActivityResult with code
                        // 50.
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                    }
                    break;
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        // Forget the request
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Forget the request
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the stored playlist file if it is not older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the second makes the activity expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.action.LOAD", null, this, Audio309315_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes 0 here when the info dialog was showing or a lookup was pending, and one
        // day otherwise.
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a lookup finishes. The task and pending item are cleared at once, so a playlist
     * broadcast arriving meanwhile does not restart the lookup and onSaveInstanceState no longer
     * saves GettingTrackInfo. The dialog work is then posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Clear info task details now
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // showDialog of that id builds a fresh one and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata.empty() is compared by identity and treated like null: only
                    // the item title is shown.
                    if (info != null && info != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Track is online, get all metadata
                        if (info.getSongTitle().length() > 0) {
                            // For example, item title "Radio One" and song title "News" give
                            // "Radio One", an empty line, then "News".
                            infoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }

                        StringBuilder values = new StringBuilder();

                        // A non-zero onlineStatus counts as online.
                        values.append(getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
                        values.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine);
                        values.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine);
                        values.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine);
                        values.append(getString(R.string.metadata_bitrate, info.bitrate));

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate. The last line has no trailing separator.
                        infoShoutcast = values.toString();
                    }
                    else {
                        // No metadata, show the track title instead
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Album, artist and year are not available - set to empty strings
                    infoArtist = "";
                    // These three are always empty after this method, so onPrepareDialog hides the
                    // artist, album and year sections.
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;
                    infoScrollY = 0;

                    // Create or prepare the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // when the flag is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and SHUFFLE keep the same drawable and differ only in tint: inactive for
     * sequential, active for shuffle. Any other mode is tinted inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int filterColor;

            // The switch only picks the tint; the single setColorFilter after it applies the tint
            // for the two named modes.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case SHUFFLE:
                    filterColor = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity list and to the service list, shuffling each when needed.
     * It then updates the icon, stores the mode name and shows the toast, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Update the current playlist and service
        if (playlist != null) {
            // The mode is set before shuffle() is called on this list.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // With the service not connected, only the activity list and the preference change; the
        // service list picks up the mode when it is next handed over.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that already has the activity list's order, including the same
                // instance adopted on connect, is not shuffled a second time. Otherwise it gets
                // its own shuffle.
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the new state
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so a loadShuffleMode right after reads the new
                // value.
                editor.putString(SHUFFLE_PREF, mode.name());
                editor.commit();
            }
        }

        // Finally, notify the user of the new state
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat drawable tinted inactive. ONE_TRACK uses the repeat-one drawable
     * and ALL_TRACKS the plain drawable, both tinted active. Any other mode is tinted inactive and
     * returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int filterColor;

            switch (mode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveColor;
                }
                break;
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                }
                break;
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Color the standard repeat image
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = activeColor;
                }
                break;
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                return;
            }

            iv.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity list, then updates the icon, stores the mode
     * name and shows the toast, if any. The options menu passes a null toast text to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Notify the audio service
        if (audioService != null) {
            // The service gets the mode through setRepeatMode, not through its playlist object.
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the button image
        updateRepeatIcon(repeatMode);

        // Save the new state
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_PREF, repeatMode.name());
                editor.commit();
            }
        }

        // Finally, notify the user of the new state
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the single toast gets the new text and is shown
     * again, so fast toggles update one toast instead of queuing several.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // Reuse a single toast instance
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share buttonHandler, which tells them apart by the which argument.
     * cancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service is playing this activity's list; a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a connected cache service and a non-empty URI; the file path for the URI comes from
     * the service and is checked on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml; true for any other URI.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service and keeps the service's current track. A service list with
     * a different source makes the method return without handing anything over. When the service
     * has no list at all, newPlaylist is handed over with its own index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.checkState();

                // Keep the track position, unless the service already references the activity playlist
                if (!svcPlaylist.isIdentical(playlist)) {
                    // The service keeps playing its own, unrelated list; the activity list stays
                    // separate from it.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only if the service's current item is
                    // the item at that index. For example, with index 3 and a matching item, the
                    // new list gets index 3.
                    int track = svcPlaylist.getCurrentIndex();

                    // For example, with the service index at -1 and the current item's URI at
                    // position 5 in the new list, the object lookup fails, the URI lookup gives 5
                    // and the new list gets index 5.
                    if (track == -1 || !AudioItem.areSame(svcPlaylist.getItem(track), audioService.getCurrentItem())) {
                        // Find the current track in the new list, using the object or its URI
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            track = newPlaylist.indexOf(item);

                            if (track == -1) {
                                // The URI lookup finds the track even when the new list holds
                                // freshly built item objects.
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // Ensure this is an existing index
                    if (newPlaylist.isValidIndex(track)) {
                        // An index of -1, or one outside the new list, leaves the new list's
                        // current index unchanged.
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // Copied so the new list reports the service's paused, playing or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached both for a same-source list and when the service had no list.
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 wherever a playlist is handed to the service.
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone for ringtones. Each failure shows its own toast. Local media goes to
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index, including -1, gives null and the error toast below.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Live streams are refused for every sound type, with the type name in the
                    // message.
                    if (item.source.isLive()) {
                        // This is a live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony refuse only the ringtone type; notification
                        // and alarm sounds still go ahead.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // This is local media
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service's RINGTONE_SET or ERROR broadcast later reaches
                        // SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for any type other than the three RingtoneManager types
            // passed in this class.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Color.WHITE means no custom colour: the active colour becomes the contrast colour of the
     * toolbar theme, and stays unchanged if no theme attribute resolves. The inactive colour is
     * derived from the theme and the active colour. The result is then applied to the play, pause,
     * previous and next buttons, the title and the time texts, and the inactive colour to the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == Color.WHITE) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }
        else {
            activeColor = color;
        }

        // Without a toolbar theme, inactive icons use the active colour.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeId), activeColor);
        }

        // Only a few views are found by id here; the shuffle and repeat icons are tinted again by
        // their update methods whenever a mode changes.
        ImageView ib = findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ib = findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        // Set the time displays to the correct color
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The following icons are themed based on the inactive color
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Looks the view up on first use, then keeps it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes position the current track and hands the whole list to the service with autoplay off,
     * then sends the play action with TRACK_INDEX. It binds if the service is not bound yet;
     * otherwise it refreshes the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, so nothing is played before refreshList has created
        // an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;

        // With no item or no connected service, only the playlist index has moved.
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Autoplay is off, so only the play intent below starts playback.
                audioService.setAutoPlay(false);

                // startService delivers the action to the service's start command, separately from
                // binding.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TRACK_INDEX", position);

                // Send the intent to the service
                startService(intent);
                // Cleared so the next updateSeekBar writes the new track's title from the service.
                titleView = null;
                // The play intent is reused for binding, and serviceBinding is set first so
                // onStart does not bind a second time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static boolean shouldRefreshSeekBar() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Always returns false, so every setAutoPlay(isCacheEnabled()) in this class passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings, for the toast messages.
     */
    private String getSoundTypeName(int type) {
        int resourceNameId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceNameId = R.string.ringtone;
                break;
            default:
                // Any other type is a programming error here; setTrackAsSound only passes the
                // three handled types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceNameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives until a view
     * exists or the activity is recreated.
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
     * Puts an empty template playlist, with this list's id, stored modes and class name, into the
     * playlist manager, then starts an EXPAND from the four resource arrays with saving
     * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both
     * stop the refresh animation started here.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, unlike the LOAD and SAVE requests, which
        // use the activity.
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio309315_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

        pb.id = PLAYLIST_KEY;
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = loadShuffleMode();
        pb.repeatMode = loadRepeatMode();
        pb.className = getClass().getName();

        // The template is placed in the manager's static slot before the service is started.
        Audio309315_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309315_track_files);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309315_track_titles);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309315_track_descriptions);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309315_track_types);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu does not exist yet, the animation only starts once onCreateOptionsMenu runs.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and scrolls to the saved first-visible row. It also starts track
     * 0 when playback is pending and the service is free.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // Cannot proceed
            return;
        }

        // Create a new adapter on the first run
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: for the context and for both adapter callback
            // interfaces it implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio309315));
        }
        else {
            // Hand the playlist to the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, which is the same file savePlaybackState
        // writes in onPause.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to 0, the top of the list, on first launch.
            int index = prefs.getInt(NEXT_INDEX_PREF, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Requires both the list and a connected service; if either is missing, the flag stays set
        // for onServiceConnected.
        if (playbackPending && playlist != null && audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean sameSource = playlist.isSameAs(svcPlaylist);

            // A stopped service always starts track 0. A paused service starts it only when it is
            // paused on another list, so this list's own paused track is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
                playTrack(0);
            }

            // Cleared whether or not playback started, so a paused same-list player never plays
            // later.
            playbackPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes, kept apart from the getPreferences file used for scroll
     * and track state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, OFF by default. valueOf throws IllegalArgumentException
     * if the stored text is not a constant name. The fallback chain below runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode result = null;

        if (prefs != null) {
            // A missing key gives "OFF", which valueOf turns into RepeatMode.OFF.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_PREF, Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            // Attempt to get the value from the playlist
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // Nothing else to try
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
     * fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode result = null;

        if (prefs != null) {
            // A missing key gives "SEQUENTIAL".
            result = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            // Attempt to get the value from the playlist
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // Nothing else to try
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first completely visible row, for refreshList to scroll back to. When a playlist
     * exists, it also stores that list's playback state name and current index. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        // Save the index of the first visible track to preserve scroll position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible, for example with an empty list; the value 0
            // scrolls to the top.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(NEXT_INDEX_PREF, index);

                    if (playlist != null) {
                        // Stored as the enum name, in the same way as the modes.
                        editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service, a playlist, and isSameAs matching the service's list. It
     * gates seeking, the prev and next routing and every AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier releases grant the permission at
     * install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // System is below marshmallow, assume settings can be written
        return true;
    }

    /**
     * True when there is no TelephonyManager or when its phone type is not PHONE_TYPE_NONE. A
     * device without telephony reports NONE and gives false, which hides the ringtone entry.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, its action view is replaced by the refresh_progress layout at
     * once. Otherwise startProgressWhenReady stays true, and onCreateOptionsMenu calls this again
     * once the item is found.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;

        if (refreshItem != null) {
            // Start the animation immediately
            startProgressWhenReady = false;
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not start a stale
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on every call. The bar is enabled only while the service plays this
     * list; when the track is prepared, it gets the duration, position, time texts and, if
     * titleView was cleared, the title. The method also starts the one-second progress updates and
     * installs the drag listener.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // For a service playing another list, or no service, the bar is disabled and left as
            // it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // An unprepared track has no duration, so only the progress is zeroed.
                if (audioService.isPrepared()) {
                    // Set the seekbar maximum, current position and time
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        // Runs only when titleView is null, which playTrack and onStop arrange on
                        // purpose.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime = null;

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String durationTime = null;

                    // -1 means the duration is unknown, and the total time then shows 0:00.
                    if (duration != -1) {
                        durationTime = TimeFormatter.format(duration);
                    } else {
                        durationTime = "0:00";
                    }

                    setTotalTime(durationTime);

                    // Set a watch to update the position
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The programmatic setProgress calls from
                        // progressUpdater and the broadcasts arrive with fromUser false and do not
                        // seek the player.
                        if (fromUser && audioService != null) {
                            // Tell the player to update its position if it's playing this playlist
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the second counter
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

                // Play and pause visibility follow the service's state each time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With the bar disabled, the user cannot seek a list that the service is not
                // playing.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot and starts a SAVE to
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED broadcast that follows has an empty handler.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.action.SAVE", null, this, Audio309315_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before startService, in the same order as expandPlaylist.
        Audio309315_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // ----------------------------------------------------
    // OVERRIDDEN METHODS
    // ----------------------------------------------------

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // playTrack does the work; the two calls below leave their results unused.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No menu is built for an index outside the list. A valid index whose item is null still
        // gets the sound and share entries, with a generic header and no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Set the sub-menu title
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(CONTEXT_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, matching the check in
            // setTrackAsSound.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(CONTEXT_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309315_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the result of the system page for granting permission to write settings.
     * @param requestCode An integer request code originally supplied to startActivityForResult(), allowing you to
     *                    identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setresult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is judged by canWriteSettings, not by resultCode. After a grant, the stored
        // request continues through requestSoundPermission, which may still ask for storage
        // permission. The request is dropped only on denial; a grant without a stored request has
        // nothing to continue.
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            // Invoked from settings page
            if (canWriteSettings()) {
                // Permission granted
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // Execute pending request
                    requestSoundPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Permission not granted, cancel the request
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Hands the current list to the service and plays its current index, or index 0
            // without a playlist, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Send the playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Create the intent
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index can have been moved by prev and next while the service was
                    // idle or playing another list.
                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type is always 0 here, the same as the start intent in onStart.
                    intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);

                    // Send the intent to the service
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent only with a connected service, whichever list it is
                // playing.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, the service moves the track. Otherwise only
                // the local index moves and the list is redrawn to move the highlight, without
                // playing anything.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Moves only this list's index; the service list, if different, is
                        // untouched.
                        playlist.previous();

                        // Update the list highlight
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            // A full redraw, because the old and new highlighted rows can both
                            // change.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist that the user asked for the next track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the list highlight
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle starts from the stored mode rather than from the icon. For example,
                // stored SEQUENTIAL becomes SHUFFLE with the "on" toast.
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (repeatMode) {
                    case OFF: {
                        // Switch to repeat one mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        // Switch to repeat all mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        // Switch to repeat off mode
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu. The group id picks the action.
     * Track info has its own branch further down, which shows the progress dialog. onPrepareDialog
     * then starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, so -1 means no track and goes to the base class.
        int itemId = item.getItemId();

        // Every handled path returns true, including paths that did nothing, for example a
        // disallowed action.
        if (itemId != -1) {
            int groupId = item.getGroupId();

            // Track info takes the else branch below; every other group is routed through the
            // labelled switch.
            if (groupId != CONTEXT_TRACK_INFO_ID) {
                Intent intent = null;
                boolean changed = false;

                // A break groups leaves both switches and reaches the final return true. A plain
                // break inside the inner switch instead runs the two calls after it and then
                // returns true.
                groups:
                switch (groupId) {
                    // The settings permission is checked first; only after it is granted does
                    // requestSoundPermission handle storage permission and set the sound.
                    case CONTEXT_RINGTONE_ID:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSoundPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                            } else {
                                // Need permission to write settings
                                requestSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                            }
                            // The item counts as handled even while a permission dialog is still
                            // pending.
                            return true;
                        }
                        break;
                    case CONTEXT_NOTIFICATION_ID:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSoundPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                            } else {
                                // Need permission to write settings
                                requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_ALARM_ID:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSoundPermission(REQUEST_ALARM_PERMISSION, itemId);
                            } else {
                                // Need permission to write settings
                                requestSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
                            }
                            return true;
                        }
                        break;
                    case CONTEXT_SHARE_ID:
                        // Shares the nowPlayingText of the chosen row as plain text through
                        // ACTION_SEND.
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);

                                if (selectedItem != null) {
                                    String msgBody = nowPlayingText(selectedItem);

                                    // Happens when the item has neither title nor URI; the app
                                    // name is shared instead.
                                    if (msgBody.length() == 0) {
                                        msgBody = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, msgBody);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Only remote, non-live items are downloaded. A connected cache
                            // service downloads directly; otherwise a DOWNLOAD intent with
                            // AUTOPLAY true starts the cache service.
                            case CONTEXT_CACHE_DOWNLOAD_NOTIFY_ID: {
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);

                                    // The check runs inside the null-playlist guard; items that
                                    // fail it fall to break groups.
                                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                                        if (cacheService != null) {
                                            // The third argument is true here and false in
                                            // CONTEXT_CACHE_DOWNLOAD_ID, the only difference
                                            // between the two direct calls.
                                            cacheService.download(selectedItem.uri, false, true);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", true);
                                            startService(downloadIntent);
                                        }
                                        // This break leaves only the inner switch, so the two
                                        // calls after it run before returning true.
                                        break;
                                    }
                                }
                            }
                            // Reached when the playlist is null or the item is not a remote,
                            // non-live track.
                            break groups;
                            case CONTEXT_CACHE_DOWNLOAD_ID: {
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);

                                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                                        if (cacheService != null) {
                                            // Same conditions as the notify variant, but it
                                            // returns at once and uses AUTOPLAY false in the
                                            // intent.
                                            cacheService.download(selectedItem.uri, false, false);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                            }
                            break groups;
                            // Needs a connected cache service; it cancels any download for the
                            // item's URI.
                            case CONTEXT_CACHE_LOAD_PLAY_ID: {
                                if (playlist != null && cacheService != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);

                                    if (selectedItem != null) {
                                        // Nothing is played here; only the download is cancelled.
                                        cacheService.cancelDownload(selectedItem.uri);
                                        return true;
                                    }
                                }
                            }
                            break groups;
                            // Both ids play the chosen track through playTrack, the same path as a
                            // row tap.
                            case CONTEXT_CACHE_LOAD_ID:
                            case CONTEXT_CACHE_PLAY_ID:
                                playTrack(itemId);
                                break;
                            // Pauses only when the service plays this list and the chosen row is
                            // its current track; any other row does nothing.
                            case CONTEXT_CACHE_PAUSE_ID: {
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;

                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                                    // Send the intent to the service
                                    startService(pauseIntent);
                                    return true;
                                }
                            }
                            break groups;
                            case CONTEXT_CACHE_STOP_ID: {
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;

                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                                    // Send the intent to the service
                                    startService(stopIntent);
                                    return true;
                                }
                            }
                            break groups;
                            // For the current track of this list in the service, the player seeks
                            // to 0 and the cached length is reset. For any other row, only the
                            // cached length is reset, which needs the cache service. The list is
                            // redrawn when anything changed.
                            case CONTEXT_CACHE_SEEK_ID: {
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;

                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            cacheService.setLength(playlist.getUri(itemId), 0);
                                        }

                                        // changed is set even without a cache service, because the
                                        // seek alone already changed what the row shows.
                                        changed = true;
                                    } else if (cacheService != null) {
                                        // Update the list item position to zero here
                                        cacheService.setLength(playlist.getUri(itemId), 0);
                                        // Resets the row's stored position without touching
                                        // playback.
                                        changed = true;
                                    }

                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                            }
                            break groups;
                            // A connected cache service deletes the cached file directly;
                            // otherwise a DELETE intent starts the cache service.
                            case CONTEXT_CACHE_DELETE_ID: {
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);

                                    if (selectedItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(selectedItem.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                            }
                            break groups;
                            // Unknown group ids go to the base class, the only path in this switch
                            // that can return false.
                            default:
                                return super.onContextItemSelected(item);
                        }

                        // Reached only through a plain break of the inner switch.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Track info: the item is stored before showDialog because onPrepareDialog reads
                // pendingItem to start the lookup.
                AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem != null) {
                    selectedItem.source.isLive();
                    // pendingItem also marks the lookup for onSaveInstanceState and the playlist
                    // receiver.
                    pendingItem = selectedItem;
                    // A progress dialog already created is reused; onPrepareDialog runs on every
                    // showDialog and starts the lookup.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        // An item id of -1 is left to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores dialog and title state, then gets the
        // playlist in one of three ways: build it from resources, ask the manager to load it, or
        // wait for a load or expansion already running. It finishes by setting up volume keys, the
        // ad, the rotation and the theme colours.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio309315_activity_title);

        // The music controls are inflated into the stub before any control button is looked up,
        // since the buttons live in that layout.
        final ViewStub vs = findViewById(R.id.music_controls);

        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps whatever id its layout
            // declares.
            vs.setInflatedId(View.NO_ID);

            View inf = vs.inflate();

            if (inf == null) {
                // Nothing was inflated, hide the stub
                vs.setVisibility(View.GONE);
            }
        }

        // play, pause, prev, next, shuffle and repeat each send their clicks to onClick; a missing
        // view is skipped.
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

        final ImageButton ibPrev = findViewById(R.id.prev);
        if (ibPrev != null) {
            ibPrev.setOnClickListener(this);
        }

        final ImageButton ibNext = findViewById(R.id.next);
        if (ibNext != null) {
            ibNext.setOnClickListener(this);
        }


        final ImageButton ibShuffle = findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            ibShuffle.setOnClickListener(this);
        }

        final ImageButton ibRepeat = findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            ibRepeat.setOnClickListener(this);
        }

        // Looked up without a null check; the setup calls that follow need the view to exist.
        recyclerView = findViewById(R.id.recycler);

        // Row content changes do not change the RecyclerView's own size, so it can skip relayouts.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unresolved marker set in the field declaration.
        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getFallbackTitleRes(this);
        }

        // Restore state - handle orientation changes before initializing the list
        boolean metadataObsolete = false;

        // Each key matches the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled LastBad7Html in both methods and has to stay identical in both.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress has to be redone, so the playlist is loaded with max
            // age 0 below.
            metadataObsolete = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restore the refresh item and animation state, so onCreateOptionsMenu rebuilds
            // the menu as it was.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always false at start.
        playbackPending = false;

        // While the manager is not loading or expanding, the activity decides now. An expandable
        // list is loaded through the manager with max age 0 if the info dialog was showing or a
        // lookup was pending, and with one day otherwise. A plain list is built from resources at
        // once.
        if (!Audio309315_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio309315_track_types, R.array.Audio309315_track_files);

            // Is this playlist expandable?
            if (playlistExpandable) {
                // Set up the progress indicator
                needRefreshAction = true;

                // Load the playlist and expand as necessary
                loadPlaylist(showingTrackInfo || metadataObsolete ? 0L : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // Create the playlist directly from the resources
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = PLAYLIST_KEY;
                // Builds the items from the files, titles, descriptions and types arrays; nothing
                // is loaded in the background on this path.
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this,
                        R.array.Audio309315_track_files,
                        R.array.Audio309315_track_titles, R.array.Audio309315_track_descriptions, R.array.Audio309315_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                // The list is complete here, so refreshList can show it at once.
                playlist = resourceBuilder.build();

                // Refresh the recycler view
                refreshList();
            }
        } else {
            // If this is the first run set up the progress indicator as well
            if (savedInstanceState == null) {
                // On a first launch the expandability is computed again, because there is no saved
                // bundle to restore it from; on recreation the bundle value is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio309315_track_types, R.array.Audio309315_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh animation is shown only for an expansion in progress, not for a load.
            if (Audio309315_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Read once here; the value is kept in rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // WHITE makes applyThemeColors take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per dialog id until removeDialog; onPrepareDialog fills in the content on
        // every show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in infoView, so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's controls.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                return new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Indeterminate progress dialog. The lookup itself is started by onPrepareDialog, not
            // here.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Abort the running info task
                        if (infoTask != null) {
                            // cancel(true) also interrupts the task if it is running.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // The dialog is removed so the next request builds a new one, and
                            // onPrepareDialog then starts a new lookup.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar or removed, depending on showShareAction.
        // The refresh item is kept only when needRefreshAction is set, and a requested animation
        // starts as soon as the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the action bar rather than in the overflow
                // menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is found before startRefreshAnimation runs, because that method needs the
        // item to attach the progress view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // If the progress bar was intended to start while the menu is hidden,
            // initialize it now
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // With no refresh action, refreshItem is null and later animation calls only change
            // the flag.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad now
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so it cannot post into the destroyed activity.
        // Unbinding is left to onStop.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Cleared after the task, so no lookup is restarted for this instance.
        pendingItem = null;
        // Dropped last; the binding was already released in onStop.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays true for handled items; an unhandled id goes to the base class and takes
        // its result.
        boolean result = true;
        boolean handled = false;
        int id = item.getItemId();

        // Stores the scroll and track state, then rebuilds the list from resources through
        // expandPlaylist.
        if (id == R.id.refresh) {
            // Save the current state
            savePlaybackState();

            // The refresh animation starts inside expandPlaylist.
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else {
            switch (id) {
                case R.id.repeat_mode_all: {
                    // The repeat items do something only with a playlist; without one they reach
                    // the base class.
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                }
                break;
                case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                }
                break;
                case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                }
                break;
                case R.id.shuffle_mode_off: {
                    // Unlike the repeat cases, the shuffle items change the mode whether or not a
                    // playlist exists.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;
                case R.id.shuffle_mode_on: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;
                // Stops the service's current track, whichever list it belongs to.
                case R.id.stop: {
                    // Stop menu item - if a track is playing stop it
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    // Handle the menu item
                    handled = true;
                }
                break;
                // Only shows the no_current_track toast.
                case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    // Handle the menu item
                    handled = true;
                }
                break;
                // A prepared service shares its now-playing text, unless that is the no_track
                // text, plus the URI of a remote current item. Otherwise the playlist's current
                // item is described by nowPlayingText. Any empty result falls back to the app
                // name.
                case R.id.share: {
                    String msgBody = "";

                    // The service's current item is used even if it belongs to another list.
                    if (audioService != null && audioService.isPrepared()) {
                        // Get the current track title from the now-playing text
                        String title = audioService.getNowPlayingText();
                        String defTitle = getString(R.string.no_track);

                        // The no_track placeholder is not shared as a title.
                        if (title != null && title.length() > 0 && !title.equals(defTitle)) {
                            msgBody = getString(R.string.listening_to, title);
                        }

                        // Append the URI of the current item if it is remote
                        AudioItem currentItem = audioService.getCurrentItem();

                        // For example, title "Song" with remote URI u gives the listening_to text
                        // for "Song", a space, then u.
                        if (currentItem != null && currentItem.isRemote()) {
                            if (msgBody.length() > 0) {
                                msgBody = msgBody + " ";
                            }

                            msgBody += currentItem.uri;
                        }
                    } else {
                        // Use the current track in the playlist
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            // Runs only when the playlist has a current index other than -1.
                            AudioItem currentItem = playlist.getCurrentItem();
                            msgBody = nowPlayingText(currentItem);
                        }
                    }

                    // For example, a service that is not prepared and a list with no current index
                    // both end up here.
                    if (msgBody.length() == 0) {
                        msgBody = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                    }


                    // Plain text through ACTION_SEND lets the system show its chooser of sharing
                    // apps.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                    startActivity(sendIntent);

                    // Handle the menu item
                    handled = true;
                }
                break;
            }
        }

        // Unhandled ids include the menu's own items such as home or up.
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Scroll position and track state are written on every pause, so they survive the process
        // being killed while in the background.
        super.onPause();

        savePlaybackState();

        // Cleared here after being set in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills each section from the info fields. For the progress dialog,
        // starts the matching lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        // Each of the artist, album, year, infoShoutcast and description sections shows its
        // heading, line and text only for non-empty text; an empty section hides all three views.
        if (id == DIALOG_TRACK_INFO) {
            // Are we showing track info?
            if (showingTrackInfo && infoView != null) {
                // Yes, update the controls now
                TextView tv = infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // Title text falls back to track_has_no_title when infoTitle is null or empty.
                    tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View horizontal_line = infoView.findViewById(R.id.artist_line);

                tv = infoView.findViewById(R.id.artist_text);
                // Values restored from the bundle can fill this section; values from showTrackInfo
                // are always empty.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                horizontal_line = infoView.findViewById(R.id.album_line);

                tv = infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                horizontal_line = infoView.findViewById(R.id.year_line);

                tv = infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                horizontal_line = infoView.findViewById(R.id.shoutcast_line);

                tv = infoView.findViewById(R.id.shoutcast_text);
                // infoShoutcast holds the five-line listener summary built by showTrackInfo, or ""
                // when there was no metadata.
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                horizontal_line = infoView.findViewById(R.id.description_line);

                tv = infoView.findViewById(R.id.description_text);

                // Only the description restores a scroll position, because it is the section that
                // can outgrow the scroll view.
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);

                        // Restore the saved scroll position
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has been laid out with the
                            // new text; before that, there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // infoScrollY is 0 after a new lookup and the saved offset
                                    // after recreation.
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (horizontal_line != null) {
                        horizontal_line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use RemoteInfoTask, unless the URI is the recorded bad one. Assets use
            // AssetInfoTask on an opened file descriptor, and other items use StreamInfoTask.
            // Every task reports back through its listener.
            final AudioItem item = pendingItem;

            if (item != null) {
                // isLive selects the remote metadata lookup; a non-live remote item still goes to
                // StreamInfoTask.
                if (item.source.isLive()) {
                    // Is the URI other than the last one recorded as bad?
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        // infoTask is set before execute, so a cancel of the dialog can reach the
                        // task at once.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new MetadataResultListener(this, item), new TrackInfoErrorRunnable(this));
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // A URI recorded as bad skips the network and shows the empty info dialog
                        // straight away.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {

                    // pendingItem stays set for the whole lookup, so onSaveInstanceState can save
                    // it.
                    pendingItem = item;

                    final CompletionListener listener = new TrackInfoCompletionListener(this, item);

                    // Get the info
                    if (item.isAsset()) {
                        // Local asset, get mp3 info
                        // It lies in the list's folder: restored before the list arrived, the
                        // lookup waits for the list's broadcast.
                        if (playlist == null) {
                            return;
                        }

                        // Created before the file is opened; an IOException below discards it
                        // without running it.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String filename = item.uri;

                            // Prefix the source path, if present, to the item filename
                            String folder = playlist.folder;

                            // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; an
                            // empty folder leaves "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd gives the task a descriptor with the asset's offset and
                            // length inside the package.
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // Could not get the asset file
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // The lookup fields are cleared first, so the runnable shows
                                // whatever info it can without a new lookup starting.
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Used for every non-asset, non-live item.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;

                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example after a cancelled lookup, the progress dialog
                // is removed. The removal is posted so it happens after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the stored shuffle mode, read from preferences on
        // every menu open.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu smenu = item.getSubMenu();

            if (smenu != null) {
                Playlist.ShuffleMode smode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                int id = smode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = smenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu smenu = item.getSubMenu();

            if (smenu != null) {
                Playlist.RepeatMode sm = loadRepeatMode();
                // OFF, and any unlisted mode, check repeat_mode_off.
                int id = R.id.repeat_mode_off;

                switch (sm) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                        break;
                }

                item = smenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A granted first result sets the chosen sound for pendingTrackIndex. A denial, an empty
        // result array or an unknown code sets nothing.
        switch (requestCode) {
            case REQUEST_ALARM_PERMISSION: {
                // An empty grantResults array means the request was interrupted and counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        permissionRequestCode = -1;
        // Cleared after every result, granted or not, so a later result can never reuse an old
        // track index.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Applies to expandable lists only. An EXPANDED status expands again; a SAVED status
        // reloads with the one-day max age; any other status does nothing.
        super.onRestart();

        // A list built from resources is already current and needs no reload.
        if (playlistExpandable) {
            AdManager.resetAdCounter();

            // Read the playlist manager status
            PlaylistStatus status = Audio309315_PlaylistManager.readStatus(this);

            // The status is read from the manager, not kept in this activity.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if enough time has elapsed
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress until onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending. Otherwise the key is absent, onCreate reads
        // null, and metadataObsolete stays false.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Written even when null, so a recreated activity forgets a bad URI only if none was
        // recorded.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is written and onCreate defaults to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // Kept in the field too, so an onPrepareDialog without recreation also restores
                // it.
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // Keeps the refresh animation state so onCreateOptionsMenu can restore it.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a change made elsewhere applies when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if required
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart or a playTrack does not bind again
            // before the connection arrives.
            serviceBinding = true;

            // A bound intent's action goes to the service's bind path; it is not delivered as a
            // start command.
            final Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // All five player broadcasts share one receiver, which reacts only while the service plays
        // this list.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.ERROR");
            // The filter also requires CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the audio broadcast receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Handle ringtone broadcasts
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the ringtone broadcast receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Handle playlist service broadcasts
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the playlist manager broadcast receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the seek bar and buttons up to date on return, because the receivers missed
        // broadcasts while stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding. It then
        // cancels cache sync, unbinds the player, unregisters the three receivers, drops the
        // cached views and stops the refresh animation.
        super.onStop();

        // While an expansion is running, the manager saves the result itself, so no extra SAVE is
        // started.
        if (playlistExpandable && !Audio309315_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled so it does not change cache state after the activity is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding covers a bind that has not connected yet; that bind is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister audio broadcast receiver
        if (audioReceiver != null) {
            // Each field is nulled, so onStart registers a fresh receiver.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Unset the views
        titleView = null;
        // Dropped so the next updateSeekBar and setTrackTitle look the views up again.
        seekBar = null;

        // The action view is removed; a menu built later starts with no animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int windowCustomColor, int titleTextColor) {
        // WHITE means no custom colour, so the control bar keeps its background. The title text
        // colour always goes to applyThemeColors, where WHITE again means taking colours from the
        // theme.
        if (windowCustomColor != Color.WHITE) {
            toolbarColor = windowCustomColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The same WHITE rule applies inside applyThemeColors.
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ----------------------------------------------------
    // NESTED/INNER CLASSES
    // ----------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle playlist manager broadcasts
            String action = intent.getAction();

            // For a loaded list, the activity adopts the new list with the stored modes, lines up
            // the service position, refreshes the list and icons, saves the list and, when
            // allowed, hands it to the service. It then refreshes the seek bar and restarts the
            // blink for a paused player.
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether to send the playlist to the audio service
                boolean sendToSvc = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Both modes come from preferences, so the stored choice overrides whatever the
                // loaded file contains.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio309315_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the old list and skips every update below.
                if (loaded != null) {
                    playlist = loaded;
                    // The modes are applied before syncServicePlaylist, so the service receives
                    // the list with the stored modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the service playlist and track position
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // sendToSvc was computed before playlist was replaced. It is true when the
                    // service had no list or was playing the old activity list.
                    if (sendToSvc) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldRefreshSeekBar();

                    // Update the seekbar display
                    updateSeekBar();
                    isLoggingEnabled();

                    // Set the correct state of the controls
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A player paused on this list gets the flashing time display at once.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                    isCacheEnabled();
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Attempt to expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine whether to send the playlist to the audio service
                boolean sendToSvc = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Same as the loaded case, except that the manager already saved the expanded
                // list, so savePlaylist is not called, and the refresh animation stops afterwards.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // A null result still stops the animation below.
                Playlist expanded = Audio309315_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the service playlist and track position
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The same sendToSvc rule as for a loaded list.
                    if (sendToSvc) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isCacheEnabled();
                }

                // Runs whether or not an expanded list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio309315.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status
                String msg = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS");

                // The STATUS extra carries the enum name of the failure; valueOf throws
                // IllegalArgumentException if it is not a constant name.
                if (msg != null) {
                    // Of the error statuses, only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                            // A failed expansion would otherwise leave the refresh animation
                            // running.
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }

            // A track info lookup of an asset, restored before the list arrived, starts now: a
            // new progress dialog runs onPrepareDialog.
            if (playlist != null && pendingItem != null && infoTask == null) {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Reacts to the player's state, position, now-playing text and error broadcasts, but only
     * while the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read first, even though broadcasts for other lists are dropped right below.
            String action = intent.getAction();

            // Only handle broadcasts for this playlist
            if (!isPlayingThisPlaylist()) {
                // A service playing another list cannot change this screen's controls.
                return;
            }

            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state and update the current time, position and buttons
                final String stateString = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.STATE");
                intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);

                // The STATE extra holds the state's enum name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // and resets the bar and time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // true is passed during preparation, so pause shows before sound starts.
                        updatePlayPauseButtons(true);

                        // Ensure the current time indicator is visible
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            // The new track starts from 0.
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time, shows play, stops the blink and blanks the
                    // title unless it shows no_track.
                    case Stopped:
                        // Reset the seekbar position
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        // The seek bar may have been cleared by onStop, so it was looked up again
                        // just above.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title, unless it shows the 'no track' text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls updateSeekBar, which sets the duration and title and restarts
                    // the one-second updates.
                    case Playing:
                        shouldRefreshSeekBar();
                        // This is the call that posts progressUpdater again after a pause.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and flashes the current time until a later state stops the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, the position broadcast is ignored.
                if (seekBar != null) {
                    // 0 when the extra is missing.
                    final int position = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.SEEK_POSITION", 0);
                    // Update the position display
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }

                isLoggingEnabled();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now-playing text
                shouldUpdateNowPlaying();

                String text = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // For a stopped player, new text is blanked unless the title already shows
                    // no_track. For example, statusText "Song" gives "", while statusText equal to
                    // no_track keeps the new text.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Clear the track title, unless it shows the 'no track' text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                // Also updates statusText, which later broadcasts compare with no_track.
                setTrackTitle(text);
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.ERROR_MESSAGE");

                // If the message is not null, set the text
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Brings the cache service's entries in line with the playlist and the player in the
     * background. Downloaded entries without a usable file are unmarked, queued downloads
     * restarted, stale playing states set to STOPPED, and the current track's state set from the
     * player. It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads this field at once, so it has to be set before execute.
         */
        Audio309315 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // A downloaded entry stays marked only when removeOrphaned is true and the file
                // exists. For example, with removeOrphaned false, every downloaded entry is
                // unmarked.
                boolean removeOrphaned = CachePolicy.isStorageWritable();
                // Without auto-download, QUEUED entries are left queued.
                boolean allowDownloads = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, every item is compared with
                    // AudioItem.empty().
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each step, so onStop's cancel ends it between
                    // items.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            // Only the current item can have its state set from the player below.
                            boolean isCurrent = item.matches(currentItem);

                            // Items without a cache entry only get the player-state step below.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Mark completed items as uncached unless their cached file is available
                                if (cacheItem.downloaded && !(removeOrphaned && activity.isCachedFileAvailable(uri))) {
                                    // A file check that fails marks the entry as not downloaded,
                                    // so the list shows it as uncached.
                                    activity.cacheService.setDownloaded(uri, false);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries of remote, non-live items are requested again. A
                                // PLAYING or STREAMING entry that is not the item the service is
                                // playing becomes STOPPED.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and local items are never downloaded.
                                    if (item.isRemote() && !item.source.isLive()) {
                                        // Queue the file for download
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    // Clears a playing indicator left on a row the player has
                                    // moved away from.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the entry unchanged.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState newState = null;

                                if (activity.audioService.isPlaying()) {
                                    // isStreaming decides between STREAMING and PLAYING.
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                // changed is set, and the list redrawn, even if the entry already
                                // had this state.
                                if (newState != null) {
                                    activity.cacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded marks are checked, by the same rule as
                    // above.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // The same downloaded-file rule as in the player branch.
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(removeOrphaned && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the untyped AsyncTask returns Object; onPostExecute unboxes it.
            Boolean result = new Boolean(changed);

            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result of doInBackground, never null here.
            Boolean res = (Boolean) result;

            // A cancelled task, an unchanged cache or a missing list view all skip the redraw.
            if (!isCancelled() && res && activity.recyclerView != null) {
                // Change made to cache, notify list of data change
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
