/*
 * Holds what the cache knows about one track: where its file is, its state and its progress
 * figures.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * One entry of the audio cache map, keyed there by the track's uri.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService, and playback states set by the screens.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * Path the item records; the partial path while a download runs.
     */
    public String path = "";
    public int length;
    public int progress;
    /**
     * Starts at NONE. The same field holds both download and playback states, so a later state of
     * either kind replaces the earlier one.
     */
    public CacheState state = CacheState.NONE;
    /**
     * True once the file was downloaded to the cache.
     */
    public boolean downloaded;

    /**
     * A fresh item in state NONE, for uris the cache does not hold.
     */
    public static CacheItem empty() {
        // Returns a new instance on every call, so a caller may change its fields without touching
        // any other item.
        return new CacheItem();
    }
}
