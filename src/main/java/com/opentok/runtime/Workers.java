/*
 * Holds process-wide executors built once when the class loads: a cached pool of daemon threads
 * for background jobs, a two-thread daemon scheduler, and an Executor that posts to Android's main
 * looper. Because the threads are daemons, they don't keep the JVM alive.
 */
package com.opentok.runtime;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's shared threads: workers for background jobs, a scheduler for delayed and periodic
 * ones, and Android's main looper for listener callbacks and views.
 */
public class Workers {

    private static final ExecutorService executorService = Executors
            .newCachedThreadPool(threadFactory("opentok-worker"));

    private static final ScheduledExecutorService scheduledExecutorService = Executors
            .newScheduledThreadPool(2, threadFactory("opentok-scheduled-worker"));

    /**
     * Posts with no delay, so the task runs on a later turn of the main loop even when execute is
     * called from the main thread.
     */
    private static final Executor mainLoopExecutor = new Executor() {
        @Override
        public void execute(Runnable task) {
            submitToMainLoop(task, 0);
        }
    };

    private static ThreadFactory threadFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                // Every thread made by one factory gets the same name.
                Thread thread = new Thread(task, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }

    public static ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    /** Runs each task on Android's main looper. */
    public static Executor getMainLoopExecutor() {
        return mainLoopExecutor;
    }

    public static void submitToMainLoop(Runnable task, long delayMillis) {
        // Builds a new Handler on the main looper for each call; the delay counts from the moment
        // of posting.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

}
