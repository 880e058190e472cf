/*
 * Shows track info for an Audio316555 activity from the AudioItem alone. It closes dialog 3,
 * clears infoTask and pendingItem, and takes title and description from the item. It blanks
 * artist, album, year and shoutcast, resets the scroll and opens dialog 2.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio316555TrackInfoFallbackRunnable implements Runnable 
{
    final Audio316555 outer;
    final AudioItem track;

    Audio316555TrackInfoFallbackRunnable(Audio316555 outer, AudioItem track)
    {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.track.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog(2), as in the completion listener.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
