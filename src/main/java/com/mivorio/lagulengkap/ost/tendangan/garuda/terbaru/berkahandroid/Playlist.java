/*
 * Holds an ordered list of tracks and a cursor, currentIndex, and moves the cursor forward and
 * back according to the shuffle and repeat modes. In SHUFFLE mode, navigation maps between play
 * positions and item indices through the order array. That array is drawn lazily the first time
 * navigation needs it, or at once by setModes. Tracks come either from PlaylistBuilder, which
 * reads string arrays and fetches M3U URLs over HTTP, or from PlaylistLoader, which parses a saved
 * JSON file. Both apply the modes last, so any shuffle covers the full item list. The builder and
 * the loader each keep a PENDING, RUNNING, FINISHED state and a volatile cancel flag that another
 * thread can poll or set.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, with the current track, the play order and the shuffle and repeat
 * modes. Built from the screen's four track arrays by a PlaylistBuilder, or read from and written
 * to a JSON file by a PlaylistLoader.
 */
public class Playlist {

    /**
     * Saved by name() in the JSON file and restored with valueOf, so renaming a constant makes
     * older saved files fail to load: load catches the IllegalArgumentException and sets failed.
     * The same holds for RepeatMode and PlaylistSource.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * ONE_TRACK only changes a COMPLETED advance in next(). A manual next and previous() treat it
     * like ALL_TRACKS and wrap around the ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track played to its end. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * States of a PlaylistBuilder or PlaylistLoader run. PENDING lasts until the first add, load
     * or save. RUNNING lasts during it. FINISHED follows it, even when the run threw or was
     * cancelled, because each run sets it in a finally block.
     */
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int FINISHED = 2;

    public final String id;
    public final String title;
    /** The assets folder of the asset tracks: the part of the id before its last '/'. */
    public final String folder;
    /**
     * Switching back to SEQUENTIAL keeps the drawn order and the shuffled flag. Returning to
     * SHUFFLE through this field therefore reuses the old order instead of drawing a new one.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * Not written by toJson, so a loaded playlist always starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Descriptive and bookkeeping values the playlist managers carry over when they expand a list.
    public String description;
    public String imageUrl;
    public String author;
    public String linkUrl;
    public String album;
    public String artist;
    public String cacheDir;
    public long maxAge;
    public String cacheTag;
    public int revision;
    public String sourceType;
    public String expandMode;
    public boolean sourceFlag;
    public String extra;
    public String path;
    public int flags;
    public long createdAt;
    public long updatedAt;

    /**
     * Not changed by any method here, so order.length stays equal to its size. build and fromJson
     * each hand over a list of their own.
     */
    private final List<AudioItem> items;
    /** Play order used in SHUFFLE mode, as indices into items. */
    private int[] order;
    /** False until shuffle() draws the order. */
    private boolean shuffled;
    /**
     * -1 means no track is current. setCurrentIndex does not range-check, but getItem, next and
     * previous all test isValidIndex, so any out-of-range value acts like -1.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // folder takes everything before the last '/'. For example, "music/a.json" gives "music".
        // An id with no slash, a leading slash only ("/a"), or a null id gives null, because slash
        // must be greater than 0.
        int slash = id != null ? id.lastIndexOf('/') : -1;
        this.folder = slash > 0 ? id.substring(0, slash) : null;
        this.items = items;
        // Starts as the identity order 0..n-1 until shuffle() replaces it. hasSameOrder compares
        // this array, so two never-shuffled lists of equal size match.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when one of the entries is the URL of an M3U playlist file, which the playlist manager
     * has to fetch and expand into its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter of the two arrays, so extra entries in either one are ignored
        // rather than indexed out of range.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPlaylistFile(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only non-asset entries count: an asset whose name ends in .m3u stays a single track.
     * Lowercasing with Locale.US keeps the suffix check independent of the device language, so
     * ".M3U" matches too.
     */
    private static boolean isPlaylistFile(String type, String file) {
        return AudioItem.Source.fromType(type) != AudioItem.Source.ASSET
                && file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    /** Playlists are shared between the screens and the service on the main thread only. */
    public static void checkState() {
        // Compares loopers, so every other thread fails the check, even one that has a Looper of
        // its own.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indices, including -1, give null instead of throwing. getUri and getCurrentItem
     * pass that null through.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first position whose item matches by AudioItem.matches. With duplicate tracks,
     * later copies are never found. Returns -1 when nothing matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // An exact, case-sensitive string comparison; the first equal uri wins. A null argument
        // finds nothing and gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same source: the same playlist id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are the same only when they are the same object.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Reads order directly, without the lazy draw. A SHUFFLE playlist whose order has not been
        // drawn yet still holds the identity order here.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new play order. The current track comes first, so the others all follow it. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes the value, not the element at that position. Example: with
            // current 2 and a draw of [3,2,0,1], the current index is taken out and put in front,
            // giving [2,3,0,1].
            indices.remove(Integer.valueOf(currentIndex));
            indices.add(0, currentIndex);
        }
        // order keeps the length fixed in the constructor, which equals items.size(), so every
        // shuffled index fits.
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
        shuffled = true;
    }

