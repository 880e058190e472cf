/*
 * Runs the same scenarios against each of eight playlist manager services, found by reflection
 * from the number in the class name. Intents go straight to the protected onHandleIntent on the
 * test thread, so each call has finished before the next line runs. Results are read from three
 * places: the manager's static current playlist, the broadcasts captured by the shadow
 * application, and the STATUS string in the manager's own shared preferences. Action and broadcast
 * names carry the manager number, while extra keys are shared by all managers.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each of the eight playlist managers, driven through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (String n : new String[]{"303420", "303729", "304489", "309315", "313913", "314243", "316485", "316555"}) {
            list.add(new Object[]{n});
        }
        return list;
    }

    private final String n;
    private Class<?> cls;
    private IntentService service;
    private Application app;

    public PlaylistManagerTest(String n) {
        this.n = n;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cls = Class.forName(PKG + ".Audio" + n + "_PlaylistManager");
        // create() runs only onCreate. The IntentService work queue is never used, because handle
        // calls onHandleIntent directly.
        service = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
        // The current playlist is static and outlives a test, so it is cleared here to keep one
        // test's playlist from showing up in the next.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        // Clearing the default ProxySelector after each test keeps one test's proxy setting from
        // affecting the next.
        ProxySelector.setDefault(null);
    }

    private Intent intent(String action) {
        // For manager 303729 and action LOAD this gives PKG +
        // ".Audio303729.PlaylistManager.action.LOAD".
        return new Intent(PKG + ".Audio" + n + ".PlaylistManager.action." + action);
    }

    private static String extra(String key) {
        // Extra keys carry no manager number, unlike actions and broadcasts.
        return PKG + ".PlaylistManager.extra." + key;
    }

    private void handle(Intent intent) throws Exception {
        Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        // handle does not unwrap InvocationTargetException, so a failure inside the manager
        // arrives wrapped, unlike in callStatic.
        m.invoke(service, intent);
    }

    private Object callStatic(String name, Class<?> type, Object arg) throws Exception {
        // A null type selects the no-argument method, as getCurrentPlaylist needs.
        Method m = type == null ? cls.getDeclaredMethod(name) : cls.getDeclaredMethod(name, type);
        m.setAccessible(true);
        try {
            return type == null ? m.invoke(null) : m.invoke(null, arg);
        } catch (InvocationTargetException e) {
            // Rethrows the manager's own exception instead of the reflection wrapper, so tests see
            // the real failure.
            throw (Exception) e.getCause();
        }
    }

    private void setCurrent(Playlist playlist) throws Exception {
        callStatic("setCurrentPlaylist", Playlist.class, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) callStatic("getCurrentPlaylist", null, null);
    }

    private String storedStatus() {
        // Each manager has its own preferences file, so their statuses never mix.
        return app.getSharedPreferences(PKG + ".Audio" + n + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /** The broadcasts of this manager, by their last action segment. */
    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        // Broadcasts accumulate over the whole test, so each call returns a longer list, with
        // indexes in send order.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + ".Audio" + n + ".PlaylistManager.broadcast." + name).equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private Intent load(String file, long maxAge) throws Exception {
        Intent load = intent("LOAD").putExtra(extra("FILENAME"), file);
        // With maxAge 0 the extra is left out and the manager applies its default maximum age. The
        // stale test shows that this default rejects a file two days old.
        if (maxAge != 0) {
            load.putExtra(extra("MAX_AGE_MILLISECS"), maxAge);
        }
        handle(load);
        return load;
    }

    private static Playlist twoTracks() {
        // The arrays are read by position: entry 1 of each gives the remote track "B" with
        // description "second" and type "remote".
        return new Playlist.PlaylistBuilder("Audio000001/playlist", "Two").addTracks(
                new String[]{"a.mp3", "http://audio.example.com/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"asset", "remote"}).build();
    }

    @Test
    public void saveThenLoadFreshFile() throws Exception {
        setCurrent(twoTracks());
        handle(intent("SAVE").putExtra(extra("FILENAME"), FILE));
        assertEquals(FILE, broadcasts("PLAYLIST_SAVED").get(0).getStringExtra(extra("FILENAME")));
        assertEquals("SAVED", storedStatus());

        // Clearing the current playlist before loading proves that what is checked afterwards came
        // from the file.
        setCurrent(null);
        load(FILE, 0);
        assertEquals(1, broadcasts("PLAYLIST_LOADED").size());
        assertEquals("FRESH", storedStatus());
        Playlist loaded = current();
        assertEquals("Audio000001/playlist", loaded.id);
        assertEquals(2, loaded.size());
        assertEquals("http://audio.example.com/b.mp3", loaded.getUri(1));
        assertEquals("A", loaded.getItem(0).title);
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        setCurrent(twoTracks());
        handle(intent("SAVE").putExtra(extra("FILENAME"), FILE));
        File file = app.getFileStreamPath(FILE);
        // Moves the file's modification time back two days (2 × 86,400,000 ms), past the default
        // maximum age.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        load(FILE, 0);
        load("missing.json", 0);
        List<Intent> notLoaded = broadcasts("PLAYLIST_NOT_LOADED");
        assertEquals(2, notLoaded.size());
        assertEquals("STALE", notLoaded.get(0).getStringExtra(extra("STATUS")));
        assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(extra("STATUS")));
        // The stored status holds only the latest outcome, so the earlier STALE has been replaced
        // by NOT_FOUND.
        assertEquals("NOT_FOUND", storedStatus());
        assertTrue(broadcasts("PLAYLIST_LOADED").isEmpty());

        // A larger maximum age accepts the same file.
        load(FILE, 3 * 86400000L);
        // A three-day maximum (259,200,000 ms) exceeds the file's two-day age, so the same file
        // now loads.
        assertEquals(1, broadcasts("PLAYLIST_LOADED").size());
    }

    @Test
    public void aFileThatIsNotPlaylistJsonIsNotLoadedAndStoresErrorLoading() throws Exception {
        // The file exists but is not valid JSON, which separates a parse failure from NOT_FOUND.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{not json".getBytes());
        }
        load(FILE, 0);
        assertEquals("ERROR_LOADING", broadcasts("PLAYLIST_NOT_LOADED").get(0).getStringExtra(extra("STATUS")));
        assertEquals("ERROR_LOADING", storedStatus());
    }

    private Intent expandIntent(String screen) {
        // SAVE_AFTER_EXPANDING makes the manager also save the expanded list to FILE, which shows
        // up as a PLAYLIST_SAVED broadcast.
        return intent("EXPAND")
                .putExtra(extra("FILES_RES_ID"), res(screen, "files"))
                .putExtra(extra("TITLES_RES_ID"), res(screen, "titles"))
                .putExtra(extra("DESCRIPTIONS_RES_ID"), res(screen, "descriptions"))
                .putExtra(extra("TRACK_TYPES_RES_ID"), res(screen, "types"))
                .putExtra(extra("FILENAME"), FILE)
                .putExtra(extra("SAVE_AFTER_EXPANDING"), true);
    }

    private int res(String screen, String array) {
        // Looks up names such as Audio304489_track_titles. getIdentifier returns 0 when no such
        // array exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + array, "array", app.getPackageName());
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder("Audio304489/playlist", "Garuda");
        // Starts from an empty playlist carrying the screen's id, which the EXPANDED broadcast
        // must echo.
        setCurrent(empty.build());
        // The list's .m3u entry is answered locally. The server can stop as soon as handle
        // returns, because the expand runs synchronously here.
        HttpServer server = ScreenFixture.serve("/", exchange -> ScreenFixture.answer(exchange, ScreenFixture.M3U));
        handle(expandIntent("304489"));
        server.stop(0);

        assertEquals("Audio304489/playlist",
                broadcasts("PLAYLIST_EXPANDED").get(0).getStringExtra(extra("PLAYLIST_ID")));
        Playlist expanded = current();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            titles.add(expanded.getItem(i).title);
        }
        List<String> arrayTitles = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(res("304489", "titles"))));
        // Every title must match the titles array except index 4, the fifth, where "Garuda Lagu 5"
        // is expected instead.
        arrayTitles.set(4, "Garuda Lagu 5");
        assertEquals(arrayTitles, titles);
        assertEquals(1, broadcasts("PLAYLIST_SAVED").size());
        assertEquals("SAVED", storedStatus());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsARunningExpandAndLaterLoads() throws Exception {
        // The requested latch opens once the manager's request reaches the server. The release
        // latch holds the response back, so CANCEL arrives while the expand is waiting
        // mid-request.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Audio309315's list has an .m3u entry on an example host; its requests go to the local server.
        HttpServer server = ScreenFixture.serve("/", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "#EXTM3U\nhttp://audio.example.com/x.mp3\nhttp://audio.example.com/y.mp3\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            setCurrent(new Playlist.PlaylistBuilder("Audio309315/playlist", "Tendangan").build());
            final Intent expand = expandIntent("309315");
            // A separate thread runs the expand, because handle blocks until the held response is
            // released.
            Thread worker = new Thread(() -> {
                try {
                    handle(expand);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // CANCEL goes through onStartCommand, the path a new start request takes, while the
            // worker thread is still inside onHandleIntent.
            service.onStartCommand(intent("CANCEL"), 0, 1);
            release.countDown();
            // The join is bounded, so a manager that never returns cannot hang the suite.
            worker.join(10000);
        } finally {
            server.stop(0);
        }
        assertTrue(broadcasts("PLAYLIST_EXPANDED").isEmpty());
        assertEquals("CANCELLED_EXPANDING", broadcasts("ERROR").get(0).getStringExtra(extra("STATUS")));
        assertEquals("CANCELLED_EXPANDING", storedStatus());

        // The cancel also stops the loads this manager is asked for afterwards.
        new Playlist.PlaylistLoader(twoTracks()).save(app, FILE);
        setCurrent(null);
        load(FILE, 0);
        assertTrue(broadcasts("PLAYLIST_LOADED").isEmpty());
        assertEquals("CANCELLED_LOADING", storedStatus());
        // The current playlist stays null, which shows the cancelled load did not apply.
        assertNull(current());
        assertFalse(broadcasts("ERROR").isEmpty());
    }
}
