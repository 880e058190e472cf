/*
 * Completion callback for a track-info lookup on one AudioItem. It clears the owner's pending task
 * and item, fills the owner's track-info fields from the result and the item, then opens dialog 2.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio316485TrackInfoListener implements CompletionListener {
	final Audio316485 owner;
	final AudioItem item;

	Audio316485TrackInfoListener(Audio316485 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank, so the
		// title and description show either way.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
