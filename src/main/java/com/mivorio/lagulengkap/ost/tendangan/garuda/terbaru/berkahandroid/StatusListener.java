/*
 * Callback that receives a cache item's uri together with its new state.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Told about every change of a cache item's state.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
