/*
 * Lifecycle contract for an ANR detector that ANRPlugin starts and stops.
 */
package com.qualefen.base.anr.core;

public interface ANRCore {

    void start();

    void stop();
}
