package com.qualefen.base.plugin;

import android.content.Context;

/**
 * Base of the monitoring plugins. init must run before start; collected data goes to the
 * PluginHandler set on the plugin.
 */
public abstract class Plugin<T> {

    protected PluginHandler<T> mPluginHandler;
    private Context mContext;
    private PluginListener mListener;
    private volatile boolean mStarted;

    public void init(Context context, PluginListener listener) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mListener = listener;
        if (mListener != null) {
            mListener.onInit(this);
        }
    }

    public void start() {
        mStarted = true;
        if (mListener != null) {
            mListener.onStart(this);
        }
    }

    public void stop() {
        mStarted = false;
        if (mListener != null) {
            mListener.onStop(this);
        }
    }

    public void destroy() {
        if (mStarted) {
            stop();
        }
        if (mListener != null) {
            mListener.onDestroy(this);
        }
    }

    public boolean isPluginStarted() {
        return mStarted;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public String getTag() {
        return getClass().getName();
    }

    public void onForeground(boolean isForeground) {
    }

    public Plugin<T> setPluginHandler(PluginHandler<T> pluginHandler) {
        mPluginHandler = pluginHandler;
        return this;
    }

    /**
     * Hands the data on to the handler; without one it is dropped.
     */
    public void handleData(T data) {
        if (mPluginHandler != null) {
            mPluginHandler.handleData(data);
        }
    }
}
