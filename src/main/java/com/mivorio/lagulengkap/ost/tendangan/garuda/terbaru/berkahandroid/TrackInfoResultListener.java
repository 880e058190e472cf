/*
 * Receives the outcome of a RemoteInfoTask for one AudioItem. A result is handed with that item to
 * `showTrackMetadata`. Only error codes -3 and -1 keep their message in `lastErrorHtml`, and any
 * other error is ignored.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
    final Audio313913 outer;
    final AudioItem item;

    TrackInfoResultListener(Audio313913 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String errorMessage, int code) {
        if (code == -3 || code == -1) {
            outer.lastErrorHtml = errorMessage;
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackMetadata(item, metadata);
    }
}
