/*
 * Repeats a task on the main looper. start posts the first tick after 500 ms, and the running flag
 * keeps a second start from doubling the chain.
 */
package com.mivorio.dev587431.app639036;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the UI thread, from start() until stop(). */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running = false;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Each tick reposts itself after the task runs, keeping a half-second gap; stop's
                // removeCallbacks cancels the pending repost.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
