package com.qualefen.coreservice.client.listener;

/**
 * Hears a spoken text start and complete, on the main thread. Empty by default so subclasses
 * override only what they need.
 */
public class TextListener {
    public void onStart() {
    }

    public void onComplete() {
    }
}
