/*
 * Exposes a CPU and memory sampling core to bound clients through an AIDL stub: onCreate builds
 * the core, onBind starts it and hands out the stub, and onDestroy stops it. Each stub call passes
 * its argument on to the core.
 */
package com.qualefen.base.cpumemory.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.qualefen.base.cpumemory.core.CPUMemoryCanaryCore;

public class PerformanceMonitorService extends Service {

    private CPUMemoryCanaryCore mCore;

    @Override
    public void onCreate() {
        super.onCreate();
        mCore = new CPUMemoryCanaryCore(getApplicationContext());
    }

    /**
     * The stub is built with the service instance, before onCreate assigns mCore, which is why
     * each call checks for null.
     */
    private IInterface.Stub mStub = new IInterface.Stub() {

        @Override
        public void setConfig(IConfig config) throws RemoteException {
            if (mCore != null) {
                mCore.setConfig(config);
            }
        }

        @Override
        public void resetCPUMemoryWarnCount() throws RemoteException {
            if (mCore != null) {
                mCore.resetCPUMemoryWarnCount();
            }
        }

        @Override
        public void setCpuCallback(ICpuCallback cpuCallback) throws RemoteException {
            if (mCore != null) {
                mCore.setCpuCallback(cpuCallback);
            }
        }

        @Override
        public void setMemoryCallback(IMemoryCallback memoryCallback) throws RemoteException {
            if (mCore != null) {
                mCore.setMemoryCallback(memoryCallback);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // start only schedules sampling if a callback is already set; callbacks set after binding
        // start the loop through the core's own setters.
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
