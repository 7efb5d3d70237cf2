package com.qualefen.base.cpumemory.aidl;

import com.qualefen.base.cpumemory.aidl.IConfig;
import com.qualefen.base.cpumemory.aidl.ICpuCallback;
import com.qualefen.base.cpumemory.aidl.IMemoryCallback;

interface IInterface {
    void setConfig(IConfig config);
    void resetCPUMemoryWarnCount();
    void setCpuCallback(ICpuCallback cpuCallback);
    void setMemoryCallback(IMemoryCallback memoryCallback);
}
