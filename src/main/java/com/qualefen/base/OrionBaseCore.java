/*
 * Keeps one process-wide OrionBaseCore holding the plugins given to the Builder. build creates it
 * under a class lock only if none exists, recording the context in ApplicationWrapper; later
 * builds return the first instance and their own context and plugins are not used. startAllPlugins
 * must follow build: it initialises every plugin, then starts every plugin, and only then marks
 * the core started for isInitialized.
 */
package com.qualefen.base;

import android.content.Context;

import com.qualefen.base.plugin.Plugin;
import com.qualefen.base.plugin.PluginListener;
import com.qualefen.base.util.LocalUtils;
import com.qualefen.base.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide set of plugins. Built once by Builder.build(); later builds return the first
 * instance.
 */
public final class OrionBaseCore {

    /**
     * Volatile because singleton, isInitialized and build read it outside the lock.
     */
    private static volatile OrionBaseCore sInstance;

    private final Context mContext;
    private final List<Plugin> mPlugins;
    private volatile boolean mStarted;

    private OrionBaseCore(Context context, List<Plugin> plugins) {
        mContext = context;
        mPlugins = plugins;
    }

    public static OrionBaseCore singleton() {
        if (sInstance == null) {
            throw new IllegalStateException("OrionBaseCore is not built yet");
        }
        return sInstance;
    }

    /**
     * True once the plugins have been started.
     */
    public static boolean isInitialized() {
        return sInstance != null && sInstance.mStarted;
    }

    /**
     * Initialises every plugin with the application context and a listener, then starts it.
     */
    public void startAllPlugins() {
        PluginListener listener = new PluginListener() {
            @Override
            public void onInit(Plugin plugin) {
                Logger.d("OrionBase", "plugin init: " + plugin.getTag());
            }

            @Override
            public void onStart(Plugin plugin) {
                Logger.d("OrionBase", "plugin start: " + plugin.getTag());
            }

            @Override
            public void onStop(Plugin plugin) {
                Logger.d("OrionBase", "plugin stop: " + plugin.getTag());
            }

            @Override
            public void onDestroy(Plugin plugin) {
                Logger.d("OrionBase", "plugin destroy: " + plugin.getTag());
            }
        };
        // Two passes: every plugin is initialised before any is started, so a start can rely on
        // all plugins having their context; if one throws, later ones are skipped and mStarted
        // stays false.
        for (Plugin plugin : mPlugins) {
            plugin.init(mContext, listener);
        }
        for (Plugin plugin : mPlugins) {
            plugin.start();
        }
        mStarted = true;
    }

    /**
     * Returns the registered plugin of exactly that class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Plugin> T getPluginByClass(Class<T> clazz) {
        for (Plugin plugin : mPlugins) {
            // Exact class match: a subclass of clazz is not returned, and with two plugins of one
            // class the first registered wins.
            if (plugin.getClass() == clazz) {
                return (T) plugin;
            }
        }
        return null;
    }

    public static class Builder {
        private final Context mContext;
        private final List<Plugin> mPlugins = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder clientId(String clientId) {
            // Sets the client id globally at once, even if build later returns an instance made by
            // an earlier builder.
            LocalUtils.setClientId(clientId);
            return this;
        }

        public Builder plugin(Plugin plugin) {
            mPlugins.add(plugin);
            return this;
        }

        public OrionBaseCore build() {
            synchronized (OrionBaseCore.class) {
                if (sInstance == null) {
                    ApplicationWrapper.setApplicationContext(mContext);
                    sInstance = new OrionBaseCore(mContext, mPlugins);
                }
            }
            return sInstance;
        }
    }
}
