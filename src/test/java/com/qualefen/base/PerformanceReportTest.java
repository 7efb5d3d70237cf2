package com.qualefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualefen.base.cpumemory.config.SharePluginInfo;
import com.qualefen.base.protocol.nano.DataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Every 60 s `dumpsys cpuinfo` and `meminfo` (the stand-in, on this machine's /proc)
 * become type 6 and 7 records, written as `.performance` files and uploaded once per window.
 * PerformancePluginHandler is instrumented so that its System.currentTimeMillis() reads the test's
 * clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qualefen.base.PerformancePluginHandler")
public class PerformanceReportTest {

    @Test
    public void samplesAreWrittenAndUploadedOncePerWindow() throws Exception {
        List<Process> spawned = new ArrayList<>();
        try {
            // A white-listed name, below ten bigger processes by memory.
            spawned.add(TestHost.spawn("com.qualefen.home"));
            for (int i = 0; i < 10; i++) {
                spawned.add(new ProcessBuilder("python3", "-c", "import time; time.sleep(120)").start());
            }
            // Some CPU use to list, even on an idle machine.
            spawned.add(new ProcessBuilder("nice", "-n", "19", "timeout", "120",
                    "sh", "-c", "while :; do :; done").start());
            File dir = new File(TestHost.start().getFilesDir(),
                    ".OrionPerformance/com.cmcm.orionbase.performance-core");

            // Past the window: the CPU record goes at once; the memory record, inside the new
            // window, is only written.
            TestHost.advance(Duration.ofSeconds(61));
            DataManager.ReportData cpu = TestHost.decode(TestHost.awaitPart(TestHost.CRASH,
                    p -> p.filename().endsWith("_6_.performance")).data());
            TestHost.await(() -> TestHost.held(dir).size() == 1, dir);
            String heldMemory = TestHost.held(dir).get(0);
            assertFalse(TestHost.SERVER.awaitFiles(TestHost.CRASH, 2, 1000));
            assertEquals(List.of(heldMemory), TestHost.held(dir));
            assertEquals(6, cpu.stackMsgType);
            JSONObject cpuJson = new JSONObject(cpu.stackMsg);
            Float.parseFloat(cpuJson.getString("total"));
            JSONArray cpuInfo = cpuJson.getJSONArray("cpu_info");
            for (int i = 0; i < cpuInfo.length(); i++) {
                assertFalse(cpuInfo.getJSONObject(i).getString("pid_cpu").isEmpty());
                assertTrue(Float.parseFloat(cpuInfo.getJSONObject(i).getString("ratio")) > 0);
            }

            // The next round, past the window again, takes the held memory record with it.
            TestHost.advance(Duration.ofSeconds(61));
            DataManager.ReportData memory = TestHost.decode(TestHost.awaitPart(TestHost.CRASH,
                    p -> p.filename().equals(heldMemory)).data());
            TestHost.await(() -> TestHost.held(dir).size() == 1 && !TestHost.held(dir).contains(heldMemory), dir);
            assertEquals(7, memory.stackMsgType);
            JSONObject memoryJson = new JSONObject(memory.stackMsg);

            JSONArray memoryInfo = memoryJson.getJSONArray("memory_info");
            int others = 0;
            boolean home = false;
            long listed = 0;
            for (int i = 0; i < memoryInfo.length(); i++) {
                String name = memoryInfo.getJSONObject(i).getString("pid_memory");
                listed += Long.parseLong(memoryInfo.getJSONObject(i).getString("app_size"));
                home |= name.equals("com.qualefen.home");
                others += SharePluginInfo.PROCESS_WHITE_LIST.contains(name) ? 0 : 1;
            }
            assertTrue(home);
            assertTrue(others > 0 && others <= 10);
            assertTrue(Long.parseLong(memoryJson.getString("total")) > listed);
        } finally {
            spawned.forEach(Process::destroy);
        }
    }
}
