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
        owner.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String artworkUrl, int resultStatus) {
        // Only artwork statuses -1 and -3 store the URL. Any other status leaves the owner's
        // lastBadHtml unchanged.
        if (resultStatus == -1 || resultStatus == -3)
            owner.lastBadHtml = artworkUrl;
    }
}
