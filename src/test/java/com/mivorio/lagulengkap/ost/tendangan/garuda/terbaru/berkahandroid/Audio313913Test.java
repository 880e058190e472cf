package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
import java.util.concurrent.atomic.AtomicInteger;

/** Audio313913: its track list, and track info through its own lifted listeners. */
@RunWith(RobolectricTestRunner.class)
public class Audio313913Test {
    private ActivityController<Audio313913> controller;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio313913.class.getName());
        controller = Robolectric.buildActivity(Audio313913.class, i).setup();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Every HTTP request (the live stream's example host) goes to 127.0.0.1:port. */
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

    /** A local server answering /7.html with this page. */
    private void serveStatus(String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        proxyTo(server.getAddress().getPort());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /** Long-presses row `index` and picks its "track info" entry (group 6). */
    private Dialog trackInfo(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        recycler().getChildAt(index).createContextMenu(menu);
        MenuItem entry = null;
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getGroupId() == 6) {
                entry = menu.getItem(k);
            }
        }
        assertNotNull(entry);
        controller.get().onContextItemSelected(entry);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView tv = dialog.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? String.valueOf(tv.getText()) : null;
    }

    @Test
    public void listsItsTracks() {
        RecyclerView recycler = recycler();
        List<String> rows = new ArrayList<>();
        for (int k = 0; k < recycler.getChildCount(); k++) {
            rows.add(String.valueOf(((TextView) recycler.getChildAt(k).findViewById(R.id.track_row_title)).getText()));
        }
        assertEquals(Arrays.asList("Garuda Terbaru 1", "Garuda Terbaru 2", "Garuda Terbaru 3", "Garuda Terbaru Live"), rows);
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndSurvivesRecreation() {
        Dialog dialog = trackInfo(1);
        assertEquals("Garuda Terbaru 2", text(dialog, R.id.title_text));
        assertEquals("Mivorio", text(dialog, R.id.artist_text));
        assertEquals("Garuda Terbaru", text(dialog, R.id.album_text));
        assertEquals("2017", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("Second track", text(dialog, R.id.description_text));

        Audio313913 before = controller.get();
        controller.recreate();
        assertNotSame(before, controller.get());
        // Android shows the managed dialog again itself; Robolectric's shadow keeps none, so ask.
        controller.get().showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(true, dialog.isShowing());
        assertEquals("Garuda Terbaru 2", text(dialog, R.id.title_text));
        assertEquals("Mivorio", text(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamTrackInfoShowsServerStatus() throws Exception {
        serveStatus("<html><body>7,1,20,50,15,64,Band - Song, Live</body></html>");
        Dialog dialog = trackInfo(3);
        assertEquals("Garuda Terbaru Live\n\nBand - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 7 (15 unique)\nPeak listeners: 20\nMax listeners: 50\nBitrate: 64 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals("Live radio stream", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        serveStatus("<html>Not a SHOUTcast server</html>");
        Dialog dialog = trackInfo(3);
        assertEquals("Garuda Terbaru Live", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("http://stream.example.com:8000/Audio313913", controller.get().lastErrorHtml);
        dialog.dismiss();

        dialog = trackInfo(3);
        assertEquals(true, dialog.isShowing());
        assertEquals("Garuda Terbaru Live", text(dialog, R.id.title_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void unreachableStreamShowsErrorToast() throws Exception {
        // The "server" hangs up on every connection. (A closed port would make the JDK fall back
        // from the proxy to a direct connection to the example host.)
        try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread hangUp = new Thread(() -> {
                try {
                    while (true) {
                        socket.accept().close();
                    }
                } catch (IOException closed) {
                }
            });
            hangUp.start();
            proxyTo(socket.getLocalPort());
            // Only the progress dialog came up (Robolectric's removeDialog does not dismiss it).
            assertTrue(trackInfo(3) instanceof ProgressDialog);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
