/*
 * Implements IDynamicConfig with nothing stored: every overload ignores the key and returns its
 * default, so plugins given this config run on their built-in values.
 */
package com.qualefen.base.plugin;

/**
 * A config with no stored values: every getter gives its default back.
 */
public class DefaultConfig implements IDynamicConfig {

    @Override
    public String get(String key, String defStr) {
        return defStr;
    }

    @Override
    public int get(String key, int defInt) {
        return defInt;
    }

    @Override
    public int[] get(String key, int[] defIntList) {
        // Returns the caller's own array, not a copy.
        return defIntList;
    }

    @Override
    public long get(String key, long defLong) {
        return defLong;
    }

    @Override
    public boolean get(String key, boolean defBool) {
        return defBool;
    }

    @Override
    public float get(String key, float defFloat) {
        return defFloat;
    }
}
