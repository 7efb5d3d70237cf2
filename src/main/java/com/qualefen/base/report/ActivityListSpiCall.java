package com.qualefen.base.report;

import com.qualefen.base.network.HttpMethod;
import com.qualefen.base.network.HttpRequest;
import com.qualefen.base.network.HttpRequestFactory;
import com.qualefen.base.util.Logger;

import org.json.JSONObject;

/**
 * Posts the app's activity list as a JSON body.
 */
public class ActivityListSpiCall extends AbstractSpiCall {

    public ActivityListSpiCall(String url, HttpRequestFactory requestFactory) {
        super(url, requestFactory, HttpMethod.POST);
    }

    /**
     * Returns the server's JSON answer, or null on an exception, a status other than 2xx or a
     * body that is not a JSON object. A null field is left out of the body.
     */
    public JSONObject invoke(ActivityListRequest requestData) {
        try {
            JSONObject body = new JSONObject()
                    .put("corp_id", requestData.corpId)
                    .put("app_package", requestData.appPackage)
                    .put("app_version", requestData.appVersion)
                    .put("activity_list", requestData.activityClasses);
            HttpRequest request = getHttpRequest();
            request.acceptJson().contentType(HttpRequest.CONTENT_TYPE_JSON).send(body.toString());
            int code = request.code();
            if (code < 200 || code >= 300) {
                Logger.d("Failed to upload the activity list to " + getUrl() + ": " + code);
                return null;
            }
            return new JSONObject(request.body());
        } catch (Exception e) {
            Logger.e("Report", "Could not upload the activity list to " + getUrl(), e);
            return null;
        }
    }
}
