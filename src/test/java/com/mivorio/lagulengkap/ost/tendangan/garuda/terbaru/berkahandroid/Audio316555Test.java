/*
 * Drives the launcher-started track screen through Robolectric against an AudioService that setUp
 * binds. It checks list expansion and saving, playback controls, stored play modes, the options
 * menu, track-info dialogs and the ringtone, notification and alarm actions. Each screen action is
 * followed by pump, which hands the intents the screen started to the service and playlist
 * manager. SetRingtoneService intents are kept back until runRingtoneService runs them. An
 * in-process HTTP server answers every request, and the fields servedPath, servedBody and hits are
 * shared between the server's handler and the tests. ManagedDialogs routes Activity's
 * managed-dialog calls to the real framework code.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.ScreenFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio316555 as the launcher starts it, bound to a real AudioService: its rows (its .m3u entry
 * expanded by its playlist manager), player controls, options menu, track info (assets, remote tags
 * and live status over a local server) and sounds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio316555Test.ManagedDialogs.class)
public class Audio316555Test {
    /**
     * Robolectric's ShadowActivity keeps dialogs of its own: a re-shown dialog is not prepared
     * again and nothing is saved with the state. These let Activity's managed dialogs run as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity this shadow is attached to; every override passes its call on to this
         * instance.
         */
        @RealObject
        private Activity real;

        /**
         * Each override calls the real Activity method through the reflector. A dialog shown again
         * is therefore prepared again, and managed dialogs are saved and restored with the
         * instance state.
         */
        @Implementation
        protected void showDialog(int id) {
            reflector(ActivityDialogs.class, real).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    public interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Package prefix used to build the preference file name, the playlist broadcast actions and
     * the string lookups by name.
     */
    private static final String P = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    /**
     * Data source of row 2. MediaPlayer errors are registered against it, and its tags are fetched
     * through the local server.
     */
    private static final String REMOTE = "http://audio.example.com/Audio316555/track3.mp3";
    /**
     * Context-menu group ids passed to contextMenu. The storage permission check also uses the
     * sound types RINGTONE, NOTIFICATION and ALARM as request codes.
     */
    private static final int TRACK_INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private Application app;
    private AudioService service;
    private ActivityController<Audio316555> controller;
    private Audio316555 screen;
    /**
     * Every intent pump has forwarded, in order. runRingtoneService removes the SetRingtoneService
     * ones as it runs them.
     */
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    /**
     * Count of requests that matched servedPath. It is written by the server's handler and read by
     * the tests after the lookup returns.
     */
    private int hits;
    private String servedPath;
    private byte[] servedBody;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        service = ScreenFixture.bindAudioService(app);
        // The current playlist is static, so it is cleared here; otherwise one test's expanded
        // playlist would carry into the next.
        Audio316555_PlaylistManager.setCurrentPlaylist(null);
        // A path ending in .m3u always gets the fixture playlist and is never counted. For
        // example, with servedPath "/" every other path counts as a hit and gets servedBody, while
        // with no servedPath the body is null.
        server = ScreenFixture.serve("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean served = servedPath != null && path.startsWith(servedPath) && !path.endsWith(".m3u");
            hits += served ? 1 : 0;
            ScreenFixture.answer(exchange, path.endsWith(".m3u") ? ScreenFixture.M3U : served ? servedBody : null);
        });
        open();
    }

    @After
    public void tearDown() {
        // The default ProxySelector is process-wide, so it is reset before the server stops.
        // Otherwise later tests would still route HTTP through it.
        ProxySelector.setDefault(null);
        server.stop(0);
    }

    private void open() {
        open(0);
    }

    /** Starts the screen from its launcher intent; a listHeight above 0 gives its list that height. */
    private void open(int listHeight) {
        // Only create() runs here, so the list height can be set before start, resume and visible
        // lay the rows out.
        controller = Robolectric.buildActivity(Audio316555.class, ScreenFixture.launcher(app, Audio316555.class)).create();
        screen = controller.get();
        if (listHeight > 0) {
            screen.findViewById(R.id.recycler).setLayoutParams(new LinearLayout.LayoutParams(-1, listHeight));
        }
        // visible() attaches the window so rows get measured and findViewByPosition can return
        // them; pump then delivers the service intents from startup.
        controller.start().postCreate(null).resume().visible();
        pump();
    }

    /** Hands the intents the screen starts for AudioService and its playlist manager to them; keeps all in started. */
    private void pump() {
        // Intents for SetRingtoneService are recorded but not run. This lets tests check that
        // nothing was started, or run them later with runRingtoneService.
        ScreenFixture.forward(app, i -> {
            started.add(i);
            if (!SetRingtoneService.class.getName().equals(i.getComponent().getClassName())) {
                ScreenFixture.run(i, service);
            }
        });
    }

    private void idleFor(long ms) {
        // The main looper is paused, so time moves only here; for example, idleFor(3500) runs
        // every posted update due within 3.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    private View row(int i) {
        // findViewByPosition returns null for a row that is not laid out, so callers must ask only
        // for visible rows.
        return ((LinearLayoutManager) ScreenFixture.list(screen).getLayoutManager()).findViewByPosition(i);
    }

    private String text(int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private Menu optionsMenu() {
        // getOptionsMenu returns the menu built at creation. onPrepareOptionsMenu is called by
        // hand so checked states reflect the modes stored since then.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        pump();
    }

    /** Long press on row i, as the adapter wires it, then the entry of the given group. */
    private boolean contextMenu(int i, int group) {
        // A null item means the row offers no entry for that group; false lets the caller assert
        // the entry exists.
        MenuItem item = ScreenFixture.contextEntry(screen, row(i), group);
        if (item == null) {
            return false;
        }
        screen.onContextItemSelected(item);
        pump();
        return true;
    }

    private SharedPreferences modes() {
        // Mode 0 is MODE_PRIVATE. This file holds the PLAYLIST_MODE and REPEAT_MODE strings the
        // screen writes.
        return app.getSharedPreferences(P + ".AudioActivity", 0);
    }

    private static PorterDuffColorFilter tint(int color) {
        // PorterDuffColorFilter equality compares colour and mode, so assertEquals can match a
        // view's filter against a newly built one.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // ---- the track list ----

    @Test
    public void listsTracksOfItsArrays_andKeepsListPositionAcrossPauseAndReopen() {
        String[] titles = app.getResources().getStringArray(R.array.Audio316555_track_titles);
        // The fifth array entry is the .m3u entry, and the list shows the title of the track it
        // expands to.
        titles[4] = "Garuda Lagu 5";
        RecyclerView recycler = ScreenFixture.list(screen);
        // With the default height every row fits, so the child count equals the array length.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }

        // A list one row high, scrolled to the third row, reopens on the third row.
        int rowHeight = row(0).getHeight();
        // A list exactly one row high makes the scrolled-to row the first completely visible one.
        // With rowHeight at 50 and a scroll to 2, row 2 fills the list.
        recycler.setLayoutParams(new LinearLayout.LayoutParams(-1, rowHeight));
        recycler.scrollToPosition(2);
        idleFor(100);
        // The reopened screen gets no saved instance state, so the scroll position has to survive
        // outside the destroyed activity.
        controller.pause().stop().destroy();
        open(rowHeight);
        LinearLayoutManager reopened = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(2, reopened.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    // 360dp wide: room for Refresh beside Share, which the screen keeps in the action bar.
    @Config(qualifiers = "w360dp")
    public void listIsExpandedAndSavedByItsManager_loadedOnTheNextStart_andRefreshExpandsItWithTheSpinner() {
        assertEquals("Garuda Lagu 5", ((TextView) row(4).findViewById(R.id.track_row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio316555_playlist.json").exists());
        controller.pause().stop().destroy();
        pump();
        // The broadcast log is cleared so get(0) is the first broadcast of the new screen, and it
        // must be the load, not a fresh expansion.
        shadowOf(app).clearBroadcastIntents();
        open();
        assertEquals(P + ".Audio316555.PlaylistManager.broadcast.PLAYLIST_LOADED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Garuda Lagu 5", ((TextView) row(4).findViewById(R.id.track_row_title)).getText().toString());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(app).clearBroadcastIntents();
        // Clicking Refresh shows a spinner in the item's action view inside the action bar, which
        // the w360dp width leaves room for.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView().getParent() instanceof ActionMenuView);
        pump();
        // After pump the expansion has finished, and the screen removes the action view again.
        assertNull(refresh.getActionView());
        assertEquals(P + ".Audio316555.PlaylistManager.broadcast.PLAYLIST_EXPANDED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio316555_PlaylistManager.readStatus(app));
    }

    // ---- playback ----

    @Test
    public void tappingRowPlaysThatTrack() {
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Berkah Malam 2", service.getNowPlayingText());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Berkah Malam 2", text(R.id.track_title));
        // Total time is shown as m:ss; a 10000 ms track reads "0:10".
        assertEquals("0:10", text(R.id.time_total));

        idleFor(3500);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar is in milliseconds. After 3500 ms of looper time progress is at least 3000,
        // and the label drops the spare 500 ms, showing "0:03".
        assertEquals(10000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void playPausePrevNextSeekAndStopFromMenu() {
        row(0).performClick();
        pump();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Berkah Malam 2", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Berkah Malam 1", service.getNowPlayingText());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true copies a user drag. Seeking to 6000 ms
        // moves the service and shows "0:06".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        pump();
        assertEquals(6000, service.getCurrentPosition());
        assertEquals("0:06", text(R.id.time_current));

        select(R.id.stop);
        // Stop from the menu goes through an intent to the service, so the last forwarded intent
        // carries the service's stop action.
        assertEquals(service.getStopAction(), started.get(started.size() - 1).getAction());
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetModeWithToastIconAndPreference() {
        row(0).performClick();
        pump();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertSame(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // While shuffle is on, its indicator takes the light contrast tint; turning shuffle off
        // replaces that filter.
        assertEquals(tint(0xDFFFFFFF), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertFalse(tint(0xDFFFFFFF).equals(shuffle.getColorFilter()));

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat starts at OFF, and each tap moves to the next mode in the order ONE_TRACK,
        // ALL_TRACKS, OFF. ALL_TRACKS and OFF both use the plain repeat icon, and only ONE_TRACK
        // uses the repeat-one icon.
        String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int k = 0; k < 3; k++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(app.getResources().getIdentifier(toasts[k], "string", P)), ShadowToast.getTextOfLatestToast());
            assertSame(cycle[k], service.getRepeatMode());
            assertEquals(cycle[k].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(icons[k], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void playbackErrorReachesTheTitle() {
        // The shadow player throws this IOException when given the remote source, so playing row 2
        // fails at once. The service then stops, and the failure is shown in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException());
        row(2).performClick();
        pump();
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play, "Berkah Malam 3"), text(R.id.track_title));
    }

    // ---- options menu and colours ----

    @Test
    public void shareSendsListeningToCurrentTrackOrAppTitle() {
        select(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // With no current track, the share text names the app itself.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), send.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        pump();
        select(R.id.share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Berkah Malam 2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackToast_andSubmenusCheckAndSetTheStoredMode() {
        select(R.id.goto_current_track);
        // Going to the current track with nothing played only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        Menu menu = optionsMenu();
        // On a fresh start, with nothing stored, the submenus check shuffle off and repeat off.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        select(R.id.repeat_mode_single);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertSame(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void controlsTintedFromTheTheme() {
        // ToolbarTheme's colorPrimary is dark, so the controls take the light contrast colour.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            assertEquals(tint(0xDFFFFFFF), ((ImageView) screen.findViewById(id)).getColorFilter());
        }
        assertEquals(0xDFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        // The repeat indicator's expected tint is worked out with the same ThemeUtils helper from
        // the theme colour and the contrast colour, not written as a literal.
        int secondary = ThemeUtils.getSecondaryColor(0xFF1565C0, 0xDFFFFFFF);
        assertEquals(tint(secondary), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    // ---- track info ----

    /**
     * Serves the paths under path with body from the server on 127.0.0.1 (every HTTP request goes there); a null body
     * drops the connection unanswered.
     */
    private void serve(String path, byte[] body) {
        // The server handler reads these on its own thread, so they are set before the lookup is
        // started.
        servedPath = path;
        servedBody = body;
    }

    /** Selects "track info" on row i; the lookup runs inline and dialog 2 is returned. */
    private Dialog trackInfo(int i) {
        // AsyncTask work is made to run inline, so the whole lookup, including any HTTP request,
        // finishes before contextMenu returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Resetting makes getLatestDialog return null when the lookup shows no dialog, which the
        // unreachable-stream case depends on.
        ShadowDialog.reset();
        assertTrue(contextMenu(i, TRACK_INFO));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAssetShowsItsTagsAndDescription_andSurvivesRecreation() {
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Berkah Malam 1", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
        assertEquals("Berkah Malam", field(dialog, R.id.album_text));
        assertEquals("2017", field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("First track", field(dialog, R.id.description_text));

        // recreate saves the instance state and builds a new activity. Through ManagedDialogs, the
        // managed dialog is saved, restored and prepared again with the same fields.
        controller.recreate();
        screen = controller.get();

        // The new screen binds and starts its intents again, and the restored dialog is shown as
        // those are handled.
        pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("Berkah Malam 1", field(restored, R.id.title_text));
        assertEquals("Mivorio", field(restored, R.id.artist_text));
        assertEquals("2017", field(restored, R.id.year_text));
        assertEquals("First track", field(restored, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
        // The service holds the screen's own playlist once bound.
        service.getPlaylist().getItem(1).uri = "missing.mp3";
        // The asset cannot be opened, so no tags are read; the title and description still come
        // from the screen's own arrays.
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Berkah Malam 2", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("Second track", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfRemoteFileShowsTagsReadOverHttp() throws IOException {
        serve("/Audio316555/track3.mp3", id3("Remote Artist", "Remote Album", "2020"));
        Dialog dialog = trackInfo(2);
        // Exactly one request reaches the file, so the tags are read over a single connection.
        assertEquals(1, hits);
        assertEquals("Berkah Malam 3", field(dialog, R.id.title_text));
        assertEquals("Remote Artist", field(dialog, R.id.artist_text));
        assertEquals("Remote Album", field(dialog, R.id.album_text));
        assertEquals("2020", field(dialog, R.id.year_text));
        assertEquals("Third track, downloaded from the web", field(dialog, R.id.description_text));
    }

    /** An ID3v2.3 tag with artist, album and year frames. */
    private static byte[] id3(String... values) {
        java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
        String[] ids = {"TPE1", "TALB", "TYER"};
        for (int k = 0; k < 3; k++) {
            // The frame size counts the text plus the leading encoding byte 0; "2020" gives size
            // 5. Values must be ASCII, because length() counts chars, not bytes.
            int size = values[k].length() + 1;
            frames.writeBytes(ids[k].getBytes());
            // These bytes are three high size bytes of zero, then the size, then two flag bytes of
            // zero, then the encoding byte. Only the low size byte is set, so each value must stay
            // under 255 bytes.
            frames.writeBytes(new byte[]{0, 0, 0, (byte) size, 0, 0, 0});
            frames.writeBytes(values[k].getBytes());
        }
        java.io.ByteArrayOutputStream tag = new java.io.ByteArrayOutputStream();
        // The tag header is "ID3", major version 3, revision 0, flags 0, then a four-byte
        // synchsafe size with only the last byte set. That holds only while the frames total under
        // 128 bytes; the three values used come to 24 + 23 + 15 = 62.
        tag.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        tag.writeBytes(frames.toByteArray());
        return tag.toByteArray();
    }

    @Test
    public void trackInfoOfLiveStreamShowsServerStatus() throws IOException {
        // Reading the asserts, the fields are current listeners 12, status 1 shown as online, peak
        // 40, max 100, unique 30 and bitrate 128. Everything after the sixth comma is the song
        // title, so "Night Song, live" keeps its own comma.
        serve("/7.html", "<html><body>12,1,40,100,30,128,Night Song, live</body></html>".getBytes());
        Dialog dialog = trackInfo(3);
        // The screen joins the lines with the platform separator, so the expected text is built
        // the same way.
        String sep = System.getProperty("line.separator");
        assertEquals("Berkah Malam Live" + sep + sep + "Night Song, live", field(dialog, R.id.title_text));
        assertEquals("Status: online" + sep + "Listeners: 12 (30 unique)" + sep + "Peak listeners: 40" + sep
                + "Max listeners: 100" + sep + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("Live radio stream", field(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamAnsweringWithoutStatusIsRecordedAndNotAskedAgain() throws IOException {
        // Every path gets a page with no status line. The screen records the stream's address in
        // lastBadHtml, and a second lookup uses that record and sends no request, so hits stays 1.
        serve("/", "<html>Welcome</html>".getBytes());
        Dialog dialog = trackInfo(3);
        assertEquals(1, hits);
        assertEquals("http://stream.example.com:8000/Audio316555", screen.lastBadHtml);
        assertEquals("Berkah Malam Live", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("Live radio stream", field(dialog, R.id.description_text));

        dialog = trackInfo(3);
        assertEquals(1, hits);
        assertEquals("Berkah Malam Live", field(dialog, R.id.title_text));
    }

    @Test
    public void unreachableLiveStreamShowsErrorToast() throws IOException {
        // A null body drops each connection unanswered. More than one request may be made, so only
        // hits > 0 is checked.
        serve("/", null);
        Dialog dialog = trackInfo(3);
        assertTrue(hits > 0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Because of the reset in trackInfo, dialog is null when none was shown at all.
        assertFalse(dialog != null && dialog.isShowing());
        // Nothing was read, so the stream is not recorded as answering without status, and a later
        // lookup will try again.
        assertNull(screen.lastBadHtml);
    }

    // ---- ringtone, notification and alarm sounds ----

    private void grantStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void allowWriteSettings(boolean allowed) {
        // This sets the app-op for system-settings writes for this uid and package. MODE_ERRORED
        // is the denied state the screen must detect before starting the service.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** The SetRingtoneService intents the screen started, each run through the service to its broadcast. */
    private int runRingtoneService() throws Exception {
        int runs = 0;
        // The loop runs over a copy because matching intents are removed from started inside it.
        for (Intent intent : new ArrayList<>(started)) {
            if (!SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            started.remove(intent);
            int before = shadowOf(app).getBroadcastIntents().size();
            // The service is built fresh and given the intent directly, since pump never forwards
            // these.
            Robolectric.buildService(SetRingtoneService.class).create().get().onStartCommand(intent, 0, 1);
            // The loop waits up to 500 rounds of 10 ms, about 5 s, for a new broadcast, idling the
            // main looper between sleeps so the service can finish. A timeout still counts as a
            // run, and the asserts that follow catch it.
            for (int k = 0; k < 500 && shadowOf(app).getBroadcastIntents().size() == before; k++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            runs++;
        }
        return runs;
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open("Audio316555/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmEachMakeTheTrackTheDefault() throws Exception {
        grantStorage();
        allowWriteSettings(true);
        // Each entry is a context group, a RingtoneManager type and a row. The default sound must
        // hold the bytes of that row's asset, for example notification on row 1 against
        // track2.mp3.
        int[][] entries = {{RINGTONE, RingtoneManager.TYPE_RINGTONE, 0}, {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, 1},
                {ALARM, RingtoneManager.TYPE_ALARM, 0}};
        for (int[] entry : entries) {
            assertTrue(contextMenu(entry[2], entry[0]));
            assertEquals(1, runRingtoneService());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, entry[1]);
            assertNotNull(sound);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertTrue(java.util.Arrays.equals(asset("track" + (entry[2] + 1) + ".mp3"), in.readAllBytes()));
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirst() throws Exception {
        grantStorage();
        allowWriteSettings(false);
        assertTrue(contextMenu(1, NOTIFICATION));
        // Writing settings is not allowed, so the screen asks first with an alert dialog and
        // starts no service until that is answered.
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        assertEquals(0, runRingtoneService());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // The positive button opens the system write-settings screen for a result. Delivering
        // RESULT_OK after the app-op is allowed lets the pending sound be set.
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        pump();
        assertEquals(1, runRingtoneService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void deniedOrCancelledWriteSettingsRequestIsDropped() throws Exception {
        grantStorage();
        allowWriteSettings(false);
        assertTrue(contextMenu(0, ALARM));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        // pendingRequestCode and pendingTrackIndex use -1 for "nothing pending"; declining clears
        // both.
        assertEquals(-1, screen.pendingRequestCode);
        assertEquals(-1, screen.pendingTrackIndex);
        assertTrue(contextMenu(0, ALARM));
        // While the question is open, the pending request code equals the chosen sound type.
        assertEquals(ALARM, screen.pendingRequestCode);
        // A cancel, such as back or an outside tap, clears the pending request just as the
        // negative button does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        pump();
        assertEquals(-1, screen.pendingRequestCode);
        assertEquals(-1, screen.pendingTrackIndex);
        assertEquals(0, runRingtoneService());
    }

    /** Answers the framework's pending permission request as its dialog would. */
    private void answerPermissionRequest(String[] permissions, int result) {
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        // The result carries the framework's permission-request extras: the names and one result
        // for each name.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted before the result is delivered, so a permission check made
            // while handling the result agrees with it.
            shadowOf(app).grantPermissions(permissions);
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        pump();
    }

    @Test
    public void storagePermissionIsAskedWithTheSoundTypeAsRequestCode() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertTrue(contextMenu(1, NOTIFICATION));
        // The request code is the sound type, which is how the result handler knows which sound to
        // set once storage is granted.
        assertEquals(NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        answerPermissionRequest(storage, PackageManager.PERMISSION_DENIED);
        // A denial clears the pending request, so a later grant would not set anything without a
        // new request.
        assertEquals(-1, screen.pendingRequestCode);
        assertEquals(0, runRingtoneService());

        assertTrue(contextMenu(1, NOTIFICATION));
        answerPermissionRequest(storage, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, runRingtoneService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamGivesItsToastAndNothingIsSet() throws Exception {
        grantStorage();
        allowWriteSettings(true);
        assertTrue(contextMenu(3, ALARM));
        // A live stream cannot become a sound. The toast names the sound type, here the alarm
        // sound, and no service is started.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, runRingtoneService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
