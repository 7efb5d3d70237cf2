package com.qualefen.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.stubs.ReportServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Predicate;

/**
 * TracePlugin's record of the Activity in front goes out as soon as the Activity pauses.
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

        // The next Activity resumes before the paused one's frame callback has run.
        ActivityController<Next> next = Robolectric.buildActivity(Next.class).setup();
        for (int i = 0; i < 8; i++) {
            TestHost.advance(Duration.ofMillis(125));
        }
        next.pause();
        sent = TestHost.decode(TestHost.awaitPart(TestHost.CRASH, new Predicate<ReportServer.Part>() {
            @Override
            public boolean test(ReportServer.Part part) {
                return new String(part.data(), StandardCharsets.UTF_8).contains(Next.class.getName());
            }
        }).data());
        assertEquals(8, new JSONObject(sent.stackMsg).getDouble("fps"), 0.001);
    }

    public static class Next extends Activity {
    }
}
