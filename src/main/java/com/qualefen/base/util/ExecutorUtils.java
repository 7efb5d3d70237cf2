package com.qualefen.base.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds the SDK's worker executors.
 */
public final class ExecutorUtils {

    private ExecutorUtils() {
    }

    /**
     * An executor with one daemon thread, so pending work never keeps the process alive.
     */
    public static ExecutorService buildSingleThreadExecutorService() {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "OrionBaseWorker");
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
