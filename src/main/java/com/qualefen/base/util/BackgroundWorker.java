package com.qualefen.base.util;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on one executor; submitAndWait also waits for the result.
 */
public class BackgroundWorker {

    /**
     * The longest the main thread waits in submitAndWait, in seconds.
     */
    private static final long MAIN_THREAD_WAIT_SECONDS = 4;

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
     * Runs the task and returns its result. Returns null (and logs) when the task throws, the
     * executor rejects it, or, on the main thread, it takes longer than 4 s.
     */
    public <T> T submitAndWait(Callable<T> callable) {
        try {
            Future<T> future = executorService.submit(callable);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                return future.get(MAIN_THREAD_WAIT_SECONDS, TimeUnit.SECONDS);
            }
            return future.get();
        } catch (Exception e) {
            Logger.e("OrionBase", "Failed to run a background task", e);
            return null;
        }
    }
}
