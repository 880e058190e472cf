/*
 * Listens to one RemoteInfoTask lookup on an Audio304489 screen. Metadata goes with the item to
 * the owner's showTrackInfo, and the two status errors record the URL in lastBadHtml.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Passes fetched metadata to the owner for this item.
 */
final class Audio304489TrackInfoResultListener implements RemoteInfoTask.ResultListener {
    final Audio304489 owner;
    final AudioItem item;

    Audio304489TrackInfoResultListener(Audio304489 audio304489, AudioItem audioItem) {
        owner = audio304489;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata meta) {
        // The item stored at construction is passed along, so the owner knows which track the
        // metadata belongs to.
        owner.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only a server that answers without a usable status page has its URL stored. Any other
        // error leaves the owner's lastBadHtml unchanged.
        if (errorCode == RemoteInfoTask.ERROR_NOT_STATUS || errorCode == RemoteInfoTask.ERROR_BAD_STATUS)
            owner.lastBadHtml = url;
    }
}
