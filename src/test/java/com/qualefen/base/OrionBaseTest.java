package com.qualefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.qualefen.base.anr.ANRPlugin;
import com.qualefen.base.cpumemory.CPUMemoryCanaryPlugin;
import com.qualefen.base.hawk.OrionHawkPlugin;
import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.trace.TracePlugin;
import com.qualefen.base.util.LocalUtils;
import com.qualefen.base.util.Logger;
import com.qualefen.stubs.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Start, app identity, debug logging. */
@RunWith(RobolectricTestRunner.class)
public class OrionBaseTest {

    @Test
    public void startBringsUpThePluginsOnceAndRunsWhatWasQueued() {
        final List<Integer> warnedBands = new ArrayList<>();
        OrionBase.setMemoryWarnThreshold(new int[]{1});
        OrionBase.setWarnSampleCount(1);
        OrionBase.setWarnSampleRate(1000);
        OrionBase.setProcessName("java");
        OrionBase.setMemoryWarnListener((level, memory, cpu) -> warnedBands.add(level));
        assertTrue(!OrionBase.isInitialized());

        Application app = TestHost.start();
        OrionBaseCore core = OrionBaseCore.singleton();
        assertTrue(OrionBase.isInitialized());
        assertTrue(core.getPluginByClass(OrionHawkPlugin.class).isPluginStarted());
        assertTrue(core.getPluginByClass(ANRPlugin.class).isPluginStarted());
        assertTrue(core.getPluginByClass(TracePlugin.class).isPluginStarted());
        assertTrue(core.getPluginByClass(CPUMemoryCanaryPlugin.class).isPluginStarted());
        assertEquals("test-client", LocalUtils.getClientId());

        OrionBase.start(app, "other-client");
        assertSame(core, OrionBaseCore.singleton());
        assertEquals("test-client", LocalUtils.getClientId());

        // The listener queued before start reached the CPU/memory plugin and hears a sample.
        TestHost.advance(Duration.ofSeconds(1));
        assertEquals(List.of(1), warnedBands);
    }

    @Test
    public void identityFallsBackToTheAppsOwnAndLandsInEveryRecord() throws Exception {
        Application app = TestHost.start();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        DataManager.ReportData own = nativeRecord();
        assertEquals(app.getPackageName() + " " + app.getApplicationInfo().loadLabel(app.getPackageManager())
                + " " + info.getLongVersionCode() + "    test-client", identity(own));

        OrionBase.setAppPackageName("com.example.robot");
        OrionBase.setAppName("Robot App");
        OrionBase.setAppVersion("7.1");
        OrionBase.setJsRole("guide");
        OrionBase.setJsScene("lobby");
        OrionBase.setOptJson("{\"k\":1}");
        assertEquals("com.example.robot Robot App 7.1 guide lobby {\"k\":1} test-client", identity(nativeRecord()));
    }

    /** A native crash record as the server received it. */
    private static DataManager.ReportData nativeRecord() throws Exception {
        final String session = TestHost.hawkSession();
        OrionBase.logNativeCrash(new Bundle());
        return TestHost.decode(TestHost.awaitPart(TestHost.CRASH, new Predicate<ReportServer.Part>() {
            @Override
            public boolean test(ReportServer.Part part) {
                return part.filename().equals(session + ".native");
            }
        }).data());
    }

    private static String identity(DataManager.ReportData record) {
        return String.join(" ", record.appPackage, record.appName, record.appVersion, record.jsRole,
                record.jsScene, record.optJson, record.clientId);
    }

    @Test
    public void setDebuggableTurnsDebugOutputOnAndOff() {
        OrionBase.setDebuggable(true);
        Logger.d("probe", "shown");
        OrionBase.setDebuggable(false);
        Logger.d("probe", "hidden");
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("probe")) {
            assertEquals(Log.DEBUG, item.type);
            messages.add(item.msg);
        }
        assertEquals(List.of("shown"), messages);
    }
}
