/*
 * Robolectric tests for the Audio313913 screen. Each test starts the screen from its launcher
 * intent against a local .m3u server and hands the intents it sent to the playlist manager's
 * onHandleIntent. It then checks the list rows, the saved playlist file, the refresh spinner and
 * the track-info dialog. Track info is reached through a row's context entry in group 6. For the
 * live-stream row, /7.html is fetched from a second local server, whose hit count shows whether
 * the stream was asked again.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.ScreenFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.IOException;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio313913: its list through its playlist manager (the .m3u served from 127.0.0.1), and track info
 * through its own listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio313913Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio313913> controller;
    private HttpServer server;
    private HttpServer m3u;
    /**
     * Counts hits on the /7.html status server, so a test can prove that a second lookup never
     * reached it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Passed to serveMore, which counts the .m3u fetches: 1 after the first start, 2 after a
     * refresh.
     */
    private final AtomicInteger m3uRequests = new AtomicInteger();
    private Audio313913_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline on the calling thread, but their results are still posted to the
        // paused main looper, so trackInfo must idle it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        m3u = ScreenFixture.serveMore("Audio313913", "Garuda Terbaru", m3uRequests);
        manager = Robolectric.buildService(Audio313913_PlaylistManager.class).create().get();
        // Clears the static playlist so the screen cannot reuse one left by an earlier test and
        // must obtain its list through the manager.
        Audio313913_PlaylistManager.setCurrentPlaylist(null);
        start();
    }

    /** Starts the screen from its launcher entry; its manager handles what it is asked, as Android would run it. */
    private void start() {
        controller = Robolectric.buildActivity(Audio313913.class, ScreenFixture.launcher(app, Audio313913.class)).setup();
        // The screen only reaches the manager through intents; forwarding them here runs
        // onHandleIntent synchronously, so the rows exist before the test body runs.
        ScreenFixture.forward(app, manager::onHandleIntent);
    }

    @After
    public void tearDown() {
        // Clears the process-wide default proxy selector so routing to the local server does not
        // carry into later tests.
        ProxySelector.setDefault(null);
        m3u.stop(0);
        if (server != null) {
            server.stop(0);
        }
    }

    /** A local server answering /7.html with this page. */
    private void serveStatus(String page) throws IOException {
        server = ScreenFixture.serve("/7.html", exchange -> {
            requests.incrementAndGet();
            // ISO-8859-1 maps each character of the page to exactly one byte.
            ScreenFixture.answer(exchange, page.getBytes("ISO-8859-1"));
        });
    }

    private RecyclerView recycler() {
        return ScreenFixture.list(controller.get());
    }

    /** Long-presses row `index` and picks its "track info" entry (group 6). */
    private Dialog trackInfo(int index) {
        // Group 6 is the track-info entry; a null here means the row offered no such entry, and
        // the test fails at this point.
        MenuItem entry = ScreenFixture.contextEntry(controller.get(), recycler().getChildAt(index), 6);
        assertNotNull(entry);
        controller.get().onContextItemSelected(entry);
        // Idling delivers the inline task's posted result, so the latest dialog is the outcome of
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listIsExpandedAndSavedThenLoadedAndRefreshedByItsManager() {
        List<String> rows = Arrays.asList("Garuda Terbaru 1", "Garuda Terbaru 2", "Garuda Terbaru 3", "Garuda Terbaru Live",
                "Garuda Terbaru More A");
        // Five rows: three numbered tracks, the live stream, and a fifth that appears only once
        // the manager has expanded the served .m3u.
        assertEquals(rows, ScreenFixture.rows(controller.get()));
        assertTrue(app.getFileStreamPath("Audio313913_playlist.json").exists());

        // Next start: the saved file is loaded; the .m3u is not fetched again.
        controller.pause().stop().destroy();
        // Lets the manager handle whatever the closing screen sent before the next start.
        ScreenFixture.forward(app, manager::onHandleIntent);
        shadowOf(app).clearBroadcastIntents();
        // With the static playlist cleared, the second start must ask the manager, which loads the
        // saved JSON file.
        Audio313913_PlaylistManager.setCurrentPlaylist(null);
        start();
        // The first broadcast after clearing must be the load; an expansion would fetch the .m3u
        // again.
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getAction().endsWith(".Audio313913.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(rows, ScreenFixture.rows(controller.get()));
        // Still one fetch, which proves the rows came from the file.
        assertEquals(1, m3uRequests.get());

        // Refresh, in the action bar, spins while the manager expands the list again.
        MenuItem refresh = ScreenFixture.refreshItem(controller.get());
        // An action-bar button is required, because the spinner is shown as the item's action
        // view.
        assertTrue(((MenuItemImpl) refresh).requestsActionButton());
        controller.get().onOptionsItemSelected(refresh);
        // The action view exists only while the manager's reply is pending; forwarding the reply
        // removes it.
        assertNotNull(refresh.getActionView());
        ScreenFixture.forward(app, manager::onHandleIntent);
        assertNull(refresh.getActionView());
        assertEquals(2, m3uRequests.get());
        assertEquals(rows, ScreenFixture.rows(controller.get()));
    }

    @Test
    public void refreshThatCannotReadTheM3uStopsTheSpinnerAndKeepsTheList() throws Exception {
        MenuItem refresh = ScreenFixture.refreshItem(controller.get());
        // The socket accepts connections and hangs up, so the refresh fetch fails; the request is
        // forwarded inside the try so the socket is still open.
        try (ServerSocket socket = ScreenFixture.hangingUp()) {
            controller.get().onOptionsItemSelected(refresh);
            ScreenFixture.forward(app, manager::onHandleIntent);
        }
        assertNull(refresh.getActionView());
        // A failed refresh leaves the five rows already shown.
        assertEquals(5, ScreenFixture.rows(controller.get()).size());
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndSurvivesRecreation() {
        Dialog dialog = trackInfo(1);
        assertEquals("Garuda Terbaru 2", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
        assertEquals("Garuda Terbaru", field(dialog, R.id.album_text));
        assertEquals("2017", field(dialog, R.id.year_text));
        // An asset carries no server status, so that field stays empty.
        assertEquals(null, field(dialog, R.id.shoutcast_text));
        assertEquals("Second track", field(dialog, R.id.description_text));
        // pendingItem is null once the lookup has finished and its dialog is shown.
        assertEquals(null, controller.get().pendingItem);

        Audio313913 before = controller.get();
        controller.recreate();
        assertNotSame(before, controller.get());
        // Android shows the managed dialog again itself; Robolectric's shadow keeps none, so ask.
        controller.get().showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(true, dialog.isShowing());
        // Matching values show that the new instance rebuilt the dialog from the state it kept,
        // not from the old activity.
        assertEquals("Garuda Terbaru 2", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamTrackInfoShowsServerStatus() throws Exception {
        // Per the assertions below, the fields map as 7 listeners, 1 online, 20 peak, 50 max, 15
        // unique, 64 kbps, and everything after the sixth comma is the song.
        serveStatus("<html><body>7,1,20,50,15,64,Band - Song, Live</body></html>");
        Dialog dialog = trackInfo(3);
        // The song is appended to the item title after a blank line.
        assertEquals("Garuda Terbaru Live\n\nBand - Song, Live", field(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 7 (15 unique)\nPeak listeners: 20\nMax listeners: 50\nBitrate: 64 kbps",
                field(dialog, R.id.shoutcast_text));
        assertEquals(null, field(dialog, R.id.artist_text));
        assertEquals("Live radio stream", field(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        serveStatus("<html>Not a SHOUTcast server</html>");
        Dialog dialog = trackInfo(3);
        assertEquals("Garuda Terbaru Live", field(dialog, R.id.title_text));
        assertEquals(null, field(dialog, R.id.shoutcast_text));
        // lastErrorHtml holds the stream URL whose answer was not a status page.
        assertEquals("http://stream.example.com:8000/Audio313913", controller.get().lastErrorHtml);
        dialog.dismiss();

        dialog = trackInfo(3);
        assertEquals(true, dialog.isShowing());
        assertEquals("Garuda Terbaru Live", field(dialog, R.id.title_text));
        // Still one request: the second lookup showed the item without asking the server.
        assertEquals(1, requests.get());
    }

    @Test
    public void unreachableStreamShowsErrorToast() throws Exception {
        // The "server" hangs up on every connection. (A closed port would make the JDK fall back
        // from the proxy to a direct connection to the example host.)
        try (ServerSocket socket = ScreenFixture.hangingUp()) {
            // Only the progress dialog came up (Robolectric's removeDialog does not dismiss it).
            assertTrue(trackInfo(3) instanceof ProgressDialog);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
