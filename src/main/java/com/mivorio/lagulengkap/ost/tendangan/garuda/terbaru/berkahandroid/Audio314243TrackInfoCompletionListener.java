/*
 * Handles the end of a track-info lookup on an Audio314243 activity. It closes the progress dialog
 * and clears the info task, then copies title and description from the AudioItem and artist, album
 * and year from the TrackInfo into the activity's fields. Last it resets the scroll and opens the
 * track-info dialog.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Fills the activity's track-info fields and swaps dialog 3 for dialog 2.
 */
final class Audio314243TrackInfoCompletionListener implements CompletionListener
{
    /**
     * The item supplies the title and description; the TrackInfo passed to onComplete supplies the
     * rest.
     */
    public Audio314243TrackInfoCompletionListener(Audio314243 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    } // ctor

    @Override
    public final void onComplete(TrackInfo info)
    {
        this.activity.removeDialog(Audio314243.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearInfoTask();

        // The title always comes from the item, even when info is null.
        this.activity.trackInfoTitle = this.item.title;

        // With no info, artist, album and year are blanked rather than left from a previous track.
        if (info != null)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;

        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";

        } // info

        // The shoutcast field is blanked in both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // Every field is assigned before the scroll is reset. clearPendingItem and showDialog
        // come after.
        this.activity.resetTrackInfoScroll();

        this.activity.showingTrackInfo = true;

        this.activity.clearPendingItem();

        this.activity.showDialog(Audio314243.DIALOG_TRACK_INFO);

    } // onComplete

    private Audio314243 activity;
    private AudioItem item;

} // TrackInfoCompletionListener
