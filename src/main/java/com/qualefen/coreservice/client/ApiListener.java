package com.qualefen.coreservice.client;

/**
 * Hears when an API's service connection is made and when it is lost. Both events arrive on the
 * main thread.
 */
public interface ApiListener {

    /**
     * The service is bound; the API's calls may be used from now on.
     */
    void handleApiConnected();

    /**
     * The service connection is lost; the API's calls must wait for the next connected event.
     */
    void handleApiDisconnected();
}
