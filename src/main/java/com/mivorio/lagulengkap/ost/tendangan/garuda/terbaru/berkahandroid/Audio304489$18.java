package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio304489$18 implements Runnable {

    final Audio304489 owner;
    final AudioItem item;

    Audio304489$18(Audio304489 audio304489, AudioItem audioItem) {
        owner = audio304489;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissLoading();
        owner.updateControls();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoText();
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
