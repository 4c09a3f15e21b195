/*
 * Repeats a caller's Runnable on the main thread every half second: start posts a runnable that
 * re-posts itself after each tick, and stop removes it.
 */
package teldedor.radiovietnam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a steady interval while started, for example to make a label
 * blink.
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            // The tick runs before the re-post, so a tick that throws ends the cycle.
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Runs the tick every interval, the first one interval from now; a running timer starts over. */
    void start() {
        // Removing first means a second start never runs two cycles at once.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    /** Drops the pending tick; whatever the ticks changed stays as it is. */
    void stop() {
        handler.removeCallbacks(repeat);
    }
}
