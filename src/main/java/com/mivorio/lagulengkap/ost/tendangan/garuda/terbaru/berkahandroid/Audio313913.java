/*
 * An activity that lists a playlist in a RecyclerView and shows a track-info dialog for a chosen
 * row. The list is either built straight from resource arrays or, when expandable, obtained from
 * Audio313913_PlaylistManager. For that path the activity sends LOAD, EXPAND or SAVE intents and
 * passes lists through the manager's static setCurrentPlaylist and getCurrentPlaylist. Answers
 * come back through PlaylistManagerReceiver, which is registered only between onStart and onStop.
 * For track info, the context menu sets pendingItem and shows progress dialog 3; preparing dialog
 * 3 starts a remote, asset or stream lookup, and preparing dialog 2 fills it from the trackInfo
 * fields. Those fields, pendingItem and lastErrorHtml are saved and restored across recreation, so
 * an open dialog or an unfinished lookup comes back.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the tracks of its playlist and shows their track info. This screen has no playback
 * controls: a tap on a row does nothing, and the row context menu offers only the track info.
 */
public class Audio313913 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
    /**
     * The list the adapter shows. It is null until built from resources or delivered by the
     * manager, and asset lookups wait while it is null.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays call for expansion by the manager. It picks the load path in
     * onCreate, adds the Refresh item and makes onStop save the list; it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * The Refresh item, created only for an expandable list; null until the options menu has been
     * built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the Refresh item existed, so onCreateOptionsMenu can
     * apply it later.
     */
    private boolean refreshSpinning;

    /**
     * Asks the manager service to load the saved list from the JSON file, passing maxAgeMillis as
     * the age limit: ONE_DAY_MILLIS normally, and 0 while a track-info dialog is being restored.
     * The receiver handles whatever the service broadcasts back.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.action.LOAD",
                null,
                Audio313913.this,
                Audio313913_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
                "Audio313913_playlist.json");
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // The load runs in the service, apart from this activity; the list arrives later through
        // the receiver.
        startService(intent);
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
        return getString(R.string.Audio313913_activity_title);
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
        return Audio313913.navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the list view, restores the saved state, then chooses how the list is obtained. The
     * state must be restored first, because whether a dialog is being restored decides the load's
     * age limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio313913_activity_title);

        // The layout manager is set before any adapter exists; refreshTrackList adds the adapter
        // later.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A null bundle means a fresh start, and every field keeps its default of false, null or
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Without a running playlist manager, the resources decide the path. An expandable list is
        // loaded from the JSON file by the service; a fixed list is built here straight from the
        // resource arrays.
        if (!Audio313913_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio313913_track_types, R.array.Audio313913_track_files);
            if (playlistExpandable) {
                // A track-info dialog being restored asks for a max age of 0.
                long maxAgeMillis = ONE_DAY_MILLIS;
                // Example: if the activity is recreated with dialog 2 open, showingTrackInfo is
                // true and the load starts with maxAgeMillis 0 instead of 86400000.
                if (showingTrackInfo || pendingItem != null) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // The fixed list gets the same id, source and class name that expandPlaylist gives
                // its list, so both paths label the list alike.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio313913/playlist_786288_647135_313913";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio313913_track_files,
                        R.array.Audio313913_track_titles, R.array.Audio313913_track_descriptions, R.array.Audio313913_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();
                // The adapter is created right away, because this path starts no service and so
                // waits for no broadcast.
                refreshTrackList();
            }
        } else {
            // While the manager is already busy, the list arrives later through the receiver.
            // playlistExpandable is only worked out afresh when there is no saved value to keep.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio313913_track_types, R.array.Audio313913_track_files);
            }
        }
    }

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * and clears it, so broadcasts reach this activity only while it is started.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity on the main thread, so everything posted to it runs there.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // This screen has no control bar to colour.
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check stops a second registration if onStart runs again without an onStop in
        // between.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
            // match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expanded list is expanded again, and a saved one is reloaded if it
        // is older than one day.
        if (playlistExpandable) {
            // readStatus reports the manager's recorded state; any status other than EXPANDED or
            // SAVED starts nothing here.
            PlaylistStatus ps = Audio313913_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                long maxAgeMillis = ONE_DAY_MILLIS;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Writes every field that onCreate reads back, under the STATE_ keys. pendingItem is written
     * only while a lookup is pending, so a missing entry restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastErrorHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is on screen. onCreate reads a
        // missing value as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // The offset is read from the live view, so the saved value is where the user left
                // it rather than the value last applied in onPrepareDialog.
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
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written out on stop unless the manager is saving or expanding it.
        if (playlistExpandable) {
            if (!Audio313913_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The spinner is taken off the Refresh item, because the receiver that would remove it is
        // gone until the next start.
        restoreRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info lookup is cancelled and pendingItem dropped, so no lookup is resumed for this
        // instance.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
    }

    /**
     * Builds an empty list carrying the playlist key, and hands it to the manager. The manager
     * fills it from the resource arrays and saves it afterwards. The refresh action stays hidden
     * until the result arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio313913_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio313913/playlist_786288_647135_313913";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.className = this.getClass().getName();
        // The empty list goes into the manager's static slot before the service starts, so it is
        // in place when the EXPAND request is handled.
        Audio313913_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio313913_track_files);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio313913_track_titles);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio313913_track_descriptions);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio313913_track_types);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
                "Audio313913_playlist.json");
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast, an expand ERROR broadcast or
        // onStop removes it.
        hideRefreshAction();
    }

    /**
     * An expandable list offers Refresh, in the action bar where there is room for its spinner. A
     * hide that was pending while the menu did not exist is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (playlistExpandable) {
            refreshMenuItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);
            refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (refreshSpinning) {
                hideRefreshAction();
            }
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh rebuilds the list from the resource arrays through the manager.
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner takes the refresh item's place. Without a menu item yet, refreshSpinning stays
     * true, so onCreateOptionsMenu repeats this once the item exists.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        refreshSpinning = (refreshMenuItem == null);
    }

    /**
     * Removes the spinner and clears any pending hide, so a later onCreateOptionsMenu shows the
     * plain item.
     */
    private void restoreRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * The intent carries only the file name; the list to write is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.action.SAVE",
                null,
                this,
                Audio313913_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME",
                "Audio313913_playlist.json");
        Audio313913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until onCreate has found the RecyclerView.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later refreshes only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio313913));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
    }

    /**
     * With metadata, the stream's song title follows the title after a blank line, for example
     * "Title" + sep + sep + "Song". Without metadata, the title alone is used. Artist, album and
     * year are cleared so their rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // The check against TrackMetadata.empty() compares references, so only that exact object
        // counts as having no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String SEPARATOR = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + SEPARATOR + SEPARATOR + metadata.getSongTitle() : item.title;
            // The online or offline status, listener counts and bitrate go on one line each,
            // joined by the platform line separator.
            shoutcastText = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + SEPARATOR + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + SEPARATOR + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + SEPARATOR + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + SEPARATOR + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Every field is set on both paths, so nothing from an earlier track remains.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The dialog swap is posted to the handler created with the activity, so it runs on the main
     * thread whatever thread delivered the metadata.
     */
    void showTrackMetadata(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared at once on the calling thread, before the posted
        // dialog swap runs.
        clearInfoTask();
        clearPendingItem();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown; both are
                    // keyed by their ids 3 and 2.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: its task is dropped.
     */
    void clearInfoTask() {
        infoTask = null;
    }

    /**
     * A newly filled info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup's item is dropped, so a state save no longer records a pending lookup.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. Dialog 2 therefore
     * keeps the view inflated here in trackInfoView, and onPrepareDialog refreshes its content on
     * each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, which stops the
                                // scroll capture on save and the zero-age reload after recreation.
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
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and drops pendingItem, so the next
                        // preparation of dialog 3 has nothing to look up. With no task running,
                        // the cancel changes no state.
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

    /**
     * Shows the section's heading, divider and text only when its value is non-empty, and hides
     * all three otherwise.
     */
    private TextView showSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView tv = trackInfoView.findViewById(textId);
        // Example: an empty artist string hides the artist heading, line and text; a null value
        // does the same.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (tv != null) {
            if (visibility == View.VISIBLE) {
                tv.setText(value);
            }
            tv.setVisibility(visibility);
        }
        // The text view is returned only when it was shown, so callers can test whether the
        // section has content. A missing view also yields null.
        return visibility == View.VISIBLE ? tv : null;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // The view is filled only while showingTrackInfo is set, and an empty title falls
                // back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    // The saved scroll offset is applied only when a description is shown;
                    // otherwise the scroll view keeps its own position.
                    if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription) != null) {
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll position is restored with post so it applies after the
                            // dialog has laid out its text.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            // Dialog 3 is the progress dialog. Preparing it starts the lookup for pendingItem, and
            // each lookup path ends by removing dialog 3 and showing dialog 2.
            case 3:
                if (pendingItem != null) {
                    // The item is copied to a final local so the callbacks created below keep it
                    // even if pendingItem changes.
                    final AudioItem item = pendingItem;
                    if (item.source.isLive()) {
                        // For a live stream, metadata is fetched only when its URI differs from
                        // lastErrorHtml. Otherwise the info is shown without stream metadata.
                        boolean needFetch = isNewBadHtml(item.uri);
                        if (needFetch) {
                            pendingItem = item;
                            // The result listener is tied to this item. infoTask holds the task so
                            // the cancel listener and onDestroy can stop it.
                            RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultListener(this, item), new Audio313913TrackInfoErrorRunnable(this));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // showTrackMetadata is called directly here, so the dialog swap is
                            // posted just as it is for a fetched result.
                            showTrackMetadata(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // One completion listener serves both the asset and the stream lookup.
                        CompletionListener listener = new Audio313913TrackInfoCompletionListener(this, item);
                        if (item.isAsset()) {
                            // The asset lies in the list's folder: restored before the list
                            // arrived, the lookup waits for the list's broadcast.
                            if (playlist == null) {
                                return;
                            }
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset paths get the playlist folder as a prefix; a null or
                                // empty folder opens the URI as is.
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    // Example: folder "music" and URI "a.mp3" open the asset
                                    // "music/a.mp3".
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The lookup state is cleared before the fallback is posted, so a
                                // later broadcast does not restart this failed lookup.
                                infoTask = null;
                                pendingItem = null;
                                // Dialog changes are posted rather than made directly, because
                                // this runs while showDialog is still preparing dialog 3.
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Any item that is neither live nor an asset is read as a stream from
                            // its URI.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the task was cancelled, the progress
                    // dialog is just dismissed.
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

    /**
     * An inner receiver, so it can replace the list and touch the dialogs directly. Registered
     * without a handler, it runs on the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded list arrives through the manager's static getter, not through the
                // intent. A null result leaves the current list untouched.
                Playlist loaded = Audio313913_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshTrackList();
                    // A freshly loaded list is written back at once so the manager's saved status
                    // is current.
                    savePlaylist();
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list is read from the manager's static slot, as on load.
                Playlist expanded = Audio313913_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    refreshTrackList();
                }
                // The spinner is removed even when no list came back.
                restoreRefreshAction();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio313913.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand error brings the refresh action back.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS"))) {
                    restoreRefreshAction();
                }
            }
            // A track info lookup of an asset, restored before the list arrived, starts now: a
            // new dialog 3 runs onPrepareDialog.
            if (playlist != null && pendingItem != null && infoTask == null) {
                // The infoTask check keeps a running lookup from being started twice. The
                // condition is tested after every broadcast once a list exists.
                removeDialog(3);
                showDialog(3);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action.
        final int index = item.getItemId();
        // An id of -1 goes to the base class, as does any group other than 6.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Group 6 is the only action this screen adds, in onCreateTrackContextMenu.
            case 6:
                //  Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // A null item opens no dialog and leaves pendingItem as it was.
                    if (selectedItem != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog for
                        // dialog 3 starts the lookup.
                        pendingItem = selectedItem;
                        showDialog(3);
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
        // This screen plays nothing; a tap on a row has no effect.
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int n) {
        // Menu items use groupId for the action and itemId for the track index. Nothing is added
        // for an invalid index.
        if (playlist != null && playlist.isValidIndex(n)) {
            AudioItem item = playlist.getItem(n);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6 /*Track info*/, n /*itemId*/, 0 /*order*/, R.string.audio_context_menu_track_info);
            } else {
                // An index that is valid but holds no item gets the generic header and no actions.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml. Example: with lastErrorHtml null,
     * any non-null URI gives true; a null URI always gives false.
     */
    private boolean isNewBadHtml(String currentUri) {
        return (currentUri != null && !currentUri.equals(lastErrorHtml));
    }

    /**
     * The running lookup, or null. It is set when onPrepareDialog starts one and cleared when the
     * lookup ends, is cancelled or fails to open.
     */
    InfoTask infoTask;
    /**
     * True while dialog 2 should be on screen: set before it is shown, and cleared by OK or
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info dialog's scroll view, captured on save and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the values that dialog 2 displays; an empty or null value hides its
     * section.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu tap until the
     * lookup ends or is cancelled, and it is saved so a recreated activity resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * The content view of dialog 2, set each time onCreateDialog builds it; null before the first
     * build.
     */
    private View trackInfoView;
    /**
     * volatile, so a write from one thread is seen by the next read on another.
     */
    volatile String lastErrorHtml;

    /**
     * Bundle keys for the saved state; each key must stay the same between save and restore and
     * differ from the others.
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
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long ONE_DAY_MILLIS = 86400000;

    /**
     * Found in onCreate; refreshTrackList does nothing while it is null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
}
