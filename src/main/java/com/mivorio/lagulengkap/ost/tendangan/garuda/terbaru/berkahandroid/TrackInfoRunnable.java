package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Shows track info with only the item's own title and description. Unlike the completion listener,
 * it calls prepareTrackInfo before the fields are set.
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
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfo();

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.updateTrackInfoViews();

        this.activity.showingTrackInfo = true;

        this.activity.showDialog(2);

    } // run

    private Audio314243 activity;
    private AudioItem item;

} // TrackInfoRunnable
