/*
 * Repeats a step on the looper of the thread that creates the timer, every 500 ms: the task runs
 * the step and then reposts itself, so removing it in stop() ends the chain.
 */
package com.daltavik.sholawatnabifulloffline;

import android.os.Handler;

/**
 * Runs a blink step every delay milliseconds once its task is posted, until stop() is called.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long delay = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, delay);
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
