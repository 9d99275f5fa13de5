package com.garvadex.aghanilait.dev.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval while running: once posted, runnable runs the task and posts itself
 * again.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500L;
    public boolean running;
    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
