/*
 * Plugin that detects ANRs and reports them as ReportData. A constructor fixes the ANRConfig,
 * init() picks an ANRCore by SDK level, and start() and stop() forward to that core. init() must
 * therefore run before start() or stop(), because both use the core that init() creates.
 */
package com.qualefen.base.anr;

import android.content.Context;
import android.os.Build;

import com.qualefen.base.anr.config.ANRConfig;
import com.qualefen.base.anr.core.ANRCore;
import com.qualefen.base.anr.core.ANRCoreAndroidNineImpl;
import com.qualefen.base.anr.core.ANRCoreImpl;
import com.qualefen.base.plugin.DefaultConfig;
import com.qualefen.base.plugin.IDynamicConfig;
import com.qualefen.base.plugin.Plugin;
import com.qualefen.base.plugin.PluginListener;
import com.qualefen.base.report.ReportData;

public class ANRPlugin extends Plugin<ReportData> {

    private ANRCore mANRCore;
    private ANRConfig mConfig;

    /**
     * Constructor
     */
    public ANRPlugin() {
        // The builder's enable flag is left at false here, so getConfig().isEnableANRCanary()
        // returns false. The other constructor sets it to true.
        mConfig = new ANRConfig.Builder()
                .dynamicConfig(new DefaultConfig())
                .build();
    }

    /**
     * Constructor
     * @param iDynamicConfig IDynamicConfig
     */
    public ANRPlugin(IDynamicConfig iDynamicConfig) {
        // A null dynamic config falls back to DefaultConfig. Either way the canary is enabled.
        if (iDynamicConfig == null) {
            mConfig = new ANRConfig.Builder()
                    .dynamicConfig(new DefaultConfig())
                    .enableANR(true)
                    .build();
        } else {
            mConfig = new ANRConfig.Builder()
                    .dynamicConfig(iDynamicConfig)
                    .enableANR(true)
                    .build();
        }
    }

    @Override
    public void init(final Context context, final PluginListener listener) {
        super.init(context, listener);
        // Above O_MR1 (API 27) the /data/anr/ watcher is used; older levels get ANRCoreImpl.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            this.mANRCore = new ANRCoreAndroidNineImpl(this);
        } else {
            this.mANRCore = new ANRCoreImpl(this);
        }
    }

    @Override
    public void start() {
        super.start();
        this.mANRCore.start();
    }

    @Override
    public void stop() {
        super.stop();
        this.mANRCore.stop();
    }

    public ANRConfig getConfig() {
        return mConfig;
    }
}
