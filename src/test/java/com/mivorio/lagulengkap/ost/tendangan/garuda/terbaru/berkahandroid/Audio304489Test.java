/*
 * Drives the Audio304489 screen under Robolectric against a real AudioService:
 * ScreenFixture.bindAudioService supplies the instance the screen binds to. pump hands every
 * service intent the app started to ScreenFixture.run and then lets the main looper run. One local
 * HttpServer serves the .m3u on every request, and any other path only after a test calls serve,
 * recording those other paths in requests. AsyncTasks run inline. The tests cover the list and its
 * position, playback and modes, the menu and tint, track info per row kind, and setting sounds
 * through SetRingtoneService.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Audio304489 as the launcher starts it, with AudioService bound for real. Its rows: two assets
 * carrying ID3 tags, a remote file, a live stream and the track its .m3u entry lists, which its
 * playlist manager fetches from a local server (values/arrays_tracks.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio304489Test {
    /**
     * Package prefix used to build the expected broadcast actions and the preferences name,
     * matching how the app builds them.
     */
    private static final String P = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    /**
     * Uri of the third row, the remote file; ShadowMediaPlayer media info and exceptions are keyed
     * by its data source.
     */
    private static final String REMOTE = "http://audio.example.com/Audio304489/track3.mp3";

    /**
     * Captured at construction so tearDown can put back whatever selector was the default before
     * this test.
     */
    private final ProxySelector originalProxy = ProxySelector.getDefault();
    private Application app;
    private AudioService service;
    private ActivityController<Audio304489> controller;
    private Audio304489 screen;
    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set together by serve. A path with a body is answered 200 and a path with a null body is
     * hung up on; with no path set, every other request gets 404.
     */
    private String servedPath;
    private byte[] servedBody;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Binds the real AudioService before the screen exists, so each test inspects the same
        // instance the screen controls.
        service = ScreenFixture.bindAudioService(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the static current playlist so each test's first launch expands the list instead
        // of reusing one from an earlier test.
        Audio304489_PlaylistManager.setCurrentPlaylist(null);
        // The .m3u entry is always served; other paths only when a test serves them (hanging up without a body).
        server = ScreenFixture.serve("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // && binds tighter than ||, so this matches the .m3u, or the served path when its body
            // is null; neither is added to requests.
            if (path.endsWith(".m3u") || servedBody == null && path.equals(servedPath)) {
                ScreenFixture.answer(exchange, path.endsWith(".m3u") ? ScreenFixture.M3U : null);
                return;
            }
            requests.add(path);
            boolean found = path.equals(servedPath);
            // A length of -1 tells HttpExchange there is no body, so a 404 carries none; a 200
            // announces the exact byte count.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? servedBody.length : -1);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(servedBody);
                }
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(originalProxy);
        server.stop(0);
    }

    /**
     * setup runs create, start and resume; pump then runs the playlist manager the screen started,
     * so the rows exist before any assertion.
     */
    private Audio304489 launch() {
        controller = Robolectric.buildActivity(Audio304489.class, ScreenFixture.launcher(app, Audio304489.class)).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    /** Runs the services the screen started (AudioService, its playlist manager) and the main looper. */
    private void pump() {
        // Each started service intent goes to ScreenFixture.run together with the bound
        // AudioService, as the system would deliver it.
        ScreenFixture.forward(app, started -> ScreenFixture.run(started, service));
    }

    private void tapRow(int row) {
        // pump afterwards lets AudioService handle the intent the tap sent before the caller
        // asserts on it.
        ScreenFixture.list(screen).getChildAt(row).performClick();
        pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returns null for a view that is not VISIBLE, so an expected null means the field is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private MenuBuilder optionsMenu() {
        // A fresh menu built with both create and prepare, so checked items reflect the modes as
        // they are now.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        pump();
    }

    /** Long-presses a row's context menu and picks the entry with that title. */
    private void contextItem(int row, int titleRes) {
        // Builds the row's context menu as a long press would and picks the entry by its displayed
        // title, failing if none matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenFixture.list(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context entry " + app.getString(titleRes));
    }

    private SharedPreferences modes() {
        // The modes live in private preferences named after AudioActivity, under the keys
        // REPEAT_MODE and PLAYLIST_MODE, holding enum names.
        return app.getSharedPreferences(P + ".AudioActivity", 0);
    }

    // ---- the list ----

    @Test
    @Config(qualifiers = "h300dp")
    public void listsItsTracks_andKeepsListPositionAcrossRecreateAndReopen() {
        // A 300dp-high screen has room for only part of the five rows, so scrolling and the
        // restored position can be seen.
        launch();
        RecyclerView recycler = ScreenFixture.list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(text(recycler.getChildAt(i), R.id.track_row_title));
        }
        // Rows come in list order: two assets, the remote file, the live stream and, last, the
        // track expanded from the .m3u.
        assertEquals(List.of("Garuda Merah 1", "Garuda Merah 2", "Garuda Merah 3", "Garuda Merah Live", "Garuda Lagu 5"),
                rows);

        // The screen shows two of the five rows.
        recycler.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, firstVisible());
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling to row 3 leaves row 2 as the first fully visible row at this height;
        // recreation and a cold relaunch must both return there.
        assertEquals(2, firstVisible());
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals(2, firstVisible());

        // After destroy, a fresh launch still shows row 2 first, so the position outlives both the
        // activity instance and its saved state.
        controller.pause().stop().destroy();
        launch();
        assertEquals(2, firstVisible());
    }

    @Test
    // 360dp wide: room for Refresh beside Share, which the screen keeps in the action bar.
    @Config(qualifiers = "w360dp")
    public void listIsExpandedAndSavedByItsManager_loadedOnTheNextStart_andRefreshExpandsItWithTheSpinner() {
        launch();
        assertEquals("Garuda Lagu 5", text(ScreenFixture.list(screen).getChildAt(4), R.id.track_row_title));
        // The manager saved the expanded list to Audio304489_playlist.json, which the next start
        // loads.
        assertTrue(app.getFileStreamPath("Audio304489_playlist.json").exists());
        controller.pause().stop().destroy();
        pump();
        // Clearing broadcasts first makes index 0 the first broadcast sent by the next launch.
        shadowOf(app).clearBroadcastIntents();
        launch();
        assertEquals(P + ".Audio304489.PlaylistManager.broadcast.PLAYLIST_LOADED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Garuda Lagu 5", text(ScreenFixture.list(screen).getChildAt(4), R.id.track_row_title));

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(app).clearBroadcastIntents();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Right after the click, Refresh's action view, the spinner, sits inside the action bar's
        // ActionMenuView; pump lets the manager expand the list, which removes it.
        assertTrue(refresh.getActionView().getParent() instanceof ActionMenuView);
        pump();
        assertNull(refresh.getActionView());
        assertEquals(P + ".Audio304489.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The manager's stored status reads SAVED once the refreshed list has been written.
        assertEquals(PlaylistStatus.SAVED, Audio304489_PlaylistManager.readStatus(app));
    }

    private int firstVisible() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // First fully visible position, so a half-shown row above it does not count.
        return ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    // ---- playback ----

    @Test
    public void tappingRowPlaysIt_titleButtonsSeekBarAndTimesFollow() {
        launch();
        // Before any playback Play shows; tapping a row swaps it for Pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Garuda Merah 2", service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Garuda Merah 2", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds, and the total label is that
        // length formatted: 10000 ms is 0:10.
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));

        // Three seconds of main-looper time advance playback; the test asks for only two seconds
        // of progress, and the current-time label must equal the progress run through
        // TimeFormatter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void playPausePrevNextButtons_seekBar_andStopFromMenu() {
        launch();
        tapRow(1);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next and Previous move through the playing list by one: row 2 to row 3 and back.
        click(R.id.next);
        assertEquals("Garuda Merah 3", service.getCurrentItem().title);
        assertEquals("Garuda Merah 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Garuda Merah 2", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the service seeks to
        // 5000 ms and the label reads 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        pump();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        select(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseWhileARemoteTrackPreparesKeepsItPausedUntilPlay() {
        // MediaInfo gives the remote file a 10000 ms duration and a 5000 ms preparation delay, so
        // Pause arrives while it is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(10000, 5000));
        launch();
        tapRow(2);
        click(R.id.pause);
        // Idling past the delay finishes preparation, yet the service stays paused at position 0
        // until Play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(service.isPaused());
        assertEquals(0, service.getCurrentPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Garuda Merah 3", service.getCurrentItem().title);
    }

    @Test
    public void prevNextWithoutActivePlaylistMoveOnlyTheListSelection() {
        launch();
        // With another playlist loaded in the service, the screen's Next and Previous only move
        // the activated row and start no service.
        service.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other").build());
        click(R.id.next);
        click(R.id.next);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ScreenFixture.list(screen).getChildAt(1).isActivated());
        click(R.id.prev);
        assertTrue(ScreenFixture.list(screen).getChildAt(0).isActivated());
    }

    @Test
    public void shuffleAndRepeatIndicators_cycleModeWithToastIconAndPreference() {
        launch();
        tapRow(0);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Each tap on the repeat indicator steps to ONE_TRACK, then ALL_TRACKS, then OFF. Every
        // step is checked by its toast, the service mode, the stored enum name and the icon;
        // ALL_TRACKS and OFF share an icon.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        for (int k = 0; k < 3; k++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[k], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[k], service.getRepeatMode());
            assertEquals(repeatModes[k].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(icons[k], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // Shuffle toggles between SHUFFLE and SEQUENTIAL, stored under PLAYLIST_MODE.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void playbackErrorReachesTheTitle() {
        // Setting the remote data source throws, so the tap leaves the service not playing and the
        // title shows the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
        launch();
        tapRow(2);
        assertFalse(service.isPlaying());
        assertEquals("Unable to play Garuda Merah 3", text(R.id.track_title));
    }

    // ---- options menu and colours ----

    @Test
    public void optionsMenu_shareStopGotoModesRefresh_andThemeTint() {
        launch();
        // Controls take the toolbar theme's colour and the tints derived from it.
        int toolbar = 0xFF1565C0;
        assertEquals(toolbar, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // The expected tint is recomputed from the toolbar colour through getContrastColor and
        // getSecondaryColor, so the assertion follows those formulas rather than a fixed value.
        int secondary = ThemeUtils.getSecondaryColor(toolbar, ThemeUtils.getContrastColor(toolbar));
        assertEquals(new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        MenuBuilder menu = optionsMenu();
        // Both modes start off, and the menu's checked items follow what select stores.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        select(R.id.share);
        // With no current track the shared text names the app; after a tap it names the track.
        assertShared("Listening to " + app.getString(R.string.app_name));
        tapRow(1);
        select(R.id.share);
        assertShared("Listening to Garuda Merah 2");

        select(R.id.stop);
        assertTrue(service.isStopped());

        select(R.id.goto_current_track);
        // After Stop there is no current track to go to, so only a toast appears.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private void assertShared(String text) {
        // Reads the next started activity, so each share must be checked before the next one is
        // sent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- track info ----

    private void serve(String path, byte[] body) {
        servedPath = path;
        servedBody = body;
    }

    private Dialog trackInfo(int row) {
        // Only the info dialog has title_text, so this fails if the latest dialog is some other
        // one.
        contextItem(row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.title_text));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trackInfoOfAsset_showsItsTagsAndDescription_andSurvivesRecreation() {
        launch();
        Dialog dialog = trackInfo(0);
        assertEquals("Garuda Merah 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertInfo(dialog, "Mivorio", "Garuda Merah", "2017", null, "First track");

        // Recreating the activity must bring the dialog back, showing and with the same content.
        controller.recreate();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Garuda Merah 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertInfo(dialog, "Mivorio", "Garuda Merah", "2017", null, "First track");
    }

    private void assertInfo(Dialog dialog, String artist, String album, String year, String status,
                            String description) {
        View root = dialog.getWindow().getDecorView();
        assertEquals(artist, text(root, R.id.artist_text));
        assertEquals(album, text(root, R.id.album_text));
        assertEquals(year, text(root, R.id.year_text));
        assertEquals(status, text(root, R.id.shoutcast_text));
        assertEquals(description, text(root, R.id.description_text));
    }

    @Test
    public void trackInfoOfRemoteFile_readsItsTagsOverHttp() throws Exception {
        // The remote path serves the bytes of a tagged asset, so the tags read over HTTP match
        // that asset's, and exactly one request reaches the server.
        byte[] mp3 = app.getAssets().open("Audio304489/track2.mp3").readAllBytes();
        serve("/Audio304489/track3.mp3", mp3);
        launch();
        Dialog dialog = trackInfo(2);
        assertEquals(List.of("/Audio304489/track3.mp3"), requests);
        assertEquals("Garuda Merah 3", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertInfo(dialog, "Mivorio", "Garuda Merah", "2017", null, "Third track, downloaded from the web");
    }

    @Test
    public void trackInfoOfLiveStream_showsItsServerStatus() throws Exception {
        // The song title itself holds a comma; everything after the six numbers is kept whole as
        // the title.
        serve("/7.html", "<html><body>12,1,30,100,25,128,Hits, live</body></html>".getBytes());
        launch();
        Dialog dialog = trackInfo(3);
        assertEquals("Garuda Merah Live\n\nHits, live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertInfo(dialog, null, null, null, "Status: online\nListeners: 12 (25 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps", "Live radio stream");
    }

    @Test
    public void liveStreamServerAnsweringSomethingElse_isRecordedAndNotAskedAgain() throws Exception {
        // A page without the expected fields: the screen keeps the stream uri in lastBadHtml,
        // shows the dialog without a status, and a second lookup sends no request.
        serve("/7.html", "<html>Welcome</html>".getBytes());
        launch();
        Dialog dialog = trackInfo(3);
        assertEquals("http://stream.example.com:8000/Audio304489", screen.lastBadHtml);
        assertEquals("Garuda Merah Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertInfo(dialog, null, null, null, null, "Live radio stream");

        dialog.dismiss();
        trackInfo(3);
        assertEquals(1, requests.size());
    }

    @Test
    public void liveStreamUnreachable_showsTheErrorToast() throws Exception {
        // A null body makes the server hang up, so the lookup fails: a toast, no info dialog, and
        // showingTrackInfo false.
        serve("/7.html", null);
        launch();
        contextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || latest.findViewById(R.id.title_text) == null);
        assertFalse(screen.showingTrackInfo);
    }

    // ---- ringtone, notification and alarm sounds ----

    private void grantStorage() {
        // Mounts external storage and grants WRITE_EXTERNAL_STORAGE for the tests that expect the
        // sound to be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package, then checks that
        // Settings.System.canWrite agrees.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** Runs the SetRingtoneService intent the screen started, as the system would, until it reports. */
    private void runSetRingtoneService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The broadcast count before the run marks where the service's reply will be recorded, so
        // only that reply is checked.
        int sent = shadowOf(app).getBroadcastIntents().size();
        ScreenFixture.runRingtoneService(app, intent);
        assertEquals(P + ".SetRingtoneService.RINGTONE_SET",
                shadowOf(app).getBroadcastIntents().get(sent).getAction());
    }

    @Test
    public void withPermissions_eachEntryMakesTheTrackTheDefaultSoundOfItsKind() throws Exception {
        grantStorage();
        launch();
        byte[] track = app.getAssets().open("Audio304489/track1.mp3").readAllBytes();
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int k = 0; k < 3; k++) {
            // Each kind starts unset; after the run its default uri opens to exactly the asset's
            // bytes.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[k]));
            contextItem(0, entries[k]);
            runSetRingtoneService();
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[k]);
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(track, in.readAllBytes());
            }
        }
    }

    @Test
    public void remoteTrack_isReadOverHttpAndBecomesTheRingtone() throws Exception {
        // Arbitrary bytes served over HTTP, to show the remote file is copied exactly as read.
        byte[] track = "ID3-remote-track".getBytes();
        serve("/Audio304489/track3.mp3", track);
        grantStorage();
        launch();
        contextItem(2, R.string.audio_context_menu_ringtone);
        runSetRingtoneService();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(track, in.readAllBytes());
        }
    }

    @Test
    public void withoutWriteSettings_asksFirst_thenSetsOnGrant() throws Exception {
        grantStorage();
        allowWriteSettings(false);
        launch();
        contextItem(1, R.string.audio_context_menu_notification_sound);
        // Without WRITE_SETTINGS the entry first shows a confirm dialog and starts no service; its
        // positive button opens the system settings screen for this package.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf((android.app.AlertDialog) confirm).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertEquals(Uri.parse("package:" + P), request.getData());
        allowWriteSettings(true);
        // The grant arrives as RESULT_OK with the permission now allowed, which starts the pending
        // request.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        runSetRingtoneService();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void writeSettingsDeniedOrCancelled_clearsThePendingRequest() {
        grantStorage();
        allowWriteSettings(false);
        launch();
        // Denied on the system screen: a later grant finds nothing pending.
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED drops the pending request, so a later RESULT_OK with the permission
        // granted starts nothing.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).getNextStartedService());

        // Confirm dialog cancelled.
        allowWriteSettings(false);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        // Cancelling the confirm dialog opens no settings screen and also leaves nothing pending.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void liveStreamCannotBeASound() {
        grantStorage();
        launch();
        // A live stream is refused with a toast naming the sound kind; no service starts and the
        // alarm default stays unset.
        contextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
