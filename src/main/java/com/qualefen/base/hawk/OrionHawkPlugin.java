package com.qualefen.base.hawk;

import android.content.Context;

import com.qualefen.base.hawk.config.HawkConfig;
import com.qualefen.base.hawk.config.SharePluginInfo;
import com.qualefen.base.hawk.core.OrionHawk;
import com.qualefen.base.plugin.IDynamicConfig;
import com.qualefen.base.plugin.Plugin;
import com.qualefen.base.plugin.PluginListener;
import com.qualefen.base.report.ReportData;

/**
 * The crash, native crash, ANR and API-call reporter as a plugin: init sets up OrionHawk.
 */
public class OrionHawkPlugin extends Plugin<ReportData> {
    private final HawkConfig mConfig;

    public OrionHawkPlugin(IDynamicConfig dynamicConfig) {
        mConfig = new HawkConfig.Builder()
                .dynamicConfig(dynamicConfig)
                .build();
    }

    /**
     * OrionHawk is built by the first plugin that gets here; later ones share it.
     */
    @Override
    public void init(Context context, PluginListener listener) {
        super.init(context, listener);
        OrionHawk.with(this);
    }

    public HawkConfig getConfig() {
        return mConfig;
    }

    @Override
    public String getTag() {
        return SharePluginInfo.TAG_PLUGIN;
    }
}
