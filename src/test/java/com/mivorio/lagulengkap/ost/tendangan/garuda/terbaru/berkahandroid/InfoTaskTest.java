/*
 * Checks the three info tasks against a local HTTP server and temporary files. RemoteInfoTask
 * reads a live stream's status page, and StreamInfoTask and AssetInfoTask read ID3 tags from an
 * HTTP file or from an asset descriptor. The server starts empty before each test, and each test
 * registers the pages it needs with serve. Each test then runs a task, waits for it with finish,
 * and inspects the shared results list that the listeners append to in call order.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    private HttpServer server;
    private String base;
    /**
     * Holds every callback value in arrival order, so an error appears as the url, then the code,
     * then whatever the task reports next. JUnit makes a fresh test instance per test, so the list
     * starts empty each time.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so tests never depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, int code, byte[] body) {
        // HttpServer matches contexts by path prefix, so a context on "/" also answers requests
        // for other paths, such as the status page in the 404 test.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get only waits for the background work, while the listener is called from the main
        // looper. Idling the looper afterwards is what delivers results; without it the results
        // list stays empty. The 10-second limit turns a hung request into a TimeoutException
        // instead of a stuck test.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RemoteInfoTask remoteTask() {
        // The error path records the url and the code as two entries. The runnable records a
        // marker string, which the unreachable test expects in place of a metadata result.
        return new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
            @Override
            public void onResult(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String url, int errorCode) {
                results.add(url);
                results.add(errorCode);
            }
        }, () -> results.add("error runnable"));
    }

    private CompletionListener tagListener() {
        return trackInfo -> results.add(trackInfo);
    }

    /** An ID3v2 tag (header with syncsafe size, then the frames) followed by some audio bytes. */
    private static byte[] id3(int version, byte[]... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.write(frame);
        }
        body.write(new byte[16]); // padding
        // The size counts the frames plus 16 padding bytes, not the 10-byte header, and is split
        // over four 7-bit bytes. For example, size 300 is written as 0, 0, 2, 44, since 300 >> 7
        // is 2 and 300 & 0x7f is 44.
        int size = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header holds "ID3", the major version, revision 0, flags 0, then the four size
        // bytes.
        out.write(new byte[]{'I', 'D', '3', (byte) version, 0, 0,
                (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        body.writeTo(out);
        // These bytes lie outside the declared tag size, so a reader that honours the size stops
        // before them.
        out.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64});
        return out.toByteArray();
    }

    /** A text frame; sizes are plain in v2.3 and the values used here are below 128, so also syncsafe. */
    private static byte[] frame(String id, int encoding, String text, String charset) throws Exception {
        byte[] value = text.getBytes(Charset.forName(charset));
        // The size includes the encoding byte that precedes the text. "Title" in ISO-8859-1 gives
        // size 6.
        int size = value.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes("ISO-8859-1"));
        // Three zero size bytes, the size, two zero flag bytes, then the encoding. A full frame
        // for "Title" is 4 + 4 + 2 + 1 + 5 = 16 bytes.
        out.write(new byte[]{0, 0, 0, (byte) size, 0, 0, (byte) encoding});
        out.write(value);
        return out.toByteArray();
    }

    @Test
    public void liveStreamStatusIsReadFromTheServersStatusPage() throws Exception {
        // The fields are comma-separated in the order asserted below: current listeners, online
        // status, peak, max, unique, bitrate, then the title. The title keeps its own comma, so
        // only the first six commas split fields.
        serve("/7.html", 200, "<html><body>12,1,40,100,30,128,Band - Song, live</body></html>".getBytes("ISO-8859-1"));

        // Only /7.html is served, yet the task is given the stream URL, so it must reach the
        // status page on the stream's host.
        finish(remoteTask().execute(base + "/;stream.mp3"));

        assertEquals(1, results.size());
        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.onlineStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(30, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getSongTitle());
    }

    @Test
    public void anHtmlPageInsteadOfAStatusReportsTheUrlThenNoStatus() throws Exception {
        serve("/7.html", 200, "<html><body><h1>It works!</h1></body></html>".getBytes("ISO-8859-1"));
        String url = base + "/live";

        finish(remoteTask().execute(url));

        // The sequence is onError with ERROR_BAD_STATUS, then onResult with the shared empty
        // instance. assertSame requires that exact object, not an equal one.
        assertEquals(3, results.size());
        assertEquals(url, results.get(0));
        assertEquals(RemoteInfoTask.ERROR_BAD_STATUS, results.get(1));
        assertSame(TrackMetadata.empty(), results.get(2));
    }

    @Test
    public void aServerWithoutAStatusPageReportsNotStatus() throws Exception {
        // No /7.html context exists, so the prefix match sends the status request to this "/"
        // handler and its 404.
        serve("/", 404, "<html><head><title>404</title></head></html>".getBytes("ISO-8859-1"));

        finish(remoteTask().execute(base + "/live"));

        assertEquals(RemoteInfoTask.ERROR_NOT_STATUS, results.get(1));
        assertSame(TrackMetadata.empty(), results.get(2));
    }

    @Test
    public void anUnreachableServerRunsTheErrorRunnable() throws Exception {
        String url = base + "/live";
        // The url is built while the server still runs. Stopping the server then makes the
        // connection fail, which must end in the error runnable rather than an empty result.
        server.stop(0);

        finish(remoteTask().execute(url));

        assertEquals(3, results.size());
        assertEquals(url, results.get(0));
        assertEquals(RemoteInfoTask.ERROR_UNREACHABLE, results.get(1));
        assertEquals("error runnable", results.get(2));
    }

    @Test
    public void remoteFileTagsAreReadOverHttp() throws Exception {
        // TALB uses encoding 1, UTF-16 with a byte order mark. The mark written into the text must
        // be dropped, as the album assertion shows. TIT2 is written but never asserted.
        serve("/song.mp3", 200, id3(3,
                frame("TIT2", 0, "Title", "ISO-8859-1"),
                frame("TPE1", 0, "Artiste", "ISO-8859-1"),
                frame("TALB", 1, "\uFEFFAlbum \u00e9t\u00e9", "UTF-16BE"),
                frame("TYER", 0, "1999", "ISO-8859-1")));

        finish(new StreamInfoTask(tagListener()).execute(base + "/song.mp3"));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artiste", info.artist);
        assertEquals("Album \u00e9t\u00e9", info.album);
        assertEquals("1999", info.year);
    }

    private AssetFileDescriptor asset(byte[] bytes) throws Exception {
        File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // Offset 0 and the full file length make the descriptor cover the whole temporary file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    @Test
    public void assetTagsAreReadFromItsFileDescriptor() throws Exception {
        // A v2.4 tag: the artist is UTF-8 (encoding 3), and the year comes from TDRC rather than
        // TYER.
        finish(new AssetInfoTask(tagListener()).execute(asset(id3(4,
                frame("TPE1", 3, "K\u00fcnstler", "UTF-8"),
                frame("TDRC", 0, "2004", "ISO-8859-1")))));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("K\u00fcnstler", info.artist);
        // A tag without a TALB frame yields an empty album, not null.
        assertEquals("", info.album);
        assertEquals("2004", info.year);
    }

    @Test
    public void anAssetWithoutTagsGivesNoTrackInfo() throws Exception {
        // The bytes lack the "ID3" header, so the listener is expected to be called exactly once,
        // with null.
        finish(new AssetInfoTask(tagListener()).execute(asset(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 0, 0, 0, 0, 0, 0, 0, 0})));

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
