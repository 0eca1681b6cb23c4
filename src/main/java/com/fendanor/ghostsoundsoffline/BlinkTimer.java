package com.fendanor.ghostsoundsoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second, between start() and stop().
 */
public class BlinkTimer implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing any pending run first keeps a repeated start() from queuing a second chain of
        // runs.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        // Posted after the task returns, so each interval counts from the end of the previous run.
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
