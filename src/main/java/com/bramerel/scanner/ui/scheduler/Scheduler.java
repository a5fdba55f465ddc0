/*
 * Contract for posting work, cancelling the pending run, and releasing resources.
 */
package com.bramerel.scanner.ui.scheduler;

public interface Scheduler {
    void schedule(Work work);

    void release();

    void stop();
}
