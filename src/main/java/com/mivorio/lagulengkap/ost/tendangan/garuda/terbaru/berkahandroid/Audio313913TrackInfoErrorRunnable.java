/*
 * Error callback for Audio313913's track info lookup: run() drops dialog 3 and shows a long toast
 * saying the track info could not be got.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.widget.Toast;

final class Audio313913TrackInfoErrorRunnable implements Runnable {
    final Audio313913 outer;

    Audio313913TrackInfoErrorRunnable(Audio313913 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is dismissed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
