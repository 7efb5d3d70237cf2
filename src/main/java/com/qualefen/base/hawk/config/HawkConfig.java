/*
 * Carries an IDynamicConfig; since the constructor is private, instances come only from Builder.
 */
package com.qualefen.base.hawk.config;

import com.qualefen.base.plugin.IDynamicConfig;

public final class HawkConfig {
    private IDynamicConfig dynamicConfig;

    private HawkConfig() {
    }

    public static class Builder {
        private HawkConfig config;

        public Builder() {
            config = new HawkConfig();
        }

        public Builder dynamicConfig(IDynamicConfig dynamicConfig) {
            config.dynamicConfig = dynamicConfig;
            return this;
        }

        /**
         * Returns the same instance on every call, so later builder calls still change configs
         * already built.
         */
        public HawkConfig build() {
            return config;
        }
    }
}
