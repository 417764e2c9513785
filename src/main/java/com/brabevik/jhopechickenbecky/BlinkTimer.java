/*
 * Repeats a task on the Handler of the thread that creates the timer: the wrapper runs the task
 * and, while running is true, posts itself again intervalMillis later. reset removes any pending
 * post and clears running.
 */
package com.brabevik.jhopechickenbecky;

import android.os.Handler;

/** Runs a task every intervalMillis on the main thread while running. */
final class BlinkTimer
{
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable task)
    {
        // The wrapper posts itself as this, so the removeCallbacks in reset matches exactly what
        // is queued.
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Read after task.run, so a task that calls reset ends the chain.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /** Stops the timer. */
    void reset()
    {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
