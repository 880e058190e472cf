/*
 * Runs when an Audio316555 track-info lookup fails: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving infoTask, pendingItem and the fields untouched.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.widget.Toast;

final class Audio316555TrackInfoErrorRunnable implements Runnable
{
    final Audio316555 outer;

    Audio316555TrackInfoErrorRunnable(Audio316555 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
