package com.qualefen.base.cpumemory.aidl;

interface IMemoryCallback {
    void memoryWarn(int level, int currentMemory, double currentCpu);
}
