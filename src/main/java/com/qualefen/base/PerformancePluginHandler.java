/*
 * Forwards each plugin report to PerformanceController with a flag that marks it for immediate
 * reporting. FPS-type reports are always marked. Other reports are marked only when more time than
 * the collect duration has passed since the last marked report.
 */
package com.qualefen.base;

import android.content.Context;
import android.util.Log;

import com.qualefen.base.config.Constants;
import com.qualefen.base.performance.PerformanceController;
import com.qualefen.base.performance.SharePluginInfo;
import com.qualefen.base.plugin.PluginHandler;
import com.qualefen.base.report.ReportData;
import com.qualefen.base.writer.PublicWriter;

class PerformancePluginHandler implements PluginHandler<ReportData> {

    private PerformanceController mController;
    /**
     * Set at construction, so non-FPS reports within the first window after creation are not
     * marked.
     */
    private long reportTime;

    public PerformancePluginHandler(Context context) {
        this.mController = PerformanceController.Instance(context);
        this.reportTime = System.currentTimeMillis();
    }

    @Override
    public void handleData(ReportData reportData) {
        Log.e("PerfReport", "report data, type = " + reportData.type + ", data = " + reportData.data);
        final long current = System.currentTimeMillis();
        final long durationTime;
        // Unit-test builds swap in the test duration constant.
        if (Constants.BUILD_TYPE_UNIT_TEST) {
            durationTime = SharePluginInfo.DATA_COLLECT_DURATION_TIME_TEST;
        } else {
            durationTime = SharePluginInfo.DATA_COLLECT_DURATION_TIME;
        }
        // type 5 is always reported immediately
        if (reportData.type == PublicWriter.EXCEPTION_TYPE_FPS) {
            mController.reportPerformanceData(reportData.data.toString(), reportData.type, true);
        } else if (current - reportTime > durationTime) {
            reportTime = current;
            mController.reportPerformanceData(reportData.data.toString(), reportData.type, true);
        } else {
            mController.reportPerformanceData(reportData.data.toString(), reportData.type, false);
        }
    }
}
