/*
 * Fills the activity's track-info fields from the AudioItem alone, keeping its title and
 * description and blanking artist, album, year and shoutcast. It then drops the pending info task
 * and item, resets the info scroll, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio313913 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio313913 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.clearPendingItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
