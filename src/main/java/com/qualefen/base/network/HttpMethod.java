package com.qualefen.base.network;

/**
 * The HTTP methods a request can be built with.
 */
public enum HttpMethod {
    POST
}
