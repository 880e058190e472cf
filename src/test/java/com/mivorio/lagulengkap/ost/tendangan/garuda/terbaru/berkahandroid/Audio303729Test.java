/*
 * Drives the Audio303729 screen under Robolectric with its playlist manager created as a plain
 * service object; ScreenFixture.forward hands each service intent the app started to
 * manager.onHandleIntent. A local HttpServer answers the .m3u request and counts requests, which
 * tells a fresh fetch apart from a load of the saved playlist. AsyncTasks run inline, so a lookup
 * is finished once the main looper idles.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.ScreenFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio303729: its list through its playlist manager (the .m3u served from 127.0.0.1), and track info
 * through its Audio303729TrackInfo listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303729Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts .m3u fetches: the first start makes one, a restart that loads the saved file adds
     * none, and a refresh adds one.
     */
    private final AtomicInteger m3uRequests = new AtomicInteger();
    private HttpServer m3u;
    private Audio303729_PlaylistManager manager;
    private ActivityController<Audio303729> controller;
    private Audio303729 activity;
    private RecyclerView recycler;

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask runs on the calling thread as soon as it is executed, so lookups need no
        // waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        m3u = ScreenFixture.serveMore("Audio303729", "Ost Pilihan", m3uRequests);
        manager = Robolectric.buildService(Audio303729_PlaylistManager.class).create().get();
        // The current playlist is static, so it is cleared to make each start fetch or load the
        // list rather than reuse one kept in memory.
        Audio303729_PlaylistManager.setCurrentPlaylist(null);
        start();
    }

    /** Starts the screen from its launcher entry; its manager handles what it is asked, as Android would run it. */
    private void start() {
        // setup takes the screen through create, start and resume; forward then runs the manager
        // on the intents those steps started, and only after that are the rows in the list.
        controller = Robolectric.buildActivity(Audio303729.class, ScreenFixture.launcher(app, Audio303729.class)).setup();
        activity = controller.get();
        ScreenFixture.forward(app, manager::onHandleIntent);
        recycler = ScreenFixture.list(activity);
    }

    @After
    public void tearDown() {
        // Resets the process-wide ProxySelector so a selector set during this test does not reach
        // the next one.
        ProxySelector.setDefault(null);
        m3u.stop(0);
    }

    /** Long-presses row `index` and picks its "track info" entry (group 6). */
    private void trackInfo(int index) {
        MenuItem entry = ScreenFixture.contextEntry(activity, recycler.getChildAt(index), 6);
        assertNotNull(entry);
        activity.onContextItemSelected(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listIsExpandedAndSavedThenLoadedAndRefreshedByItsManager() {
        List<String> rows = Arrays.asList("Ost Pilihan 1", "Ost Pilihan 2", "Ost Pilihan 3", "Ost Pilihan Live", "Ost Pilihan More A");
        assertEquals(rows, ScreenFixture.rows(activity));
        assertTrue(app.getFileStreamPath("Audio303729_playlist.json").exists());

        // Next start: the saved file is loaded; the .m3u is not fetched again.
        controller.pause().stop().destroy();
        // Runs anything the stopping screen started, then clears recorded broadcasts so the first
        // one recorded belongs to the next start.
        ScreenFixture.forward(app, manager::onHandleIntent);
        shadowOf(app).clearBroadcastIntents();
        Audio303729_PlaylistManager.setCurrentPlaylist(null);
        start();
        // The first broadcast of the restart is PLAYLIST_LOADED, and the request count still at 1
        // shows the .m3u was not fetched again.
        assertEquals(Audio303729_PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(rows, ScreenFixture.rows(activity));
        assertEquals(1, m3uRequests.get());

        // Refresh, in the action bar, spins while the manager expands the list again.
        MenuItem refresh = ScreenFixture.refreshItem(activity);
        // requestsActionButton shows that Refresh sits in the action bar, where its action view is
        // the spinner: set after the click, cleared once the manager has handled the refresh.
        assertTrue(((MenuItemImpl) refresh).requestsActionButton());
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        ScreenFixture.forward(app, manager::onHandleIntent);
        assertNull(refresh.getActionView());
        assertEquals(2, m3uRequests.get());
        assertEquals(rows, ScreenFixture.rows(activity));
    }

    @Test
    public void assetTrackInfoShowsItsTags() {
        trackInfo(0);
        // The lookup has ended, so dialog 3 is gone and dialog 2 holds the asset's own tags, its
        // description and no server status.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertEquals("Ost Pilihan 1", field(dialog, R.id.title_text));
        assertEquals("Mivorio", field(dialog, R.id.artist_text));
        assertEquals("Ost Pilihan", field(dialog, R.id.album_text));
        assertEquals("2017", field(dialog, R.id.year_text));
        assertEquals(null, field(dialog, R.id.shoutcast_text));
        assertEquals("First track", field(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamTrackInfoShowsServerStatus() throws Exception {
        // The live row's status page answers six comma-separated numbers and a title; the expected
        // text maps 12 to listeners, 1 to online, 40 to peak, 100 to max, 30 to unique and 128 to
        // bitrate.
        HttpServer server = ScreenFixture.serve("/7.html", exchange -> ScreenFixture.answer(exchange,
                "<html><body>12,1,40,100,30,128,Band - Song</body></html>".getBytes("ISO-8859-1")));
        try {
            trackInfo(3);
        } finally {
            server.stop(0);
        }
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        // For a stream the title is the row title, a blank line and the song title the server
        // reports, and the tag fields stay hidden.
        assertEquals("Ost Pilihan Live\n\nBand - Song", field(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                field(dialog, R.id.shoutcast_text));
        assertEquals(null, field(dialog, R.id.artist_text));
        assertEquals("Live radio stream", field(dialog, R.id.description_text));
    }

    @Test
    public void failedLookupShowsErrorToast() throws Exception {
        // The stream's server drops every connection, so the lookup fails with an IOException.
        // (A closed port would not do: the JDK then falls back to a direct connection.)
        final ServerSocket socket = ScreenFixture.hangingUp();
        try {
            trackInfo(3);
        } finally {
            socket.close();
        }
        // A failed lookup shows the toast instead of the info dialog.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(2));
        // Dialog 3 is removed (Robolectric's removeDialog forgets it without dismissing it).
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
