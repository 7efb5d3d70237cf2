/*
 * Measures frames per second for each Activity while it is in front. start registers a
 * FrameCounter for activity lifecycle callbacks and stop unregisters it. On resume the counter
 * resets, notes the uptime and posts itself to Choreographer, and each drawn frame counts one and
 * posts it again. On pause that chain is cut, and the frames divided by the elapsed time become a
 * ReportData of type EXCEPTION_TYPE_FPS, which is passed to handleData.
 */
package com.qualefen.base.trace;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Choreographer;

import com.qualefen.base.plugin.IDynamicConfig;
import com.qualefen.base.plugin.Plugin;
import com.qualefen.base.report.ReportData;
import com.qualefen.base.util.Logger;
import com.qualefen.base.writer.PublicWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures the frame rate of the Activity in front: while it is resumed, the frames drawn are
 * counted with Choreographer, and when it pauses a type 5 record named after it is handed on.
 */
public class TracePlugin extends Plugin<ReportData> {

    /**
     * One counter serves every Activity, since its fields are reset on each resume.
     */
    private final FrameCounter mCounter = new FrameCounter();

    /**
     * The trace reads no settings yet; the config is taken like the other plugins'.
     */
    public TracePlugin(IDynamicConfig config) {
    }

    @Override
    public void start() {
        super.start();
        ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(mCounter);
    }

    @Override
    public void stop() {
        super.stop();
        ((Application) getApplicationContext()).unregisterActivityLifecycleCallbacks(mCounter);
        // With the flag cleared, a frame callback still queued counts nothing and does not post
        // itself again.
        mCounter.mCounting = false;
    }

    @Override
    public String getTag() {
        return "trace";
    }

    private final class FrameCounter implements Application.ActivityLifecycleCallbacks,
            Choreographer.FrameCallback {
        private int mFrames;
        private long mResumedAt;
        private boolean mCounting;

        @Override
        public void doFrame(long frameTimeNanos) {
            if (mCounting) {
                mFrames++;
                // A Choreographer frame callback fires once, so it must be posted again to be
                // called for the next frame.
                Choreographer.getInstance().postFrameCallback(this);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mFrames = 0;
            mResumedAt = SystemClock.uptimeMillis();
            mCounting = true;
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // A pause with no counting resume before it, such as after stop, gives no record.
            if (!mCounting) {
                return;
            }
            mCounting = false;
            // The callback already posted would otherwise count on beside the next Activity's.
            Choreographer.getInstance().removeFrameCallback(this);
            long elapsed = SystemClock.uptimeMillis() - mResumedAt;
            // Guards the division below: zero elapsed ms would give an infinite fps, which
            // JSONObject rejects with a JSONException.
            if (elapsed <= 0) {
                return;
            }
            String pageName = activity.getClass().getName();
            ReportData reportData = new ReportData();
            reportData.type = PublicWriter.EXCEPTION_TYPE_FPS;
            reportData.pageName = pageName;
            reportData.data = new JSONObject();
            try {
                reportData.data.put("page", pageName);
                // For example 120 frames over 2000 ms give 120 * 1000.0 / 2000 = 60.0; the 1000.0
                // makes the division floating point.
                reportData.data.put("fps", mFrames * 1000.0 / elapsed);
            } catch (JSONException e) {
                Logger.e("OrionBase", "fps data error", e);
                return;
            }
            handleData(reportData);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
