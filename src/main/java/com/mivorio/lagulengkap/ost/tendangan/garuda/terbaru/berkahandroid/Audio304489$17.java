package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio304489$17 implements CompletionListener {

    final Audio304489 owner;
    final AudioItem item;

    Audio304489$17(Audio304489 audio304489, AudioItem audioItem) {
        owner = audio304489;
        item = audioItem;
    }

    /**
     * Clears the loading UI first. A null result still opens the info view, with artist, album and
     * year blanked so nothing from a previous track remains.
     */
    @Override
    public final void onComplete(TrackInfo stationInfo) {
        owner.removeDialog(3);
        owner.dismissLoading();
        owner.trackTitle = item.title;
        if(stationInfo != null){
            owner.trackArtist = stationInfo.artist;
            owner.trackAlbum = stationInfo.album;
            owner.trackYear = stationInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoText();
        owner.showTrackInfo = true;
        owner.updateControls();
        owner.showDialog(2);
    }
}
