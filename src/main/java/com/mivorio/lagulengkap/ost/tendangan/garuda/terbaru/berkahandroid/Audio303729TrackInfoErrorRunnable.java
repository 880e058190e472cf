/*
 * Ends a failed track-info lookup on an Audio303729 screen. The owner's track-info fields keep
 * their values and no info dialog is opened.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports a failed lookup with a long toast.
 */
final class Audio303729TrackInfoErrorRunnable implements Runnable {
    final Audio303729 owner;

    Audio303729TrackInfoErrorRunnable(Audio303729 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so the toast is not shown behind it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
