package com.qualefen.base.plugin;

/**
 * Receives the data a plugin collects.
 */
public interface PluginHandler<T> {

    void handleData(T data);
}
