package com.qualefen.base.plugin;

/**
 * Told of each step of a plugin's life.
 */
public interface PluginListener {

    void onInit(Plugin plugin);

    void onStart(Plugin plugin);

    void onStop(Plugin plugin);

    void onDestroy(Plugin plugin);
}
