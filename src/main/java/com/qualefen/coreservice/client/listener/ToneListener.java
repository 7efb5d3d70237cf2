package com.qualefen.coreservice.client.listener;

/**
 * Hears a tone start and complete, on the main thread. Empty by default so subclasses override
 * only what they need.
 */
public class ToneListener {
    public void onStart() {
    }

    public void onComplete() {
    }
}
