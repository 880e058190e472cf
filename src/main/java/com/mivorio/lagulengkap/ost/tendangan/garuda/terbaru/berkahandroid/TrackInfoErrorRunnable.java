package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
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
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
