package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
  final Audio309315 owner;

  TrackInfoErrorRunnable(final Audio309315 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio309315.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
