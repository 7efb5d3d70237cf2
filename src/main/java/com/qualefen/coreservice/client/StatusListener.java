package com.qualefen.coreservice.client;

/**
 * Hears the status updates of the key it was registered for, on the main thread.
 */
public class StatusListener {
    /**
     * Empty by default; override to receive the updates.
     *
     * @param type status key
     * @param data status data
     */
    public void onStatusUpdate(String type, String data) {
    }
}
