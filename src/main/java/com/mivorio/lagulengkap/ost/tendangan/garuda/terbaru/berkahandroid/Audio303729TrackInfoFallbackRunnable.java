package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * 在没有曲目信息时显示条目自身的标题和描述
 */
final class Audio303729TrackInfoFallbackRunnable implements Runnable {
    final Audio303729 owner;
    final AudioItem item;

    Audio303729TrackInfoFallbackRunnable(Audio303729 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clears dialog 3 as the other completion paths do.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        
        owner.trackInfoTitle = item.title;
        // Empty strings rather than null, matching the null-trackInfo path of the completion
        // listener.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
