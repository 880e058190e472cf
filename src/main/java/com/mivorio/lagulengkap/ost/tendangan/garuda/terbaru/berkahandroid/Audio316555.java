/*
 * Shows a list of audio tracks with play, pause, next, previous, shuffle, repeat and seek
 * controls, and drives a bound AudioService by sending it start intents. The list is either built
 * at once from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio316555_PlaylistManager, which passes the list back through its static
 * setCurrentPlaylist/getCurrentPlaylist and reports through broadcasts that
 * PlaylistManagerReceiver handles. Service state arrives as broadcasts in AudioServiceReceiver,
 * which updates the seek bar, the title and the buttons. Service binding and all three receivers
 * are set up in onStart and torn down in onStop. Shuffle and repeat modes live in shared
 * preferences and are read back each time they are needed.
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
 * Acts as the click listener for the control buttons, as the adapter's row-tap target
 * (onTrackSelected) and as the builder of each row's context menu (onCreateTrackContextMenu), so
 * the adapter calls back into this activity for every row interaction.
 */
public class Audio316555 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean dialogsEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached, passing the "material" key.
     */
    private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
    /**
     * The list shown in the RecyclerView; null until it is built in onCreate or delivered by a
     * manager broadcast. onServiceConnected may swap it for the service's own object when the two
     * match, so later index and state changes are seen by both.
     */
    private Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo once, and share messages use it to
     * name the app when no track label can be built.
     */
    int fallbackTitleRes = -1;
    /**
     * Set true while the framework collects a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the list comes through the playlist manager instead of straight from resources; it
     * decides whether onStop saves the list and whether onRestart reloads or expands it, and it
     * survives rotation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList call starts track 0 and then
     * clears the flag, so playback begins once both the list and the service exist.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved with the instance state so
     * a rotated screen shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Held so that its action view can be swapped for a progress layout and back; null when the
     * menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * through hideRefreshAction once the refresh item is found.
     */
    private boolean refreshSpinning;

    /**
     * Writing system settings became a runtime-granted permission from API 23 (M), so older
     * releases report true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only a phone type of PHONE_TYPE_NONE marks
     * the device as unable to ring, which hides and refuses the ringtone action.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the sound type and track index before the dialog so that onActivityResult, on request
     * code 50, can resume with requestSoundPermission. Cancelling the dialog, pressing its
     * negative button or pressing back resets both pending values to -1.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode,
                                                final int trackIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants write-settings
                                // access to this package; its result comes back to
                                // onActivityResult with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid"));
                                startActivityForResult(intent, 50);
                                break;
                            // The negative button and any unexpected button share the reset path,
                            // so a refused request leaves no stale track index behind.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * soundType is 1 for ringtone, 2 for notification and 3 for alarm, and the same number doubles
     * as the storage permission request code, so onRequestPermissionsResult can map the answer
     * back to a sound type. When storage permission is already granted the sound is set at once;
     * otherwise a rationale dialog or the system request is shown first.
     */
    private void requestSoundPermission(final int soundType, final int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true once the user has refused before, so the explanation
            // dialog is shown before asking again; on a first request the system dialog appears
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending code stored at the top of this method,
                                        // which equals soundType unless another request replaced
                                        // it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio316555.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio316555.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Example: soundType 2 maps to RingtoneManager.TYPE_NOTIFICATION. Any other code sets
            // nothing, but the pending values are still cleared below.
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here keeps a later onActivityResult from repeating a request that has
            // already finished.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant; back or
     * a touch outside the dialog reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in a fixed order: external storage mounted, playlist present, index valid, track
     * not a live stream, and telephony present when a ringtone is asked for. The first failing
     * check shows a long toast and stops; when all pass, the item, the list's folder and the sound
     * type go to SetRingtoneService, which does the actual work.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so a removed or read-only card ends
        // here with a toast.
        boolean isExternalStorageMounted = "mounted".equals(Environment.getExternalStorageState());
        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (currentItem != null) {
                    if (!currentItem.source.isLive()) {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone case is refused there.
                        if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio316555.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName throws for any type other than ringtone, notification
                        // or alarm, so only those three may reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager reads the saved list file and is told how old a copy it may use; onCreate and
     * onRestart pass one day, or 0 while track info is showing or pending. The result arrives
     * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.action.LOAD",
                null,
                Audio316555.this,
                Audio316555_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
                "Audio316555_playlist.json");
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)"; title "Song" with album "B" only gives "Song (B)". A remote item also gets
     * a space and its uri. With no title the uri alone is used; a null item or an item with
     * neither title nor uri gives "", which callers replace with the app name.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays without "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                label = title;
                // The uri is appended only on the titled path; an untitled item already uses the
                // uri as its whole label.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // A label that is not empty is wrapped in the listening_to string.
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A private preference file opened by a fixed name; getShuffleMode and getRepeatMode read it
     * and setShuffleMode and setRepeatMode write it, under the keys PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored enum name is parsed with valueOf, defaulting to SEQUENTIAL when the key is
     * absent; a stored name that is not a ShuffleMode constant makes valueOf throw. The fallback
     * chain through the list and then the service runs only if the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            String modeName = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            sm = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Fallback order: the list's own mode, then the service's mode, then SEQUENTIAL.
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    sm = audioService.getShuffleMode();
                } else {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return sm;
    }

    /**
     * Same scheme as getShuffleMode: the stored name under REPEAT_MODE, defaulting to OFF, with
     * the list, then the service, then OFF as fallbacks when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            String modeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(modeName);
        }
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    rm = audioService.getRepeatMode();
                } else {
                    rm = Playlist.RepeatMode.OFF;
                }
            }
        }
        return rm;
    }

    /**
     * Stores the top row index, the playback state name and the current track in the activity's
     * own preferences, which are separate from getAppPreferences; refreshTrackList reads listIndex
     * back to scroll to the same row.
     */
    private void saveListPosition() {
        //  Save the item that is displayed at the top
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, for example with an
            // empty list, so 0 is stored instead.
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            // commit writes synchronously, so the values are on disk before the activity stops.
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True only when the service reference exists and this screen's list matches the service's
     * list by isSameAs; controls, seeking and service broadcasts all depend on it, so this screen
     * never steers a list that is playing from elsewhere.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * serviceBindRequested marks a bindService call that has not yet connected, so onStart does
     * not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Set when the connection is made and cleared only in onDestroy, so after a restart it can
     * still point at the service before the new connection arrives.
     */
    private AudioService audioService;
    /**
     * On connect the seek bar is configured first, a paused service stops the time blinker, and
     * then the two playlists are reconciled and the mode icons are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            setupSeekBar();

            //  Synchronize the visible display with the state of the service
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.stop();
                }
            }

            // Reconciliation needs a local list; with none yet, the manager broadcast later hands
            // the list over through syncServicePlaylist instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one receives this list, positioned at 0 and
                // without auto-play, so connecting never starts sound by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a matching list, its object replaces the
                    // local one and the adapter is pointed at it, so rows reflect the service's
                    // current index; a list that does not match is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Make sure both are the same object
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh requested before the service existed starts the first track now that
                // both sides are ready.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The seek bar is looked up again on each call because onStop drops the cached reference. It
     * stays disabled unless this list is the one the service plays; when the track is prepared,
     * the maximum, the progress and both time labels come from the service, and a one-second
     * progress tick is scheduled while playing.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A disabled bar keeps the user from seeking a track that belongs to another list or
            // that has not been loaded.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when titleView is not cached; onStop and
                    // playTrackAt clear it, so the first setup after those calls shows the
                    // service's now-playing text.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 means the service has none, so the bar and the label fall
                    // back to 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    // Starts the self-repeating progressRunnable; it keeps reposting itself only
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only changes made by the user's finger
                // seek, since progress set by the code would otherwise seek the player in a loop.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The time label follows the drag even when the list is not active, but
                        // the service is told to seek only for the active list.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Makes the play/pause button pair match the service's current state right after
                // setup.
                updateControlVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Views cached on first lookup; seekBar and titleView are reset in onStop and found again
     * later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Lazy lookup so callers can set text before or after the controls stub has been inflated;
     * returns null when the layout has no such view.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private void setCurrentTimeText(String currentTime) {
        TextView tv = getCurrentTimeView();
        if (tv != null) {
            tv.setText(currentTime);
        }
    }

    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private void setTotalTimeText(String totalTime) {
        TextView tv = getTotalTimeView();
        if (tv != null) {
            tv.setText(totalTime);
        }
    }

    /**
     * Stores the text in statusText even when no view exists, so it survives rotation and can be
     * restored in onCreate; the view is found again lazily because onStop clears titleView.
     */
    private void setTrackTitleText(String title) {
        statusText = title; // Kept apart from titleView so it can be saved with the instance state
        TextView titleView = this.titleView;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
            this.titleView = titleView;
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Receives service broadcasts registered in onStart. Every broadcast is ignored unless this
     * list is the service's active list, so state from another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action is read, so position, title and error broadcasts are all
            // filtered the same way.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of a PlaybackState constant, since valueOf
                // parses it directly.
                String state = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.STATE");
                intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing re-runs setupSeekBar to set the bar's maximum and restart the
                    // progress ticks, shows the pause button and starts the blinker.
                    case Playing:
                        setupSeekBar();
                        updateControlVisibility(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused stops the blinker, which leaves the time label at whatever visibility
                    // the last blink set.
                    case Paused:
                        updateControlVisibility(false);
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                        break;
                    // Stopped resets the bar and the label to zero and blanks the title, unless
                    // the title already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The no_track text is kept on stop so an empty list still explains
                        // itself; any real title is cleared.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    // Preparing shows the new track's title and the pause button at once and
                    // resets the position, before the service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. A title that arrives while the service is stopped
                // is blanked to "", matching the Stopped branch above, unless the title view
                // already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitleText(title);
            } else if (!"com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message replaces the title, and a
                // missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache entries of every list item in line with the file
     * system and the service. owner must be assigned before execute. The result is a Boolean that
     * is true when any entry changed, and onPostExecute then redraws the list; cancellation is
     * checked before each item so onStop can stop the loop.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity this task reads and updates; it is read from the background thread.
         */
        Audio316555 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean didUpdate = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                //  Sync the playlist with the cache
                final boolean canPurge = CachePolicy.isStorageWritable();
                final boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When another list is playing, the current track below is the empty item, so
                    // no item here matches it.
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem serviceCurrentTrack = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int n = owner.playlist.size();
                    boolean cacheChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(serviceCurrentTrack);

                            if (owner.cacheService.contains(uri)) {
                                // Only items the cache service already knows are checked against
                                // the file system; unknown uris are skipped.
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A downloaded entry whose file can't be confirmed is no longer downloaded
                                if (cacheItem.downloaded && !(canPurge && owner.isCachedFileAvailable(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                                // Example: with auto-download enabled, a QUEUED entry for a
                                // cacheable track that is not live starts downloading. A PLAYING
                                // or STREAMING entry for a track the service is not playing from
                                // this list is reset to STOPPED.
                                CacheItem.CacheState cs = cacheItem.state;
                                if (autoDownloadEnabled && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item's cache status mirrors the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; these writes count as
                            // changes so the row is redrawn.
                            if (isSamePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    cacheChanged = true;
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheChanged = true;
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                    // didUpdate is true when any entry changed during the pass, which triggers the
                    // redraw in onPostExecute.
                    didUpdate = cacheChanged;
                } else {
                    // Without a service, only the downloaded flag is checked; playing states
                    // cannot be judged.
                    int n = owner.playlist.size();
                    boolean cacheChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).downloaded
                                    && !(canPurge && owner.isCachedFileAvailable(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                    didUpdate = cacheChanged;
                }
            }
            // Boxed so that the raw AsyncTask can carry the result to onPostExecute.
            return new Boolean(didUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            final Boolean didUpdate = (Boolean) o;
            if (!isCancelled() && didUpdate && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running sync task, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheListener;

    /**
     * Needs the bound cache service to turn the uri into a file path; without it, or for an empty
     * uri, the file counts as missing.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316555_activity_title);
    }

    /**
     * Example: "Audio" lowercased gives the event name "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return Audio316555.navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Refreshed from PodcastPreferences in each onStart; STREAM is used until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;

    /**
     * One Toast reused by showToast, so quick mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before its buttons are looked up, the
        // RecyclerView is set up before any list is shown, and saved state is read before choosing
        // how to load the list, since it changes the load's maximum age.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio316555_activity_title);

        // The stub becomes the music_controls layout; with NO_ID as the inflated id, the inflated
        // view keeps the id its own layout gives it, and a failed inflation hides the stub.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by updateControlVisibility, so each one is looked up
        // only when missing.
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

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check, and every
        // row has the same size, which lets RecyclerView skip relayout of the whole list when the
        // adapter changes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet set.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppInfo.getFallbackTitleRes(this);
        }

        // Restores the track info dialog contents and scroll, the title text, the refresh spinner
        // state and whether the list is expandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The title is restored to the view right away so the screen shows it before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // A fresh activity does not autoplay; only an explicit refresh request may set this later.
        refreshPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file and any other
        // list is built here from resource arrays. When the manager is busy, its coming broadcast
        // delivers the list, and only a fresh start recomputes whether the list is expandable.
        if (!Audio316555_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio316555_track_types, R.array.Audio316555_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // ONE_DAY_MILLIS is 24 × 60 × 60 × 1000 = 86,400,000 ms. A visible or pending
                // track info dialog makes the maximum age 0.
                long maxAgeMillis = ONE_DAY_MILLIS;
                if (showingTrackInfo || pendingItem != null) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // The id matches the one used by expandPlaylist, and the modes come from
                // preferences so a built list keeps the user's shuffle and repeat choices.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio316555/playlist_786288_647135_316555";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio316555_track_files,
                        R.array.Audio316555_track_titles, R.array.Audio316555_track_descriptions, R.array.Audio316555_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is stored in the list together with the id, source and modes.
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // After rotation these values were restored from the bundle above, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio316555_track_types, R.array.Audio316555_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager expands the list, the refresh item shows the progress spinner; it
            // is put back when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Audio316555_PlaylistManager.isExpanding(this)) {
                hideRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The display rotation is stored when the activity is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyColorTheme(-1);
    }

    /**
     * Receivers are registered in onStart and set back to null in onStop, so the null checks there
     * prevent a double registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private int displayRotation = -1;
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * themeColor tints the main controls and active mode icons; controlTint tints inactive mode
     * icons. Both are replaced by applyColorTheme.
     */
    private int themeColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Each tick swaps the current time label between visible and invisible; the receiver starts it
     * while playing, stopped or preparing and stops it on pause.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * themeColor goes to the play, pause, previous and next icons and to the text; controlTint,
     * the theme's secondary color, goes to the shuffle and repeat indicators. When -1 is passed
     * and the toolbar theme attribute cannot be resolved, themeColor keeps its earlier value.
     */
    private void applyColorTheme(int paletteColor) {
        // -1 means: take the color from the toolbar theme
        if (paletteColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                paletteColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeRes));
                themeColor = paletteColor;
            }
        } else {
            themeColor = paletteColor;
        }
        // controlTint starts equal to themeColor and is replaced only when the toolbar theme
        // resolves.
        controlTint = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), themeColor);
        }

        // The play and pause buttons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }

        //  Change the tint of the control icons
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators get controlTint here; updateShuffleIcon and updateRepeatIcon switch
        // active modes to themeColor later.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    /**
     * A color of -1 leaves the controls background unchanged; titleColor is passed to
     * applyColorTheme, where -1 again means taking the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference changed on another screen
        // takes effect when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the requested flag keeps a second
        // onStart from binding again before the first connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.audio.action.START",
                    null,
                    Audio316555.this,
                    AudioService.class);
            // Player type 0 is sent with the START action.
            startIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        //  State changed, Position changed, Track changed, Now playing text changed, Error
        if (audioReceiver == null) {
            // Covers the five service broadcasts that AudioServiceReceiver dispatches on;
            // CATEGORY_DEFAULT is added so that intents carrying that category still match.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listens for the results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's load, not-loaded, saved, expanded and error
        // broadcasts, which deliver the list to this screen.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service reconnects; a reference kept from an earlier start may already
        // enable the bar, otherwise it stays disabled until onServiceConnected.
        setupSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart: an EXPANDED status expands again, and a
        // SAVED status reloads the saved file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resetAdCounter();
            // The status is read from the manager, which records where it left the list.
            PlaylistStatus ps = Audio316555_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                long maxAgeMillis = ONE_DAY_MILLIS;
                startPlaylistLoad(maxAgeMillis);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved so that a lookup in progress restarts after rotation.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset can be read only while the dialog view exists, so it is saved only
        // when the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The spinner flag, refresh flag, expandable flag and title text are saved so onCreate can
        // restore the menu and title without waiting for the service.
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written out on stop unless the manager is saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio316555_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled with interruption before the service is unbound, so its
        // loop stops reading the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it runs only after a bind was requested.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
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

        // Cached views are dropped so the next start finds them again and setupSeekBar refreshes
        // the title.
        titleView = null;
        seekBar = null;

        // Puts the refresh item back, since a stopped screen can no longer receive the manager's
        // broadcasts that would clear the spinner.
        restoreRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The top row is saved on every pause, so a return to this screen scrolls to the same
        // place.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so its callbacks do not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type passed by requestSoundPermission; the track comes
        // from pendingTrackIndex. Example: code 3 with a grant sets the pending track as the alarm
        // sound.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so an old index cannot be applied to a later
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The sound type and track index of a request waiting for permission; -1 in both means none.
     * They are always written together.
     */
    int pendingRequestCode = -1;
    int pendingTrackIndex = -1;

    private void expandPlaylist() {
        // Built with the application context, so the intent does not hold on to the activity.
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio316555_PlaylistManager.class
        );
        // The template list carries only the id, source, modes and class name; the manager fills
        // in the tracks from the resource arrays listed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio316555/playlist_786288_647135_316555";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        // The template reaches the manager through this static handoff, set before the service
        // starts so that the service finds it.
        Audio316555_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio316555_track_files);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio316555_track_titles);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio316555_track_descriptions);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio316555_track_types);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
                "Audio316555_playlist.json");
        // The manager is asked to save the expanded list itself, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        hideRefreshAction();
    }

    /**
     * The intent carries only the file name; the list to write is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.action.SAVE",
                null,
                this,
                Audio316555_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
                "Audio316555_playlist.json");
        Audio316555_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList() {
        // Returns early before onCreate has created the recycler view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls swap its list, which keeps the RecyclerView's
        // scroll and views.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316555));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row that saveListPosition stored, 0 by default.
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshPending && playlist != null && audioService != null) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different list; a paused track from this same list is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    // Adopts the service's current track into a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. When the service holds a list that is
        // not identical to the local one but matches the new one, the current index is carried
        // over: the stored index is kept if it still points at the service's current item,
        // otherwise the item is searched by equality and then by uri. Example: the service plays
        // the item at index 4; in the new list it is at 6, so index 6 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing an unrelated list is left untouched and keeps its own
                    // list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from the service's current item,
                    // means the order changed and a search is needed.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        //  The index has been changed; find the current item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which isValidIndex rejects, so the new
                    // list keeps its default index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the index step was skipped, so rows show
                // the right playing state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The list is handed over even when the service had no list at all, so a
            // freshly loaded list always reaches the service.
            audioService.setPlaylist(newPlaylist);
            // Playback of the handed-over list starts from position 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * With metadata, the stream's song title follows the title after a blank line, for example
     * "Title" + sep + sep + "Song". Without metadata, the title alone is used. Artist, album and
     * year are cleared so their rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Compared by reference against the shared empty metadata object, so only real metadata
        // builds the listener text.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The platform line separator keeps the text right for the TextView on any device.
            final String SEPARATOR = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + SEPARATOR + SEPARATOR + metadata.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners, and bitrate, each from a formatted string resource.
            shoutcastText = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + SEPARATOR + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + SEPARATOR + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + SEPARATOR + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + SEPARATOR + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared first so PlaylistManagerReceiver does not start
        // the same lookup again.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted through the handler because lookup listeners may call this from outside the
            // main thread, and dialogs must be changed on it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored preferences, not the list, so they stay right before a list
        // exists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // The local list is shuffled first; the service list is then reshuffled only when its
        // order differs, which avoids shuffling twice when both refer to the same object.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: after the shared object is shuffled once above, hasSameOrder returns
                // true and the service list is left as is.
                if (playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The new mode is committed to preferences, from which getShuffleMode reads it everywhere.
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The service, the local list, the icon and the preferences are updated together so all of
        // them agree on the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateControlVisibility(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when the service plays this
        // screen's list, play in every other case.
        boolean playingActiveList = isPlaying && isPlaylistActive();

        //  Set the visibility of the play/pause buttons only
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingActiveList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingActiveList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable with themeColor; every other mode resets the plain
        // shuffle drawable with controlTint.
        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int tint = -1;
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = controlTint;
                    break;
                case SHUFFLE:
                    tint = themeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = controlTint;
                    break;
            }
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both with
        // themeColor; OFF and unknown modes use the plain drawable with controlTint.
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int tint = -1;
            switch (mode) {
                case OFF:
                    tint = controlTint;
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    tint = themeColor;
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = themeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = controlTint;
                    break;
            }
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference resolves to the cache
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Points the cache service at this screen's own cache file.
            cacheService.selectFile("Audio316555_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the listener are cleared; cacheService keeps its reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. The user may come back without granting, so
        // canWriteSettings is asked again; on a grant the flow continues to the storage check,
        // otherwise the pending pair is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must be set; a cancelled flow left -1 there and nothing resumes.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result also reaches the superclass, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text once and then reused; setText replaces what it
            // shows.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first, and items are then shown or removed by the flags.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is visible it is always shown as an action with the share icon; otherwise it
        // is removed.
        if (shareVisible) {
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
        // The item is kept and held only when a refresh action is needed; a restored spinner
        // request is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                hideRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass call receives the inflater and the menu with false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleOption;
        // Runs before each display of the menu, so the checked shuffle and repeat choices always
        // match the stored preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                shuffleOption = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatOption = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Repeat-off is the default id, so an unknown mode checks "off".
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                repeatOption = subMenu.findItem(id);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave success false are passed to the superclass; this includes the shuffle
        // items, which change the mode and are then also offered to the superclass.
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // The position is saved before expanding so the list returns to the same row when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat options are handled only when a list exists; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            // Message order: the service's now-playing text plus a remote uri; otherwise the label
            // of the list's current item; otherwise "listening to" with the app name.
            case R.id.share:
                success = true;
                final String SHARE_MIME_TYPE = "text/plain";
                String defaultMessage = "";
                // A now-playing text equal to no_track is not shared as a title.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        defaultMessage = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (defaultMessage.length() > 0) {
                            defaultMessage += " ";
                        }
                        defaultMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is not prepared but the list has a current index.
                    defaultMessage = buildTrackLabel(playlist.getCurrentItem());
                }
                // Covers an empty label from every source above, so the share text is never blank.
                if (defaultMessage.length() == 0) {
                    String appName = AppInfo.getAppName(this, fallbackTitleRes);
                    defaultMessage = getString(R.string.listening_to, appName);
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(SHARE_MIME_TYPE);
                send.putExtra(Intent.EXTRA_TEXT, defaultMessage);
                startActivity(send);
                break;
            // Sends the service's stop action as a start intent; nothing is sent before the
            // service is connected.
            case R.id.stop:
                success = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio316555.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                break;
        }
        // Returns false only when neither this method nor the superclass handled the item.
        if (!success) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    private void hideRefreshAction() {
        // With the item present, its action view becomes the progress layout and the flag is
        // cleared. Without it, the flag is set so onCreateOptionsMenu can apply the spinner later.
        // Example: called from onCreate before the menu exists gives true; the menu then calls
        // this again with the item and the flag returns to false.
        boolean wasActive = (refreshMenuItem != null);
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        refreshSpinning = !wasActive;
    }

    private void restoreRefreshAction() {
        // A null action view puts back the item's normal icon.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is track info and 3 is the progress dialog shown while info is
        // fetched. Each is created once and prepared on every show; removeDialog forces a new one.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate, since the lookup time is not known.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears its item, so no
                // result dialog follows; the dialog is removed so the next show creates it anew.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Case 2 fills each row and hides every row whose value is empty; case 3 starts the lookup
        // for pendingItem.
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Only filled when the info is meant to be showing; otherwise the dialog keeps its
                // last contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    // Each section toggles its heading, divider line and text together, so a
                    // missing value leaves no empty heading.
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a post, after the description has
                            // been laid out; it is restored only when the description row is
                            // shown.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // No pending item means nothing to fetch, so the progress dialog is removed
                // through the handler.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live sources query their server for metadata; other tracks read the file's
                    // own tags.
                    if (item.source.isLive()) {
                        // A uri equal to lastBadHtml skips the network request and shows the
                        // dialog at once with empty metadata.
                        boolean needFetch = isNewBadHtml(item.uri);
                        if (needFetch) {
                            pendingItem = item;
                            // The task is stored in infoTask so the progress dialog can cancel it,
                            // and the result and error callbacks get this activity and the item.
                            RemoteInfoTask task = new RemoteInfoTask(new Audio316555TrackInfoResultListener(this, item), new Audio316555TrackInfoErrorRunnable(this));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        CompletionListener listener = new Audio316555TrackInfoCompletionListener(this, item);
                        if (item.isAsset()) {
                            // The asset lies in the list's folder: restored before the list
                            // arrived, the lookup waits for the list's broadcast.
                            if (playlist == null) {
                                return;
                            }
                            // The asset descriptor comes from the app's assets, under the list's
                            // folder when it has one.
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String assetPath = item.uri;
                                String playlistFolder = playlist.folder;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the uri as it is.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When openFd fails, the lookup is abandoned and a fallback
                                // runnable is posted for the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio316555TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Tracks that are neither live nor assets are read from their uri.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded lists both replace the local list and are handed to the service;
            // a not-loaded result starts an expansion; errors may restore the refresh item. After
            // each broadcast a lookup waiting for the list may start.
            String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: the new list is handed to the service
                // only when the service is connected and holds no list, or a list matching the old
                // one.
                boolean restorePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    restorePlaylist = false;
                }

                // The stored modes override whatever modes the loaded list was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio316555_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The manager passes the loaded list through its static handoff, not through
                    // the intent.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and state move into the new list before the rows
                    // are drawn.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The list is saved again right away, with the modes just applied.
                    savePlaylist();
                    // The condition above ensures audioService is not null here.
                    if (restorePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    setupSeekBar();
                    // A paused service stops the blinker, as onServiceConnected does.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, it is built by expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, without the save, since expandPlaylist asked
                // the manager to save after expanding.
                boolean restorePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    restorePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio316555_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (restorePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is cleared whether or not an expanded list arrived.
                restoreRefreshAction();
            } else if (!"com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio316555.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant when present; only
                // ERROR_EXPANDING changes the screen, by clearing the spinner.
                String value = intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(value);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            restoreRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
            // A track info lookup of an asset, restored before the list arrived, starts now: a
            // new dialog 3 runs onPrepareDialog.
            if (playlist != null && pendingItem != null && infoTask == null) {
                removeDialog(3);
                showDialog(3);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action.
        // onCreateTrackContextMenu encodes them the same way, and -1 goes to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action: 1–3 sound settings, 4 share, 6 track info, 11–13 and 19
        // cache actions, 14–15 play, 16 pause, 17 stop, 18 reset. onCreateTrackContextMenu adds
        // groups 1, 2, 3, 4 and 6.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Without write-settings access the settings screen comes first;
                    // onActivityResult then continues with the storage permission and the sound.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // The index comes from the menu item id, which is the row position passed
                        // to onCreateTrackContextMenu.
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String message = buildTrackLabel(selectedItem);
                            // An empty label falls back to the app name so the share text is never
                            // blank.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            case 6:
                //  Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        // Setting the pending item before showDialog lets onPrepareDialog start
                        // the matching lookup.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Only cacheable tracks that are not live streams may be downloaded.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            // Without the bound cache service, the request goes to the service as
                            // a DOWNLOAD start intent, with the uri and the auto-play flag as
                            // extras.
                            Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 19:
                // Remove downloaded copy
                if (playlist != null) {
                    // Removal goes through the bound service when connected and otherwise through
                    // a DELETE start intent with the uri.
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the chosen track.
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                //  Pause
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop are sent only when the service plays this list and the track
                    // is its current one, so they never affect another list.
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio316555.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                Audio316555.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset to beginning
                if (audioService != null && playlist != null) {
                    // For the service's current track of this list, playback seeks to 0. The
                    // stored cached length is reset to 0 whenever the cache service is bound, and
                    // rows are redrawn when something changed.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean doNotify = false;
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setLength(playlist.getUri(index), 0);
                        }
                        doNotify = true;
                    } else {
                        // For any other track, only the stored length is reset, and only with a
                        // bound cache service.
                        if (cacheService != null) {
                            cacheService.setLength(playlist.getUri(index), 0);
                            doNotify = true;
                        }
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onTrackSelected(int n) {
        // A negative position, such as a tap on a row that is no longer in the adapter, is
        // ignored.
        if (n < 0) {
            return;
        }
        playTrackAt(n);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int n) {
        // Invalid indexes and a missing list produce no menu entries. Each entry uses the row
        // index as its item id, which onContextItemSelected reads back as the track.
        if (playlist != null && playlist.isValidIndex(n)) {
            AudioItem item = playlist.getItem(n);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // A null item gets a generic header and no track info entry.
                menu.add(6 /*Track info*/, n /*itemId*/, 0 /*order*/, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that can take calls, matching the check
            // in setTrackAsSound.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                int groupId = 1;
                menu.add(groupId, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                int groupId = 2;
                menu.add(groupId, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                int groupId = 3;
                menu.add(groupId, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                int groupId = 4;
                menu.add(groupId, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The tick stops when the service is gone, when seekBar was cleared in onStop, or when
            // playback is no longer running.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 shows "0:00" in the label.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposting only while playing ends the loop on pause or stop; setupSeekBar and
                // the Playing broadcast start it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private AudioServiceReceiver audioReceiver;

    private void playTrackAt(int trackIndex) {
        // The local index moves first so the adapter highlights the track even when no service is
        // connected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is looked up through the adapter, so refreshTrackList must have set one; a null
        // item sends nothing to the service.
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = pa != null ? pa.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // The service gets this list and is told to play the given index, with auto-play
                // off and starting position 0.
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio316555.this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // Clearing the cached title view makes the next setupSeekBar write the new
                // now-playing text.
                titleView = null;
                // If the connection was lost, the same intent also rebinds; otherwise the bar is
                // set up at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    setupSeekBar();
                }
            }
        }
    }

    private boolean isNewBadHtml(String currentUri) {
        // True when the uri differs from the last one stored in lastBadHtml; a null uri gives
        // false.
        return (currentUri != null && !currentUri.equals(lastBadHtml));
    }

    @Override
    public void onClick(View v) {
        // Each button sends one service action as a start intent; next and previous only move the
        // local index while this list is not the service's.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio316555.this,
                            audioService.getClass());
                    // The current index of the list is played, or 0 when there is no list.
                    startIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio316555.this,
                            audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio316555.this,
                            audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.next:
                // With this list inactive, next only moves the local index and redraws, without
                // starting playback.
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // isPlaylistActive was true, so audioService is not null here.
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        Audio316555.this,
                        audioService.getClass());
                startService(nextIntent);
                break;
            case R.id.prev:
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        Audio316555.this,
                        audioService.getClass());
                startService(prevIntent);
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastMsg;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, toastMsg);
                break;
            case R.id.indicator_repeat:
                // Cycle through the choices
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode; an
                // unknown mode changes nothing.
                switch (currentMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The running info lookup; null when none runs. PlaylistManagerReceiver restarts a waiting
     * lookup only while this is null.
     */
    InfoTask infoTask;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel listeners
     * reset it.
     */
    boolean showingTrackInfo;
    /**
     * Saved and restored so the description scroll survives rotation; reset to 0 for each new info
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; saved as a Parcelable so a lookup interrupted by
     * rotation can restart.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * volatile so that a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate; each key must stay the same in both
     * places for the state to restore.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the maximum age for reusing a saved list.
     */
    private static final long ONE_DAY_MILLIS = 86400000;

    /**
     * Cached title view; cleared in onStop and playTrackAt so it is looked up, and refreshed,
     * again.
     */
    private TextView titleView;
    /**
     * The current title text kept apart from the view so it can be saved and compared with
     * no_track.
     */
    private String statusText;
    /**
     * Each flag gates both adding the matching context menu entry and handling it, so turning one
     * off removes the action fully.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options menu keeps the share item as an action.
     */
    private boolean shareVisible = true;

    /**
     * Created in onCreate; refreshTrackList, saveListPosition and the receivers rely on them after
     * that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
}
