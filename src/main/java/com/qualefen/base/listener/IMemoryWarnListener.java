package com.qualefen.base.listener;

/**
 * 内存告警接口
 */

public interface IMemoryWarnListener {

    /**
     * Receives a warning level, the available memory and the memory used.
     */
    void memoryWarn(int level, int availableMemory, double memoryUsed);
}
