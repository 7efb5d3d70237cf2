/*
 * Receives ANR report data and passes its traces file path, short message and file modify time to
 * OrionHawk.onAppNotResponding. If any of those JSON fields is missing or has the wrong type, it
 * logs an error instead.
 */
package com.qualefen.base;

import com.qualefen.base.hawk.core.OrionHawk;
import com.qualefen.base.plugin.PluginHandler;
import com.qualefen.base.report.ReportData;
import com.qualefen.base.util.Logger;

import org.json.JSONException;

public class AnrPluginHandler implements PluginHandler<ReportData> {
    @Override
    public void handleData(ReportData reportData) {
        // A null report is silently ignored.
        if (reportData != null) {
            try {
                OrionHawk.onAppNotResponding(reportData.data.getString("anr_traces_file_path"),
                        reportData.data.getString("anr_short_msg"),
                        reportData.data.getLong("anr_file_modify_time"));
            } catch (JSONException e) {
                Logger.e("OrionBase", "ANR Data contain error param!");
            }
        }
    }
}
