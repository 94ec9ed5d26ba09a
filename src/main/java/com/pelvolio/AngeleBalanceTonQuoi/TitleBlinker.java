/*
 * Wraps a task in a Runnable that reposts itself on the handler of the thread that built the
 * object. Clearing running stops the repeat after the current run, while removing the callback
 * stops it at once.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set; the owner posts
 * runnable to start and removes it to stop.
 */
public class TitleBlinker {
    public final Handler handler = new Handler();
    public final int intervalMillis = 500;
    public boolean running;
    public final Runnable runnable;

    public TitleBlinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // running is checked after the task, so a task that clears it ends the cycle.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
