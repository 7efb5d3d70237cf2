package com.qualefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.FileObserver;
import android.os.Handler;

import com.qualefen.base.anr.ANRPlugin;
import com.qualefen.base.protocol.nano.DataManager.ReportData;
import com.qualefen.stubs.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * An ANR trace naming this app becomes a .anr and a .anr.public record that reach the ANR
 * URL, both for a trace written before start and for one written while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrReportTest {

    @Test
    public void tracesOfThisAppReachTheAnrUrl() throws Exception {
        // A trace with another app's section first: only this app's (pid 0) section is reported.
        trace("anr_2024-05-01-10-00-00", "----- pid 6523 at 2024-05-01 10:00:00 -----\n"
                + "Cmd line: com.example.other\nother-app-frames\n----- end 6523 -----\n\n"
                + section("before-start"));
        TestHost.start();
        String session = TestHost.hawkSession();
        String atStart = anr(session, "before-start");
        assertFalse(atStart.contains("com.example.other"));
        ReportData record = TestHost.decode(TestHost.awaitPart(TestHost.ANR,
                p -> p.filename().equals(session + ".anr.public")).data());
        assertEquals(2, record.stackMsgType);
        assertEquals(session, record.sessionId);
        assertEquals("org.robolectric.default", record.appPackage);

        // Live: the test plays the OS's CLOSE_WRITE; the core waits 2 s, then polls the processes
        // in error state once a second, five times, and finding none reports a second later.
        File live = trace("anr_2024-05-01-11-00-00", section("while-running"));
        Object core = ReflectionHelpers.getField(
                OrionBaseCore.singleton().getPluginByClass(ANRPlugin.class), "mANRCore");
        FileObserver observer = ReflectionHelpers.getField(core, "mFileObserver");
        observer.onEvent(FileObserver.CLOSE_WRITE, live.getName());
        Handler handler = ReflectionHelpers.getField(core, "mHandler");
        runFor(8, handler);
        assertTrue(anr(session, "while-running").contains("----- end 0 -----"));

        // Another app's trace whose numbers hold this pid's digits (a 0) is not this app's ANR.
        File other = trace("anr_2024-05-01-12-00-00", "----- pid 6523 at 2024-05-01 12:00:00 -----\n"
                + "Cmd line: com.example.other\nother-app-live\n----- end 6523 -----\n");
        observer.onEvent(FileObserver.CLOSE_WRITE, other.getName());
        runFor(8, handler);
        // Sent records leave the folder. API entries are flushed after each ANR; none were
        // buffered, so no record was written for them.
        TestHost.idleHawk();
        assertEquals(List.of(), List.of(TestHost.records().list()));
        assertEquals(List.of(), TestHost.SERVER.files(TestHost.CRASH));
        for (ReportServer.Part part : TestHost.SERVER.files(TestHost.ANR)) {
            assertFalse(new String(part.data(), StandardCharsets.UTF_8).contains("other-app-live"));
        }
    }

    /** Moves the clock on second by second, letting the core's handler run what came due. */
    private static void runFor(int seconds, Handler handler) {
        for (int second = 0; second < seconds; second++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(handler.getLooper()).idle();
        }
    }

    private static String section(String marker) {
        return "----- pid 0 at 2024-05-01 10:00:00 -----\nCmd line: org.robolectric.default\n"
                + "\"main\" prio=5 tid=1 Blocked " + marker + "\n----- end 0 -----\n";
    }

    private static File trace(String name, String text) throws Exception {
        return Files.writeString(new File(TestHost.ANR_DIR, name).toPath(), text).toFile();
    }

    /** The trace of the .anr record holding the marker, once the server has it. */
    private static String anr(String session, String marker) throws Exception {
        ReportServer.Part part = TestHost.awaitPart(TestHost.ANR, p -> p.filename().equals(session + ".anr")
                && new String(p.data(), StandardCharsets.UTF_8).contains(marker));
        return new String(part.data(), StandardCharsets.UTF_8);
    }
}
