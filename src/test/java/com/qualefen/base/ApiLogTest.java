package com.qualefen.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.qualefen.base.config.Constants;
import com.qualefen.base.protocol.nano.DataManager.ReportData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * logApi entries are buffered and written as one .api record, at 20 entries or after 5
 * minutes (at once in unit-test mode), and reach the crash URL. The crash package is instrumented
 * so that its System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qualefen.base.hawk.crash")
public class ApiLogTest {

    @Test
    public void entriesAreFlushedAtTwentyOrFiveMinutesAndReachTheServer() throws Exception {
        Application app = TestHost.start();
        TestHost.awaitStartUploads();
        // Out of unit-test mode uploads aim at the formal domain: no network keeps them home.
        Constants.BUILD_TYPE_UNIT_TEST = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        for (int i = 0; i < 19; i++) {
            OrionBase.logApi(OrionBase.API_TYPE_ACTION, "a" + i, "ok");
        }
        TestHost.idleHawk();
        assertEquals(List.of(), apiRecords());
        OrionBase.logApi(OrionBase.API_TYPE_AUDIO, "a19", "ok");
        TestHost.idleHawk();
        List<JSONArray> written = apiRecords();
        assertEquals(1, written.size());
        JSONArray twenty = written.get(0);
        assertEquals(20, twenty.length());
        assertEquals("a0 1 ok", entry(twenty, 0));
        assertEquals("a19 2 ok", entry(twenty, 19));

        OrionBase.logApi(OrionBase.API_TYPE_ACTION, "b0", "ok");
        TestHost.advance(Duration.ofMinutes(4));
        OrionBase.logApi(OrionBase.API_TYPE_ACTION, "b1", "ok");
        TestHost.idleHawk();
        assertEquals(1, apiRecords().size());
        TestHost.advance(Duration.ofMinutes(1));
        OrionBase.logApi(OrionBase.API_TYPE_ACTION, "b2", "ok");
        TestHost.idleHawk();
        assertEquals(2, apiRecords().size());

        // Back in unit-test mode with a network: the next entry is written at once, and all
        // three records go out.
        Constants.BUILD_TYPE_UNIT_TEST = true;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        OrionBase.logApi(OrionBase.API_TYPE_ACTION, "c0", "ok");
        for (String first : new String[]{"a0", "b0", "c0"}) {
            TestHost.awaitPart(TestHost.CRASH, p -> p.filename().endsWith(".api")
                    && entry(entries(p.data()), 0).startsWith(first + " "));
        }
        TestHost.idleHawk();
        assertEquals(List.of(), apiRecords());
    }

    /** The entries of each .api record in the folder. */
    private static List<JSONArray> apiRecords() throws Exception {
        List<JSONArray> found = new ArrayList<>();
        for (File file : TestHost.records().listFiles((dir, name) -> name.endsWith(".api"))) {
            found.add(entries(Files.readAllBytes(file.toPath())));
        }
        return found;
    }

    private static JSONArray entries(byte[] record) {
        try {
            ReportData data = TestHost.decode(record);
            assertEquals(3, data.stackMsgType);
            return new JSONArray(data.stackMsg);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String entry(JSONArray entries, int i) {
        return entries.optJSONObject(i).optString("actionId") + " " + entries.optJSONObject(i).optInt("type")
                + " " + entries.optJSONObject(i).optString("params");
    }
}
