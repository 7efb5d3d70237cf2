package com.qualefen.base.cpumemory.aidl;

interface ICpuCallback {
    void cpuWarn(int level, double currentCpu, int currentMemory);
}
