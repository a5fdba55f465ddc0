/*
 * Builds a Scheduler: true starts a new HandlerThread named after the current time and uses its
 * looper, which release later quits; false uses the caller's looper.
 */
package com.bramerel.scanner.ui.scheduler;

import android.os.HandlerThread;

public final class SchedulerFactory {

    public static Scheduler create(boolean isBackground) {
        HandlerScheduler handlerScheduler;
        if (isBackground) {
            HandlerThread handlerThread = new HandlerThread(String.valueOf(System.currentTimeMillis()));
            handlerThread.start();
            handlerScheduler = new HandlerScheduler(handlerThread.getLooper());
        } else {
            handlerScheduler = new HandlerScheduler();
        }
        return handlerScheduler;
    }
}
