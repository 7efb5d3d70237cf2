package com.qualefen.base.anr.config;

import com.qualefen.base.plugin.IDynamicConfig;

/**
 * ANR config.
 */
public class ANRConfig {
    /**
     * This initializer is always overwritten by the constructor, so the effective default comes
     * from the Builder, which is false.
     */
    private boolean enableANRCanary = true;

    /**
     * Constructor.
     * @param builder Builder
     */
    private ANRConfig(Builder builder) {
        this.enableANRCanary = builder.enableANRCanary;
    }

    /**
     * Whether to use ANRCanary.
     * @return boolean
     */
    public boolean isEnableANRCanary() {
        return enableANRCanary;
    }

    /**
     * Builder for ANRConfig.
     */
    public static final class Builder {
        private boolean enableANRCanary;
        private IDynamicConfig iDynamicConfig;

        /**
         * set dynamic iDynamicConfig.
         * @param iDynamicConfig IDynamicConfig
         * @return Builder
         */
        public ANRConfig.Builder dynamicConfig(IDynamicConfig iDynamicConfig) {
            this.iDynamicConfig = iDynamicConfig;
            return this;
        }

        /**
         * set whether to use the ANRCanary.
         * @param enable boolean
         * @return Builder
         */
        public ANRConfig.Builder enableANR(boolean enable) {
            // If this is never called, build() produces a config with monitoring disabled.
            this.enableANRCanary = enable;
            return this;
        }

        /**
         * Builer to make ANRConfig Object.
         * @return ANRConfig
         */
        public ANRConfig build() {
            return new ANRConfig(this);
        }
    }
}
