package com.garnevia.laguiwanfalsoffline;

import android.os.Handler;

/** Runs a runnable every intervalMillis while running (thin until the playback issue lands). */
public class Blinker {
    final Handler handler = new Handler();
    final Runnable runnable;
    boolean running;
    long intervalMillis = 500;

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }
}
