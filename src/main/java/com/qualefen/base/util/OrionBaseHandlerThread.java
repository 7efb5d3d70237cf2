package com.qualefen.base.util;

import android.os.HandlerThread;

/**
 * The one background HandlerThread the SDK's pollers share in this process.
 */
public final class OrionBaseHandlerThread {

    private static HandlerThread sDefaultHandlerThread;

    private OrionBaseHandlerThread() {
    }

    /**
     * The shared thread, created and started on first use.
     */
    public static synchronized HandlerThread getDefaultHandlerThread() {
        if (sDefaultHandlerThread == null) {
            sDefaultHandlerThread = new HandlerThread("OrionBaseHandlerThread");
            sDefaultHandlerThread.start();
        }
        return sDefaultHandlerThread;
    }
}
