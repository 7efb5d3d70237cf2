/*
 * Sets up crash reporting and routes Java crashes, native crashes, ANR files and API log lines to
 * a CrashlyticsController. The constructor only stores settings and wraps the context. init builds
 * the file store, HTTP factory and controller, installs exception handling, clears invalid temp
 * files and submits stored reports. Every logging method goes through the controller, so init must
 * run before any of them or they throw NullPointerException.
 */
package com.qualefen.base.hawk.crash;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualefen.base.hawk.common.OrionContext;
import com.qualefen.base.hawk.config.HawkConfig;
import com.qualefen.base.hawk.core.OrionHawk;
import com.qualefen.base.network.DefaultHttpRequestFactory;
import com.qualefen.base.network.HttpRequestFactory;
import com.qualefen.base.util.BackgroundWorker;
import com.qualefen.base.util.ExecutorUtils;
import com.qualefen.base.util.FileStore;
import com.qualefen.base.util.FileStoreImpl;
import com.qualefen.base.util.Logger;
import com.qualefen.base.util.SystemUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class CrashlyticsCore {

    public static final String TAG = "CrashlyticsCore";

    private CrashlyticsController controller;
    private final float delay;
    private HttpRequestFactory httpRequestFactory;
    private Context context;
    private BackgroundWorker backgroundWorker;
    private HawkConfig config;

    public CrashlyticsCore(Context context, HawkConfig config) {
        // The public constructor uses a delay of 1.0 and a fresh single-thread executor, so
        // crash-handling work runs in order on one background thread.
        this(context, 1.0f, ExecutorUtils.buildSingleThreadExecutorService(), config);
    }

    CrashlyticsCore(Context context, float delay, ExecutorService crashHandlerExecutor, HawkConfig config) {

        // getIdentifier and getPath return fixed values, so calling them here, before the other
        // fields are set, gives the same result as calling them later.
        this.context = new OrionContext(context, getIdentifier(), getPath());

        this.delay = delay;
        this.backgroundWorker = new BackgroundWorker(crashHandlerExecutor);

        this.config = config;
    }


    public void init() {

        final FileStore fileStore = new FileStoreImpl(getContext(), getPath());
        httpRequestFactory = new DefaultHttpRequestFactory();

        controller = new CrashlyticsController(this,
                backgroundWorker,
                httpRequestFactory,
                fileStore);

        controller.updateAppInfo();
        // The controller receives whatever default handler was installed when init runs.
        controller.enableExceptionHandling(Thread.getDefaultUncaughtExceptionHandler());

        controller.cleanInvalidTempFiles();
        controller.submitAllReports(delay);

    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Joins the hawk root directory and the identifier with the platform separator. The same path
     * is used for the wrapped context and for the file store.
     */
    public String getPath() {
        return OrionHawk.ROOT_DIR + File.separator + getIdentifier();
    }

    public String getIdentifier() {
        return "com.cmcm.orionbase.crashlytics-core";
    }

    public void logCrash(Thread t, Throwable e, Bundle extras) {
        this.controller.handleUncaughtException(t, e, extras);
        Logger.d("logCrash", e);

        // Memory info goes only to logcat, after the crash has been handed to the controller.
        Log.e("OrionBase", "memeory info: \n" + SystemUtils.getMemInfo());
    }

    public void logNativeCrash(Thread thread, Bundle extras) {
        this.controller.handleUncaughtNativeException(thread, extras);
        Logger.d("logNativeCrash", extras);
    }

    public void logApi(int type, String tag, String msg) {
        doLog(type, tag, msg);
        Logger.d(tag + ":" + msg);
    }

    private void doLog(int type, String tag, String msg) {
        controller.writeToLog(type, tag, msg);
    }

    public boolean onAppNotResponding(String datafile, String reason, long time) {
        return controller.writeToANR(datafile, reason, time);
    }
}
