package com.qualefen.base.listener;

/**
 * CPU报警接口
 */

public interface ICpuWarnListener {

    /**
     * 报警函数
     */
    void cpuWarn(int level, double currentCpu, int currentMemory);
}
