/*
 * Keeps per-uri cache records in a HashMap keyed by the uri string. Setters create a record on
 * first use through obtain, readers never create one and fall back to defaults, and state changes
 * go to one optional listener. writeToParcel and CREATOR share one field order, and that is the
 * layout AudioCacheSaver writes and AudioCacheLoader reads back, so the two methods must change
 * together.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: one CacheItem per uri. It travels in intents as a Parcelable and is written to and
 * read from the cache file in the same form. The status listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * Shared empty map, never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads records in exactly the order writeToParcel wrote them: uri, path, length, progress,
     * state name, downloaded flag. An unknown state name makes CacheState.valueOf throw
     * IllegalArgumentException, which AudioCacheLoader turns into its ERROR broadcast.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readString();
                CacheItem item = new CacheItem();
                item.path = in.readString();
                item.length = in.readInt();
                item.progress = in.readInt();
                item.state = CacheState.valueOf(in.readString());
                // The flag is stored as an int, written as 1 for true; any non-zero value reads
                // back as true.
                item.downloaded = in.readInt() != 0;
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Only one listener is kept; setting another replaces it, and null turns reporting off.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * The item of the uri, created on first use, for the setters.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gets CacheItem.empty() and is not added, so contains stays false for it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid/cache").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLength(String uri, int length) {
        obtain(uri).length = length;
    }

    @Override
    public void setProgress(String uri, int progress, CacheState status) {
        obtain(uri).progress = progress;
        // Progress is stored on every call, but setStatus fires the listener only on a state
        // change, so repeated progress updates in one state report once.
        setStatus(uri, status);
    }

    /**
     * The listener hears of the change only when the state really changes.
     */
    @Override
    public void setStatus(String uri, CacheState status) {
        CacheItem item = obtain(uri);
        if (item.state != status) {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        // True for any uri a setter has touched, even if only setLength was called.
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        // A uri with no record reports NONE rather than null.
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public String getFilePath(String uri) {
        return new File(getCacheDirPath(), getFileName(uri)).getPath();
    }

    /**
     * The uri's last path segment behind the hex hash of the whole uri, so equal names from
     * different places do not meet.
     */
    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: a uri whose hashCode is 255 and whose last segment is song.mp3 gives
        // ff_song.mp3. A negative hashCode prints as eight hex digits, and a uri with no path
        // segment gives only the hex and the underscore.
        return Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "");
    }

    @Override
    public String getPartialPath(String uri) {
        // Example: a final path ending in cache/ff_song.mp3 gives cache/ff_song.mp3.part.
        return getFilePath(uri) + ".part";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.length);
            out.writeInt(item.progress);
            // The state is written by name, so reading back depends on the enum's names, not its
            // order.
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
