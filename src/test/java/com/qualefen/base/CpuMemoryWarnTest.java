package com.qualefen.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Warnings on a real process of this machine, sampled by PerformanceMonitorService's core
 * through PerformanceCanaryClient.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuMemoryWarnTest {
    private final List<double[]> cpu = new CopyOnWriteArrayList<>();
    private final List<double[]> memory = new CopyOnWriteArrayList<>();

    @Test
    public void warnsOncePerBandAfterTheSampleCountAndAgainAfterReset() throws Exception {
        String name = "orionbase-probe-" + ProcessHandle.current().pid();
        Process probe = TestHost.spawn(name);
        try {
            // An idle sleep uses 0% CPU, in the lower band once sorted; its memory is over 1 kB,
            // in the top band.
            OrionBase.setCpuWarnThreshold(new int[]{100000, 0});
            OrionBase.setMemoryWarnThreshold(new int[]{1});
            OrionBase.setWarnSampleRate(1000);
            OrionBase.setWarnSampleCount(2);
            OrionBase.setProcessName(name);
            OrionBase.setCpuWarnListener((band, value, other) -> cpu.add(new double[]{band, value, other}));
            TestHost.start();
            OrionBase.setMemoryWarnListener(
                    (band, value, other) -> memory.add(new double[]{band, value, other}));

            TestHost.sample(1);
            assertEquals(0, cpu.size() + memory.size());
            TestHost.sample(1);
            assertEquals(1, cpu.size());
            assertEquals(1, memory.size());
            double[] c = cpu.get(0);
            double[] m = memory.get(0);
            assertEquals(0, c[0], 0);
            assertEquals(1, m[0], 0);
            // The measured value and the other figure are the probe's: 0% CPU, a sleep's memory.
            assertEquals(0, c[1], 0);
            assertTrue(m[1] > 0 && m[1] < 50000);
            assertEquals(m[1], c[2], 0);
            assertEquals(c[1], m[2], 0);

            TestHost.sample(3);
            assertEquals(2, cpu.size() + memory.size());

            OrionBase.resetCPUMemoryWarnCount();
            TestHost.sample(1);
            assertEquals(2, cpu.size() + memory.size());
            TestHost.sample(1);
            assertEquals(2, cpu.size());
            assertEquals(2, memory.size());
            assertArrayEquals(new double[]{0, 1}, new double[]{cpu.get(1)[0], memory.get(1)[0]}, 0);

            // Bands above anything the probe reaches: nothing warns, however many samples.
            OrionBase.setCpuWarnThreshold(new int[]{100000});
            OrionBase.setMemoryWarnThreshold(new int[]{1000000000});
            OrionBase.resetCPUMemoryWarnCount();
            TestHost.sample(4);
            assertEquals(4, cpu.size() + memory.size());
        } finally {
            probe.destroy();
        }
    }
}
