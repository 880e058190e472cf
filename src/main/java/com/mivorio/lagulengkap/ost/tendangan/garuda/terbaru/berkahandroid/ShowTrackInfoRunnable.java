/*
 * Shows the track info dialog from the item alone. It closes the progress dialog, clears the
 * owner's pending request and fills the info fields with the item's title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable
{
  final Audio309315 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(final Audio309315 owner,
      final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio309315.DIALOG_GETTING_TRACK_INFO);
    owner.infoTask = null;
    owner.pendingItem = null;
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.infoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio309315.DIALOG_TRACK_INFO);
  }
}
