/*
 * Receives a RemoteInfoTask outcome for one AudioItem of an Audio316555 activity: metadata goes to
 * showTrackInfo with that item, while errors can only set lastBadHtml.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio316555TrackInfoResultListener implements RemoteInfoTask.ResultListener {
    final Audio316555 outer;
    final AudioItem track;

    Audio316555TrackInfoResultListener(Audio316555 outer, AudioItem track)
    {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the stream URL. Code -2 and any other code leave
        // lastBadHtml unchanged.
        switch (errorCode)
        {
        case -3:
        case -1:
            this.outer.lastBadHtml = url;
        // Codes -3 and -1 fall through into this empty case, which ends the switch.
        case -2:
        }
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        this.outer.showTrackInfo(this.track, trackMetadata);
    } 
}
