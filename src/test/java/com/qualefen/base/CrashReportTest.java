package com.qualefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.qualefen.base.protocol.nano.DataManager.ReportData;
import com.qualefen.base.util.BackgroundWorker;
import com.qualefen.stubs.ReportServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Java and native crashes become records that reach the crash URL.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /** What the app's own handler, installed before start, was handed. */
    private static final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    @Before
    public void startOnce() {
        if (!OrionBase.isInitialized()) {
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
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

        ReportData logged = crash(loggedSession);
        assertEquals(IllegalArgumentException.class.getName(), logged.className);
        assertEquals("bad", new JSONObject(logged.stackMsg).getString("CrashMessage"));
        assertEquals(3, logged.errorPlatformType);
        assertEquals("821", logged.source);
        assertEquals(2, logged.errorSourceType);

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

    @Test
    public void deepTracesAreTrimmedBeforeTheyAreWritten() throws Exception {
        // Recursion: "a", "b" 1000 times between "top" and "main"; its cause has 2000 distinct frames.
        StackTraceElement[] recursion = new StackTraceElement[2002];
        StackTraceElement[] distinct = new StackTraceElement[2000];
        for (int i = 0; i < 2002; i++) {
            String method = i == 0 ? "top" : i == 2001 ? "main" : i % 2 == 1 ? "a" : "b";
            recursion[i] = new StackTraceElement("App", method, "App.java", 1);
            if (i < 2000) {
                distinct[i] = new StackTraceElement("App", "m" + i, "App.java", 1);
            }
        }
        Throwable deep = new StackOverflowError("deep");
        deep.setStackTrace(recursion);
        Throwable cause = new IOException("long");
        cause.setStackTrace(distinct);
        deep.initCause(cause);
        String session = TestHost.hawkSession();
        OrionBase.logCrash(deep, new Bundle());

        // Ten runs of "a", "b" are kept; of the cause, the first and last 512 frames.
        JSONObject msg = new JSONObject(crash(session).stackMsg);
        JSONArray frames = msg.getJSONArray("CrashStackMsg");
        assertEquals(22, frames.length());
        assertEquals("b", frames.getJSONObject(20).getString("StackMethodName"));
        assertEquals("main", frames.getJSONObject(21).getString("StackMethodName"));
        JSONArray causeFrames = msg.getJSONObject("CrashCause").getJSONArray("CrashStackMsg");
        assertEquals(1024, causeFrames.length());
        assertEquals("m511", causeFrames.getJSONObject(511).getString("StackMethodName"));
        assertEquals("m1488", causeFrames.getJSONObject(512).getString("StackMethodName"));
    }

    @Test
    public void aCrashOnTheMainThreadWaitsForTheBusyWorker() throws Exception {
        BackgroundWorker worker = ReflectionHelpers.getField(TestHost.hawkCore(), "backgroundWorker");
        // An upload that outlasts 4 s holds the worker the crash record is written on.
        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        File record = new File(TestHost.records(), TestHost.hawkSession() + ".crash");
        OrionBase.logCrash(new IllegalStateException("main"), new Bundle());

        // Written when logCrash returns: still in the folder, or already sent.
        boolean written = record.exists();
        for (ReportServer.Part part : TestHost.SERVER.files(TestHost.CRASH)) {
            written |= part.filename().equals(record.getName());
        }
        assertTrue(written);
    }

    /** The .crash record of that session as the server received it. */
    private static ReportData crash(String session) throws Exception {
        ReportData record = TestHost.decode(
                TestHost.awaitPart(TestHost.CRASH, p -> p.filename().equals(session + ".crash")).data());
        assertEquals(session, record.sessionId);
        return record;
    }
}
