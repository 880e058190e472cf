/*
 * Robolectric tests for the Audio314243 screen, driven as a user would drive it. Each test starts
 * the screen visible from its launcher intent, hands the manager the intents the screen sent, and
 * checks the rows, the saved playlist, the refresh animation and the track-info flow. Track info
 * is reached by long-pressing a row and clicking the first entry of the AlertDialog that appears.
 * The result is read from the latest dialog once the main looper is idle. The screen's fields
 * showingTrackInfo, pendingItem, infoTask and lastBadHtml are read directly to check what it keeps
 * between lookups.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.ScreenFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuItemImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio314243: its rows through its playlist manager (the .m3u served from 127.0.0.1), and track info
 * through its own listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio314243Test {
    /**
     * Captured before any test replaces it, so close() can put back exactly this selector.
     */
    private final ProxySelector defaultProxy = ProxySelector.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger m3uRequests = new AtomicInteger();
    private HttpServer m3u;
    private HttpServer server;
    private Audio314243_PlaylistManager manager;
    private ActivityController<Audio314243> controller;
    private Audio314243 activity;
    private RecyclerView recycler;

    @Before
    public void open() throws Exception {
        // Info tasks run inline; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        m3u = ScreenFixture.serveMore("Audio314243", "Tendangan Sore", m3uRequests);
        manager = Robolectric.buildService(Audio314243_PlaylistManager.class).create().get();
        Audio314243_PlaylistManager.setCurrentPlaylist(null);
        start();
    }

    /** Starts the screen from its launcher entry; its manager handles what it is asked, as Android would run it. */
    private void start() {
        // visible() attaches the window, which lets a row's performLongClick bring up the context
        // menu dialog.
        controller = Robolectric.buildActivity(Audio314243.class, ScreenFixture.launcher(app, Audio314243.class)).setup().visible();
        activity = controller.get();
        ScreenFixture.forward(app, manager::onHandleIntent);
        // Looked up on every start, because each start creates a new activity with its own list.
        recycler = ScreenFixture.list(activity);
    }

    @After
    public void close() {
        ProxySelector.setDefault(defaultProxy);
        m3u.stop(0);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Routes every HTTP request (the stream's host included) to a server on 127.0.0.1. */
    private void serveStatus(String body) throws Exception {
        // No request counter is kept here; the test that needs one proves "not asked again" by
        // stopping the server instead.
        server = ScreenFixture.serve("/7.html", exchange -> ScreenFixture.answer(exchange, body.getBytes("ISO-8859-1")));
    }

    /** Long-presses the row, picks "Track info" from its context menu, and lets the lookup finish. */
    private Dialog trackInfo(int row) {
        // performLongClick returns true only if a listener handled the press.
        assertTrue(recycler.getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that entry 0 is the track-info string before clicking it, so a reordered menu
        // fails here and not at a later assertion.
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                String.valueOf(menu.getListView().getAdapter().getItem(0)));
        shadowOf(menu).clickOnItem(0);
        // A second idle delivers the inline info task's posted result, which shows the info
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rowsAreExpandedAndSavedThenLoadedAndRefreshedByItsManager() {
        List<String> rows = Arrays.asList("Tendangan Sore 1", "Tendangan Sore 2", "Tendangan Sore 3", "Tendangan Sore Live",
                "Tendangan Sore More A");
        assertEquals(rows, ScreenFixture.rows(activity));
        // The manager saves the expanded list to this file; the next start loads from it.
        assertTrue(app.getFileStreamPath("Audio314243_playlist.json").exists());

        // Next start: the saved file is loaded; the .m3u is not fetched again.
        controller.pause().stop().destroy();
        ScreenFixture.forward(app, manager::onHandleIntent);
        shadowOf(app).clearBroadcastIntents();
        Audio314243_PlaylistManager.setCurrentPlaylist(null);
        start();
        // The first broadcast after clearing must be the load from the file, not an expansion.
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getAction().endsWith(".Audio314243.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(rows, ScreenFixture.rows(activity));
        // Still one fetch, which proves the second start never read the .m3u.
        assertEquals(1, m3uRequests.get());

        // Refresh, in the action bar, shows its animation while the manager expands the list again.
        MenuItem refresh = ScreenFixture.refreshItem(activity);
        assertTrue(((MenuItemImpl) refresh).requestsActionButton());
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        ScreenFixture.forward(app, manager::onHandleIntent);
        // The action view exists only while the manager is working; the forwarded reply removes
        // it, and the .m3u count rises to 2.
        assertNull(refresh.getActionView());
        assertEquals(2, m3uRequests.get());
        assertEquals(rows, ScreenFixture.rows(activity));
    }

    @Test
    public void assetTrackInfoShowsItsTags() {
        Dialog dialog = trackInfo(0);

        assertTrue(dialog.isShowing());
        assertEquals("Tendangan Sore 1", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
        assertEquals("Tendangan Sore", field(dialog, R.id.album_text));
        assertEquals("2017", field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("First track", field(dialog, R.id.description_text));
        // Dialog 3 is the progress dialog, and none remains once the lookup has succeeded.
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
        // A finished lookup leaves no pending item and no task to cancel.
        assertNull(activity.infoTask);
    }

    @Test
    public void liveStreamTrackInfoShowsServerStatus() throws Exception {
        serveStatus("<html><body>12,1,40,100,30,128,Band - Song, live</body></html>");

        Dialog dialog = trackInfo(3);

        assertTrue(dialog.isShowing());
        // The expected text is built with the JVM's line separator; with "\n" the title reads
        // "Tendangan Sore Live\n\nBand - Song, live".
        String nl = System.getProperty("line.separator");
        assertEquals("Tendangan Sore Live" + nl + nl + "Band - Song, live", field(dialog, R.id.title_text));
        // The fields map as 12 listeners, 30 unique, 40 peak, 100 max and 128 kbps; the text after
        // the sixth comma is the song.
        assertEquals("Status: online" + nl + "Listeners: 12 (30 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("Live radio stream", field(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        serveStatus("<html><h1>It works!</h1></html>");

        Dialog dialog = trackInfo(3);

        // The answer is kept as bad, and the dialog shows the item alone.
        assertEquals("http://stream.example.com:8000/Audio314243", activity.lastBadHtml);
        assertEquals("Tendangan Sore Live", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // With the server stopped, any new request would fail and raise the error toast. Nulling
        // the field keeps close() from stopping the server twice.
        server.stop(0);
        server = null;

        // The next lookup of that stream shows it at once, without asking the (now gone) server.
        dialog = trackInfo(3);
        assertTrue(dialog.isShowing());
        assertEquals("Tendangan Sore Live", field(dialog, R.id.title_text));
        // No toast: the second lookup made no request at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreachableStreamShowsTheErrorToast() throws Exception {
        // The "server" hangs up on every connection.
        Dialog dialog;
        try (ServerSocket socket = ScreenFixture.hangingUp()) {
            // The lookup runs inside the try, so the hanging-up socket is still open when the
            // request is made.
            dialog = trackInfo(3);
        }

        // A failed connection shows this toast instead of an info dialog.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog 3 is removed (Robolectric's removeDialog only forgets it) and dialog 2 never made.
        assertTrue(dialog instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        // The failure clears showingTrackInfo and is not recorded as a bad page, so a later lookup
        // will try the stream again.
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.lastBadHtml);
    }
}
