package com.qualefen.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qualefen.base.anr.core.ANRCoreAndroidNineImpl;
import com.qualefen.base.config.Constants;
import com.qualefen.base.cpumemory.aidl.PerformanceMonitorService;
import com.qualefen.base.cpumemory.aidl.PerformanceReportService;
import com.qualefen.base.hawk.core.OrionHawk;
import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.util.BackgroundWorker;
import com.qualefen.base.util.OrionBaseHandlerThread;
import com.qualefen.stubs.ReportServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part for the tests (each test class runs in a JVM of its own): the report stand-in
 * with the test-mode domains pointed at it, the SDK's services registered for the Intents their
 * clients bind, and an ANR folder of the test's own.
 */
public final class TestHost {
    public static final String CRASH = "/ob/file/crash/upload";
    public static final String ANR = "/ob/file/anr/upload";
    public static final String VERSION = "/api/v1/apps/version";
    public static final String PAGES = "/api/v1/apps/page";

    public static final ReportServer SERVER;
    public static final File ANR_DIR;
    /** The SDK's services that binding hands over: the monitor service, then the report service. */
    static List<ServiceController<? extends Service>> services;

    static {
        try {
            SERVER = new ReportServer();
            ANR_DIR = Files.createTempDirectory("anr").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("orionbase.report.domain", SERVER.url());
        System.setProperty("orionbase.server.domain", SERVER.url());
        Constants.BUILD_TYPE_UNIT_TEST = true;
        // The ANR core watches the device's /data/anr; here it watches a folder of the test's.
        ReflectionHelpers.setStaticField(ANRCoreAndroidNineImpl.class, "ANR_DIR", ANR_DIR.getPath() + "/");
    }

    private TestHost() {
    }

    /** Registers the SDK's services and starts OrionBase, as an app's onCreate would. */
    public static Application start() {
        // AsyncTask work (the report client's bind) runs at once on the caller's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        services = serve(app);
        OrionBase.start(app, "test-client");
        settle();
        return app;
    }

    /** Makes the SDK's services anew, as the OS does for a bind once the old ones are gone. */
    static List<ServiceController<? extends Service>> serve(Application app) {
        return List.of(serve(app, PerformanceMonitorService.class, "android.service.aidl.PerformanceMonitorService"),
                serve(app, PerformanceReportService.class, "android.service.aidl.PerformanceReportService"));
    }

    private static ServiceController<? extends Service> serve(Application app, Class<? extends Service> cls, String action) {
        Intent intent = new Intent().setAction(action).setPackage(app.getPackageName());
        ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.get().onBind(intent));
        return service;
    }

    /** Lets the main looper run, so pending binds are delivered. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on and lets the SDK's handler thread run what came due. */
    public static void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        shadowOf(OrionBaseHandlerThread.getDefaultHandlerThread().getLooper()).idle();
        settle();
    }

    /** Lets the given number of CPU/memory sample rounds (1000 ms apart) run. */
    public static void sample(int rounds) {
        for (int i = 0; i < rounds; i++) {
            advance(Duration.ofSeconds(1));
        }
    }

    /** The `.performance` files of memory records still in dir. */
    static List<String> held(File dir) {
        String[] names = dir.list((d, name) -> name.endsWith("_7_.performance"));
        return names == null ? List.of() : Arrays.asList(names);
    }

    /** Waits up to 10 s for done, and fails naming what is in dir. */
    static void await(BooleanSupplier done, File dir) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(Arrays.toString(dir.list()), done.getAsBoolean());
    }

    /** The folder the crash reporter keeps its records in, in the app the SDK was started with. */
    public static File records() {
        Context app = ApplicationWrapper.getApplicationContext();
        File dir = new File((app == null ? RuntimeEnvironment.getApplication() : app).getFilesDir(),
                ".OrionHawk/com.cmcm.orionbase.crashlytics-core");
        dir.mkdirs();
        return dir;
    }

    /** The crash reporter's current session id. */
    public static String hawkSession() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(hawkCore(), "controller"), "sessionId");
    }

    /** Waits until the crash reporter's worker has run all that was queued on it. */
    public static void idleHawk() {
        BackgroundWorker worker = ReflectionHelpers.getField(hawkCore(), "backgroundWorker");
        worker.submitAndWait(() -> null);
    }

    /** Waits until the uploader that start runs (after its 1 s delay) has finished. */
    public static void awaitStartUploads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("report-uploader")) {
                thread.join();
            }
        }
    }

    static Object hawkCore() {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(OrionHawk.class, "singleton"), "core");
    }

    /** Waits up to 10 s for the report server to be sent such a file at the path. */
    public static ReportServer.Part awaitPart(String path, Predicate<ReportServer.Part> which) throws Exception {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            for (ReportServer.Part part : SERVER.files(path)) {
                if (which.test(part)) {
                    return part;
                }
            }
        }
        throw new AssertionError("nothing such was sent to " + path);
    }

    public static DataManager.ReportData decode(byte[] record) throws IOException {
        return DataManager.ReportData.parseFrom(record);
    }

    /** Runs `sleep 120` on this machine under the given process name, once /proc shows that name. */
    public static Process spawn(String name) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 120").start();
        Path cmdline = Path.of("/proc/" + process.pid() + "/cmdline");
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(cmdline)).startsWith(name + "\0"); i++) {
            Thread.sleep(50);
        }
        return process;
    }
}
