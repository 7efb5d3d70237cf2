/*
 * Holds the tag string for the hawk plugin.
 */
package com.qualefen.base.hawk.config;

public class SharePluginInfo {
    public static final String TAG_PLUGIN = "hawkinfo";
}
