package com.qualefen.base.network;

/**
 * Builds the requests that the SPI calls send.
 */
public interface HttpRequestFactory {
    HttpRequest buildHttpRequest(HttpMethod method, String url);
}
