package com.qualefen.coreservice.client.speech.entity;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The TTS parameter keys of SkillApi.setTTSParams.
 */
@StringDef({TTSParams.SPEECH_SPEED})
@Retention(RetentionPolicy.SOURCE)
public @interface TTSParams {
    /**
     * 语速
     */
    String SPEECH_SPEED = "SpeechSpeed";
}
