/*
 * Keeps one process-wide instance built from the first Context passed to init, after starting
 * OrionBase with that same context.
 */
package com.qualefen.coreservice.client.newapi;

import android.content.Context;

import com.qualefen.base.OrionBase;
import com.qualefen.coreservice.client.speech.SkillCallback;

public class OrionOS {
    private static OrionOS sOrionOS;
    private Context context;
    private SkillCallback mSpeechCallback;

    /**
     * OrionBase.start runs on every call, but only the first call creates the instance.
     */
    public static void init(Context context) {
        OrionBase.start(context, null);
        if (sOrionOS == null) {
            sOrionOS = new OrionOS(context);
        }
    }

    private OrionOS(Context context) {
        this.context = context;
    }
}
