/*
 * Runs ExampleApp inside a Robolectric test and prints what came of it. main hands the Host class
 * to JUnitCore, prints failure traces and exits with the outcome. Robolectric creates HostedApp as
 * the application, whose onCreate readies the host side and then runs the example's onCreate; the
 * static server it opens is the state the test body later reads. The test drains the loopers,
 * waits for uploads, prints HEARD and each received record, and stops the server.
 */
package com.qualefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qualefen.base.config.Constants;
import com.qualefen.base.cpumemory.aidl.PerformanceMonitorService;
import com.qualefen.base.cpumemory.aidl.PerformanceReportService;
import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.util.OrionBaseHandlerThread;
import com.qualefen.stubs.CoreServiceStandIn;
import com.qualefen.stubs.ReportServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * Runs ExampleApp under Robolectric, its host here, and prints what came back. The runner does the
 * host's part only: the report stand-in, the SDK's services and the CoreService stand-in, and
 * the app's process mapped to this JVM's (the dumpsys stand-in is put on PATH by the command).
 */
public final class ExampleRunner {

    /**
     * Static because Robolectric, not this code, creates HostedApp; the application's onCreate
     * sets it before Host.run reads it.
     */
    static ReportServer server;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit status is 0 only when the test passed, so the launching command can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The example app with the host's part done before its onCreate. */
    public static class HostedApp extends ExampleApp {
        @Override
        public void onCreate() {
            try {
                server = new ReportServer();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("orionbase.report.domain", server.url());
            System.setProperty("orionbase.server.domain", server.url());
            Constants.BUILD_TYPE_UNIT_TEST = true;
            // With Runnable::run as executor, paused-looper AsyncTasks run their background work
            // at once on the calling thread.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // One running process named after the package with this JVM's pid, so a lookup of the
            // app's process by name gets a real pid.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    getPackageName(), (int) ProcessHandle.current().pid(), new String[]{getPackageName()});
            shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
            serve(PerformanceMonitorService.class, "android.service.aidl.PerformanceMonitorService");
            serve(PerformanceReportService.class, "android.service.aidl.PerformanceReportService");
            new CoreServiceStandIn(this);
            super.onCreate();
        }

        private void serve(Class<? extends Service> cls, String action) {
            Intent intent = new Intent().setAction(action).setPackage(getPackageName());
            // The service is built and taken through onCreate by Robolectric, and the binder from
            // its onBind is what a bindService with this intent will receive.
            Service service = Robolectric.buildService(cls, intent).create().get();
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(this, cls), service.onBind(intent));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, application = HostedApp.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            // Run what onCreate posted to the main looper, move the clock one second (the warn
            // sample rate set is 1000) so delayed work becomes due, then drain the SDK's handler
            // thread and the main looper again for anything posted back.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(OrionBaseHandlerThread.getDefaultHandlerThread().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            server.awaitFiles("/ob/file/crash/upload", 2, 10000);
            server.awaitBodies("/api/v1/apps/version", 1, 10000);

            System.out.println("== What the app heard");
            ExampleApp.HEARD.forEach(line -> System.out.println("  " + line));
            System.out.println("== What the report server received");
            for (String path : new String[]{"/ob/file/crash/upload", "/ob/file/anr/upload"}) {
                for (ReportServer.Part part : server.files(path)) {
                    // Each uploaded part is one serialized ReportData; the stack message is cut to
                    // at most 80 characters, with Math.min keeping shorter ones from throwing.
                    DataManager.ReportData record = DataManager.ReportData.parseFrom(part.data());
                    System.out.println("  " + path + " " + part.filename() + ": type " + record.stackMsgType
                            + ", app " + record.appName + " " + record.appVersion + ", class "
                            + record.className + ", " + record.stackMsg.substring(0, Math.min(80, record.stackMsg.length())));
                }
            }
            for (String path : new String[]{"/api/v1/apps/version", "/api/v1/apps/page"}) {
                server.bodies(path).forEach(body -> System.out.println("  " + path + " " + body));
            }
            server.stop();
        }
    }
}
