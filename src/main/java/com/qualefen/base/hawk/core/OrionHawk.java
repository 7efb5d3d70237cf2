/*
 * Process-wide entry point that owns one CrashlyticsCore, built from a plugin's application
 * context and HawkConfig. with() creates and initialises the single instance once; later calls
 * return it and ignore their argument. The static API, crash, native-crash and ANR methods forward
 * to that core. Before with() has run they only log an error and return, and onAppNotResponding
 * returns false without logging. start() and stop() do nothing.
 */
package com.qualefen.base.hawk.core;

import android.content.Context;
import android.os.Bundle;

import com.qualefen.base.hawk.OrionHawkPlugin;
import com.qualefen.base.hawk.config.HawkConfig;
import com.qualefen.base.hawk.crash.CrashlyticsCore;
import com.qualefen.base.util.Logger;

public class OrionHawk {
    public static final String ROOT_DIR = ".OrionHawk";
    /**
     * Volatile so the unlocked null check in with() sees a fully published instance written by
     * another thread.
     */
    private static volatile OrionHawk singleton;
    private final CrashlyticsCore core;

    private OrionHawk(OrionHawkPlugin orionPlugin) {
        Context context = orionPlugin.getApplicationContext();
        HawkConfig config = orionPlugin.getConfig();
        this.core = new CrashlyticsCore(context, config);
    }

    /**
     * Double-checked locking: the second check inside the lock stops two racing threads from each
     * building a core.
     */
    public static OrionHawk with(OrionHawkPlugin orionHawkPlugin) {
        if (OrionHawk.singleton == null) {
            synchronized (OrionHawk.class) {
                if (OrionHawk.singleton == null) {
                    OrionHawk.singleton = new OrionHawk(orionHawkPlugin);
                    OrionHawk.singleton.init();
                }
            }
        }
        return OrionHawk.singleton;
    }

    private void init() {
        Logger.i("Orion Hawk init");
        core.init();
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * API 日志记录
     *
     * @param type   类型
     * @param action 行为
     * @param msg    消息
     */
    public static void logApi(int type, String action, String msg) {
        if (OrionHawk.singleton == null) {
            Logger.e("Must Initialize OrionHawk (invoke with method) before using singleton()");
            return;
        }
        OrionHawk.singleton.core.logApi(type, action, msg);
    }

    /**
     * Java Crash 记录
     */
    public static void logCrash(Throwable throwable, Bundle bundle) {
        if (OrionHawk.singleton == null) {
            Logger.e("Must Initialize OrionHawk (invoke with method) before using singleton()");
            return;
        }
        // Passes the calling thread, so the crash is recorded against whichever thread invokes
        // this method.
        OrionHawk.singleton.core.logCrash(Thread.currentThread(), throwable, bundle);
    }

    /**
     * Native (C/C++) Crash 记录
     */
    public static void logNativeCrash(Bundle bundle) {
        if (OrionHawk.singleton == null) {
            Logger.e("Must Initialize OrionHawk (invoke with method) before using singleton()");
            return;
        }
        OrionHawk.singleton.core.logNativeCrash(Thread.currentThread(), bundle);
    }

    /**
     * App 无响应异常检测
     */
    public static boolean onAppNotResponding(String path, String reason, long modifyTime) {
        if (OrionHawk.singleton == null) {
            return false;
        }
        return OrionHawk.singleton.core.onAppNotResponding(path, reason, modifyTime);
    }
}
