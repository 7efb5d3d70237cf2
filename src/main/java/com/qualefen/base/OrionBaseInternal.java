/*
 * Backs the public static facade. Setters called before start write into a lazily created
 * CustomConfig, and start hands that same object to all four plugins it registers on
 * OrionBaseCore. After starting the plugins, start runs the listener and reset actions that were
 * requested before the core existed. Actions requested afterwards run at once through
 * runOnConnect, and app-info and crash calls go straight to LocalUtils or OrionHawk.
 */
package com.qualefen.base;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.qualefen.base.anr.ANRPlugin;
import com.qualefen.base.config.CustomConfig;
import com.qualefen.base.cpumemory.CPUMemoryCanaryPlugin;
import com.qualefen.base.hawk.OrionHawkPlugin;
import com.qualefen.base.hawk.core.OrionHawk;
import com.qualefen.base.listener.ICpuWarnListener;
import com.qualefen.base.listener.IMemoryWarnListener;
import com.qualefen.base.plugin.Plugin;
import com.qualefen.base.trace.TracePlugin;
import com.qualefen.base.util.LocalUtils;
import com.qualefen.base.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class OrionBaseInternal {
    /**
     * Created on first need by checkConfigNotNull, and shared by reference with every plugin built
     * in start.
     */
    static CustomConfig mConfig;
    /**
     * Holds actions requested before initialization, in arrival order. Its own monitor guards it,
     * and start empties it.
     */
    private static final List<Runnable> myDeferredActions = new LinkedList<Runnable>();

    static void start(Context context, String clientId) {
        // Once the core is initialized, further calls return without rebuilding plugins or
        // rerunning queued actions.
        if (OrionBaseCore.isInitialized()) {
            return;
        }
        //判断CustomConfig初始化
        checkConfigNotNull();

        final Context appContext = context.getApplicationContext();
        // One handler instance serves both the trace and CPU/memory plugins, so both share its
        // single report-time window.
        final PerformancePluginHandler pluginHandler = new PerformancePluginHandler(appContext);

        OrionBaseCore.Builder builder = new OrionBaseCore.Builder(appContext)
                .clientId(clientId)
                .plugin(new OrionHawkPlugin(mConfig))
                .plugin(new ANRPlugin(mConfig).setPluginHandler(new AnrPluginHandler()))
                .plugin(new TracePlugin(mConfig).setPluginHandler(pluginHandler))
                .plugin(new CPUMemoryCanaryPlugin(mConfig).setPluginHandler(pluginHandler));
        // The core must be built before singleton() is used to start the plugins.
        builder.build();
        OrionBaseCore.singleton().startAllPlugins();

        //执行启动前缓存的任务
        List<Runnable> deferredActions;
        // The queue is copied and cleared under the lock, then run outside it, so running the
        // actions doesn't block threads calling runOnConnect.
        synchronized (myDeferredActions) {
            deferredActions = new ArrayList<Runnable>(myDeferredActions);
            myDeferredActions.clear();
        }

        for (Runnable r : deferredActions) {
            // Queued actions run in the order they were added, on the thread that called start.
            r.run();
        }
    }

    static void setProcessName(String processName) {
        // Config setters don't need a started core, because they create the config if needed and
        // update it in place.
        checkConfigNotNull();
        mConfig.setProcessName(processName);
    }

    static void setMemoryWarnThreshold(int[] limit) {
        checkConfigNotNull();
        mConfig.setMemoryWarnThreshold(limit);
    }

    static void setCpuWarnThreshold(int[] cpuLimit) {
        checkConfigNotNull();
        mConfig.setCpuWarnThreshold(cpuLimit);
    }

    static void setWarnSampleRate(long warnSampleRate) {
        checkConfigNotNull();
        mConfig.setWarnSampleRate(warnSampleRate);
    }

    static void setWarnSampleCount(int sampleCount) {
        checkConfigNotNull();
        mConfig.setWarnSampleCount(sampleCount);
    }

    /**
     * start and every config setter call this first, so mConfig is non-null after it returns.
     */
    static void checkConfigNotNull() {
        if (mConfig == null) {
            mConfig = new CustomConfig();
        }
    }

    /**
     * Runs r at once on the caller's thread if the core is initialized, otherwise queues it for
     * start to run later.
     */
    static void runOnConnect(Runnable r) {
        // Checked under the lock that start drains with, so an action is never queued after the
        // drain.
        synchronized (myDeferredActions) {
            if (!isInitialized()) {
                myDeferredActions.add(r);
                return;
            }
        }
        r.run();
    }

    static void setCpuWarnListener(final ICpuWarnListener cpuWarnListener) {
        runOnConnect(new Runnable() {
            @Override
            public void run() {
                // The plugin is looked up when the action runs. If it isn't registered, the
                // listener is dropped without error.
                CPUMemoryCanaryPlugin canary = OrionBaseCore.singleton().getPluginByClass(CPUMemoryCanaryPlugin.class);
                if (canary != null) {
                    canary.setCpuWarningListener(cpuWarnListener);
                }
            }
        });
    }

    static void setMemoryWarnListener(final IMemoryWarnListener memoryWarnListener) {
        runOnConnect(new Runnable() {
            @Override
            public void run() {
                CPUMemoryCanaryPlugin canary = OrionBaseCore.singleton().getPluginByClass(CPUMemoryCanaryPlugin.class);
                if (canary != null) {
                    canary.setMemoryWarningListener(memoryWarnListener);
                }
            }
        });
    }

    static void resetCPUMemoryWarnCount() {
        runOnConnect(new Runnable() {
            @Override
            public void run() {
                CPUMemoryCanaryPlugin canary = OrionBaseCore.singleton().getPluginByClass(CPUMemoryCanaryPlugin.class);
                if (canary != null) {
                    try {
                        // A RemoteException from the reset is printed and swallowed, so it never
                        // reaches the caller.
                        canary.resetCPUMemoryWarnCount();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    static boolean isInitialized() {
        return OrionBaseCore.isInitialized();
    }

    static void setDebuggable(boolean debuggable) {
        Logger.setDebuggable(debuggable);
    }

    static void setJsRole(String jsRole) {
        LocalUtils.setJsRole(jsRole);
    }

    static void setJsScene(String jsScene) {
        LocalUtils.setJsScene(jsScene);
    }

    static String getJsRole() {
        return LocalUtils.getJsRole();
    }

    static String getJsScene() {
        return LocalUtils.getJsScene();
    }

    static void setAppPackageName(String pkgName) {
        LocalUtils.setPackageName(pkgName);
    }

    static String getAppPackageName(Context context) {
        return LocalUtils.getPackageName(context);
    }

    static void setAppName(String name) {
        LocalUtils.setAppName(name);
    }

    static String getAppName(Context context) {
        return LocalUtils.getAppName(context);
    }

    static void setAppVersion(String versionName) {
        LocalUtils.setAppVersion(versionName);
    }

    static String getAppVersion(Context context) {
        return LocalUtils.getVersionCode(context);
    }

    static void setOptJson(String jsonString) {
        LocalUtils.setOptJson(jsonString);
    }

    static String getOptJson() {
        return LocalUtils.getOptJson();
    }

    static void logApi(int type, String params, String result) {
        OrionHawk.logApi(type, params, result);
    }

    static void logCrash(Throwable ex, Bundle extras) {
        // A null throwable is ignored rather than passed to OrionHawk.
        if (ex == null) {
            return;
        }
        OrionHawk.logCrash(ex, extras);
    }

    static void logNativeCrash(Bundle extras) {
        // Null extras are ignored, so OrionHawk.logNativeCrash only ever receives a non-null
        // Bundle.
        if (extras == null) {
            return;
        }
        OrionHawk.logNativeCrash(extras);
    }

    /**
     * Looks up through the core singleton, so it depends on start having built the core.
     */
    static Plugin getPluginByClass(Class clazz) {
        return OrionBaseCore.singleton().getPluginByClass(clazz);
    }
}
