/*
 * Holds a report's numeric type, page name and JSON payload, with a flat string form.
 */
package com.qualefen.base.report;

import org.json.JSONObject;

public class ReportData {
    public int type;
    public String pageName;
    public JSONObject data;

    @Override
    public String toString() {
        return "type:" + type + "pageName:" + pageName + "data:" + (data == null ? "null" : data.toString());
    }
}
