/*
 * Repeats a task on the main thread every 500 ms: start() posts a self-reposting Runnable to a
 * main-looper Handler, and stop() clears the running flag and removes that Runnable from the
 * queue.
 */
package com.miritix.alainmoloto;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * Reposts itself after each run, so the chain goes on until stop() removes the pending post.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    // A second start while running keeps the one schedule.
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one full interval after start(), not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Dropping the pending tick ends the chain, and clearing running lets a later start()
        // schedule it again.
        handler.removeCallbacks(tick);
    }
}
