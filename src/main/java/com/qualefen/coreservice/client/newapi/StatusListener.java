/*
 * Completion listener whose onFinish does nothing until a subclass overrides it.
 */
package com.qualefen.coreservice.client.newapi;

public class StatusListener {
    public void onFinish() {
    }
}
