/*
 * Receives a RemoteInfoTask outcome for one AudioItem on behalf of an Audio314243 activity:
 * results go to showTrackInfo with that item, and errors can only set the activity's lastBadHtml.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Forwards a metadata lookup result to the activity for the given item.
 */
final class Audio314243TrackInfoResultListener implements RemoteInfoTask.ResultListener
{
    public Audio314243TrackInfoResultListener(Audio314243 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    } // ctor

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        // The metadata is passed on as received, with no check here.
        this.activity.showTrackInfo(this.item, metadata);

    } // onResult

    @Override
    public final void onError(String lastBadHtml, int errorCode)
    {
        // Codes -3 and -1 keep the failing HTML on the activity. Every other code discards it.
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                this.activity.lastBadHtml = lastBadHtml;

                break;

            }

            // Any other code, -2 included, leaves lastBadHtml as it was and does nothing else.
            default:
            {

                // ignore

                break;

            } //default

        } // switch

    } // onError

    private Audio314243 activity;
    private AudioItem item;

} // TrackInfoResultListener
