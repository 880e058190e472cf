/*
 * Runs one MediaPlayer that is reset and reused for every track, and keeps the playlist a bound
 * screen hands over. Commands arrive as start intents in onStartCommand, go through play and
 * prepare, and end in the player callbacks onPrepared, onCompletion and onError. Every state
 * change, track change and seek is sent out as a broadcast. A receiver registered in onCreate
 * keeps a map from remote uris to downloaded copies, and prepare checks that map before it
 * streams. Screens reach the getters and setters directly through the binder.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Plays the tracks of the playlist a screen hands over: assets from the playlist's folder, remote
 * items from their URL, or the downloaded copy the cache has reported for one. The screens bind
 * it, send it the actions its getters hand out, and follow it through the broadcasts below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepare until onPrepared. Paused can be entered from Preparing, and
     * then onPrepared leaves the track unstarted.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private final static String PACKAGE_NAME = "com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid";
    private final static String ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
    private final static String ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
    private final static String ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
    private final static String ACTION_PREVIOUS = PACKAGE_NAME + ".audio.action.PREVIOUS";
    private final static String ACTION_NEXT = PACKAGE_NAME + ".audio.action.NEXT";
    private final static String ACTION_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    private final static String ACTION_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    private final static String ACTION_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String ACTION_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    private final static String ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    /**
     * These three names must stay identical to the ones the cache service broadcasts, or the map
     * of downloaded copies is never filled.
     */
    private final static String ACTION_CACHE_ALREADY_IN_CACHE = PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String ACTION_CACHE_DOWNLOADED = PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
    private final static String ACTION_CACHE_DELETED = PACKAGE_NAME + ".AudioCache.broadcast.DELETED";
    private final static String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    private final static String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    private final static String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    private final static String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    private final static String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";

    /**
     * Position in ms the next prepared track starts at. It is used once and then goes back to 0.
     */
    public int startPosition;

    /**
     * The playlist last handed over by setPlaylist; its current index moves with every play,
     * previous and next.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * The playlist that was current when currentItem was prepared. play compares it with playlist
     * to decide whether the prepared track can simply resume.
     */
    private Playlist currentPlaylist;
    /**
     * True from onPrepared until the next reset in prepare or stop. getDuration,
     * getCurrentPosition and seekTo act only while it is true.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Taken from the last start intent that carried it, and echoed in every state broadcast.
     */
    private int playerType;
    /**
     * Downloaded copies reported by AudioCacheService, by the uri of their item.
     */
    private final HashMap<String, String> downloadedFiles = new HashMap<>();

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ALREADY_IN_CACHE and DOWNLOADED both record the copy's path under its uri and
            // replace any earlier entry; DELETED drops the entry.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CACHE_DELETED.equals(intent.getAction())) {
                downloadedFiles.remove(uri);
            } else {
                downloadedFiles.put(uri, intent.getStringExtra(EXTRA_TO_PATH));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once and reused: each track goes through reset, setDataSource and prepareAsync
        // on this same instance.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        IntentFilter filter = new IntentFilter(ACTION_CACHE_ALREADY_IN_CACHE);
        filter.addAction(ACTION_CACHE_DOWNLOADED);
        filter.addAction(ACTION_CACHE_DELETED);
        // An intent matches only a filter that lists every category the intent carries, so
        // broadcasts sent with the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The flag argument exists from API 33; the cache's broadcasts come from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops cache updates from reaching a released player. A released
        // player cannot be used again.
        unregisterReceiver(cacheReceiver);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Answers the actions handed out by the getters below. START (used for binding) needs nothing.
     * Play without a chosen track (index -1) plays the first one. A pause while the track is being
     * prepared is kept: it stays paused once prepared.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // An intent without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // An index of -1, or any other negative value, becomes 0. An index past the end is
            // rejected by play.
            play(Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), 0));
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while stopped or already paused changes nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next move the playlist's own index. When they return false there is
            // nowhere to go, and nothing plays.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the service is not restarted to repeat a command.
        return START_NOT_STICKY;
    }

    /**
     * Makes the track at index the playlist's current one and plays it. The track already
     * prepared (the same uri in the same playlist, also once reloaded) resumes after a pause and
     * starts over after its end; any other is prepared first.
     */
    private void play(int index) {
        // With no playlist, or an index the playlist rejects, everything stays as it was.
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            AudioItem item = playlist.getItem(index);
            // prepared is set only by onPrepared, after prepare has stored currentItem, so
            // currentItem is not null here.
            if (prepared && item.uri.equals(currentItem.uri) && playlist.isSameAs(currentPlaylist)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                prepare(item);
            }
        }
    }

    private void prepare(AudioItem item) {
        // reset returns the player to idle, which setDataSource needs once a track has been
        // loaded. prepared and streaming are cleared so the getters report nothing until
        // onPrepared.
        player.reset();
        prepared = false;
        streaming = false;
        currentItem = item;
        currentPlaylist = playlist;
        // Preparing goes out before the track and title broadcasts, so receivers already know a
        // new track is loading when those arrive.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(ACTION_TRACK_CHANGED));
        Intent textIntent = newBroadcast(ACTION_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);
        try {
            if (item.isAsset()) {
                // Example: folder "Audio309315" and uri "a.mp3" open the asset "Audio309315/a.mp3".
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                // An asset is a slice of the APK file, so its start offset and length pick out the
                // track. The descriptor may be closed once setDataSource returns.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String path = downloadedFiles.get(item.uri);
                // A copy recorded by the cache is used only while its file still exists; otherwise
                // the uri itself is streamed.
                if (path != null && new File(path).exists()) {
                    player.setDataSource(path);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            // This call returns at once; the outcome arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // A missing asset, or a path or URL that cannot be opened, ends here with Stopped and
            // an error broadcast.
            fail();
        }
    }

    private void stop() {
        // currentItem is kept, so fail and getNowPlayingText can still use the last title.
        player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops first, so the screens' Stopped handling (which clears the title) comes before the
     * error message they show as the title.
     */
    private void fail() {
        stop();
        Intent intent = newBroadcast(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, currentItem.title));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Example: a startPosition of 90000 starts the track 90 s in, and the next prepared track
        // starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        // This honours a pause sent while the track was preparing. prepared is already true, so a
        // later play resumes through start without preparing again.
        if (state == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist picks what follows: the same track again with repeat one, the first track after
     * the last with repeat all, and nothing after the last with repeat off, where playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            // stop resets the player, so playing the same track again prepares it anew.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        // The field is updated and a broadcast is sent even when the new state equals the old one.
        state = newState;
        Intent intent = newBroadcast(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service keeps the instance it is given, so its current index is the screen's too.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With auto-play on, the current track of the playlist just handed over starts at once. Off,
     * playback waits for the play action.
     */
    public void setAutoPlay(boolean autoPlay) {
        // If already playing, nothing happens. If paused on the same prepared track, it resumes;
        // otherwise the current track is prepared.
        if (autoPlay && playlist != null && state != PlaybackState.Playing) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and the getters then report OFF and
            // SEQUENTIAL.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes from its URL rather than an asset or a downloaded copy.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Before preparation a seek is ignored and no broadcast is sent; startPosition covers that
        // case instead.
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(ACTION_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        // Empty before the first track. After stop, it still names the last track.
        return (currentItem != null) ? currentItem.title : "";
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
