/*
 * Checks the Playlist and AudioItem rules under Robolectric: stepping with next and previous under
 * each repeat mode, shuffle order, building from the app's resource arrays and from .m3u entries
 * fetched over HTTP, saving and reloading through PlaylistLoader, and parceling an AudioItem. Most
 * tests build their playlist with the tracks helper or a PlaylistBuilder. The network cases start
 * a local HttpServer. ScreenFixture.serve also routes every HTTP request through that server as a
 * JVM-wide proxy, so the test that uses it resets the default ProxySelector as soon as the
 * playlist is built.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of count asset tracks named t0.mp3, t1.mp3 and so on, titled T0, T1 and so
     * on. Two calls with the same count give the same order, which the shuffle test uses as its
     * unshuffled reference.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        // The titles array is passed twice, so each track's description equals its title.
        return new Playlist.PlaylistBuilder("AudioX/list", "X").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks(3);
        // On a fresh playlist, the first next lands on index 0 and returns true.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // From the last of three tracks, a completed track under the default repeat mode returns
        // false, and the index stays at 2.
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));   // OFF: the list ends
        assertEquals(2, p.getCurrentIndex());

        // The repeat mode is a plain field, so the test switches it directly between steps.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));    // the same track again
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));       // the user moves on, round to the start
        assertEquals(0, p.getCurrentIndex());

        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With OFF, previous at index 0 returns false and leaves the index at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingAfterTheCurrentOne() {
        // Twenty tracks starting at index 7. The walk below must reach all 20 indices without
        // playing any twice, the current one included.
        Playlist p = tracks(20);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertFalse(p.hasSameOrder(tracks(20)));
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        // The loop ends when next returns false at the end of the shuffled order under repeat OFF.
        // HashSet.add returns false on a duplicate, so a replayed track fails the assertTrue.
        while (p.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(20, played.size());
    }

    @Test
    public void resourcesGiveTracksOfTheirTypesAndExpandability() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app, R.array.Audio316485_track_types, R.array.Audio316485_track_files));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio316485/playlist_786288_647135_316485";
        // The handler answers every path with ScreenFixture.M3U, which names lagu5.mp3. Because
        // serve routes all HTTP through this server, the example host in the resources is fetched
        // locally.
        HttpServer server = ScreenFixture.serve("/", exchange -> ScreenFixture.answer(exchange, ScreenFixture.M3U));
        Playlist p = builder.fromResources(app, R.array.Audio316485_track_files, R.array.Audio316485_track_titles,
                R.array.Audio316485_track_descriptions, R.array.Audio316485_track_types).build();
        // Setting the selector to null makes later connections go direct instead of through the
        // proxy of the server stopped on the next line.
        ProxySelector.setDefault(null);
        server.stop(0);
        // Index 4 holds the track expanded from the .m3u, with the relative lagu5.mp3 resolved
        // against the list entry's URL.
        assertEquals("http://audio.example.com/Audio316485/lagu5.mp3", p.getUri(4));
        // Here the folder equals the part of the builder id before the slash.
        assertEquals("Audio316485", p.folder);
        AudioItem asset = p.getItem(0);
        assertTrue(asset.isAsset());
        // Opening the asset at folder/uri throws IOException when the file is missing, which fails
        // the test.
        InputStream in = app.getAssets().open(p.folder + "/" + asset.uri);
        in.close();
        assertTrue(p.getItem(2).isCacheable());
        // Item 3 is live, and the next line asserts that a live item is not cacheable even though
        // item 2 is.
        assertTrue(p.getItem(3).source.isLive());
        assertFalse(p.getItem(3).isCacheable());
    }

    @Test
    public void m3uEntriesAreExpandedAndAFailedFetchGivesNoPlaylist() throws Exception {
        // Port 0 lets the system pick a free port. Only /list.m3u has a handler, so a request for
        // missing.m3u gets a 404 from HttpServer.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The body holds an EXTINF line titled Named, a relative path, a blank line and an
            // absolute URL. The blank line yields no entry, so the list has 2 tracks.
            byte[] body = "#EXTM3U\n#EXTINF:12,Named\nsub/a.mp3\n\nhttp://127.0.0.1/b.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Playlist p = new Playlist.PlaylistBuilder("id", "t").addTracks(
                    new String[]{base + "list.m3u"}, new String[]{"Entry"}, new String[]{"d"}, new String[]{"live"})
                    .build();
            assertEquals(2, p.size());
            // The relative sub/a.mp3 is resolved against the .m3u's own URL, base.
            assertEquals(base + "sub/a.mp3", p.getUri(0));
            assertEquals("Named", p.getItem(0).title);
            // The second entry has no EXTINF line, so it takes the list entry's own title, Entry,
            // and its live type.
            assertEquals("Entry", p.getItem(1).title);
            assertTrue(p.getItem(1).source.isLive());

            // A failed fetch (here the 404) makes build return null instead of a playlist without
            // the entry.
            assertNull(new Playlist.PlaylistBuilder("id", "t").addTracks(
                    new String[]{base + "missing.m3u"}, new String[]{"E"}, new String[]{"d"}, new String[]{"remote"})
                    .build());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void loaderKeepsWhatItSavesAndFlagsABrokenFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1/list", "Title");
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.description = "about";
        Playlist p = builder.addTracks(new String[]{"a.mp3", "http://example.com/s"}, new String[]{"A", "S"},
                new String[]{"da", "ds"}, new String[]{"asset", "live"}).build();
        // The artist is set after build, so the save below must write the items' current fields
        // and not only the builder's input.
        p.getItem(0).artist = "Band";
        new Playlist.PlaylistLoader(p).save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertFalse(loader.hasFailed());
        // The loader's timestamp is the saved file's last-modified time.
        assertEquals(app.getFileStreamPath("p.json").lastModified(), loader.timestamp);
        Playlist back = loader.toPlaylist(app);
        assertEquals("Title", back.title);
        assertEquals("about", back.description);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertTrue(back.getItem(0).matches(p.getItem(0)));
        assertEquals("Band", back.getItem(0).artist);
        assertTrue(back.getItem(1).source.isLive());

        // Mode 0 is Context.MODE_PRIVATE. The file holds text that cannot parse as JSON, and load
        // reports this through hasFailed instead of throwing.
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(app, "bad.json");
        assertTrue(bad.hasFailed());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://example.com/s", "S", "d", AudioItem.Source.LIVE);
        item.year = "2017";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound to 0 before reading
        // the copy back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertNotNull(copy);
        assertTrue(AudioItem.areSame(item, copy));
        // The year is set after construction and still comes through the parcel.
        assertEquals("2017", copy.year);
    }
}
