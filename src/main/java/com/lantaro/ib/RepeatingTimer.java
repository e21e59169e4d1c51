package com.lantaro.ib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_PERIOD_MS while started (the screens blink the
 * elapsed time with it while paused). start() on a running timer keeps the one loop it has.
 */
public class RepeatingTimer {

    static final long BLINK_PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            tick.run();
            handler.postDelayed(this, BLINK_PERIOD_MS);
        }
    };

    public RepeatingTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the loop; the first tick comes one period later. No effect while running. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, BLINK_PERIOD_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
