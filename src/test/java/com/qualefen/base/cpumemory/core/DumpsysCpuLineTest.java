package com.qualefen.base.cpumemory.core;

import static org.junit.Assert.assertEquals;

import com.qualefen.base.cpumemory.core.CPUMemoryReportCanaryCore.DumpsysCpuCMD;

import org.junit.Test;

/**
 * The `dumpsys cpuinfo` lines as the device prints them, the TOTAL line last.
 */
public class DumpsysCpuLineTest {

    @Test
    public void readsEachProcessLineByItsOwnFigure() {
        assertEquals(16f, DumpsysCpuCMD.getRate("  16% 1234/com.qualefen.home: 10% user + 6% kernel"), 0);
        assertEquals(0.256f, DumpsysCpuCMD.getRate("  .256% 77/kworker/0:1: 0% user + .256% kernel"), 0);
        // A 0% line ends the list.
        assertEquals(0f, DumpsysCpuCMD.getRate("  0% 10/rcu_preempt: 0% user + 0% kernel"), 0);

        assertEquals("com.foo:remote", DumpsysCpuCMD.getPidName("  2.1% 4321/com.foo:remote: 0% user"));
        assertEquals("kworker/0:1", DumpsysCpuCMD.getPidName("  .256% 77/kworker/0:1: 0% user"));
        assertEquals(63.5f, DumpsysCpuCMD.getTotal("63.5% TOTAL: 37% user + 23% kernel + 0.3% iowait"), 0);
    }
}
