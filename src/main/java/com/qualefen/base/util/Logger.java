package com.qualefen.base.util;

import android.util.Log;

/**
 * The SDK's log. Debug and info lines are printed only while debugging is switched on (off by
 * default); warnings and errors are always printed. Lines without a tag use "OrionBase".
 */
public final class Logger {

    private static final String TAG = "OrionBase";

    private static volatile boolean sDebuggable = false;

    private Logger() {
    }

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void d(String msg) {
        if (sDebuggable) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sDebuggable) {
            Log.d(tag, msg);
        }
    }

    public static void d(String msg, Throwable tr) {
        if (sDebuggable) {
            Log.d(TAG, msg, tr);
        }
    }

    /**
     * Prints the message followed by the object's text, e.g. the extras of a native crash.
     */
    public static void d(String msg, Object obj) {
        if (sDebuggable) {
            Log.d(TAG, msg + ": " + obj);
        }
    }

    public static void i(String msg) {
        if (sDebuggable) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
