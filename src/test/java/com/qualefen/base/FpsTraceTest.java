package com.qualefen.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.qualefen.base.protocol.nano.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Job 11: TracePlugin's record of the Activity in front goes out as soon as the Activity pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class FpsTraceTest {

    @Test
    public void pausedActivityIsUploadedAtOnceAsTypeFive() throws Exception {
        // Frames come only as the clock moves: the trace asks for every next frame while resumed.
        ShadowChoreographer.setPaused(true);
        TestHost.start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 10; i++) {
            TestHost.advance(Duration.ofMillis(100));
        }
        activity.pause();

        DataManager.ReportData sent = TestHost.decode(TestHost.awaitPart(TestHost.CRASH,
                p -> p.filename().endsWith("_5_.performance")).data());
        assertEquals(5, sent.stackMsgType);
        JSONObject fps = new JSONObject(sent.stackMsg);
        assertEquals(Activity.class.getName(), fps.getString("page"));
        // One frame per 100 ms step of the clock, over one second.
        assertEquals(10, fps.getDouble("fps"), 0.001);
    }
}
