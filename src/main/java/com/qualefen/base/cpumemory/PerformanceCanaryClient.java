/*
 * Binds to a performance-monitor service within the app's own package and passes it the monitor
 * config, the CPU and memory warning listeners and warn-count resets over its AIDL interface.
 * Requests made while no interface is held are queued as Runnables and run in order on the thread
 * that delivers onServiceConnected; once connected, requests run at once on the caller's thread.
 * start must come first, since it records the plugin's config and binds. The config is pushed
 * lazily with the first listener registration on each connection, and stop drops both the queue
 * and the interface.
 */
package com.qualefen.base.cpumemory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.qualefen.base.cpumemory.aidl.IConfig;
import com.qualefen.base.cpumemory.aidl.ICpuCallback;
import com.qualefen.base.cpumemory.aidl.IInterface;
import com.qualefen.base.cpumemory.aidl.IMemoryCallback;
import com.qualefen.base.cpumemory.config.CPUMemoryConfig;
import com.qualefen.base.listener.ICpuWarnListener;
import com.qualefen.base.listener.IMemoryWarnListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PerformanceCanaryClient implements ServiceConnection {

  /**
   * Whether this is null decides if runOnConnect queues or runs an action; it is set on connect
   * and cleared by stop.
   */
  private IInterface mInterface;
  private Context mContext;
  private boolean mBound = false;
  private final List<Runnable> myDeferredActions = new LinkedList<>();
  private CPUMemoryConfig mConfig;
  private boolean mHasSetConfig;

  /**
   * The holder class is initialized on the first Instance() call, which creates the single client
   * lazily and without explicit locking.
   */
  private static class LazyHolder {
    private static final PerformanceCanaryClient INSTANCE = new PerformanceCanaryClient();
  }

  public static PerformanceCanaryClient Instance() {
    return LazyHolder.INSTANCE;
  }

  /**
   * Does nothing while bound or without a context, so repeated starts bind only once.
   */
  private void init(Context context) {
    if (mBound) {
      return;
    }
    if (context == null) {
      return;
    }
    mContext = context.getApplicationContext();
    Intent intent = new Intent();
    intent.setAction("android.service.aidl.PerformanceMonitorService");
    // Restricting the intent to the app's own package means only a service declared in this app
    // can answer the action.
    intent.setPackage(context.getPackageName());
    context.bindService(intent, this, Context.BIND_AUTO_CREATE);
  }

  public void runOnConnect(Runnable runnable) {
    // Checked under the lock that onServiceConnected drains with, so an action is never queued
    // after the drain.
    synchronized (myDeferredActions) {
      if (mInterface == null) {
        myDeferredActions.add(runnable);
        return;
      }
    }
    runnable.run();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    synchronized (this) {
      mInterface = IInterface.Stub.asInterface(service);
      mBound = true;
      // A new connection may be a new service instance, which needs the config again.
      mHasSetConfig = false;
    }

    //等待回调服务连接成功
    List<Runnable> actions;
    // The queue is copied and cleared under its lock, then run outside it so the remote calls do
    // not hold the lock.
    synchronized (myDeferredActions) {
      actions = new ArrayList<>(myDeferredActions);
      myDeferredActions.clear();
    }
    for (Runnable action : actions) {
      action.run();
    }
  }

  private void setConfig() {
    try {
      if (mInterface == null) return;
      if (mHasSetConfig) return;
      // The stub reads mConfig on every call from the service, so the service sees the config
      // recorded by the latest start.
      mInterface.setConfig(new IConfig.Stub() {
        @Override
        public int[] getMemoryWarnThreshold() throws RemoteException {
          return mConfig.getMemoryWarnThreshold();
        }

        @Override
        public int[] getCpuWarnThreshold() throws RemoteException {
          return mConfig.getCPUWarnThreshold();
        }

        @Override
        public long getWarnSampleRate() throws RemoteException {
          return mConfig.getWarnSampleRate();
        }

        @Override
        public int getWarnSampleCount() throws RemoteException {
          return mConfig.getWarnSampleCount();
        }

        @Override
        public String getProcessName() throws RemoteException {
          return mConfig.getProcessName();
        }
      });
      // Set only after the remote call succeeds, so a failed attempt is retried with the next
      // listener registration.
      mHasSetConfig = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void resetCPUMemoryWarnCount() {
    runOnConnect(new Runnable() {
      @Override
      public void run() {
        try {
          if (mInterface != null) {
            mInterface.resetCPUMemoryWarnCount();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Only mBound is cleared; mInterface keeps its value, so runOnConnect still runs actions
    // directly.
    mBound = false;
  }

  public void start(CPUMemoryCanaryPlugin plugin) {
    if (plugin != null) {
      mConfig = plugin.getConfig();
      init(plugin.getApplicationContext());
    }
  }

  public void stop(CPUMemoryCanaryPlugin plugin) {
    if (plugin != null) {
      // Queued listener and reset requests are discarded, so none of them run on the next
      // connection.
      synchronized (myDeferredActions) {
        myDeferredActions.clear();
      }
      plugin.getApplicationContext().unbindService(this);
      // Unbinding calls no onServiceDisconnected: cleared here, so a later start binds again and
      // calls wait for that connection.
      mBound = false;
      mInterface = null;
    }
  }

  private void checkConnection() {
    if (mBound) {
      return;
    }
    init(mContext);
  }

  public void setCpuWarningListener(
      final ICpuWarnListener cpuWarningListener) {
    runOnConnect(new Runnable() {
      @Override
      public void run() {
        try {
          if (mInterface != null) {
            // The config is sent before the callback so the service has the thresholds when it
            // begins reporting warnings.
            setConfig();
            mInterface.setCpuCallback(new ICpuCallback.Stub() {
              @Override
              public void cpuWarn(int level, double currentCpu, int currentMemory)
                  throws RemoteException {
                // A null listener still registers a stub, one that ignores each warning.
                if (cpuWarningListener != null) {
                  cpuWarningListener.cpuWarn(level, currentCpu, currentMemory);
                }
              }
            });
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  public void setMemoryWarningListener(
      final IMemoryWarnListener memoryWarningListener) {
    runOnConnect(new Runnable() {
      @Override
      public void run() {
        try {
          if (mInterface != null) {
            setConfig();
            mInterface.setMemoryCallback(new IMemoryCallback.Stub() {
              @Override
              public void memoryWarn(int level, int currentMemory, double currentCpu)
                  throws RemoteException {
                if (memoryWarningListener != null) {
                  memoryWarningListener.memoryWarn(level, currentMemory, currentCpu);
                }
              }
            });
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }
}
