package com.qualefen.base;

import static org.junit.Assert.assertTrue;

import com.qualefen.base.anr.ANRPlugin;
import com.qualefen.base.anr.core.ANRCoreImpl;
import com.qualefen.base.util.FilePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 7 below API 28: ANRCoreImpl reads the one traces.txt. Robolectric runs SDK 35 only here, so
 * the core is made as ANRPlugin makes it on older releases, for the plugin the SDK started.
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

        new ANRCoreImpl(OrionBaseCore.singleton().getPluginByClass(ANRPlugin.class)).start();

        String session = TestHost.hawkSession();
        String sent = new String(TestHost.awaitPart(TestHost.ANR, p -> p.filename().equals(session + ".anr"))
                .data(), StandardCharsets.UTF_8);
        assertTrue(sent.contains("legacy-trace"));
    }
}
