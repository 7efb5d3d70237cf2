package com.qualefen.base;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.qualefen.base.protocol.nano.DataManager.ReportData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs 4 and 5: Java and native crashes become records that reach the crash URL.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /** What the app's own handler, installed before start, was handed. */
    private static final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    @Before
    public void startOnce() {
        if (!OrionBase.isInitialized()) {
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
            OrionBase.setAppPackageName("com.example.robot");
            OrionBase.setAppName("Robot");
            OrionBase.setAppVersion("7.1");
            OrionBase.setJsRole("guide");
            OrionBase.setJsScene("lobby");
            OrionBase.setOptJson("{\"k\":1}");
            TestHost.start();
        }
    }

    @Test
    public void javaCrashesReachTheCrashUrl() throws Exception {
        String uncaughtSession = TestHost.hawkSession();
        Throwable boom = new IllegalStateException("boom", new IOException("disk"));
        Thread thread = new Thread(() -> {
            throw (IllegalStateException) boom;
        }, "worker-1");
        thread.start();
        thread.join();
        assertEquals(List.of(boom), passedOn);

        String loggedSession = TestHost.hawkSession();
        Bundle extras = new Bundle();
        extras.putInt("key_collapse", 3);
        extras.putString("key_source", "821");
        extras.putInt("key_source_type", 2);
        OrionBase.logCrash(new IllegalArgumentException("bad"), extras);
        String deprecatedSession = TestHost.hawkSession();
        OrionBase.logCrash(Thread.currentThread(), new UnsupportedOperationException("old"));

        ReportData uncaught = crash(uncaughtSession);
        assertEquals(IllegalStateException.class.getName(), uncaught.className);
        JSONObject msg = new JSONObject(uncaught.stackMsg);
        assertEquals("worker-1", msg.getString("CrashThreadName"));
        assertEquals("boom", msg.getString("CrashMessage"));
        assertEquals(getClass().getName(), msg.getJSONArray("CrashStackMsg").getJSONObject(0).getString("StackClassName"));
        assertEquals(IOException.class.getName(), msg.getJSONObject("CrashCause").getString("CrashClassName"));
        assertEquals(1, uncaught.errorPlatformType);
        assertEquals(1, uncaught.errorSourceType);
        assertEquals("com.example.robot Robot 7.1 guide lobby {\"k\":1} test-client",
                String.join(" ", uncaught.appPackage, uncaught.appName, uncaught.appVersion,
                        uncaught.jsRole, uncaught.jsScene, uncaught.optJson, uncaught.clientId));

        ReportData logged = crash(loggedSession);
        assertEquals(IllegalArgumentException.class.getName(), logged.className);
        assertEquals("bad", new JSONObject(logged.stackMsg).getString("CrashMessage"));
        assertEquals(3, logged.errorPlatformType);
        assertEquals("821", logged.source);
        assertEquals(2, logged.errorSourceType);
        assertEquals("Robot", logged.appName);

        ReportData deprecated = crash(deprecatedSession);
        assertEquals(UnsupportedOperationException.class.getName(), deprecated.className);
        assertEquals(3, deprecated.errorPlatformType);
        assertEquals(1, passedOn.size());
    }

    @Test
    public void nativeCrashReachesTheCrashUrl() throws Exception {
        String session = TestHost.hawkSession();
        Bundle extras = new Bundle();
        extras.putString("abi", "arm64-v8a");
        extras.putString("backtrace", "#00 pc 00001234 /system/lib64/libc.so (abort+120)");
        extras.putString("class_name", "SIGABRT");
        extras.putInt("key_source_type", 2);
        OrionBase.logNativeCrash(extras);

        ReportData record = TestHost.decode(
                TestHost.awaitPart(TestHost.CRASH, p -> p.filename().equals(session + ".native")).data());
        assertEquals(session, record.sessionId);
        assertEquals("SIGABRT", record.className);
        JSONObject msg = new JSONObject(record.stackMsg);
        assertEquals("arm64-v8a", msg.getString("abi"));
        assertEquals("#00 pc 00001234 /system/lib64/libc.so (abort+120)", msg.getString("backtrace"));
        assertEquals(2, record.errorPlatformType);
        assertEquals(2, record.errorSourceType);
    }

    /** The .crash record of that session as the server received it. */
    private static ReportData crash(String session) throws Exception {
        ReportData record = TestHost.decode(
                TestHost.awaitPart(TestHost.CRASH, p -> p.filename().equals(session + ".crash")).data());
        assertEquals(session, record.sessionId);
        return record;
    }
}
