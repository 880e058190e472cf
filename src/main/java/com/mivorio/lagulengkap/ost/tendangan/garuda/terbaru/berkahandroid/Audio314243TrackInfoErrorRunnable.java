/*
 * Runs when an Audio314243 track-info lookup fails: it removes the getting-track-info dialog and
 * shows the unable_to_get_track_info toast, leaving the info task and track-info fields as they
 * were.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio314243TrackInfoErrorRunnable implements Runnable
{
    public Audio314243TrackInfoErrorRunnable(Audio314243 activity)
    {
        this.activity = activity;

    } // ctor

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audio314243.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    } // run

    private Audio314243 activity;

} // TrackInfoErrorRunnable
