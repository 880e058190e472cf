package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.ScreenFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;

/** Audio314243: its track rows, and track info through its own lifted listeners. */
@RunWith(RobolectricTestRunner.class)
public class Audio314243Test {
    private final ProxySelector defaultProxy = ProxySelector.getDefault();
    private HttpServer server;
    private Audio314243 activity;
    private RecyclerView recycler;

    @Before
    public void open() {
        // Info tasks run inline; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Audio314243.class, ScreenFixture.launcher(app, Audio314243.class)).setup().visible().get();
        recycler = ScreenFixture.list(activity);
    }

    @After
    public void close() {
        ProxySelector.setDefault(defaultProxy);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Routes every HTTP request (the stream's host included) to a server on 127.0.0.1. */
    private void serveStatus(String body) throws Exception {
        server = ScreenFixture.serve("/7.html", exchange -> ScreenFixture.answer(exchange, body.getBytes("ISO-8859-1")));
    }

    /** Long-presses the row, picks "Track info" from its context menu, and lets the lookup finish. */
    private Dialog trackInfo(int row) {
        assertTrue(recycler.getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                String.valueOf(menu.getListView().getAdapter().getItem(0)));
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsTracks() {
        assertEquals(4, recycler.getChildCount());
        String[] titles = {"Tendangan Sore 1", "Tendangan Sore 2", "Tendangan Sore 3", "Tendangan Sore Live"};
        for (int i = 0; i < titles.length; i++) {
            TextView row = recycler.getChildAt(i).findViewById(R.id.track_row_title);
            assertEquals(titles[i], String.valueOf(row.getText()));
        }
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
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
        assertNull(activity.infoTask);
    }

    @Test
    public void liveStreamTrackInfoShowsServerStatus() throws Exception {
        serveStatus("<html><body>12,1,40,100,30,128,Band - Song, live</body></html>");

        Dialog dialog = trackInfo(3);

        assertTrue(dialog.isShowing());
        String nl = System.getProperty("line.separator");
        assertEquals("Tendangan Sore Live" + nl + nl + "Band - Song, live", field(dialog, R.id.title_text));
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
        server.stop(0);
        server = null;

        // The next lookup of that stream shows it at once, without asking the (now gone) server.
        dialog = trackInfo(3);
        assertTrue(dialog.isShowing());
        assertEquals("Tendangan Sore Live", field(dialog, R.id.title_text));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreachableStreamShowsTheErrorToast() throws Exception {
        serveStatus("");
        server.stop(0);
        server = null;

        Dialog dialog = trackInfo(3);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog 3 is removed (Robolectric's removeDialog only forgets it) and dialog 2 never made.
        assertTrue(dialog instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.lastBadHtml);
    }
}
