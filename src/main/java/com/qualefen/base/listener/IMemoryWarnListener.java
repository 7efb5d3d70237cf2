package com.qualefen.base.listener;

/**
 * 内存告警接口
 */

public interface IMemoryWarnListener {

    /**
     * Receives a warning level, the memory in use and the CPU usage.
     */
    void memoryWarn(int level, int currentMemory, double currentCpu);
}
