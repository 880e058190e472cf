/*
 * Handles a finished asset or stream lookup on an Audio303729 screen. It copies the item's title
 * and description, and the lookup's artist, album and year, into the owner's track-info fields. It
 * also clears the owner's task and pending item, then opens dialog 2.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Receives the track info of an asset or stream lookup, fills the owner's fields and swaps dialog 3
 * for dialog 2.
 */
final class Audio303729TrackInfoCompletionListener implements CompletionListener {
    final Audio303729 owner;
    final AudioItem item;

    Audio303729TrackInfoCompletionListener(Audio303729 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // The lookup has ended, so the owner's task reference is dropped.
        owner.infoTask = null;
        
        owner.trackInfoTitle = item.title;
        
        // With no track info, the fields are set to empty strings, never null, so the dialog can
        // show them directly.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // Always cleared, even when trackInfo is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // A newly filled info view starts at the top instead of at the previous track's scroll
        // offset.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        
        owner.showDialog(2);
    }
}
