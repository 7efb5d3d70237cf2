package com.qualefen.base.hawk.crash;

import com.qualefen.base.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The process-wide handler of uncaught exceptions: it has the crash recorded, then hands the
 * exception on to the handler it replaced.
 */
class CrashlyticsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    interface CrashListener {
        void onUncaughtException(Thread thread, Throwable ex);
    }

    private final CrashListener crashListener;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final AtomicBoolean isHandlingException = new AtomicBoolean(false);

    CrashlyticsUncaughtExceptionHandler(CrashListener crashListener,
                                        Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashListener = crashListener;
        this.defaultHandler = defaultHandler;
    }

    /**
     * A failure while recording is only logged; the replaced handler runs in every case.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        isHandlingException.set(true);
        try {
            crashListener.onUncaughtException(thread, ex);
        } catch (Exception e) {
            Logger.e("CrashlyticsCore", "An error occurred in the uncaught exception handler", e);
        } finally {
            try {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            } finally {
                isHandlingException.set(false);
            }
        }
    }

    boolean isHandlingException() {
        return isHandlingException.get();
    }
}
