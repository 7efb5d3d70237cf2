package com.qualefen.base.plugin;

/**
 * Key/value settings read by the plugins. Each getter returns the value stored for the key, or
 * the given default.
 */
public interface IDynamicConfig {

    String get(String key, String defStr);

    int get(String key, int defInt);

    int[] get(String key, int[] defIntList);

    long get(String key, long defLong);

    boolean get(String key, boolean defBool);

    float get(String key, float defFloat);
}
