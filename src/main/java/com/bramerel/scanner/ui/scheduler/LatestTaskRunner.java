/*
 * Shared Runnable that executes whichever Work was set last, doing nothing while none is set.
 */
package com.bramerel.scanner.ui.scheduler;

class LatestTaskRunner implements Runnable {
    private Work task;

    LatestTaskRunner() {
    }

    public void setTask(Work task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        Work work = this.task;
        if (work != null) {
            work.execute();
        }
    }
}
