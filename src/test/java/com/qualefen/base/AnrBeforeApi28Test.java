package com.qualefen.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.FileObserver;
import android.os.Handler;

import com.qualefen.base.anr.ANRPlugin;
import com.qualefen.base.anr.core.ANRCoreImpl;
import com.qualefen.base.util.FilePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * ANR reports below API 28: ANRCoreImpl reads the one traces.txt. Robolectric runs SDK 35 only
 * here, so the core is made as ANRPlugin makes it on older releases, for the plugin the SDK
 * started.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrBeforeApi28Test {

    @Test
    public void aSectionOfThisAppNewerThanTheLastOneReachesTheAnrUrl() throws Exception {
        TestHost.start();
        File dir = Files.createTempDirectory("anr-legacy").toFile();
        ReflectionHelpers.setStaticField(ANRCoreImpl.class, "ANR_DIR", dir.getPath() + "/");
        Files.writeString(new File(dir, "traces.txt").toPath(),
                "----- pid 0 at 2024-05-01 10:00:00 -----\nCmd line: org.robolectric.default\n"
                        + "\"main\" prio=5 tid=1 Blocked legacy-trace\n----- end 0 -----\n");
        // The last ANR handled is older than the trace.
        FilePreference.Instance().save("key_last_anr_process_time", "1");

        ANRCoreImpl core = new ANRCoreImpl(OrionBaseCore.singleton().getPluginByClass(ANRPlugin.class));
        core.start();

        String session = TestHost.hawkSession();
        String sent = new String(TestHost.awaitPart(TestHost.ANR, p -> p.filename().equals(session + ".anr"))
                .data(), StandardCharsets.UTF_8);
        assertTrue(sent.contains("legacy-trace"));
        TestHost.idleHawk();

        // Live: a second trace write while the core polls for the first ANR's error state (the
        // test plays the OS's CLOSE_WRITE) leaves that polling running, and the ANR is reported.
        Files.writeString(new File(dir, "traces.txt").toPath(),
                "----- pid 0 at 2024-05-01 11:00:00 -----\nCmd line: org.robolectric.default\n"
                        + "\"main\" prio=5 tid=1 Blocked live-trace\n----- end 0 -----\n");
        FileObserver observer = ReflectionHelpers.getField(core, "mFileObserver");
        observer.onEvent(FileObserver.CLOSE_WRITE, "traces.txt");
        Handler handler = ReflectionHelpers.getField(core, "mHandler");
        for (int second = 0; second < 12; second++) {
            if (second == 3) {
                observer.onEvent(FileObserver.CLOSE_WRITE, "traces.txt");
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(handler.getLooper()).idle();
        }
        TestHost.awaitPart(TestHost.ANR, p -> new String(p.data(), StandardCharsets.UTF_8).contains("live-trace"));
    }
}
