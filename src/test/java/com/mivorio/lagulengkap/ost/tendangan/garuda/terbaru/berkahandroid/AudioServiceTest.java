/*
 * Tests the playback service on Robolectric's shadow MediaPlayer. It calls onStartCommand directly
 * with action intents and a track index, then idles the main looper so posted work and broadcasts
 * run. A create listener keeps the newest player's shadow, so tests can fire completion and error
 * callbacks on it. A media-info provider gives every source without its own info a fixed duration.
 * Broadcast intents are filtered by action suffix, and each one found must carry CATEGORY_DEFAULT.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService on Robolectric's MediaPlayer: assets of the playlist's folder, URLs, the cache's
 * downloaded copies, the actions, the end-of-track rules and the broadcasts the screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    /**
     * Length in milliseconds of every track without its own media info; idling past it reaches the
     * end of the track.
     */
    private static final int DURATION = 10000;
    /**
     * Never contacted, because the shadow player takes media info from the provider or from
     * addMediaInfo rather than from a network.
     */
    private static final String URL = "http://127.0.0.1/remote.mp3";

    private Application app;
    private AudioService service;
    /**
     * Replaced on every player creation, so it always refers to the newest shadow.
     */
    private ShadowMediaPlayer player;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source not given its own MediaInfo (here: the assets) plays DURATION ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service = Robolectric.setupService(AudioService.class);
        // Each test starts from three items: two assets in the playlist's folder and one remote
        // URL at index 2.
        playlist = new Playlist("Audio309315/test", "Test", new ArrayList<>(Arrays.asList(
                new AudioItem("track1.mp3", "One", "", AudioItem.Source.ASSET),
                new AudioItem("track2.mp3", "Two", "", AudioItem.Source.ASSET),
                new AudioItem(URL, "Remote", "", AudioItem.Source.REMOTE))));
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + ".extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling after each command lets posted work and state broadcasts finish before the test
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + ".broadcast." + action).equals(intent.getAction())) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts("STATE_CHANGED")) {
            names.add(intent.getStringExtra(P + ".extra.STATE"));
        }
        return names;
    }

    @Test
    public void playActionPlaysAssetOfPlaylistFolderAndBroadcasts() {
        send(service.getPlayAction(), 1);

        assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Two", service.getNowPlayingText());
        // Preparing comes before Playing, and the first state broadcast also carries the player
        // type.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(broadcasts("STATE_CHANGED").get(0).hasExtra(P + ".extra.PLAYER_TYPE"));
        assertEquals(1, broadcasts("TRACK_CHANGED").size());
        assertEquals("Two", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));

        // Seeking moves the position at once and broadcasts it under the seek extra.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals(4000, broadcasts("POSITION_CHANGED").get(0).getIntExtra(P + ".extra.SEEK_POSITION", -1));
    }

    @Test
    public void pausePlayNextPreviousAndStopActions() {
        send(service.getPlayAction(), 0);
        // Advancing the clock by 3000 ms moves the shadow player to 3000, the position the resumed
        // track must report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // Playing the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getCurrentPosition());

        send(service.getNextAction(), 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), 0);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After stop the player is no longer prepared and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void autoPlayStartsTheCurrentTrackOnlyWhenOn() {
        playlist.setCurrentIndex(1);
        // With auto-play off the service stays stopped; turning it on starts the playlist's
        // current index, 1.
        service.setAutoPlay(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        service.setAutoPlay(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }

    private void playToEndOfTrack2(Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        send(service.getPlayAction(), 1);
        // DURATION + 1 ms takes the shadow player just past the end of the track, which fires
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
    }

    @Test
    public void repeatOneReplaysTrackAtItsEnd() {
        playToEndOfTrack2(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // A position below DURATION shows the track restarted instead of stopping at its end.
        assertTrue(service.getCurrentPosition() < DURATION);
    }

    @Test
    public void repeatAllWrapsToFirstTrackAtEndOfList() {
        // A two-item list makes index 1 the last track, so completion wraps to index 0.
        playlist = new Playlist("Audio309315/test", "Test", new ArrayList<>(Arrays.asList(
                new AudioItem("track1.mp3", "One", "", AudioItem.Source.ASSET),
                new AudioItem("track2.mp3", "Two", "", AudioItem.Source.ASSET))));
        service.setPlaylist(playlist);
        playToEndOfTrack2(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOffStopsAtEndOfList() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // Fires completion directly on the last item, index 2; with repeat off the index stays at
        // 2 and the last state is Stopped.
        player.invokeCompletionListener();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void remoteItemStreamsItsUrlOrPlaysTheDownloadedCopy() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        send(service.getPlayAction(), 2);
        assertEquals(DataSource.toDataSource(URL), player.getDataSource());
        assertTrue(service.isStreaming());

        File copy = File.createTempFile("remote", ".mp3");
        copy.deleteOnExit();
        Intent downloaded = new Intent(P + ".AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(P + ".extra.FROM_URI", URL);
        downloaded.putExtra(P + ".extra.TO_PATH", copy.getPath());
        // Fakes the cache's DOWNLOADED broadcast with the URL and a temp file path; after a stop,
        // playing index 2 again must use that local file instead of the URL.
        app.sendBroadcast(downloaded);
        send(service.getStopAction(), 0);
        send(service.getPlayAction(), 2);
        assertEquals(DataSource.toDataSource(copy.getPath()), player.getDataSource());
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorAndMissingAssetStopAndBroadcastError() {
        send(service.getPlayAction(), 2);
        // An error callback on the remote track stops playback; the message names the item's
        // title.
        player.invokeErrorListener(1, 0);
        assertTrue(service.isStopped());
        List<Intent> errors = broadcasts("ERROR");
        assertEquals("Unable to play Remote", errors.get(0).getStringExtra(P + ".extra.ERROR_MESSAGE"));

        // The uri field is changed in place so item 0 points at an asset that does not exist;
        // playing it must stop and add a second ERROR without any callback fired by the test.
        playlist.getItem(0).uri = "missing.mp3";
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play One", broadcasts("ERROR").get(1).getStringExtra(P + ".extra.ERROR_MESSAGE"));
    }
}
