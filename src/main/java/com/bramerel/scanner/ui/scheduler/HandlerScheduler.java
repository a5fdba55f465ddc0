/*
 * Runs scheduled Work on a Handler's looper and keeps only the newest request: schedule removes
 * any pending run, swaps in the new task and posts one shared runner. ownsLooper marks a scheduler
 * built on a supplied looper, and only that looper is quit by release.
 */
package com.bramerel.scanner.ui.scheduler;

import android.os.Handler;
import android.os.Looper;

class HandlerScheduler extends Handler implements Scheduler {
    private final boolean ownsLooper;
    private final LatestTaskRunner runner;

    /**
     * Uses the calling thread's looper, so the caller's thread must already have one.
     */
    HandlerScheduler() {
        this.runner = new LatestTaskRunner();
        this.ownsLooper = false;
    }

    HandlerScheduler(Looper looper) {
        super(looper);
        this.runner = new LatestTaskRunner();
        this.ownsLooper = true;
    }

    @Override // com.bramerel.scanner.ui.scheduler.Scheduler
    public void stop() {
        removeCallbacks(this.runner);
    }

    @Override // com.bramerel.scanner.ui.scheduler.Scheduler
    public void release() {
        stop();
        if (this.ownsLooper) {
            getLooper().quit();
        }
    }

    @Override // com.bramerel.scanner.ui.scheduler.Scheduler
    public void schedule(Work work) {
        removeCallbacks(this.runner);
        this.runner.setTask(work);
        post(this.runner);
    }
}
