/*
 * Holds the helpers the screen tests share: a launcher intent, an AudioService bound for real,
 * forwarding of the service intents the app starts, local HTTP servers, row titles, and options
 * and context menus. A test usually binds AudioService before launching a screen, then calls
 * forward with run as the handler, so that started intents reach the bound service or a fresh
 * IntentService. serve, hangingUp and serveMore replace the JVM-wide default ProxySelector, and
 * that replacement outlives the server. The caller must stop the server and reset the selector, as
 * PlaylistTest does with ProxySelector.setDefault(null).
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Fixture code the screen tests share: launching, the bound AudioService, a local server, rows and menus. */
final class ScreenFixture {
    /**
     * Only static helpers, so no instances.
     */
    private ScreenFixture() {
    }

    /** The intent the launcher starts the screen with. */
    static Intent launcher(Context app, Class<? extends Activity> screen) {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches how the launcher starts a screen. The
        // component is set by class name.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
    }

    /** A created AudioService that binding to it returns for real; every data source plays 10 s. */
    static AudioService bindAudioService(Application app) {
        // The provider applies to every ShadowMediaPlayer data source, with a 10000 ms duration
        // and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // setupService creates the service, so its onCreate has already run.
        AudioService service = Robolectric.setupService(AudioService.class);
        // Registers this instance's binder, so a screen's bindService for AudioService talks to
        // the same object the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs the main looper, then hands each service intent the app started to the handler (as Android
     * would start it) and runs the looper again, until none is left.
     */
    static void forward(Application app, Consumer<Intent> handler) {
        // The main looper is idled first so that posted work which starts services runs before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent as it returns it, so every intent is handled
        // once. Idling after each one lets intents started by the handler join the queue before
        // the loop checks it again.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            handler.accept(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs a service intent the app started, as Android would: AudioService's on the bound one, an
     * IntentService's (a playlist manager's) on a new instance's worker method.
     */
    static void run(Intent started, AudioService audio) {
        try {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                // Uses flags 0 and start id 1, as for a first start.
                audio.onStartCommand(started, 0, 1);
            } else {
                // getDeclaredMethod looks only in the class itself, so each manager must declare
                // onHandleIntent. The method is protected in IntentService, hence setAccessible.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // Each intent gets a newly created instance, so no state carries over between
                // intents of the same manager.
                handle.invoke(Robolectric.buildService(type.asSubclass(Service.class)).create().get(), started);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionErrors, so they fail the test and are not
            // swallowed.
            throw new AssertionError(e);
        }
    }

    /** The .m3u a screen's list entry names (/AudioNNNNNN/more.m3u): one track beside it, lagu5.mp3. */
    static final byte[] M3U = "#EXTM3U\n#EXTINF:-1,Garuda Lagu 5\nlagu5.mp3\n".getBytes();

    /** Every HTTP request (the example hosts included) goes through a proxy at 127.0.0.1:port. */
    static void routeTo(int port) {
        final InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        // Replaces the default selector for the whole JVM, including other tests in the same run,
        // until someone sets it again.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, gets the same HTTP proxy at the local port.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** A started server on 127.0.0.1 handling the context path; every HTTP request is routed to it. */
    static HttpServer serve(String context, HttpHandler handler) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(context, handler);
        server.start();
        routeTo(server.getAddress().getPort());
        return server;
    }

    /**
     * A socket on 127.0.0.1 that hangs up on every connection until closed; every HTTP request is
     * routed to it. (A closed port would make the JDK fall back from the proxy to a direct connection.)
     */
    static ServerSocket hangingUp() throws IOException {
        // A free port bound to loopback, with a backlog of 5.
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // accept throws once the socket is closed, which is the only way this loop ends.
        new Thread(() -> {
            try {
                while (true) {
                    socket.accept().close();
                }
            } catch (IOException closed) {
                // socket closed: done
            }
        }).start();
        routeTo(socket.getLocalPort());
        return socket;
    }

    /** Serves the screen's more.m3u, which lists one track, "<prefix> More A"; counts its requests. */
    static HttpServer serveMore(String screen, String prefix, AtomicInteger requests) throws IOException {
        // The EXTINF line sets a 12-second duration and the title. A prefix of Garuda gives Garuda
        // More A.
        byte[] m3u = ("#EXTM3U\n#EXTINF:12," + prefix + " More A\nmore1.mp3\n").getBytes();
        return serve("/" + screen + "/more.m3u", exchange -> {
            // The count rises before the answer is sent, so a test can assert exactly how many
            // fetches a screen made.
            requests.incrementAndGet();
            answer(exchange, m3u);
        });
    }

    /** Answers 200 with the body; a null body closes the connection unanswered. */
    static void answer(HttpExchange exchange, byte[] body) throws IOException {
        // With a null body no headers are sent, and close drops the exchange, so the client sees
        // the connection closed without a response.
        if (body != null) {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        // Closing the exchange also closes the response body written above.
        exchange.close();
    }

    /** The screen's list, laid out 1080 x 1920. */
    static RecyclerView list(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measure and layout make the RecyclerView create children for a 1080 x 1920 area. Only
        // rows that fit in that area exist as children.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /** The titles of the screen's rows. */
    static List<String> rows(Activity screen) {
        RecyclerView recycler = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Every row must contain a TextView with id track_row_title, or the cast or getText
            // throws.
            rows.add(String.valueOf(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText()));
        }
        return rows;
    }

    /** The refresh item of the screen's options menu, as the action bar builds it. */
    static MenuItem refreshItem(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        // The screen inflates its menu into a fresh MenuBuilder. findItem returns null when the
        // screen adds no refresh item.
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.refresh);
    }

    /** The text of a dialog's section, or null when the section is hidden. */
    static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is INVISIBLE or GONE counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The entry of that group in the row's context menu (as the long press builds it), or null. */
    static MenuItem contextEntry(Activity screen, View row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the menu the way a long press does. The first item in the group
        // is returned.
        row.createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getGroupId() == group) {
                return menu.getItem(k);
            }
        }
        return null;
    }

    /** Runs a SetRingtoneService intent the screen started, as the system would, until it broadcasts. */
    static ServiceController<SetRingtoneService> runRingtoneService(Application app, Intent intent)
            throws InterruptedException {
        // Counts the broadcasts sent so far, so the wait below looks only for a new one.
        int before = shadowOf(app).getBroadcastIntents().size();
        ServiceController<SetRingtoneService> ringtone = Robolectric.buildService(SetRingtoneService.class).create();
        ringtone.get().onStartCommand(intent, 0, 1);
        // Waits at most 500 steps of 10 ms, about 5 s, and returns even when nothing was
        // broadcast, so the caller must check.
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ringtone;
    }
}
