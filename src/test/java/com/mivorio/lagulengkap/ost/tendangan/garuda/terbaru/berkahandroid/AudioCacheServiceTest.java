/*
 * Tests the audio cache service by sending it intents directly and recording the broadcasts it
 * sends back. Each broadcast is stored as its action suffix plus any filename extra. Work that the
 * service hands to other services is taken from Robolectric's started-service queue and run here,
 * with one instance per class. A local HTTP server on a free port serves three paths: a whole
 * track, an HTML page with an audio file name, and a track that stalls half-way until a latch is
 * released. The await helper loops over the main looper, the started services and a short sleep
 * until a condition holds or ten seconds pass.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven through its intents. The helper services it starts are taken from the
 * started-service queue and run as Android would (one instance per class); the tracks come from a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    /**
     * Body served by the track endpoints. It is static, so setUp refills it with 7 before every
     * test; the overwrite test refills it with 8 so the second download can be told apart from the
     * first.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the received action with the shared prefix stripped, followed by a space and
     * the filename extra when one is present, for example "SAVED a.dat". Tests compare against
     * these strings in order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Helper services keyed by class name, so a later intent for the same class reaches the
     * instance already created.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    /**
     * Holds back the second half of the slow track until the cancel test releases it; tearDown
     * also counts it down so a handler still waiting can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the real port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SONG.length);
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 means chunked encoding with no announced size; the test expects the
            // text/html type to end in ERROR with no file left.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html></html>".getBytes());
            ex.close();
        });
        // Sends a first part, then holds the rest back until the test releases it.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Chunked with no length, so the client cannot tell the body is incomplete while the
            // handler waits.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(SONG);
            out.flush();
            try {
                // Waits at most ten seconds, so the handler still ends if a test never releases
                // it.
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Every action the cache service may broadcast is registered, so the list shows unexpected
        // outcomes and their order too.
        for (String a : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR",
                "CANCELLED", "LOADED", "SAVED"})
            filter.addAction(P + ".AudioCache.broadcast." + a);
        // Android matches an intent only if the filter lists all of the intent's categories, so
        // this lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra(P + ".extra.FILENAME");
                broadcasts.add(intent.getAction().substring((P + ".AudioCache.broadcast.").length())
                        + (name != null ? " " + name : ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Created but never started through Robolectric; send calls onStartCommand on it directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still be waiting before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    /**
     * The extra is always put as a string; the boolean OVERWRITE extra in the first test is built
     * by hand instead.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + ".AudioCache.action." + action);
        intent.putExtra(P + ".extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the services started so far, one instance per class, as Android would. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue until it is empty, including services started by helpers that run
        // earlier in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service helper = helpers.get(name);
            if (helper == null) {
                helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                helpers.put(name, helper);
            }
            // The start id is the number of distinct helper classes so far, not a per-call
            // counter.
            helper.onStartCommand(intent, 0, helpers.size());
        }
    }

    /**
     * Each pass delivers pending main-thread work such as broadcasts, then runs any helpers that
     * work started, and the sleep lets the download thread progress. After ten seconds the test
     * fails and the message lists the broadcasts seen.
     */
    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out; broadcasts " + broadcasts);
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(10);
        }
    }

    private String download(String path) throws Exception {
        String url = base + path;
        send("DOWNLOAD", "FROM_URI", url);
        // Stops on either outcome, so a failed download returns instead of timing out; callers
        // then check which outcome came.
        await(() -> broadcasts.contains("DOWNLOADED") || broadcasts.contains("ERROR"));
        return url;
    }

    @Test
    public void downloadFetchesIntoCacheThenAnswersAlreadyInCache() throws Exception {
        String url = download("/song.mp3");

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));

        // A second request for a cached URL answers ALREADY_IN_CACHE; idling the looper delivers
        // it, and no helper is started.
        send("DOWNLOAD", "FROM_URI", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(2));
        assertNull(shadowOf(app).getNextStartedService());

        // Asked to overwrite, it fetches the track again and replaces the file.
        Arrays.fill(SONG, (byte) 8);
        service.onStartCommand(new Intent(P + ".AudioCache.action.DOWNLOAD").putExtra(P + ".extra.FROM_URI", url)
                .putExtra(P + ".extra.OVERWRITE", true), 0, 2);
        // Index 1 holds the first DOWNLOADED, so only a later one proves the refetch finished.
        await(() -> broadcasts.lastIndexOf("DOWNLOADED") > 1);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }

    @Test
    public void unacceptableTypeEndsInError() throws Exception {
        String url = download("/page.mp3");

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts);
        assertEquals(CacheState.ERROR, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void downloadCanBeCancelled() throws Exception {
        String url = base + "/slow.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // Returns once the first half has arrived and the status is DOWNLOADING, while the server
        // still holds back the rest.
        await(() -> service.getStatus(url) == CacheState.DOWNLOADING);

        // Any helper the cancel starts runs before the server is released, so the cancel lands
        // before the download could complete.
        service.cancelDownload(url);
        runStartedServices();
        release.countDown();
        await(() -> service.getStatus(url) == CacheState.CANCELLED);

        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        // Neither the final file nor the partial file may remain.
        assertFalse(new File(service.getPartialPath(url)).exists());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        String url = download("/song.mp3");
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", url);
        await(() -> broadcasts.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void saveCacheThenLoadCacheReadsTheMapBack() throws Exception {
        String url = download("/song.mp3");
        send("SAVE_CACHE", "FILENAME", "a.dat");
        await(() -> broadcasts.contains("SAVED a.dat"));

        // A fresh service starts with an empty map, so the URL becomes known again only by loading
        // the saved file.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.contains(url));
        send("LOAD_CACHE", "FILENAME", "a.dat");
        await(() -> broadcasts.contains("LOADED a.dat"));

        assertTrue(service.isDownloaded(url));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
    }

    @Test
    public void selectingAnotherFileSavesTheCurrentOneFirst() throws Exception {
        service.selectFile("a.dat");
        await(() -> broadcasts.contains("LOADED a.dat"));
        String url = download("/song.mp3");

        service.selectFile("b.dat");
        // Peeking checks that the saver is queued first without removing its intent, so await
        // still runs it.
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        await(() -> broadcasts.contains("LOADED b.dat"));

        // The broadcast order proves a.dat was saved before b.dat was loaded; b.dat has no entry
        // for the URL.
        assertTrue(broadcasts.indexOf("SAVED a.dat") < broadcasts.indexOf("LOADED b.dat"));
        assertFalse(service.contains(url));
        service.selectFile("a.dat");
        // The first "LOADED a.dat" is already in the list, so the test waits for one that comes
        // after the b.dat load.
        await(() -> broadcasts.lastIndexOf("LOADED a.dat") > broadcasts.indexOf("LOADED b.dat"));
        assertTrue(service.isDownloaded(url));
    }
}
