/*
 * Answers each monitoring setting by looking it up in a dynamic config source under the matching
 * enum constant's name, falling back to a built-in default. Instances come only from the Builder,
 * since the constructor is private, and each getter asks the source again rather than holding a
 * value.
 */
package com.qualefen.base.cpumemory.config;

import com.qualefen.base.plugin.IDynamicConfig;
import com.qualefen.base.util.Logger;

public final class CPUMemoryConfig {

    public enum ExptEnum {
        /**
         * 第一个值为首次回调阈值，第二个为第二次回调阈值等等
         */
        orionbase_cpu_warn_threshold,

        /**
         * 第一个值为首次回调阈值，第二个为第二次回调阈值等等
         */
        orionbase_memory_warn_threshold,

        /**
         * 采样频率，单位为毫秒
         */
        orionbase_warn_sample_rate,

        /**
         * 采样次数，超过阈值达到该次数时回调一次
         */
        orionbase_warn_sample_count,

        /**
         * 默认1分钟
         */
        orionbase_cpu_memory_threshold,

        /**
         * 默认com.qualefen.moduleapp
         */
        orionbase_cpu_memory_processname;
    }

    /**
     * One minute in milliseconds, 1000 * 60 = 60000; the L keeps the product long.
     */
    private static final long DEFAULT_THRESHOLD = 1000L * 60;

    /**
     * One entry per warning level, in the order the enum comments describe: 50 for the first
     * callback, then 90.
     */
    private static final int[] DEFAULT_CPU_WARN_THRESHOLD = {50, 90};

    /**
     * Same layout as the CPU defaults: 60 * 1024 = 61440 and 100 * 1024 = 102400.
     */
    private static final int[] DEFAULT_MEMORY_WARN_THRESHOLD = {60 * 1024, 100 * 1024};

    private static final int DEFAULT_WARN_COUNT = 1;
    /**
     * 60000 ms, computed in int and widened to long.
     */
    private static final long DEFAULT_WARN_SAMPLE_RATE = 1000 * 60;

    private static final String DEFAULT_CPU_MEMORY_PROCESS_NAME = "com.qualefen.moduleapp";

    private final IDynamicConfig mDynamicConfig;

    /**
     * dynamicConfig is not checked here: if the Builder never set it, every getter throws a
     * NullPointerException.
     */
    private CPUMemoryConfig(IDynamicConfig dynamicConfig) {
        mDynamicConfig = dynamicConfig;
        Logger.i("CPUMemoryConfig()");
    }

    public long getThreshold() {
        return mDynamicConfig.get(ExptEnum.orionbase_cpu_memory_threshold.name(), DEFAULT_THRESHOLD);
    }

    public long getWarnSampleRate() {
        return mDynamicConfig.get(ExptEnum.orionbase_warn_sample_rate.name(), DEFAULT_WARN_SAMPLE_RATE);
    }

    public int getWarnSampleCount() {
        return mDynamicConfig.get(ExptEnum.orionbase_warn_sample_count.name(), DEFAULT_WARN_COUNT);
    }

    public int[] getCPUWarnThreshold() {
        return mDynamicConfig.get(ExptEnum.orionbase_cpu_warn_threshold.name(), DEFAULT_CPU_WARN_THRESHOLD);
    }

    public int[] getMemoryWarnThreshold() {
        return mDynamicConfig.get(ExptEnum.orionbase_memory_warn_threshold.name(), DEFAULT_MEMORY_WARN_THRESHOLD);
    }

    public String getProcessName() {
        return mDynamicConfig.get(ExptEnum.orionbase_cpu_memory_processname.name(), DEFAULT_CPU_MEMORY_PROCESS_NAME);
    }

    public static final class Builder {
        private IDynamicConfig dynamicConfig;

        public Builder() {
        }

        public Builder dynamicConfig(IDynamicConfig dynamicConfig) {
            this.dynamicConfig = dynamicConfig;
            return this;
        }

        public CPUMemoryConfig build() {
            return new CPUMemoryConfig(dynamicConfig);
        }
    }

}
