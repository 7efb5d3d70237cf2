/*
 * Binds to a performance-report service within the app's own package and gives it a callback stub
 * that turns each (type, JSON string) pair from the service into ReportData for the plugin's
 * handler. It connects only in the process whose name equals the package name; in any other
 * process start returns early, so queued actions never run there. Calls wait in myDeferredActions
 * until onServiceConnected drains them, and stop discards whatever is still waiting.
 */
package com.qualefen.base.cpumemory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.qualefen.base.cpumemory.aidl.IPerformance;
import com.qualefen.base.cpumemory.aidl.IPluginHandler;
import com.qualefen.base.plugin.PluginHandler;
import com.qualefen.base.report.ReportData;
import com.qualefen.base.util.DeviceUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PerformanceReportClient implements ServiceConnection {

  private IPerformance mInterface;
  private Context mContext;
  private boolean mBound = false;
  private final List<Runnable> myDeferredActions = new LinkedList<>();

  private static class LazyHolder {
    private static final PerformanceReportClient INSTANCE = new PerformanceReportClient();
  }

  public static PerformanceReportClient Instance() {
    return LazyHolder.INSTANCE;
  }

  /**
   * Skipped while bound or without a context; the application context is stored so the connection
   * does not hold the caller's context.
   */
  private void init(Context context) {
    if (mBound) {
      return;
    }
    if (context == null) {
      return;
    }
    mContext = context.getApplicationContext();
    // Binding is posted through connectService, so mBound stays false until the service actually
    // connects.
    connectService(mContext, this);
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
      mInterface = IPerformance.Stub.asInterface(service);
      mBound = true;
    }

    //等待回调服务连接成功
    List<Runnable> actions;
    synchronized (myDeferredActions) {
      actions = new ArrayList<>(myDeferredActions);
      myDeferredActions.clear();
    }
    // Actions run outside the lock and in the order they were queued.
    for (Runnable action : actions) {
      action.run();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    mBound = false;
  }

  public void start(CPUMemoryCanaryPlugin plugin) {
    if (plugin != null) {
      // For example, in a process named after the package plus ":remote", the names differ and no
      // bind happens.
      if (!DeviceUtil.getProcessName()
          .equals(plugin.getApplicationContext().getPackageName())) {
        return;
      }
      init(plugin.getApplicationContext());
    }
  }

  public void stop(CPUMemoryCanaryPlugin plugin) {
    if (plugin != null) {
      // Queued actions are discarded; the plugin sends its handler again at its next start.
      synchronized (myDeferredActions) {
        myDeferredActions.clear();
      }
      // Only a connection that was made is unbound: in another process, or before the bind that
      // connectService posts has run, there is none. Unbinding calls no onServiceDisconnected, so
      // mBound is cleared here and a later start binds again.
      if (mBound) {
        plugin.getApplicationContext().unbindService(this);
        mBound = false;
        mInterface = null;
      }
    }
  }

  private void checkConnection() {
    if (mBound) {
      return;
    }
    init(mContext);
  }

  public void setPluginHandler(final PluginHandler<ReportData> pluginHandler) {
    runOnConnect(new Runnable() {
      @Override
      public void run() {
        if (mInterface != null) {
          try {
            // A new stub is created on each call, wrapping the handler passed in.
            mInterface.setPluginHandler(new IPluginHandler.Stub() {
              @Override
              public void handleData(int type, String data)
                  throws RemoteException {
                if (pluginHandler != null) {
                  try {
                    ReportData reportData = new ReportData();
                    reportData.type = type;
                    // A string that is not a JSON object throws here; the catch below drops that
                    // report and the service sees no error.
                    reportData.data = new JSONObject(data);
                    pluginHandler.handleData(reportData);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  /**
   * doInBackground always returns an empty string, so onPostExecute, which AsyncTask runs on the
   * main thread, always takes the bind branch.
   */
  public static void connectService(final Context context, final ServiceConnection connection) {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        return "";
      }

      @Override
      protected void onPostExecute(String pkg) {
        try {
          // A null context returns without binding and without notifying the connection.
          if (context == null) return;
          Log.d("devuser", "packageName:" + pkg);
          if (TextUtils.isEmpty(pkg)) {
            Intent intent = new Intent();
            intent.setAction("android.service.aidl.PerformanceReportService");
            intent.setPackage(context.getPackageName());
            // BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.execute();
  }
}
