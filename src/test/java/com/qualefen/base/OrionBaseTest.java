package com.qualefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.qualefen.base.anr.ANRPlugin;
import com.qualefen.base.cpumemory.CPUMemoryCanaryPlugin;
import com.qualefen.base.hawk.OrionHawkPlugin;
import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.trace.TracePlugin;
import com.qualefen.base.util.LocalUtils;
import com.qualefen.base.util.Logger;
import com.qualefen.base.writer.PublicWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-3: start, app identity, debug logging. */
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
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(app.getPackageName(), OrionBase.getAppPackageName(app));
        assertEquals(String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager())),
                OrionBase.getAppName(app));
        assertEquals(String.valueOf(info.getLongVersionCode()), OrionBase.getAppVersion(app));
        assertNull(OrionBase.getJsRole());
        assertNull(OrionBase.getJsScene());
        assertNull(OrionBase.getOptJson());

        OrionBase.setAppPackageName("com.example.robot");
        OrionBase.setAppName("Robot App");
        OrionBase.setAppVersion("7.1");
        OrionBase.setJsRole("guide");
        OrionBase.setJsScene("lobby");
        OrionBase.setOptJson("{\"k\":1}");
        assertEquals("com.example.robot", OrionBase.getAppPackageName(app));
        assertEquals("Robot App", OrionBase.getAppName(app));
        assertEquals("7.1", OrionBase.getAppVersion(app));
        assertEquals("guide", OrionBase.getJsRole());
        assertEquals("lobby", OrionBase.getJsScene());
        assertEquals("{\"k\":1}", OrionBase.getOptJson());

        TestHost.start();
        DataManager.ReportData record = DataManager.ReportData.parseFrom(
                DataManager.ReportData.toByteArray(PublicWriter.writePublic("s", "C", "m", 3, 0, "", 0)));
        assertEquals("com.example.robot", record.appPackage);
        assertEquals("Robot App", record.appName);
        assertEquals("7.1", record.appVersion);
        assertEquals("guide", record.jsRole);
        assertEquals("lobby", record.jsScene);
        assertEquals("{\"k\":1}", record.optJson);
        assertEquals("test-client", record.clientId);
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
