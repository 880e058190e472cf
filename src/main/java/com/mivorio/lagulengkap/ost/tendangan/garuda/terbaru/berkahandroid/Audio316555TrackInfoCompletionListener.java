/*
 * Fills an Audio316555 activity's track-info fields once a lookup completes, then opens dialog 2
 * after removing dialog 3. It nulls infoTask and pendingItem first, so the activity holds no
 * running lookup or waiting item while the fields are being filled.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio316555TrackInfoCompletionListener implements CompletionListener 
{
    final Audio316555 outer;
    final AudioItem track;

    Audio316555TrackInfoCompletionListener(Audio316555 outer, AudioItem track)
    {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onComplete(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.track.title;
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            // With no TrackInfo, artist, album and year are blanked so values from an earlier
            // track are not shown.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is blanked in both branches, and the description comes from the AudioItem
        // rather than the TrackInfo.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        // The scroll goes back to the top so a new track's text does not open at the old offset.
        this.outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so the state is in place when the dialog appears.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
