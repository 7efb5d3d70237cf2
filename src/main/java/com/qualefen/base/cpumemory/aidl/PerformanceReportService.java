/*
 * Runs the report core for bound clients: onCreate builds it, onBind starts it and returns an
 * IPerformance stub, and onDestroy stops it; the stub's one method passes a plugin handler to the
 * core.
 */
package com.qualefen.base.cpumemory.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualefen.base.cpumemory.core.CPUMemoryReportCanaryCore;

public class PerformanceReportService extends Service {

    private CPUMemoryReportCanaryCore mCore;

    @Override
    public void onCreate() {
        super.onCreate();
        mCore = new CPUMemoryReportCanaryCore(getApplicationContext());
    }

    /**
     * Built with the instance, before onCreate assigns mCore, hence the null check.
     */
    private IPerformance.Stub mStub = new IPerformance.Stub() {
        @Override
        public void setPluginHandler(IPluginHandler pluginHandler) throws RemoteException {
            if (mCore != null) {
                mCore.setPluginHandler(pluginHandler);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("mira", "PerformanceReportService onBind");
        if (mCore != null) {
            mCore.start();
        }
        return mStub;
    }

    @Override
    public void onDestroy() {
        if (mCore != null) {
            mCore.stop();
        }
        super.onDestroy();
    }
}
