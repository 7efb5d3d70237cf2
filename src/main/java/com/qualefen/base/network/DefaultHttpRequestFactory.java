package com.qualefen.base.network;

/**
 * Builds a plain request for the method and url.
 */
public class DefaultHttpRequestFactory implements HttpRequestFactory {

    @Override
    public HttpRequest buildHttpRequest(HttpMethod method, String url) {
        return new HttpRequest(url, method.name());
    }
}
