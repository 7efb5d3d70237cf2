/*
 * Serves values set through the setters to the CPU and memory monitor config, matching each typed
 * lookup key against the name of a CPUMemoryConfig.ExptEnum constant. A string, int array or long
 * value is returned only when its field has been set and the key names that setting. The boolean
 * and float lookups have no settings and return the caller's default.
 */
package com.qualefen.base.config;

import com.qualefen.base.cpumemory.config.CPUMemoryConfig;
import com.qualefen.base.plugin.IDynamicConfig;

public class CustomConfig implements IDynamicConfig {

  private int[] mMemoryWarnThreshold;
  private int[] mCpuWarnThreshold;
  /**
   * Boxed so that null marks an unset rate, which lets the long lookup fall back to the caller's
   * default.
   */
  private Long mWarnSampleRate;
  private int mWarnSampleCount;
  private String mProcessName;

  @Override
  public String get(String key, String defStr) {
    return (mProcessName != null
        && CPUMemoryConfig.ExptEnum.orionbase_cpu_memory_processname.name().equals(key))
        ? mProcessName : defStr;
  }

  @Override
  public int get(String key, int defInt) {
    return (CPUMemoryConfig.ExptEnum.orionbase_warn_sample_count.name().equals(key))
        ? mWarnSampleCount : -1;
  }

  @Override
  public int[] get(String key, int[] defIntList) {
    // The CPU key is tested first, then the memory key; an unset array is skipped as if its key
    // did not match.
    return (mCpuWarnThreshold != null
        && CPUMemoryConfig.ExptEnum.orionbase_cpu_warn_threshold.name().equals(key))
        ? mCpuWarnThreshold :
        (mMemoryWarnThreshold != null && CPUMemoryConfig.ExptEnum.orionbase_memory_warn_threshold.name()
            .equals(key)) ? mMemoryWarnThreshold : null;
  }

  @Override
  public long get(String key, long defLong) {
    // Unboxed only after the null check, so an unset rate never throws.
    return (mWarnSampleRate != null
        && CPUMemoryConfig.ExptEnum.orionbase_warn_sample_rate.name().equals(key))
        ? mWarnSampleRate : defLong;
  }

  @Override
  public boolean get(String key, boolean defBool) {
    return defBool;
  }

  @Override
  public float get(String key, float defFloat) {
    return defFloat;
  }

  public void setMemoryWarnThreshold(int[] memoryWarnThresholdList) {
    this.mMemoryWarnThreshold = memoryWarnThresholdList;
  }

  public void setCpuWarnThreshold(int[] cpuWarnThresholdList) {
    this.mCpuWarnThreshold = cpuWarnThresholdList;
  }

  public void setWarnSampleRate(long warnSampleRate) {
    this.mWarnSampleRate = warnSampleRate;
  }

  public void setWarnSampleCount(int warnSampleCount) {
    this.mWarnSampleCount = warnSampleCount;
  }

  public void setProcessName(String processName) {
    mProcessName = processName;
  }
}
