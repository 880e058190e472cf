package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Shows track info with only the item's own title and description. Unlike the completion listener,
 * it calls clearPendingItem before the fields are set.
 */
final class TrackInfoRunnable implements Runnable
{
    public TrackInfoRunnable(Audio314243 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    } // ctor

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audio314243.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearInfoTask();
        this.activity.clearPendingItem();

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.resetTrackInfoScroll();

        this.activity.showingTrackInfo = true;

        this.activity.showDialog(Audio314243.DIALOG_TRACK_INFO);

    } // run

    private Audio314243 activity;
    private AudioItem item;

} // TrackInfoRunnable
