/*
 * Builds the event writers for Java crashes, native crashes, ANR files and API logs. Each is
 * returned as an IEventWriter, so callers never see the concrete classes, three of which are
 * package-private.
 */
package com.qualefen.base.hawk.crash.writer;

import android.content.Context;
import android.os.Bundle;

import com.qualefen.base.writer.IEventWriter;

import java.util.List;

import org.json.JSONObject;

public class EventWriterFactory {

    /**
     * Each factory method only stores its arguments; the work happens when write is called.
     */
    public static IEventWriter createFatalWriter(String sessionId, Thread thread, Throwable t, Bundle extras) {
        return new FatalWriter(sessionId, thread, t, extras);
    }

    public static IEventWriter createNativeCrashWriter(String sessionId, Thread thread, Bundle extras) {
        return new NativeCrashWriter(sessionId, thread, extras);
    }

    public static IEventWriter createAnrWriter(String sessionId, String path, String reason, Context context) {
        return new AnrWriter(sessionId, path, reason, context);
    }

    public static IEventWriter createApiWriter(String sessionId, List<JSONObject> jsonObjects) {
        return new ApiWriter(sessionId, jsonObjects);
    }
}
