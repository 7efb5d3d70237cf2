package com.qualefen.base.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs tasks on one executor; submitAndWait also waits for the result.
 */
public class BackgroundWorker {

    private final ExecutorService executorService;

    public BackgroundWorker(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public Future<?> submit(Runnable runnable) {
        return executorService.submit(runnable);
    }

    public <T> Future<T> submit(Callable<T> callable) {
        return executorService.submit(callable);
    }

    /**
     * Runs the task and waits for its result, on any thread. Returns null (and logs) when the task
     * throws or the executor rejects it.
     */
    public <T> T submitAndWait(Callable<T> callable) {
        try {
            return executorService.submit(callable).get();
        } catch (Exception e) {
            Logger.e("OrionBase", "Failed to run a background task", e);
            return null;
        }
    }
}
