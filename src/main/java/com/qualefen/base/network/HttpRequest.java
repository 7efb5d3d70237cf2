package com.qualefen.base.network;

/**
 * The SDK's HTTP request: the http-request library's request under the SDK's name.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    public HttpRequest(CharSequence url, String method) {
        super(url, method);
    }
}
