/*
 * Drives the Audio309315 screen end to end under Robolectric. setUp serves playlist and track
 * bodies from a local HttpServer by path, binds an AudioService and creates the playlist manager
 * and SetRingtoneService by hand. start() launches the screen, and drive() feeds each intent the
 * screen starts to whichever of those three services its component name picks. The services act
 * only inside drive(), so steps that should reach them are followed by it, and tests that skip it
 * check state before any service runs. Per-path request counts in hits prove what was fetched
 * once, twice or never.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.ScreenFixture.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio309315 as the app runs it: its expandable list comes through its playlist manager (the .m3u
 * and the remote items are served by a local server that stands in for the example hosts), it
 * plays through the bound AudioService, shows track info and sets sounds through SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio309315Test {
    /**
     * Package prefix that builds the manager's broadcast action names, the STATUS extra key, the
     * preferences file name and the package: URI the settings page is opened with.
     */
    private static final String P = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    /**
     * The live entry's stream URL; the screen records it in lastBadHtml when the stream server
     * answers with a page that is not a status line.
     */
    private static final String LIVE = "http://stream.example.com:8000/Audio309315";
    /**
     * Row titles in list order. Rows 0 and 1 are asset tracks, row 2 is a remote file, row 3 is
     * the live stream and row 4 is the one entry read from more.m3u. Every whole-list check
     * expects exactly these five.
     */
    private static final List<String> TITLES = Arrays.asList("Tendangan Pagi 1", "Tendangan Pagi 2",
            "Tendangan Pagi 3", "Tendangan Pagi Live", "Tendangan More A");

    /**
     * The Robolectric application shared by the services, the preference reads and the shadow
     * lookups of broadcasts, toasts and started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Bodies served by path; a path without a body gets its connection closed unanswered. */
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /**
     * Request count per path, filled by the server handler. A path never requested has no entry,
     * so hits.get on it returns null, not zero.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private AudioService audio;
    /**
     * Created through Robolectric but never started by the system; drive() calls its
     * onHandleIntent directly with the intents the screen sends it.
     */
    private Audio309315_PlaylistManager manager;
    private SetRingtoneService ringtones;
    private ActivityController<Audio309315> controller;
    private Audio309315 screen;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener in setUp, so a
     * test can raise an error on the player the service is using.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // Every data source reports a 10000 ms duration and no preparation delay. That is why the
        // total time reads 0:10 and a seek to 5000 ms stays inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // AsyncTasks run inline on the thread that executes them, so their work is finished when
        // the call that started it returns, before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Default body for the manager's remote playlist: one #EXTINF entry with the relative path
        // more1.mp3, which the first test sees resolved to an audio.example.com URL. Tests that
        // need more entries replace this body before start().
        pages.put("/Audio309315/more.m3u", "#EXTM3U\n#EXTINF:12,Tendangan More A\nmore1.mp3\n".getBytes());
        // One handler at the root sees every request path; only paths with a body in pages get an
        // answer.
        server = ScreenFixture.serve("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before answering, so requests for paths without a body, which get no answer,
            // still show in hits.
            hits.merge(path, 1, Integer::sum);
            ScreenFixture.answer(exchange, pages.get(path));
        });
        // Bound once per test; tests read playback state straight from this instance rather than
        // through the screen.
        audio = ScreenFixture.bindAudioService(app);
        manager = Robolectric.buildService(Audio309315_PlaylistManager.class).create().get();
        ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        // The current playlist is static and would otherwise carry over from an earlier test. The
        // first test clears it the same way before its second start.
        Audio309315_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Resets the JVM-wide default ProxySelector so nothing set while serving outlives this
        // test.
        ProxySelector.setDefault(null);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible before any service
        // has run; drive() then lets the manager deliver the list.
        controller = Robolectric.buildActivity(Audio309315.class, ScreenFixture.launcher(app, Audio309315.class)).setup();
        screen = controller.get();
        drive();
    }

    /** Hands the services the intents the screen started, as Android would, until none is left. */
    private void drive() {
        ScreenFixture.forward(app, i -> {
            // The target is chosen only by the end of the component's class name, so each intent
            // must carry an explicit component. Anything not for the manager or SetRingtoneService
            // goes to AudioService.
            String name = i.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                manager.onHandleIntent(i);
            } else if (name.endsWith(".SetRingtoneService")) {
                ringtones.onHandleIntent(i);
            } else {
                // Every command gets flags 0 and start id 1, so the service never sees redelivery
                // or distinct start ids.
                audio.onStartCommand(i, 0, 1);
            }
        });
    }

    private List<String> managerBroadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the manager's broadcasts, in the order they were sent since the last
            // clear.
            if (i.getAction().startsWith(P + ".Audio309315.PlaylistManager.broadcast.")) {
                // Keeps what follows the last dot, so an action ending in
                // broadcast.PLAYLIST_EXPANDED becomes PLAYLIST_EXPANDED.
                names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    private List<String> rows() {
        RecyclerView list = ScreenFixture.list(screen);
        List<String> rows = new ArrayList<>();
        // Reads only attached child views, so every row must be laid out for a whole-list
        // comparison to hold.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return rows;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and this
        // line would then throw, so tests touch only rows on screen.
        return ScreenFixture.list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row's context menu entry of the group. */
    private void contextItem(int position, int group) {
        // Group 6 opens track info. Groups 1, 2 and 3 set the ringtone, notification and alarm
        // sounds, as the sound tests show.
        MenuItem item = ScreenFixture.contextEntry(screen, row(position), group);
        assertNotNull("no context entry " + group, item);
        // onContextItemSelected must report the item as handled, or the test fails before any
        // service runs.
        assertTrue(screen.onContextItemSelected(item));
        drive();
    }

    private Menu optionsMenu() {
        // A fresh MenuBuilder on each call, so checked states come only from the screen's create
        // and prepare methods.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        // Selects the item from a new menu rather than the action bar; the first test uses the
        // real options menu when the action view has to sit in place.
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        drive();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        drive();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String prefs(String key) {
        // The screen's mode choices live in the AudioActivity preferences file; null means the key
        // was never written.
        return app.getSharedPreferences(P + ".AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    // ---- the list, through the manager ----

    @Test
    // 360dp wide: room for Refresh beside Share, which the screen keeps in the action bar.
    @Config(qualifiers = "w360dp")
    public void expandableListIsExpandedSavedThenLoadedByItsManager_andRefreshExpandsItWithTheSpinner() {
        // On a first start there is no saved file, so the manager reports PLAYLIST_NOT_LOADED with
        // status NOT_FOUND. It then expands the list with a single fetch of more.m3u and saves the
        // result to Audio309315_playlist.json.
        start();
        assertEquals(TITLES, rows());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals("NOT_FOUND", shadowOf(app).getBroadcastIntents().get(0).getStringExtra(P + ".PlaylistManager.extra.STATUS"));
        // Row 4's relative entry more1.mp3, resolved against the .m3u's own location.
        assertEquals("http://audio.example.com/Audio309315/more1.mp3", Audio309315_PlaylistManager.getCurrentPlaylist().getUri(4));
        assertTrue(app.getFileStreamPath("Audio309315_playlist.json").exists());
        assertEquals(1, (int) hits.get("/Audio309315/more.m3u"));

        // Next start: the saved, fresh file is loaded; nothing is fetched again.
        controller.pause().stop().destroy();
        // Delivers whatever the screen sent while being torn down before the broadcasts are
        // cleared, so none leak into the second start's list.
        drive();
        shadowOf(app).clearBroadcastIntents();
        // Without this, the playlist from the first start would still be set and the load from
        // file would not be exercised.
        Audio309315_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals("PLAYLIST_LOADED", managerBroadcasts().get(0));
        assertEquals(TITLES, rows());
        // Still one request: the list came from the saved file.
        assertEquals(1, (int) hits.get("/Audio309315/more.m3u"));

        // Refresh: its spinner stands in the action bar while the manager expands the list again.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(app).clearBroadcastIntents();
        // Clicked through the real menu and checked before drive(), while the manager has not yet
        // answered. The spinner is gone once the manager has expanded and saved the list again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView().getParent() instanceof ActionMenuView);
        drive();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        // The refresh fetched the .m3u again although the saved file was fresh.
        assertEquals(2, (int) hits.get("/Audio309315/more.m3u"));
        assertEquals(TITLES, rows());
    }

    @Test
    public void withShuffleOnNextAfterARefreshFollowsAShuffledOrder() {
        // Twenty relative entries take the place of the single one, so with the four rows before
        // them the list holds 24 tracks.
        StringBuilder m3u = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            m3u.append("more").append(i).append(".mp3\n");
        }
        pages.put("/Audio309315/more.m3u", m3u.toString().getBytes());
        start();
        // Shuffle is turned on before the refresh, and next is expected to follow a shuffled order
        // over the reloaded list.
        select(R.id.shuffle_mode_on);
        select(R.id.refresh);
        row(0).performClick();
        drive();
        List<String> inListOrder = new ArrayList<>();
        List<String> played = new ArrayList<>();
        // Records list order and play order side by side. 24 distinct URIs over 24 steps show
        // every track played exactly once, and the inequality shows the order was not the list's.
        for (int i = 0; i < 24; i++) {
            inListOrder.add(Audio309315_PlaylistManager.getCurrentPlaylist().getUri(i));
            played.add(audio.getCurrentItem().uri);
            click(R.id.next);
        }
        assertEquals(24, new HashSet<>(played).size());
        assertNotEquals(inListOrder, played);
    }

    @Test
    public void unreadableM3uStopsTheRefreshSpinnerAndKeepsTheList() {
        start();
        // With no bodies left, the refresh's request for more.m3u gets its connection closed.
        pages.clear();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Selected without drive() so the spinner is seen in place before the manager fails.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        drive();
        // ERROR is the last broadcast, and the rows still show the five titles loaded at start.
        assertEquals("ERROR", managerBroadcasts().get(managerBroadcasts().size() - 1));
        assertNull(refresh.getActionView());
        assertEquals(TITLES, rows());
    }

    private int firstFullyVisibleRow() {
        // Lets pending layout and scroll work on the main looper run before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /**
     * At 280dp high, scrolling to position 3 makes it the first whole row. After the screen is
     * destroyed and started again, the same row must be first.
     */
    @Test
    @Config(qualifiers = "h280dp")
    public void keepsListPositionAcrossPauseAndReopen() {
        start();
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(3);
        assertEquals(3, firstFullyVisibleRow());
        controller.pause().stop().destroy();
        // Lets the services handle anything sent while the screen was paused and destroyed before
        // the second start.
        drive();

        start();
        assertEquals(3, firstFullyVisibleRow());
    }

    // ---- options menu and theme ----

    @Test
    public void shareSendsListeningToTheCurrentTrackOrTheAppTitle() {
        start();
        // Before any track plays, the text falls back to the app title.
        select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Lagu Lengkap OST Tendangan Garuda", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 is an asset track, so only its title follows "Listening to".
        row(1).performClick();
        drive();
        select(R.id.share);
        assertEquals("Listening to Tendangan Pagi 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A remote track's URL goes after its text.
        row(2).performClick();
        drive();
        select(R.id.share);
        assertEquals("Listening to Tendangan Pagi 3 http://audio.example.com/Audio309315/track3.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopAndGoToCurrentTrackMenuItems() {
        start();
        row(0).performClick();
        drive();
        // After a stop the play button shows again, and going to the current track only gives the
        // toast.
        select(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatSubmenusCheckTheStoredModeAndSetIt() {
        start();
        // With no stored modes, the off items come checked.
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        // A new menu re-reads the stored modes, and the service holds the same ones.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertSame(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertSame(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void controlsAreTintedFromTheToolbarTheme() {
        start();
        // The expected colours are derived from the same colour value in both places. Active
        // controls and the title use its contrast colour; the shuffle indicator, off by default,
        // uses the secondary colour of the pair.
        int active = ThemeUtils.getContrastColor(0xFF1565C0);
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(active, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(ThemeUtils.getSecondaryColor(0xFF1565C0, active), PorterDuff.Mode.SRC_IN),
                ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    // ---- playback ----

    @Test
    public void tappingARowPlaysThatTrack() {
        start();
        row(1).performClick();
        drive();
        assertTrue(audio.isPlaying());
        assertEquals("Tendangan Pagi 2", audio.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Tendangan Pagi 2", text(R.id.track_title));
        // The 10000 ms reported by the media info provider in setUp.
        assertEquals("0:10", text(R.id.time_total));
        // Advances the main looper's clock by 3 s so the screen's progress updates run. The lower
        // bound of 2000 only requires the bar to have moved, not to match 3000 exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000);
        // The current time label must equal the bar's own value passed through TimeFormatter.
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndSeekControls() {
        start();
        row(0).performClick();
        drive();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Tendangan Pagi 2", audio.getCurrentItem().title);
        assertEquals("Tendangan Pagi 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tendangan Pagi 1", audio.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 5000 ms. That lies
        // inside the 10000 ms track and reads 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        drive();
        assertEquals(5000, audio.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void playAfterRefreshResumesThePausedTrackWhereItWas() {
        start();
        row(1).performClick();
        drive();
        // Lets the track play for 6 s before the pause, so a resume can be told apart from a
        // restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        click(R.id.pause);
        AudioItem paused = audio.getCurrentItem();
        select(R.id.refresh);
        // The refresh replaced the item objects, yet play must still continue the same track at or
        // after 6000 ms, so it cannot rely on object identity.
        assertNotSame(paused, audio.getPlaylist().getItem(1));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Tendangan Pagi 2", audio.getCurrentItem().title);
        assertTrue(audio.getCurrentPosition() >= 6000);
    }

    @Test
    public void nextAndPreviousOnlyMoveTheListWhenAnotherPlaylistPlays() {
        start();
        // The service now holds a different playlist, and this screen's next and prev must not
        // steer it.
        audio.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other").build());
        // Clicked without drive(); the null peek below proves no service intent was started at
        // all.
        for (int id : new int[]{R.id.next, R.id.next, R.id.prev}) {
            screen.findViewById(id).performClick();
        }
        assertNull(shadowOf(app).peekNextStartedService());
        // Only the list highlight moves, and the service stays stopped.
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsChangeTheModeWithToastIconAndPreference() {
        start();
        // Each shuffle click changes the mode in the preferences and in the service, and shows a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertSame(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The shuffle button takes the active tint while shuffle is on.
        int active = ThemeUtils.getContrastColor(0xFF1565C0);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // Each click moves repeat one step, from OFF through ONE_TRACK and ALL_TRACKS back to OFF.
        // Only ONE_TRACK uses the repeat-one drawable.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int k = 0; k < 3; k++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[k], prefs("REPEAT_MODE"));
            assertEquals(modes[k], audio.getRepeatMode().name());
            assertEquals(app.getString(toasts[k]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[k], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // The modes are kept for the next start.
        click(R.id.indicator_shuffle);
        // Shuffle was off after the second click, so this third click turns it on before teardown;
        // the next start's playlist must come back in SHUFFLE.
        controller.pause().stop().destroy();
        drive();
        start();
        assertSame(Playlist.ShuffleMode.SHUFFLE, Audio309315_PlaylistManager.getCurrentPlaylist().shuffleMode);
    }

    @Test
    public void aPlaybackErrorReachesTheTitle() {
        start();
        row(0).performClick();
        drive();
        // What value 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN; the shadow calls the error listener the
        // service set, and drive() delivers any intents that follow.
        player.invokeErrorListener(1, 0);
        drive();
        // The message names the failed track, and the play button returns.
        assertEquals("Unable to play Tendangan Pagi 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // ---- track info ----

    private Dialog infoDialog() {
        // The latest dialog must be showing and must be the info dialog, recognised by its
        // title_text view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.title_text));
        return dialog;
    }

    /**
     * Closes dialog 2 with its button. Robolectric's showDialog prepares a dialog only when it
     * creates it, so the closed dialog is also removed: the next one is prepared, as on Android.
     */
    private void closeInfo(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing must clear showingTrackInfo before the dialog is removed.
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    /**
     * Builds an ID3v2.3 tag with artist, album and year text frames, then four fixed bytes, for
     * the screen to read over HTTP.
     */
    private static byte[] id3(String artist, String album, String year) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] values = {{"TPE1", artist}, {"TALB", album}, {"TYER", year}};
        for (String[] frame : values) {
            // ISO-8859-1 gives one byte per character, so the text's byte count equals its length.
            byte[] text = frame[1].getBytes("ISO-8859-1");
            frames.write(frame[0].getBytes("ISO-8859-1"));
            // Four size bytes whose last holds text.length + 1, which counts the single encoding
            // byte that opens the frame body. Then come two flag bytes and that encoding byte of
            // 0. Text of 255 bytes or more would wrap in the cast.
            frames.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            frames.write(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag size is one byte after three zeros, and ID3v2 sizes use seven bits per byte, so
        // the frames must total under 128 bytes. Each frame takes 11 bytes plus its text; for
        // Garuda Band, Tendangan and 2009 that is 22 + 20 + 15 = 57.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        frames.writeTo(out);
        // Four fixed bytes after the tag, so the body does not end at the tag.
        out.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64});
        return out.toByteArray();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription_andSurvivesRecreation() {
        start();
        // Row 0 is an asset track, so its artist, album and year come from the asset's tags and
        // its description from the entry.
        contextItem(0, 6);
        Dialog dialog = infoDialog();
        assertEquals("Tendangan Pagi 1", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
        assertEquals("Tendangan Pagi", field(dialog, R.id.album_text));
        assertEquals("2017", field(dialog, R.id.year_text));
        // No server status for a track that is not a stream.
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("First track", field(dialog, R.id.description_text));

        // recreate() rebuilds the screen through saved state, and showingTrackInfo must survive
        // it.
        controller.recreate();
        screen = controller.get();
        drive();
        assertTrue(screen.showingTrackInfo);
        // Android re-shows managed dialogs from the saved state; Robolectric's ShadowActivity keeps
        // them out of that state, so the test shows dialog 2 again as the framework would.
        screen.showDialog(2);
        // A new Dialog object with the same values, so the recreated screen must fill the fields
        // again itself.
        Dialog restored = infoDialog();
        assertTrue(restored != dialog);
        assertEquals("Tendangan Pagi 1", field(restored, R.id.title_text));
        assertEquals("Mivorio", field(restored, R.id.artist_text));
        assertEquals("2017", field(restored, R.id.year_text));
        assertEquals("First track", field(restored, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileReadsItsTagsOverHttp() throws Exception {
        // Row 2's remote file is served with a tag, so its artist, album and year come from the
        // fetched bytes.
        pages.put("/Audio309315/track3.mp3", id3("Garuda Band", "Tendangan", "2009"));
        start();
        contextItem(2, 6);
        Dialog dialog = infoDialog();
        assertEquals("Tendangan Pagi 3", field(dialog, R.id.title_text));
        assertEquals("Garuda Band", field(dialog, R.id.artist_text));
        assertEquals("Tendangan", field(dialog, R.id.album_text));
        assertEquals("2009", field(dialog, R.id.year_text));
        assertEquals("Third track, downloaded from the web", field(dialog, R.id.description_text));
    }

    @Test
    public void withoutTagsOrAssetTheEntrysTitleAndDescriptionShow() {
        // A body with no ID3 tag, so the entry's title and description are all the dialog gets.
        pages.put("/Audio309315/more1.mp3", new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 0, 0, 0, 0});
        start();
        contextItem(4, 6);
        Dialog dialog = infoDialog();
        assertEquals("Tendangan More A", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertNull(field(dialog, R.id.year_text));
        assertEquals("More tracks from the web", field(dialog, R.id.description_text));
        // closeInfo removes dialog 2 so the next showDialog prepares it afresh.
        closeInfo(dialog);

        // Pointing row 1 at a name with no asset and no body leaves the dialog only the entry's
        // own title and description.
        Audio309315_PlaylistManager.getCurrentPlaylist().getItem(1).uri = "missing.mp3";
        contextItem(1, 6);
        dialog = infoDialog();
        assertEquals("Tendangan Pagi 2", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("Second track", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        // The stream server's status page. Traced through the asserts below: 12 and 30 fill the
        // current listeners line, 1 gives the online status, 40 is peak, 100 maximum and 128
        // bitrate. The trailing text joins the title after a blank line.
        pages.put("/7.html", "<html><body>12,1,40,100,30,128,Band - Song</body></html>".getBytes("ISO-8859-1"));
        start();
        contextItem(3, 6);
        Dialog dialog = infoDialog();
        // Dialog lines are joined with the platform line separator, so the expected text is built
        // with it too.
        String nl = System.getProperty("line.separator");
        assertEquals("Tendangan Pagi Live" + nl + nl + "Band - Song", field(dialog, R.id.title_text));
        String[] status = field(dialog, R.id.shoutcast_text).split(nl);
        assertEquals(app.getString(R.string.metadata_status_online), status[0]);
        assertEquals(app.getString(R.string.metadata_current_listeners, 12, 30), status[1]);
        assertEquals(app.getString(R.string.metadata_peak_listeners, 40), status[2]);
        assertEquals(app.getString(R.string.metadata_max_listeners, 100), status[3]);
        assertEquals(app.getString(R.string.metadata_bitrate, 128), status[4]);
        assertEquals("Live radio stream", field(dialog, R.id.description_text));
    }

    @Test
    public void aNonStatusAnswerRecordsTheUrlAndIsNotFetchedAgain() throws Exception {
        // A body that is not a status line: the screen records the stream URL, shows the dialog
        // without status and does not ask again.
        pages.put("/7.html", "<html><h1>It works!</h1></html>".getBytes("ISO-8859-1"));
        start();
        contextItem(3, 6);
        assertEquals(LIVE, screen.lastBadHtml);
        Dialog dialog = infoDialog();
        assertEquals("Tendangan Pagi Live", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("Live radio stream", field(dialog, R.id.description_text));
        closeInfo(dialog);

        contextItem(3, 6);
        // Still one request after the second opening: the recorded URL skips the fetch.
        assertEquals(1, (int) hits.get("/7.html"));
        assertEquals("Tendangan Pagi Live", field(infoDialog(), R.id.title_text));
    }

    @Test
    public void anUnreachableStreamServerShowsTheErrorToast() {
        start();
        // No /7.html body, so the connection closes unanswered and the screen shows the error
        // toast instead of track info.
        contextItem(3, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        // Only one dialog is shown in the whole run. lastBadHtml stays null because no page
        // arrived, unlike the non-status case.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(screen.lastBadHtml);
    }

    // ---- ringtone, notification and alarm sounds ----

    private byte[] defaultSound(int type) throws IOException {
        // Null when no default sound of that type was ever written, which tests use to prove
        // nothing was set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] asset(String name) throws IOException {
        // Expected sound bytes are read straight from the Audio309315/ folder of the app's assets.
        try (InputStream in = app.getAssets().open("Audio309315/" + name)) {
            return in.readAllBytes();
        }
    }

    private void canWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app-op for this uid and package. The tests below show that
        // MODE_ERRORED makes the screen ask before setting a sound.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void withPermissionsEachEntrySetsTheTrackAsDefaultSoundOfItsKind() throws Exception {
        // Storage is mounted and the storage permission granted, so each entry sets its sound with
        // no question asked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Groups 1, 2 and 3 set ringtone, notification and alarm. Row 0 is track1.mp3 and row 1 is
        // track2.mp3, and each later entry leaves the earlier sounds as they were.
        contextItem(0, 1);
        contextItem(1, 2);
        contextItem(0, 3);
        assertArrayEquals(asset("track1.mp3"), defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(asset("track2.mp3"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(asset("track1.mp3"), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirstThenForStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        start();
        // Alarm from row 1 with write settings blocked: a question comes first, and its positive
        // button opens the manage-write-settings page for this package.
        contextItem(1, 3);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + P, settings.getDataString());

        canWriteSettings(true);
        // The settings page returns OK with the op now allowed. The alarm stays unset because the
        // storage permission is asked next, and only its grant below sets track2.mp3.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        drive();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertArrayEquals(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        drive();
        assertArrayEquals(asset("track2.mp3"), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDenialOrCancelClearsThePendingRequest() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        start();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Back from the settings page without the grant: a later grant finds nothing pending.
        contextItem(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings result first comes back cancelled, which drops the pending request; the
        // later OK with the same code then requests no permission.
        shadowOf(Looper.getMainLooper()).idle();
        int settings = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        screen.onActivityResult(settings, Activity.RESULT_CANCELED, null);
        canWriteSettings(true);
        screen.onActivityResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // The question cancelled.
        canWriteSettings(false);
        contextItem(0, 2);
        // Cancelling the question also drops the request, so a stray OK result with the old code
        // starts nothing.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        canWriteSettings(true);
        screen.onActivityResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Storage denied: nothing is set, and a later grant answer finds nothing pending.
        contextItem(0, 2);
        // With write settings allowed, storage is asked directly. The denial drops the request, so
        // the grant that follows with the same code sets nothing.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, storage, new int[]{PackageManager.PERMISSION_DENIED});
        screen.onRequestPermissionsResult(code, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        drive();
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamGivesItsToastAndNothingIsSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Row 3 is the live stream: the toast names the notification sound kind, and nothing is
        // written.
        contextItem(3, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }
}

