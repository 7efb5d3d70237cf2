package com.qualefen.base.report;

import com.qualefen.base.network.HttpMethod;
import com.qualefen.base.network.HttpRequest;
import com.qualefen.base.network.HttpRequestFactory;
import com.qualefen.base.util.Logger;

import java.io.File;
import java.util.Map;

/**
 * Uploads every file of a report as one multipart POST, each file as a part named "file".
 */
public class DefaultCreateReportSpiCall extends AbstractSpiCall implements CreateReportSpiCall {

    public DefaultCreateReportSpiCall(String url, HttpRequestFactory requestFactory) {
        super(url, requestFactory, HttpMethod.POST);
    }

    /**
     * True only when the server answers 2xx; any other code or an exception gives false.
     */
    @Override
    public boolean invoke(Report report) {
        try {
            HttpRequest request = getHttpRequest();
            for (Map.Entry<String, String> header : report.getCustomHeaders().entrySet()) {
                request.header(header);
            }
            for (File file : report.getFiles()) {
                request.part("file", file.getName(), "application/octet-stream", file);
            }
            int code = request.code();
            Logger.d("CrashlyticsCore", "Report " + report.getIdentifier() + " sent to " + getUrl() + ": " + code);
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Logger.e("CrashlyticsCore", "Could not send report " + report.getIdentifier(), e);
            return false;
        }
    }
}
