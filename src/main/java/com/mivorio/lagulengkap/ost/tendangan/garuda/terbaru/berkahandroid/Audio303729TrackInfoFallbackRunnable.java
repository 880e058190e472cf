/*
 * Handles an Audio303729 item whose track info cannot be read. It resets the owner's lookup state
 * and fills the info fields from the item alone, leaving every other field blank. It then opens
 * dialog 2.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Shows the item's own title and description when no track info could be read.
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
        
        // The scroll offset is reset so the info dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
