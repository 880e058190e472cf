package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * Passes fetched track metadata for an item on to the activity.
 */
final class MetadataResultListener implements RemoteInfoTask.ResultListener
{
  final Audio309315 owner;
  final AudioItem item;

  MetadataResultListener(
      final Audio309315 owner,
      final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackMetadata metadata)
  {
    // Shows the metadata against the item this listener was created for.
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String url, final int errorCode)
  {
    if (errorCode == RemoteInfoTask.ERROR_BAD_STATUS ||
      errorCode == RemoteInfoTask.ERROR_NOT_STATUS)
    {
      // Only these two codes record the stream's url as bad; other codes are dropped without any change.
      owner.lastBadHtml = url;
    }
  }
}
