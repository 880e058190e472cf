/*
 * Handles a finished asset or stream track-info lookup on an Audio304489 screen. It closes the
 * progress dialog and drops the task and the item being looked up. It fills the info fields from
 * the item and the lookup's result, then opens the track-info dialog scrolled to the top.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio304489TrackInfoCompletionListener implements CompletionListener {

    final Audio304489 owner;
    final AudioItem item;

    Audio304489TrackInfoCompletionListener(Audio304489 audio304489, AudioItem audioItem) {
        owner = audio304489;
        item = audioItem;
    }

    /**
     * Clears the loading UI first. A null result still opens the info view, with artist, album and
     * year blanked so nothing from a previous track remains.
     */
    @Override
    public final void onComplete(TrackInfo trackInfo) {
        owner.removeDialog(Audio304489.DIALOG_GETTING_TRACK_INFO);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if(trackInfo != null){
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream-status text is always blank on this path, whatever the lookup returned.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio304489.DIALOG_TRACK_INFO);
    }
}
