/*
 * Repeats a caller's tick every 500 ms on the main looper through a runnable that reposts itself,
 * until stop removes it.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop; the screens use it to
 * blink the current time while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The tick runs first, then the loop posts itself again, so ticks keep coming until
            // stop.
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a running blink starts over.
     */
    public void start() {
        // Removing first keeps two loops from running at once. The first tick comes 500 ms after
        // start, not immediately.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
