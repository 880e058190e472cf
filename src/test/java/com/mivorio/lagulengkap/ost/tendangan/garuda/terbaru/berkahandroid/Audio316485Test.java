/*
 * Robolectric tests for the Audio316485 player screen bound to a real AudioService. They cover the
 * list and its saved playlist, the options menu and tints, the playback buttons and seek bar, and
 * the shuffle and repeat modes kept in shared preferences. They also cover track info for an
 * asset, a remote file and a live stream, and setting a track as ringtone, notification or alarm
 * sound behind permission prompts. One local server answers every request: .m3u paths get the
 * fixture playlist, and all other paths get the mutable body and are counted in hits. After each
 * action, forward() runs the services the screen started and idles the main looper;
 * SetRingtoneService intents are handed back to the test, which runs them or checks they are
 * absent.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.ScreenFixture.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.net.ProxySelector;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio316485 started from its launcher entry, bound to a real AudioService, driven through its views and menus.
 * Its .m3u entry, fetched by its playlist manager, and its items' hosts are served by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio316485Test {
    /**
     * The app's package prefix, used to build broadcast actions, the preferences name and the
     * settings package URI.
     */
    private static final String P = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    /**
     * The URL given to ShadowMediaPlayer.addException, so that playing row 2 fails.
     */
    private static final String REMOTE = "http://audio.example.com/Audio316485/track3.mp3";
    /**
     * The live-stream URL that lastBadHtml is expected to hold after a bad status answer.
     */
    private static final String LIVE = "http://stream.example.com:8000/Audio316485";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio316485> controller;
    private Audio316485 screen;
    private HttpServer server;
    /**
     * Counts only requests that are not for the .m3u, so a test can assert exactly one download or
     * status fetch.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /** The answer to every request but the .m3u; null hangs up. */
    private volatile byte[] body = new byte[0];

    @Before
    public void setUp() throws IOException {
        // A real AudioService; forward() hands it the service intents the screen starts.
        service = ScreenFixture.bindAudioService(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio316485_PlaylistManager.setCurrentPlaylist(null);
        server = ScreenFixture.serve("/", exchange -> {
            boolean m3u = exchange.getRequestURI().getPath().endsWith(".m3u");
            // Adding 0 for the playlist keeps the counter at zero after startup, so later
            // assertions count only track and status requests.
            hits.addAndGet(m3u ? 0 : 1);
            ScreenFixture.answer(exchange, m3u ? ScreenFixture.M3U : body);
        });
        screen = start();
        // The first forward lets the manager produce the list before any test runs.
        forward();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(null);
        server.stop(0);
    }

    private Intent launcher() {
        return ScreenFixture.launcher(app, Audio316485.class);
    }

    private Audio316485 start() {
        controller = Robolectric.buildActivity(Audio316485.class, launcher()).setup();
        return controller.get();
    }

    /**
     * Hands the services the screen started to AudioService and to its playlist manager (others are returned),
     * running the main looper after each.
     */
    private Intent forward() {
        Intent other = null;
        // Idling first lets anything posted by the last action start its services before the queue
        // is drained.
        idle();
        // The loop idles after each handled intent, because running one may start others; it ends
        // when no started service is left.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Ringtone intents are kept rather than run; if several arrive, only the last is
            // returned. A null return tells a test that nothing was requested.
            if (next.getComponent().getClassName().endsWith(".SetRingtoneService")) {
                other = next;
            } else {
                ScreenFixture.run(next, service);
            }
        }
        return other;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // RecyclerView only creates views for positions inside its laid-out height, so the list is
        // measured and laid out before the lookup; 1920 px fits all five rows.
        layout(recycler, 1920);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private static void layout(RecyclerView recycler, int height) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, height);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        forward();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        // The PopupMenu serves only as a source of an empty Menu. Filling and preparing it gives
        // checked states that reflect the current modes.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        // A fresh menu on each call, so items reflect the state after earlier selections;
        // forward() then runs any service the item started.
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        forward();
    }

    /** The row's own context menu (through its adapter), and selects the entry of that group. */
    private boolean contextItem(int index, int group) {
        // Null when the row's context menu has no entry in that group.
        MenuItem item = ScreenFixture.contextEntry(screen, row(index), group);
        if (item == null) {
            return false;
        }
        // The item id carries the row's index, which is how the screen knows which track the entry
        // is for.
        assertEquals(index, item.getItemId());
        screen.onContextItemSelected(item);
        idle();
        return true;
    }

    private SharedPreferences modes() {
        // The screen stores PLAYLIST_MODE and REPEAT_MODE in this file as enum names.
        return app.getSharedPreferences(P + ".AudioActivity", Context.MODE_PRIVATE);
    }

    private static PorterDuffColorFilter tint(int color) {
        // The same tint as the active controls, so assertions can compare color filters by value.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private int textColor() {
        // The controls' colour is the contrast colour of the toolbar theme's colour.
        return ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(screen, ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme)));
    }

    // ---- the list ----

    @Test
    public void listsATitledRowPerTrack_andKeepsItsPositionAcrossPauseAndReopen() {
        String[] titles = app.getResources().getStringArray(R.array.Audio316485_track_titles);
        // The fifth row's title comes from the expanded playlist, not the resource array, so the
        // expected value is overwritten.
        titles[4] = "Garuda Lagu 5";
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Laying the list out first makes the adapter count and the rows available.
        row(0);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        // A list taller than the screen scrolled to its third row, then paused and opened again.
        int height = row(0).getHeight();
        layout(recycler, height);
        recycler.scrollToPosition(2);
        layout(recycler, height);
        controller.pause().stop().destroy();
        // Laid out before the window shows it (the test window would show all five rows).
        controller = Robolectric.buildActivity(Audio316485.class, launcher()).create().start();
        forward();
        RecyclerView reopened = controller.get().findViewById(R.id.recycler);
        layout(reopened, height);
        assertNotNull(reopened.getLayoutManager().findViewByPosition(2));
        // Position 2 is present and 0 is absent, so the scroll position was restored rather than
        // reset to the top.
        assertNull(reopened.getLayoutManager().findViewByPosition(0));
    }

    @Test
    // 360dp wide: room for Refresh beside Share, which the screen keeps in the action bar.
    @Config(qualifiers = "w360dp")
    public void listIsExpandedAndSavedByItsManager_loadedOnTheNextStart_andRefreshExpandsItWithTheSpinner() {
        assertEquals("Garuda Lagu 5", ((TextView) row(4).findViewById(R.id.track_row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio316485_playlist.json").exists());
        controller.pause().stop().destroy();
        // Lets the manager finish what the closing screen sent before the next start.
        forward();
        shadowOf(app).clearBroadcastIntents();
        screen = start();
        forward();
        // The second start loads the saved file, and the first broadcast says so.
        assertEquals(P + ".Audio316485.PlaylistManager.broadcast.PLAYLIST_LOADED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Garuda Lagu 5", ((TextView) row(4).findViewById(R.id.track_row_title)).getText().toString());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(app).clearBroadcastIntents();
        // The spinner's parent is an ActionMenuView, which shows that Refresh sits in the action
        // bar.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView().getParent() instanceof ActionMenuView);
        forward();
        assertNull(refresh.getActionView());
        // The refresh fetches and expands the list again, then saves it.
        assertEquals(P + ".Audio316485.PlaylistManager.broadcast.PLAYLIST_EXPANDED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio316485_PlaylistManager.readStatus(app));
    }

    // ---- options menu and colours ----

    @Test
    public void menu_shareStopGotoAndModes_controlsTinted() {
        int color = textColor();
        assertEquals(tint(color), ((ImageButton) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(color, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        // Shuffle is off at start, so its indicator does not carry the active tint.
        assertNotEquals(tint(color), ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        select(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // With nothing played yet, the share text names the app itself.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), send.getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        forward();
        select(R.id.share);
        // After row 1 has played, the share text names that track.
        assertEquals("Listening to Lagu Lengkap 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Called directly and not through select(), because select() would run the stop intent;
        // this step only inspects the intent.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(service.getStopAction(), stop.getAction());
        assertEquals(AudioService.class.getName(), stop.getComponent().getClassName());

        select(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        // The chosen modes are stored under their enum names, and the service switches to the same
        // modes.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    // ---- playback ----

    @Test
    public void tappingARowPlaysIt_pauseShows_titleAndTimesMove() {
        row(0).performClick();
        forward();
        assertTrue(service.isPlaying());
        assertEquals("Lagu Lengkap 1", service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Lagu Lengkap 1", text(R.id.track_title));
        // The track lasts 10 s; the seek bar works in milliseconds, so its maximum is 10000.
        assertEquals("0:10", text(R.id.time_total));
        // Advancing the looper clock by 3.1 s moves progress to at least 3000 ms, which is shown
        // as "0:03" in m:ss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void buttonsPauseResumeNextPrevSeekAndMenuStop() {
        row(0).performClick();
        forward();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Lagu Lengkap 2", service.getCurrentItem().title);
        assertEquals("Lagu Lengkap 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Lagu Lengkap 1", service.getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to 6000 ms moves the player to that point and sets the current time to
        // "0:06".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 6000);
        assertEquals("0:06", text(R.id.time_current));
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the current time to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playOnAFreshScreenPlaysTheFirstTrack() {
        // With no current track, Play starts the first row.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Lagu Lengkap 1", service.getCurrentItem().title);
        assertEquals("Lagu Lengkap 1", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicators_changeMode_toastIcon_andPreference() {
        row(0).performClick();
        forward();
        int color = textColor();
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(tint(color), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertNotEquals(tint(color), shuffle.getColorFilter());

        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // Each click advances OFF → ONE_TRACK → ALL_TRACKS → OFF. ONE_TRACK uses its own icon,
        // while ALL_TRACKS and OFF share one.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        String[] names = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(names[i], modes().getString("REPEAT_MODE", null));
            assertEquals(names[i], service.getRepeatMode().name());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // Only the two active modes are tinted; OFF at i = 2 is not.
            assertEquals(i < 2, tint(color).equals(repeat.getColorFilter()));
        }
        // Kept: a new screen reads the stored modes.
        click(R.id.indicator_repeat);
        controller.pause().stop().destroy();
        screen = start();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void playbackErrorReachesTheTitle() {
        // Setting REMOTE as the player's data source throws, which is how the failed playback is
        // simulated.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        row(2).performClick();
        forward();
        // The title is replaced by the unable_to_play message formatted with the failing track's
        // title.
        assertEquals(app.getString(R.string.unable_to_play, "Lagu Lengkap 3"), text(R.id.track_title));
    }

    // ---- track info ----

    private Dialog trackInfo(int index) {
        // Group 6 is the track-info entry.
        assertTrue(contextItem(index, 6));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void trackInfoOfAnAsset_showsItsTagsAndDescription_andSurvivesRecreation() {
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Lagu Lengkap 1", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
        assertEquals("Lagu Lengkap", field(dialog, R.id.album_text));
        assertEquals("2017", field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("First track", field(dialog, R.id.description_text));

        controller.recreate();
        screen = controller.get();
        // Robolectric's activity keeps managed dialogs itself and does not save them: the new
        // screen is asked for dialog 2 as the framework's restore would, from the state it kept.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A different dialog instance, built by the new screen.
        assertNotEquals(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals("Lagu Lengkap 1", field(restored, R.id.title_text));
        assertEquals("Mivorio", field(restored, R.id.artist_text));
        assertEquals("First track", field(restored, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetRestoredBeforeItsListIsLoaded_isReadOnceTheListArrives() {
        // An executor that drops tasks: neither the list load nor the info lookup ever runs, so
        // the request is still pending at recreation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        assertTrue(contextItem(0, 6));
        controller.recreate();
        screen = controller.get();
        // Inline execution again, so the recreated screen's tasks run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The framework's restore prepares the progress dialog again before the list is loaded.
        screen.showDialog(3);
        // Forwarding loads the list, and the pending info for row 0 is then read from it.
        forward();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Lagu Lengkap 1", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfARemoteFile_readsItsTagsOverHttp() throws IOException {
        // Row 2's remote URL is answered with the bytes of the track2.mp3 asset, and its tags are
        // read over HTTP.
        body = asset("Audio316485/track2.mp3");
        Dialog dialog = trackInfo(2);
        // Exactly one download was made.
        assertEquals(1, hits.get());
        assertEquals("Lagu Lengkap 3", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
        assertEquals("2017", field(dialog, R.id.year_text));
        assertEquals("Third track, downloaded from the web", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStream_showsItsServerStatus() throws IOException {
        // The fields map as 12 listeners, 20 unique, 30 peak, 100 max and 128 kbps; the song is
        // "Song A, live".
        body = "<html><body>12,1,30,100,20,128,Song A, live</body></html>".getBytes();
        Dialog dialog = trackInfo(3);
        String nl = System.getProperty("line.separator");
        assertEquals("Lagu Lengkap Live" + nl + nl + "Song A, live", field(dialog, R.id.title_text));
        assertEquals(String.join(nl, "Status: online", "Listeners: 12 (20 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), field(dialog, R.id.shoutcast_text));
        assertEquals("Live radio stream", field(dialog, R.id.description_text));
        // A valid status page records nothing as bad.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void liveStreamAnsweringSomethingElse_isRecordedAndNotAskedAgain() throws IOException {
        body = "<html><head><title>Not a status page</title></head></html>".getBytes();
        Dialog dialog = trackInfo(3);
        assertEquals(LIVE, screen.lastBadHtml);
        assertEquals("Lagu Lengkap Live", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("Live radio stream", field(dialog, R.id.description_text));
        dialog.dismiss();
        assertEquals("Lagu Lengkap Live", field(trackInfo(3), R.id.title_text));
        // Still one hit: the second lookup did not ask the server.
        assertEquals(1, hits.get());
    }

    @Test
    public void unreachableLiveStream_showsTheErrorToast() throws IOException {
        // A null body makes the handler hang up on the request.
        body = null;
        assertTrue(contextItem(3, 6));
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A connection failure is not recorded as a bad page.
        assertNull(screen.lastBadHtml);
    }

    // ---- ringtone, notification and alarm sounds ----

    private void grantAll(boolean writeSettings) {
        // Sets up mounted storage, the storage permission, and write-settings access as requested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(writeSettings);
    }

    private void allowWriteSettings(boolean allowed) {
        // The write-settings app op is what Settings.System.canWrite reads; the assertion confirms
        // the shadow change took effect.
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                "android:write_settings", android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(screen));
    }

    /** Runs the SetRingtoneService the screen started and waits for its broadcast. */
    private void runRingtoneService(Intent started) throws InterruptedException {
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Runs the started service to completion; its last broadcast must be RINGTONE_SET.
        ScreenFixture.runRingtoneService(app, started).destroy();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(P + ".SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void withPermissions_eachEntryMakesTheTrackTheDefaultOfItsKind() throws Exception {
        grantAll(true);
        byte[] track = asset("Audio316485/track2.mp3");
        // Entry groups 1, 2 and 3 set the ringtone, notification and alarm sound, matched by
        // position with the types below.
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Each kind starts unset, so a non-null value afterwards comes from this entry.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertTrue(contextItem(1, groups[i]));
            // forward() returns the SetRingtoneService intent the entry started, and it is then
            // run.
            runRingtoneService(forward());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                // The sound set for row 1 holds the same bytes as the track2.mp3 asset.
                assertArrayEquals(track, in.readAllBytes());
            }
        }
    }

    @Test
    public void withoutWriteSettings_asksFirst_andResumesOnceGranted() throws Exception {
        grantAll(false);
        assertTrue(contextItem(0, 2));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        // Nothing starts while the prompt is open.
        assertNull(forward());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's package.
        assertEquals("package:" + P, settings.getDataString());
        allowWriteSettings(true);
        // Returning from settings with access granted resumes the pending request and starts the
        // ringtone service.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        runRingtoneService(forward());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void denialOrCancel_clearsThePendingRequest() {
        grantAll(false);
        assertTrue(contextItem(0, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(contextItem(0, 1));
        // Cancelling the prompt drops it as well.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        allowWriteSettings(true);
        // A late result, even with access granted, starts nothing, because both refusals dropped
        // the request.
        screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        assertNull(forward());
        // The storage permission: asked with the entry's code; refused, nothing is set.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(contextItem(0, 3));
        // The storage permission is requested with the entry's group, 3, as its request code.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // After the storage permission is denied, a result starts nothing.
        screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        assertNull(forward());
    }

    @Test
    public void liveStreamGivesItsToastAndNothingIsSet() {
        grantAll(true);
        assertTrue(contextItem(3, 1));
        // A live stream cannot be set as a sound; the toast names the kind, here the ringtone.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(forward());
        // No service was started, and the default ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
