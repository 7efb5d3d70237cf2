/*
 * Turns a Java throwable into a crash report record. It trims the stack traces, renders the
 * throwable and each cause as nested JSON, and encodes the result with metadata read from the
 * extras bundle. The thrower's class name becomes the record's class field, and the JSON string
 * becomes its message.
 */
package com.qualefen.base.hawk.crash.writer;

import android.os.Bundle;

import com.qualefen.base.hawk.crash.data.MiddleOutFallbackStrategy;
import com.qualefen.base.hawk.crash.data.RemoveRepeatsStrategy;
import com.qualefen.base.hawk.crash.data.StackTraceTrimmingStrategy;
import com.qualefen.base.hawk.crash.data.TrimmedThrowableData;
import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.protocol.nano.MessageNano;
import com.qualefen.base.writer.IEventWriter;
import com.qualefen.base.writer.PublicWriter;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

class FatalWriter implements IEventWriter {

    private Thread mThread;
    private Throwable mThrowable;
    private String mSessionId;
    private StackTraceTrimmingStrategy stackTraceTrimmingStrategy;
    private Bundle mExtras;

    public FatalWriter(String sessionId, Thread thread, Throwable t, Bundle extras) {
        this.mThread = thread;
        this.mSessionId = sessionId;
        this.mThrowable = t;
        this.mExtras = extras;

        // One strategy instance serves the top throwable and every cause it reaches.
        stackTraceTrimmingStrategy = new MiddleOutFallbackStrategy(1024, new RemoveRepeatsStrategy(10));
    }

    @Override
    public void write(FileOutputStream fos) throws Exception {

        TrimmedThrowableData trimmedThrowableData = new TrimmedThrowableData(mThrowable, stackTraceTrimmingStrategy);

        JSONObject jsonObject = parseThrowableData(trimmedThrowableData);

        // Each value falls back to its default when extras is null or lacks the key. A null bundle
        // gives the Java collapse type, the SDK source type, an empty source and the current time.
        final int collapse = mExtras == null ? PublicWriter.COLLAPSE_TYPE_JAVA : mExtras.getInt("key_collapse", PublicWriter.COLLAPSE_TYPE_JAVA);
        final int sourceType = mExtras == null ? PublicWriter.SOURCE_TYPE_SDK : mExtras.getInt("key_source_type", PublicWriter.SOURCE_TYPE_SDK);
        final String source = mExtras == null ? "" : mExtras.getString("key_source", "");
        // The default time is computed even when the key is present, because Java evaluates it as
        // an argument before getLong runs.
        final long ctime = mExtras == null ? System.currentTimeMillis() : mExtras.getLong("key_ctime", System.currentTimeMillis());

        DataManager.ReportData data = PublicWriter.writePublic(mSessionId, trimmedThrowableData.className, jsonObject.toString(), PublicWriter.EXCEPTION_TYPE_CRASH, collapse, source, sourceType, ctime);

        final byte[] encode = MessageNano.toByteArray(data);
        fos.write(encode);
    }


    /**
     * Builds the thread name, class name, message and a CrashStackMsg array holding one object per
     * trimmed frame, then recurses into the cause.
     */
    private JSONObject parseThrowableData(TrimmedThrowableData trimmedThrowableData) throws Exception {
        StackTraceElement[] stackTrace = trimmedThrowableData.stacktrace;

        JSONObject jsonObject = new JSONObject();
        // A null thread is reported as unknown.
        jsonObject.put("CrashThreadName", mThread == null ? "unknown" : mThread.getName());
        jsonObject.put("CrashClassName", trimmedThrowableData.className);
        jsonObject.put("CrashMessage", trimmedThrowableData.localizedMessage);

        JSONArray jsonArray = new JSONArray();
        for (StackTraceElement stackTraceElement : stackTrace) {
            JSONObject stackMsg = new JSONObject();
            stackMsg.put("StackClassName", stackTraceElement.getClassName());
            stackMsg.put("StackMethodName", stackTraceElement.getMethodName());
            stackMsg.put("StackFileName", stackTraceElement.getFileName());
            stackMsg.put("StackLineNumber", stackTraceElement.getLineNumber());
            jsonArray.put(stackMsg);
        }

        jsonObject.put("CrashStackMsg", jsonArray);

        // Each cause is nested under its parent's CrashCause key. For A caused by B caused by C,
        // A's CrashCause is B and B's CrashCause is C, and C has no CrashCause key.
        Throwable cause = trimmedThrowableData.throwable.getCause();
        if (cause != null) {
            TrimmedThrowableData causeData = new TrimmedThrowableData(cause, stackTraceTrimmingStrategy);
            JSONObject causeJsonObject = parseThrowableData(causeData);
            jsonObject.put("CrashCause", causeJsonObject);
        }

        return jsonObject;
    }


}
