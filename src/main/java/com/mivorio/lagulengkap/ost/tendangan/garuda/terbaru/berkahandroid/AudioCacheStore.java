/*
 * Declares the per-uri cache operations: setters that record length, progress, state, path and the
 * downloaded flag, readers that report them, and helpers that derive a uri's file paths under the
 * cache directory.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid.CacheItem.CacheState;

/**
 * The cache map's operations, implemented by AudioCacheMap and forwarded by AudioCacheService.
 */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setLength(String uri, int length);

    void setProgress(String uri, int progress, CacheState status);

    /**
     * In AudioCacheMap, the listener set through setListener hears of this call only when the new
     * state differs from the stored one.
     */
    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheState getStatus(String uri);

    /**
     * The final path of the uri's file in the cache directory.
     */
    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * The path the uri's file has while it is being downloaded.
     */
    String getPartialPath(String uri);
}
