package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.ScreenFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio303729: its track list and track info through its lifted listeners Audio303729$16..19. */
@RunWith(RobolectricTestRunner.class)
public class Audio303729Test {
    private Audio303729 activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Audio303729.class, ScreenFixture.launcher(app, Audio303729.class)).setup().get();
        recycler = ScreenFixture.list(activity);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(null);
    }

    /** Long-presses row `index` and picks its "track info" entry (group 6). */
    private void trackInfo(int index) {
        MenuItem entry = ScreenFixture.contextEntry(activity, recycler.getChildAt(index), 6);
        assertNotNull(entry);
        activity.onContextItemSelected(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracks() {
        List<String> rows = new ArrayList<>();
        for (int k = 0; k < recycler.getChildCount(); k++) {
            rows.add(String.valueOf(((TextView) recycler.getChildAt(k).findViewById(R.id.track_row_title)).getText()));
        }
        assertEquals(Arrays.asList("Ost Pilihan 1", "Ost Pilihan 2", "Ost Pilihan 3", "Ost Pilihan Live"), rows);
    }

    @Test
    public void assetTrackInfoShowsItsTags() {
        trackInfo(0);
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
        HttpServer server = ScreenFixture.serve("/7.html", exchange -> ScreenFixture.answer(exchange,
                "<html><body>12,1,40,100,30,128,Band - Song</body></html>".getBytes("ISO-8859-1")));
        try {
            trackInfo(3);
        } finally {
            server.stop(0);
        }
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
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
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(2));
        // Dialog 3 is removed (Robolectric's removeDialog forgets it without dismissing it).
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
