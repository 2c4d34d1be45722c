package com.galrara.ritmo957cubaton;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop; the player screens
 * use it to blink the time text.
 */
public class BlinkTimer {
    /**
     * Half a second, so the first run also comes half a second after start, not at once.
     */
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick posts itself again after each run, so the chain goes on until stop removes
            // it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clears any pending tick first, so calling start twice never runs two chains at double
        // the rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
