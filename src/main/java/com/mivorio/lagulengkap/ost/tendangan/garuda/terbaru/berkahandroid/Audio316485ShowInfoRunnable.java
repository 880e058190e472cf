/*
 * Runnable that shows track info built only from the item's own title and description. It clears
 * the owner's pending lookup state, blanks the artist, album, year and shoutcast fields, resets
 * the scroll, and opens dialog 2.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class Audio316485ShowInfoRunnable implements Runnable {
	final Audio316485 owner;
	final AudioItem item;

	Audio316485ShowInfoRunnable(Audio316485 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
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
