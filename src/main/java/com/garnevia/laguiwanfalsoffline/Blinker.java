package com.garnevia.laguiwanfalsoffline;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set. The owner starts it by
 * posting runnable to handler and setting running, and stops it by removing runnable and clearing
 * running.
 */
public class Blinker {
    final Handler handler = new Handler();
    final Runnable runnable;
    boolean running;
    long intervalMillis = 500;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
