package com.qualefen.base.cpumemory.aidl;

interface IConfig {
    int[] getMemoryWarnThreshold();
    int[] getCpuWarnThreshold();
    long getWarnSampleRate();
    int getWarnSampleCount();
    String getProcessName();
}
