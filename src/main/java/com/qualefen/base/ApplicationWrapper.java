package com.qualefen.base;

import android.content.Context;

/**
 * Holds the application context that OrionBaseCore was built with, for code that has no context
 * of its own (the report writers).
 */
public final class ApplicationWrapper {

    private static volatile Context sContext;

    private ApplicationWrapper() {
    }

    static void setApplicationContext(Context context) {
        sContext = context;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
