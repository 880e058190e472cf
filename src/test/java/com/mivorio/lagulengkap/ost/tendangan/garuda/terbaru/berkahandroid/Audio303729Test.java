package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Audio303729: its track list and track info through its lifted listeners Audio303729$16..19. */
@RunWith(RobolectricTestRunner.class)
public class Audio303729Test {
    private Audio303729 activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio303729.class.getName());
        activity = Robolectric.buildActivity(Audio303729.class, i).setup().get();
        recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(null);
    }

    /** Routes every HTTP request (the live stream's example host) to 127.0.0.1:port. */
    private static void proxyTo(int port) {
        final InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** Long-presses row `index` and picks its "track info" entry (group 6). */
    private void trackInfo(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(index).createContextMenu(menu);
        MenuItem entry = null;
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getGroupId() == 6) {
                entry = menu.getItem(k);
            }
        }
        assertNotNull(entry);
        activity.onContextItemSelected(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView tv = dialog.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? String.valueOf(tv.getText()) : null;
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
        assertEquals("Ost Pilihan 1", text(dialog, R.id.title_text));
        assertEquals("Mivorio", text(dialog, R.id.artist_text));
        assertEquals("Ost Pilihan", text(dialog, R.id.album_text));
        assertEquals("2017", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("First track", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamTrackInfoShowsServerStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,30,128,Band - Song</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            proxyTo(server.getAddress().getPort());
            trackInfo(3);
        } finally {
            server.stop(0);
        }
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertEquals("Ost Pilihan Live\n\nBand - Song", text(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals("Live radio stream", text(dialog, R.id.description_text));
    }

    @Test
    public void failedLookupShowsErrorToast() throws Exception {
        // The stream's server drops every connection, so the lookup fails with an IOException.
        // (A closed port would not do: the JDK then falls back to a direct connection.)
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread dropper = new Thread(() -> {
            try {
                while (true) {
                    socket.accept().close();
                }
            } catch (IOException closed) {
                // socket closed: done
            }
        });
        dropper.start();
        try {
            proxyTo(socket.getLocalPort());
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
