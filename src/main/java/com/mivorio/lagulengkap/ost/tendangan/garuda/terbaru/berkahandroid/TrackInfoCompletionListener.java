/*
 * Handles the result of a track info lookup. It closes the progress dialog, clears the owner's
 * pending request and loads the owner's info fields from the item and from the returned info, then
 * opens the info dialog.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Fills in and shows the track info dialog once track info is available.
 */
final class TrackInfoCompletionListener implements CompletionListener
{
  final Audio309315 owner;
  final AudioItem item;

  TrackInfoCompletionListener(final Audio309315 owner,
      final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onComplete(
      final TrackInfo trackInfo)
  {
    owner.removeDialog(Audio309315.DIALOG_GETTING_TRACK_INFO);
    owner.infoTask = null;
    owner.pendingItem = null;
    owner.infoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year set blank so no values
    // from an earlier item remain.
    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.infoScrollY = 0;
    owner.showingTrackInfo = true;

    owner.showDialog(Audio309315.DIALOG_TRACK_INFO);
  }
}
