package com.qualefen.base.report;

import org.json.JSONArray;

/**
 * The app's identity and the class names of its activities, sent by ActivityListSpiCall.
 */
public class ActivityListRequest {
    public final String corpId;
    public final String appPackage;
    public final String appVersion;
    public final JSONArray activityClasses;

    public ActivityListRequest(String corpId, String appPackage, String appVersion, JSONArray activityClasses) {
        this.corpId = corpId;
        this.appPackage = appPackage;
        this.appVersion = appVersion;
        this.activityClasses = activityClasses;
    }
}
