/*
 * Listens to a RemoteInfoTask for one Audio303729 item. A result is forwarded with that item to
 * the owner's showTrackInfo, and some errors store their message in the owner's lastBadHtml field.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Handles the result and the errors of a RemoteInfoTask lookup.
 */
final class Audio303729TrackInfoResultListener implements RemoteInfoTask.ResultListener {
    final Audio303729 owner;
    /**
     * The item the lookup was started for, kept so the result can be paired with it.
     */
    final AudioItem item;

    Audio303729TrackInfoResultListener(Audio303729 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // Metadata handling is passed to the owner together with the item this listener was
        // created for.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -1 and -3 keep the message in lastBadHtml. Any other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }
}
