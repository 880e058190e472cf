/*
 * Runnable for a failed track-info lookup that dismisses dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.widget.Toast;

final class Audio316485TrackInfoFailedRunnable implements Runnable {
	final Audio316485 owner;

	Audio316485TrackInfoFailedRunnable(Audio316485 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
