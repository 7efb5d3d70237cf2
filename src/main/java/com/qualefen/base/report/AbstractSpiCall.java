package com.qualefen.base.report;

import com.qualefen.base.network.HttpMethod;
import com.qualefen.base.network.HttpRequest;
import com.qualefen.base.network.HttpRequestFactory;

/**
 * Base of the calls to the servers: one url and one method, a fresh request per call.
 */
public abstract class AbstractSpiCall {
    private static final int TIMEOUT_MILLIS = 10000;

    private final String url;
    private final HttpRequestFactory requestFactory;
    private final HttpMethod method;

    public AbstractSpiCall(String url, HttpRequestFactory requestFactory, HttpMethod method) {
        this.url = url;
        this.requestFactory = requestFactory;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Builds a new request for the url, with 10 s connect and read timeouts.
     */
    protected HttpRequest getHttpRequest() {
        HttpRequest request = requestFactory.buildHttpRequest(method, url);
        request.connectTimeout(TIMEOUT_MILLIS).readTimeout(TIMEOUT_MILLIS);
        return request;
    }
}
