/*
 * Fills Audio313913's track info fields when a local track info lookup completes. The item
 * supplies the title and description; a non-null TrackInfo supplies artist, album and year. The
 * listener then clears the activity's info task and pending item and swaps the progress dialog for
 * the details dialog.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio313913TrackInfoCompletionListener implements CompletionListener {
    final Audio313913 outer;
    final AudioItem item;

    Audio313913TrackInfoCompletionListener(Audio313913 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onComplete(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with this track's details.
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, but with empty artist, album and year, so those
        // sections show nothing.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingItem();
        outer.showDialog(2);
    }
}