    /**
     * Moves to the next track in play order. A completed track is played again in ONE_TRACK.
     * Past the last track the list starts over unless repeat is OFF; then nothing moves and false
     * is returned.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Needs a valid current index. With none, the call falls through and starts at the first
        // play position instead of replaying.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // -1 for no current track makes the next step position 0, the start of the play order.
        // Example: 3 items, SEQUENTIAL, current 2. The position is 2 and 3 is not less than 3, so
        // ALL_TRACKS goes to index 0, while OFF returns false and leaves 2 current.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) : -1;
        if (position + 1 < count) {
            currentIndex = playIndex(position + 1);
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = playIndex(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order, to the last one from the first unless repeat is OFF. */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // With no current track the position is taken as 0. previous then goes to the last track
        // when repeat is on, and otherwise returns false.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) : 0;
        if (position > 0) {
            currentIndex = playIndex(position - 1);
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = playIndex(count - 1);
        } else {
            return false;
        }
        return true;
    }

    private int playIndex(int position) {
        // Maps a play position to an item index. Calling isShuffled may draw the order here the
        // first time.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Inverse of playIndex, found by a linear search through order. In SHUFFLE mode order is a
     * permutation of all indices, so a valid index is always found. The final return serves
     * SEQUENTIAL mode, where position and index are equal.
     */
    private int playPosition(int index) {
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /** SHUFFLE mode, set on the field or by setModes: the order is drawn when first needed. */
    private boolean isShuffled() {
        // The first navigation in SHUFFLE mode draws the order around the current track. The track
        // playing when shuffle was switched on therefore stays at position 0.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * fromJson reads the same keys, so a field added here needs a matching read there.
     * JSONObject.put drops a key whose value is null, and optString(key, null) turns the missing
     * key back into null. currentIndex, playbackState and the shuffle order are not written.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("source", source.name());
        json.put("description", description);
        json.put("imageUrl", imageUrl);
        json.put("author", author);
        json.put("linkUrl", linkUrl);
        json.put("album", album);
        json.put("artist", artist);
        json.put("cacheDir", cacheDir);
        json.put("maxAge", maxAge);
        json.put("cacheTag", cacheTag);
        json.put("revision", revision);
        json.put("sourceType", sourceType);
        json.put("expandMode", expandMode);
        json.put("sourceFlag", sourceFlag);
        json.put("extra", extra);
        json.put("path", path);
        json.put("flags", flags);
        json.put("createdAt", createdAt);
        json.put("updatedAt", updatedAt);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("source", item.source.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * The required keys are tracks, and uri and source in each track; a missing one throws
     * JSONException. An unknown source or mode name throws IllegalArgumentException from valueOf.
     * load catches both and sets failed.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null),
                    AudioItem.Source.valueOf(track.getString("source")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
        // source defaults to AUTOMATIC when absent. A missing id leaves folder null and makes
        // isSameAs true only for this same object.
        playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.author = json.optString("author", null);
        playlist.linkUrl = json.optString("linkUrl", null);
        playlist.album = json.optString("album", null);
        playlist.artist = json.optString("artist", null);
        playlist.cacheDir = json.optString("cacheDir", null);
        // Numbers default to 0 and sourceFlag to false when the key is absent.
        playlist.maxAge = json.optLong("maxAge");
        playlist.cacheTag = json.optString("cacheTag", null);
        playlist.revision = json.optInt("revision");
        playlist.sourceType = json.optString("sourceType", null);
        playlist.expandMode = json.optString("expandMode", null);
        playlist.sourceFlag = json.optBoolean("sourceFlag");
        playlist.extra = json.optString("extra", null);
        playlist.path = json.optString("path", null);
        playlist.flags = json.optInt("flags");
        playlist.createdAt = json.optLong("createdAt");
        playlist.updatedAt = json.optLong("updatedAt");
        // The modes are applied last, after all items exist. Since no order is stored, a SHUFFLE
        // file gets a fresh draw, and with currentIndex still -1 any track can come first.
        playlist.setModes(ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name())),
                RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name())));
        return playlist;
    }

    /**
     * Unlike writing the fields directly, this draws a fresh order at once in SHUFFLE mode, even
     * if one was drawn before.
     */
    private void setModes(ShuffleMode shuffleMode, RepeatMode repeatMode) {
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Builds a playlist from the four track arrays. Entries that are M3U playlist URLs are fetched
     * and replaced by the tracks they list, which is why the managers run it off the main thread
     * and may cancel it.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that owns the playlist. */
        public String className;

        public String description;
        public String imageUrl;
        public String author;
        public String linkUrl;
        public String album;
        public String artist;
        public String cacheDir;
        public long maxAge;
        public String cacheTag;
        public int revision;
        public String sourceType;
        public String expandMode;
        public boolean sourceFlag;
        public String extra;
        public String path;
        public int flags;
        public long createdAt;
        public long updatedAt;

        /**
         * Accumulates across addTracks calls. build copies it, so tracks added later never change
         * a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so another thread polling isPending or isRunning sees the change while
         * addTracks runs.
         */
        private volatile int state = PENDING;
        /**
         * Checked before each entry and before each M3U line. cancel therefore takes effect at the
         * next check and does not interrupt a blocking network read.
         */
        private volatile boolean cancelled;
        /**
         * Set by an IOException in addTracks and never cleared, so build returns null on every
         * later call.
         */
        private boolean failed;

        /** The screens set the id and the modes on the fields. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes) {
            // The arrays are passed by position, so index i of files, titles, descriptions and
            // types describes the same track.
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** One track per entry; an M3U playlist URL gives one track per URL it lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            try {
                // Precondition: titles, descriptions and types each have at least files.length
                // entries, since each is indexed by i.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source itemSource = AudioItem.Source.fromType(types[i]);
                    if (isPlaylistFile(types[i], files[i])) {
                        addPlaylistFile(files[i], titles[i], descriptions[i], itemSource);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], itemSource));
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file stops the whole loop. Tracks already added stay in
                // items, but failed makes build return null.
                e.printStackTrace();
                failed = true;
            } finally {
                state = FINISHED;
            }
            return this;
        }

        /**
         * Reads an M3U file: each line that is not empty and not a '#' comment is a track URL,
         * relative to the file's URL or absolute. An "#EXTINF:seconds,title" line names the next
         * track; otherwise the entry's title is used.
         */
        private void addPlaylistFile(String url, String title, String description, AudioItem.Source itemSource)
                throws IOException {
            // The file's URL is also the base for relative lines. A line "b.mp3" in a file at
            // /a/list.m3u resolves to /a/b.mp3 on the same host.
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // Decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String trackTitle = title;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // An EXTINF title applies only to the next URL line; after that line is added,
                    // trackTitle resets to the entry's title. An "#EXTINF:" line without a comma
                    // is skipped like any other comment.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A line that cannot form a URL throws MalformedURLException, an
                        // IOException, which fails the whole build.
                        items.add(new AudioItem(new URL(base, line).toString(), trackTitle, description, itemSource));
                        trackTitle = title;
                    }
                }
            } finally {
                // Releases the connection whether the loop finished, was cancelled or threw.
                connection.disconnect();
            }
        }

        /** Null when the build was cancelled or a playlist file could not be read. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // The new playlist starts with currentIndex -1, so no track is current until a caller
            // sets one.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.source = source;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.linkUrl = linkUrl;
            playlist.album = album;
            playlist.artist = artist;
            playlist.cacheDir = cacheDir;
            playlist.maxAge = maxAge;
            playlist.cacheTag = cacheTag;
            playlist.revision = revision;
            playlist.sourceType = sourceType;
            playlist.expandMode = expandMode;
            playlist.sourceFlag = sourceFlag;
            playlist.extra = extra;
            playlist.path = path;
            playlist.flags = flags;
            playlist.createdAt = createdAt;
            playlist.updatedAt = updatedAt;
            // Modes are applied after the items are copied in, so a SHUFFLE draw covers every
            // track. Each build call draws its own order.
            playlist.setModes(shuffleMode, repeatMode);
            return playlist;
        }

        public void cancel() {
            // Only sets the flag. A running addTracks stops at its next check, and build returns
            // null from then on, even after a complete run.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before the first addTracks; state never returns to PENDING.
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files directory. The
     * file's modification time tells the managers how old the saved playlist is.
     */
    public static class PlaylistLoader {

        public enum LoadCancelMode {
            CANCELLED
        }

        /** Set from the main thread to stop a load. */
        public volatile LoadCancelMode cancelMode;
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor before a save, or by a successful load. A failed or cancelled
         * load leaves it unchanged, so a fresh loader's toPlaylist gives null.
         */
        private Playlist playlist;
        private volatile int state = PENDING;
        /**
         * Only parse errors set it. I/O errors, such as a missing file, are thrown from load
         * instead.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A file that is not valid playlist JSON makes hasFailed() true. */
        public void load(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                // A missing file throws FileNotFoundException, an IOException, to the caller. The
                // outer finally still marks the load FINISHED.
                InputStream in = context.openFileInput(filename);
                try {
                    // Read before any bytes, so the timestamp is set even when the load is then
                    // cancelled or fails to parse. File.lastModified gives 0 when the file cannot
                    // be read.
                    timestamp = context.getFileStreamPath(filename).lastModified();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked between 8 KB reads. A cancelled load leaves playlist
                    // untouched and failed false.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    if (!isCancelled()) {
                        // Parsed only once the whole file is in memory, decoded as UTF-8 to match
                        // save.
                        playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                    }
                } finally {
                    in.close();
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                state = FINISHED;
            }
        }

        public Playlist toPlaylist(Context context) {
            // Returns the held playlist itself, not a copy.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                // Requires a playlist from the constructor or an earlier load. The JSON is built
                // fully before the file is opened, so a JSONException leaves any existing file
                // untouched. That exception is rethrown as IOException, and MODE_PRIVATE then
                // replaces the file's contents.
                byte[] bytes = playlist.toJson().toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = FINISHED;
            }
        }

        public boolean isCancelled() {
            // LoadCancelMode has one constant, so any non-null cancelMode cancels.
            return cancelMode == LoadCancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }
}
