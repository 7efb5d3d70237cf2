package com.qualefen.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * At start the app info and activity list are posted and the records left by an earlier
 * run are uploaded; what was sent leaves the folder, what could not be sent stays, and with
 * automatic collection off nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String LEFT = "0000000000aa-0000-0000-000000000001";

    @Test
    public void recordsAreUploadedAtStartAndAfterEachNewOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, "com.example.MainActivity"));
        File left = new File(TestHost.records(), LEFT + ".crash");
        Files.write(left.toPath(), new byte[]{1, 2, 3});
        // Half written when the earlier run ended: moved aside at start, never sent.
        File half = new File(TestHost.records(), LEFT + ".native_crash_temp");
        Files.write(half.toPath(), new byte[]{4});

        TestHost.start();
        assertTrue(TestHost.SERVER.awaitBodies(TestHost.VERSION, 1, 10_000));
        assertEquals(app.getPackageName(), new JSONObject(TestHost.SERVER.bodies(TestHost.VERSION).get(0)).getString("app_package"));
        assertTrue(TestHost.SERVER.awaitBodies(TestHost.PAGES, 1, 10_000));
        assertEquals("com.example.MainActivity", new JSONObject(TestHost.SERVER.bodies(TestHost.PAGES).get(0))
                .getJSONArray("activity_list").getString(0));
        assertArrayEquals(new byte[]{1, 2, 3},
                TestHost.awaitPart(TestHost.CRASH, p -> p.filename().equals(left.getName())).data());
        TestHost.awaitStartUploads();
        assertFalse(left.exists());
        assertFalse(half.exists());
        assertTrue(new File(TestHost.records(), "invalidClsFiles/" + half.getName()).exists());

        // Automatic collection off: the record is kept and nothing goes out.
        Settings.Global.putString(app.getContentResolver(), "robot_auto_collect_crash_log", "0");
        String off = TestHost.hawkSession();
        OrionBase.logCrash(new IllegalStateException("off"), new Bundle());
        TestHost.idleHawk();
        assertTrue(new File(TestHost.records(), off + ".crash").exists());
        assertEquals(1, TestHost.SERVER.files(TestHost.CRASH).size());

        // Back on, with the server failing: both records are tried and both stay.
        Settings.Global.putString(app.getContentResolver(), "robot_auto_collect_crash_log", "1");
        TestHost.SERVER.setFailing(true);
        String failed = TestHost.hawkSession();
        OrionBase.logCrash(new IllegalStateException("failed"), new Bundle());
        TestHost.idleHawk();
        assertEquals(3, TestHost.SERVER.files(TestHost.CRASH).size());
        assertTrue(new File(TestHost.records(), off + ".crash").exists());
        assertTrue(new File(TestHost.records(), failed + ".crash").exists());

        // Past 20 crash records, the next record drops the oldest names of that kind only.
        File api = new File(TestHost.records(), LEFT + ".api");
        Files.write(api.toPath(), new byte[]{6});
        for (int i = 10; i < 29; i++) {
            Files.write(new File(TestHost.records(), "0000000000bb-0000-0000-0000000000" + i + ".crash").toPath(), new byte[]{5});
        }
        String last = TestHost.hawkSession();
        OrionBase.logCrash(new IllegalStateException("last"), new Bundle());
        TestHost.idleHawk();
        assertFalse(new File(TestHost.records(), "0000000000bb-0000-0000-000000000011.crash").exists());
        assertTrue(new File(TestHost.records(), "0000000000bb-0000-0000-000000000012.crash").exists());
        assertTrue(new File(TestHost.records(), last + ".crash").exists());
        assertTrue(api.exists());
    }
}
