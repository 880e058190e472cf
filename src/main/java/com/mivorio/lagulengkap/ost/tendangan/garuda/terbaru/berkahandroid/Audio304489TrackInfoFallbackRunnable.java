/*
 * Handles an Audio304489 item whose track info cannot be read. It clears the lookup state and
 * opens the info dialog with only the item's title and description; every other field is blank.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio304489TrackInfoFallbackRunnable implements Runnable {

    final Audio304489 owner;
    final AudioItem item;

    Audio304489TrackInfoFallbackRunnable(Audio304489 audio304489, AudioItem audioItem) {
        owner = audio304489;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio304489.DIALOG_GETTING_TRACK_INFO);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio304489.DIALOG_TRACK_INFO);
    }
}
