/*
 * Lists one playlist of tracks in a RecyclerView and fetches track details on a long press. For an
 * expandable playlist, onCreate asks the manager to load the list, and PLAYLIST_NOT_LOADED leads
 * to an expand. Results reach PlaylistManagerReceiver through the manager's static current
 * playlist, and onStop asks for a save. onContextItemSelected sets pendingItem and shows the
 * progress dialog; onPrepareDialog starts a remote, asset or stream task kept in infoTask, whose
 * listener fills the trackInfo fields and shows the details dialog. Those fields and pendingItem
 * are saved, so a recreated activity restores the dialog or restarts the fetch.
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
 * Activity that lists one playlist of audio tracks and shows their track info. The playlist comes
 * either straight from the resource arrays or, when it is expandable, from the
 * Audio314243_PlaylistManager service, whose results arrive as broadcasts registered in onStart
 * and unregistered in onStop.
 */
public class Audio314243 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Static and shared by every instance of this activity; only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Context menu group id. The item id carries the track position (see onCreateTrackContextMenu),
     * so onContextItemSelected reads the position from getItemId().
     */
    private final static int CONTEXT_TRACK_INFO_ID = 6;
    /**
     * Playlist key given to every PlaylistBuilder here, whether the list is built from resources
     * or expanded. The part before the last '/' is the assets folder of the asset tracks.
     */
    private final static String PLAYLIST_KEY = "Audio314243/playlist_786288_647135_314243";
    /**
     * The same file name goes with every load, expand and save request, so all three work on one
     * saved playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio314243_playlist.json";
    /**
     * 86400000 ms = 24 hours. This is the maximum playlist age passed to the playlist manager on a
     * normal load.
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. The progress dialog's
     * preparation is what starts a fetch, and the details dialog is filled from the trackInfo
     * fields.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity;
     * runnables posted by showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onCreate builds it from resources or the receiver takes it from the manager; the
     * context menu, the asset lookup and the receiver all check for null.
     */
    private Playlist playlist;
    /**
     * Decides whether the playlist manager is used at all, whether Refresh is offered, and whether
     * onStop and onRestart send requests.
     */
    private boolean playlistExpandable;
    /**
     * Stays null for a non-expandable playlist, and until onCreateOptionsMenu runs, so the
     * animation calls only act once the item exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Metadata stuff
    private View infoView;
    /**
     * Track info dialog state. These fields are saved in onSaveInstanceState and restored in
     * onCreate, so the dialog survives a configuration change.
     */
    boolean showingTrackInfo;
    /**
     * Offset of the details dialog's scroll view, read from the live view in onSaveInstanceState
     * and applied after layout in onPrepareDialog; 0 means the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built by showTrackInfo. It is empty when there is no metadata,
     * which hides its section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while DIALOG_GETTING_TRACK_INFO is up
     * or about to be prepared.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. Non-null means it can still be cancelled, and the receiver only restarts
     * a restored asset lookup while this is null.
     */
    InfoTask infoTask;
    /**
     * Volatile because it is compared in isNewHtml and may be read by code running off the main
     * thread.
     */
    volatile String lastBadHtml;

    // Start-stop receivers
    private PlaylistManagerReceiver playlistReceiver;

    // ----------------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------------

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // An explicit intent, so only Audio314243_PlaylistManager gets it. onCreate passes 0 when
        // a details dialog or an unfinished fetch was restored, and onRestart and a normal start
        // pass 24 hours.
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.action.LOAD", null, this, Audio314243_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Returns at once; the answer only comes later as a broadcast to PlaylistManagerReceiver.
        startService(intent);
    }

    /**
     * Result callback of the remote info task. All UI work is posted to the main handler.
     * infoTask and pendingItem are cleared first, so a state save from here on no longer records
     * a pending fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Clear info task details now
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never overlap.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata.empty() is compared by identity. That instance marks "no
                    // metadata" and takes the title-only branch.
                    if (info != null && info != TrackMetadata.empty()) {
                        // Example: item title "Song A" and song title "Live Set" give "Song A", a
                        // blank line, then "Live Set"; an empty song title leaves just "Song A".
                        String newLine = System.getProperty("line.separator");

                        // Track is online, get all metadata
                        if (info.getSongTitle().length() > 0) {
                            // The item title and song title are shown with a blank line between
                            // them.
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Collects five lines in a fixed order: status, current and unique
                        // listeners, peak listeners, max listeners, bitrate.
                        StringBuilder values = new StringBuilder();

                        // A non-zero onlineStatus is shown as online. Each statistic goes on its
                        // own line, and bitrate comes last with no trailing separator.
                        values.append(getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
                        // The string resource is used as a format, with the two listener counts
                        // filling its placeholders, so both share one line.
                        values.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine);
                        values.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine);
                        values.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine);
                        values.append(getString(R.string.metadata_bitrate, info.bitrate));

                        // Shown in the details dialog's stream section by onPrepareDialog.
                        trackInfoShoutcast = values.toString();
                    }
                    else {
                        // No metadata, show the track title instead
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Album, artist and year are not available - set to empty strings
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // May be null or empty, in which case showSection hides the description
                    // section.
                    trackInfoDescription = item.description;
                    // A new result starts at the top, so an offset left from an earlier dialog is
                    // not applied.
                    trackInfoScrollY = 0;

                    // Create or prepare the dialog
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and reuses it afterwards, but it
                    // always calls onPrepareDialog, which copies these fields into the views; so
                    // every field must be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The info task has ended: it no longer needs to be cancelled.
     */
    void clearInfoTask() {
        infoTask = null;
    }

    /**
     * The views are filled from the fields in onPrepareDialog. A new track's info starts at the
     * top of the dialog.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * No fetch is pending any more, so a state save no longer records one.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * False for null and for the URI last recorded as bad. This stops a repeat remote lookup for a
     * stream that already failed.
     */
    private boolean isNewHtml(String html) {
        // Example: with lastBadHtml "x", the uri "x" gives false and onPrepareDialog shows empty
        // metadata at once. With lastBadHtml null, any non-null uri gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts the playlist manager's expand step. The empty playlist is handed over through the
     * static setCurrentPlaylist before startService, because the service reads it from there. The
     * result arrives as PLAYLIST_EXPANDED or ERROR; PLAYLIST_EXPANDED and ERROR_EXPANDING stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        // The intent's component is only the package and class name, so the application context
        // targets the same service as loadPlaylist's activity context.
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio314243_PlaylistManager.class);
        // The builder gets only id, source and class name and no tracks; the manager fills this
        // empty playlist from the resource arrays named below.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

        pb.id = PLAYLIST_KEY;
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.className = getClass().getName();

        Audio314243_PlaylistManager.setCurrentPlaylist(pb.build());

        // Only resource ids are sent. These are the same four arrays that onCreate passes to
        // fromResources for a non-expandable list.
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314243_track_files);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314243_track_titles);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314243_track_descriptions);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314243_track_types);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the list after expanding, so a later loadPlaylist finds it.
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED, an ERROR with ERROR_EXPANDING, or onStop
        // stops it.
        startRefreshAnimation();
    }

    /**
     * When the refresh menu item does not exist yet, the start is deferred. onCreateOptionsMenu
     * reads startProgressWhenReady and starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        // Example: called before the menu exists, refreshItem is null, so the flag becomes true
        // and nothing is shown. onCreateOptionsMenu later sees true and calls again; now the item
        // exists, the flag drops to false and the spinner layout is set.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Setting a null action view removes the spinner layout, and the plain Refresh item shows
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Cleared even when no item exists, so a deferred start does not fire after a stop.
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It does nothing before
     * recyclerView is set in onCreate.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // Cannot proceed
            return;
        }

        // Create a new adapter on the first run
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as the context, as the row click listener and as
            // the context menu creator, since it implements both adapter interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio314243));
        }
        else {
            // Hand the playlist to the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager and asks it to save it to its file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.action.SAVE", null, this, Audio314243_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Must come before startService, because the service reads the playlist from this static
        // setter rather than from the intent.
        Audio314243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ----------------------------------------------------
    // OVERRIDDEN METHODS
    // ----------------------------------------------------

    /**
     * This screen plays nothing: a tap on a row does nothing.
     */
    @Override
    public final void onTrackSelected(int position) {
    }

    /**
     * An expandable playlist offers Refresh, in the action bar where there is room for its
     * animation. A deferred start of the animation is picked up here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A non-expandable list gets no Refresh item, so refreshItem stays null and the animation
        // methods do nothing.
        if (playlistExpandable) {
            refreshItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);
            refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh goes straight to an expand and skips the load, so the list is rebuilt even when
        // the saved file is still fresh.
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu. The entry's item id is the track position. Nothing is added for
     * an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // A null item at a valid position gets only the generic title and no entries.
            if (item != null) {
                // Set the sub-menu title
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(CONTEXT_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314243_activity_title);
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
        // The parent screen class names come from a string resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu. Track info shows the
     * progress dialog, and onPrepareDialog then starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Track positions are never -1, so an item with that id is passed to the superclass.
        if (itemId != -1) {
            // Items from other groups belong to menus the superclass builds.
            if (item.getGroupId() != CONTEXT_TRACK_INFO_ID) {
                return super.onContextItemSelected(item);
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem != null) {
                    // Must be set before showDialog. onPrepareDialog reads pendingItem to choose
                    // and start the info task.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            // The track-info click counts as handled even when the playlist or item is missing and
            // no dialog appears.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * recyclerView and layoutManager must exist before refreshList. Saved state is restored before
     * the playlist load, because the load's max age depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314243_activity_title);

        recyclerView = findViewById(R.id.recycler);

        // Rows never change the list's own size, so the RecyclerView can skip re-measuring on
        // content changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state - handle orientation changes before initializing the list
        boolean metadataObsolete = false;

        if (savedInstanceState != null) {
            // Each key read here must match the one written in onSaveInstanceState, and a missing
            // key yields false or null.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the state was saved counts as obsolete. Its
            // metadata is fetched again by the track info dialog.
            metadataObsolete = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Falls back to 0, because onSaveInstanceState writes the offset only while the
            // details dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // This restored value is recomputed below when the manager is idle. It survives only
            // when the manager is busy and there is saved state.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the manager is already loading or expanding, no second request is made. The
        // running one reports through the receiver registered in onStart.
        if (!Audio314243_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314243_track_types, R.array.Audio314243_track_files);

            // Is this playlist expandable?
            if (playlistExpandable) {
                // Load the playlist and expand as necessary
                loadPlaylist(showingTrackInfo || metadataObsolete ? 0L : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // Create the playlist directly from the resources
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = PLAYLIST_KEY;
                // fromResources returns the builder that is used from here on. The id set on pb
                // just before is the key that holds the list's assets folder.
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this,
                        R.array.Audio314243_track_files,
                        R.array.Audio314243_track_titles, R.array.Audio314243_track_descriptions, R.array.Audio314243_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                // Refresh the recycler view
                refreshList();
            }
        } else if (savedInstanceState == null) {
            // The manager is busy and there is no saved state, so only the flag is computed. The
            // playlist stays null until the running request's broadcast arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314243_track_types, R.array.Audio314243_track_files);
        }
    }

    /**
     * Track info is built from a fresh inflated view and kept in infoView for onPrepareDialog.
     * Both dismissal paths clear showingTrackInfo so it is not restored later. Cancelling the
     * progress dialog aborts the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent and kept in infoView. onPrepareDialog and
                // onSaveInstanceState search it, so both need this dialog to have been created
                // first.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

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
            case DIALOG_GETTING_TRACK_INFO: {
                // A ProgressDialog is cancelable by default, so Back fires the cancel listener
                // below.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Abort the running info task
                        if (infoTask != null) {
                            // cancel(true) interrupts the task. The fields are cleared here as
                            // well, because the listener may not run at all.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Removing the dialog discards the cached instance, so the next
                            // showDialog builds a new one and prepares it again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                // Other ids fall through to the superclass.
                return super.onCreateDialog(id);
        }
    }

    /**
     * The info task is cancelled so it does not post results to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Cleared even when no task was running, so nothing keeps pointing at a pending fetch
        // after destruction.
        pendingItem = null;
    }

    /**
     * Shows the section's heading, divider and text only when its value is non-empty, and hides
     * all three otherwise. Returns the text view when it is shown.
     */
    private TextView showSection(int headingId, int lineId, int textId, String value) {
        // Any of the three lookups may return null, and each null view is skipped.
        View heading = infoView.findViewById(headingId);
        View line = infoView.findViewById(lineId);
        TextView tv = infoView.findViewById(textId);
        // Example: null or "" gives GONE for all three views; "1999" gives VISIBLE and the text is
        // set.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (tv != null) {
            if (visibility == View.VISIBLE) {
                // Text is set only when shown, so a hidden view keeps its old text, which is not
                // visible.
                tv.setText(value);
            }
            tv.setVisibility(visibility);
        }
        // Only the description call uses the return value, to decide whether to restore the scroll
        // offset.
        return visibility == View.VISIBLE ? tv : null;
    }

    /**
     * Fills the track info dialog each time it is shown. Every section (artist, album, year,
     * stream stats, description) shows its heading, line and text only when the value is
     * non-empty, and is hidden otherwise. For the progress dialog, it starts the matching info
     * task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Are we showing track info?
            if (showingTrackInfo && infoView != null) {
                // Yes, update the controls now
                TextView tv = infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the "no title" text.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The saved offset is restored only when the description section is visible.
                if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription) != null) {
                    final ScrollView scrollView = infoView.findViewById(R.id.scrollview);

                    // Restore the saved scroll position
                    if (scrollView != null) {
                        // Scrolling is posted, so it runs after the dialog has been laid out
                        // and the restored offset can apply.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A final local copy is used, because the listeners run later and pendingItem may be
            // cleared by then.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Streams use the remote lookup, unless the URI is the last recorded bad one. In
                // that case empty metadata is shown at once.
                if (item.source.isLive()) {
                    // Does the HTML match the bad html field?
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        // infoTask is set before execute, so a cancel from the progress dialog can
                        // reach it.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio314243TrackInfoResultListener(this, item), new Audio314243TrackInfoErrorRunnable(this));
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // The empty instance takes showTrackInfo's title-only branch, which also
                        // clears pendingItem and posts the dialog swap.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {

                    // Kept set during the local lookup, so a state save records the unfinished
                    // fetch.
                    pendingItem = item;

                    // One completion listener serves both the asset and the stream task.
                    final CompletionListener listener = new Audio314243TrackInfoCompletionListener(this, item);

                    // Get the info
                    if (item.isAsset()) {
                        // Local asset, get mp3 info
                        // It lies in the list's folder: restored before the list arrived, the
                        // lookup waits for the list's broadcast.
                        if (playlist == null) {
                            // infoTask stays null and the progress dialog stays up, which is
                            // exactly the state the receiver checks for when it restarts this
                            // lookup.
                            return;
                        }

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String filename = item.uri;

                            // Prefix the source path, if present, to the item filename
                            String folder = playlist.folder;

                            // Example: folder "Audio314243" and uri "a.mp3" give
                            // "Audio314243/a.mp3"; a null or empty folder leaves "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws an IOException when the asset can't be opened as a
                            // descriptor, for example when it is missing.
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // Could not get the asset file
                            e.printStackTrace();
                            // Both are cleared so a state save does not record a failed fetch. The
                            // fallback runnable is posted to run after this preparation.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-live sources that are not assets are read from their uri by a stream
                        // task.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;

                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, the progress dialog is removed in a posted runnable, after
                // this preparation returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * An expandable playlist is reloaded when the manager has finished with it: EXPANDED is
     * expanded again, SAVED is loaded if it is still fresh.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Read the playlist manager status
            PlaylistStatus status = Audio314243_PlaylistManager.getStatus(this);

            // EXPANDED means the list was expanded but not saved, so it is expanded again.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if enough time has elapsed
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live view only
     * while the info dialog is showing. Otherwise the last saved value stays in the field and is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is unfinished; onCreate then reads null and does not treat
        // the metadata as obsolete.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // A null value is stored as well, and reads back as null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The field is updated too, so it matches what was written to the bundle.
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

        // onCreate restores this flag but recomputes it whenever the manager is idle.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Handle playlist service broadcasts. The receiver is undone in onStop, so broadcasts
        // reach the activity only while it is visible.
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the playlist manager broadcast receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Then the receiver
     * is released and the refresh animation stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Example: an expandable list whose manager is idle or loading gets a save request; while
        // the manager is saving or expanding, or for a resource-built list, nothing is sent.
        if (playlistExpandable && !Audio314243_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the field is nulled to pair each register with one unregister.
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Also clears a deferred start, so the spinner does not appear when the menu is rebuilt
        // after the activity returns.
        stopRefreshAnimation();
    }

    /**
     * This screen has no music controls to colour.
     */
    @Override
    protected void onToolbarSwatchReady(int windowCustomColor, int titleTextColor) {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout holds the recycler view that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // ----------------------------------------------------
    // NESTED/INNER CLASSES
    // ----------------------------------------------------

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace the activity playlist
     * with the manager's. NOT_LOADED falls back to expanding. ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle playlist manager broadcasts
            String action = intent.getAction();

            // Every action reads the playlist from the manager's static field, not from the
            // intent.
            if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loaded = Audio314243_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;

                    // refreshList builds the adapter on the first result and only swaps its
                    // playlist afterwards.
                    refreshList();

                    // Save the loaded playlist
                    savePlaylist();
                }
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Attempt to expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist expanded = Audio314243_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;

                    refreshList();
                }

                // Stopped even when the manager returned no playlist, so the spinner never hangs
                // after an expand finishes.
                stopRefreshAnimation();
            } else if ("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.Audio314243.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is compared with the enum name. Example: "ERROR_EXPANDING"
                // stops the spinner, and any other status leaves it running.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.PlaylistManager.extra.STATUS"))) {
                    stopRefreshAnimation();
                }
            }

            // A track info lookup of an asset, restored before the list arrived, starts now: a
            // new progress dialog runs onPrepareDialog.
            if (playlist != null && pendingItem != null && infoTask == null) {
                // Removing first discards the cached progress dialog, so showDialog builds a new
                // one and onPrepareDialog runs with the restored pendingItem.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }
}
