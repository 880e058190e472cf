/*
 * Runs when an Audio304489 track-info lookup fails. The info fields are left as they were and the
 * track-info dialog is not opened.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.widget.Toast;

final class Audio304489TrackInfoErrorRunnable implements Runnable {

    /**
     * The activity whose dialog is removed and which serves as the toast's context.
     */
    final Audio304489 owner;

    Audio304489TrackInfoErrorRunnable(Audio304489 audio304489) {
        owner = audio304489;
    }

    @Override
    public final void run() {
        // Removes the same dialog the other callbacks remove, then reports the failure in a long
        // toast.
        owner.removeDialog(Audio304489.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
