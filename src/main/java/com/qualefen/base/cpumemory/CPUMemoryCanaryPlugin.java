/*
 * Runs CPU and memory monitoring as a plugin by driving two shared service clients:
 * PerformanceCanaryClient takes the config and warning listeners, and PerformanceReportClient
 * carries reports back to the plugin handler. The config is fixed at construction and falls back
 * to DefaultConfig when no dynamic config is given. init must run first, since it fetches both
 * clients. start and stop are synchronized and guarded by the started state, so repeated calls do
 * nothing, and each passes the plugin itself so the clients can read its config and application
 * context.
 */
package com.qualefen.base.cpumemory;

import android.content.Context;
import android.os.RemoteException;

import com.qualefen.base.cpumemory.config.CPUMemoryConfig;
import com.qualefen.base.cpumemory.config.SharePluginInfo;
import com.qualefen.base.listener.ICpuWarnListener;
import com.qualefen.base.listener.IMemoryWarnListener;
import com.qualefen.base.plugin.DefaultConfig;
import com.qualefen.base.plugin.IDynamicConfig;
import com.qualefen.base.plugin.Plugin;
import com.qualefen.base.plugin.PluginListener;
import com.qualefen.base.report.ReportData;
import com.qualefen.base.util.Logger;

public class CPUMemoryCanaryPlugin extends Plugin<ReportData> {

  /**
   * Both clients are process-wide singletons, so every plugin instance shares their connection and
   * queued actions.
   */
  private PerformanceCanaryClient mClient;
  private PerformanceReportClient mReportClient;
  private final CPUMemoryConfig mCPUConfig;

  public CPUMemoryCanaryPlugin() {
    mCPUConfig =
        new CPUMemoryConfig.Builder().dynamicConfig(new DefaultConfig()).build();
  }

  public CPUMemoryCanaryPlugin(IDynamicConfig config) {
    if (config == null) {
      mCPUConfig =
          new CPUMemoryConfig.Builder().dynamicConfig(new DefaultConfig()).build();
    } else {
      mCPUConfig = new CPUMemoryConfig.Builder().dynamicConfig(config).build();
    }
  }

  @Override
  public void init(Context context, PluginListener pluginListener) {
    super.init(context, pluginListener);
    mClient = PerformanceCanaryClient.Instance();
    mReportClient = PerformanceReportClient.Instance();
  }

  @Override
  public synchronized void start() {
    if (!isPluginStarted()) {
      super.start();
      if (mPluginHandler != null) {
        // Queued until the report service connects, and sent on each start: after a stop, the
        // new connection may be a new service instance.
        mReportClient.setPluginHandler(mPluginHandler);
      }
      mClient.start(this);
      mReportClient.start(this);
    }
  }

  @Override
  public synchronized void stop() {
    if (isPluginStarted()) {
      super.stop();
      mClient.stop(this);
      mReportClient.stop(this);
    }
  }

  public CPUMemoryConfig getConfig() {
    return mCPUConfig;
  }

  @Override
  public void destroy() {
    super.destroy();
  }

  @Override
  public String getTag() {
    return SharePluginInfo.TAG_PLUGIN;
  }

  @Override
  public synchronized void onForeground(boolean isForeground) {
    Logger.i("onForeground:" + isForeground);
    super.onForeground(isForeground);
  }

  /**
   * Before init the client is null and the listener is dropped; after init it is sent once the
   * monitor service is connected.
   */
  public void setCpuWarningListener(
      ICpuWarnListener cpuWarningListener) {
    if (mClient != null) {
      mClient.setCpuWarningListener(cpuWarningListener);
    }
  }

  public void setMemoryWarningListener(IMemoryWarnListener memoryWarningListener) {
    if (mClient != null) {
      mClient.setMemoryWarningListener(memoryWarningListener);
    }
  }

  /**
   * Goes through the same connect queue as the listeners, so the reset is sent when the service
   * connects.
   */
  public void resetCPUMemoryWarnCount() throws RemoteException {
    if (mClient != null) {
      mClient.resetCPUMemoryWarnCount();
    }
  }
}
