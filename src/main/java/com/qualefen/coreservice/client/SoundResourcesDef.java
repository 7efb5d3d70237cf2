package com.qualefen.coreservice.client;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a String that names one of the speech service's own tones.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SoundResourcesDef {
}
