/*
 * The callback through which the track-info tasks hand their result back to the screen that
 * started them.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Called on the main thread when AssetInfoTask or StreamInfoTask has read the tags; the
 * TrackInfo is null when there were none to read.
 */
interface CompletionListener {
    void onComplete(TrackInfo trackInfo);
}
