/*
 * Builds a native crash report record purely from values in the extras bundle. abi, thread_info,
 * backtrace and native_info go into a JSON message, and class_name goes into the class field.
 */
package com.qualefen.base.hawk.crash.writer;

import android.os.Bundle;

import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.protocol.nano.MessageNano;
import com.qualefen.base.writer.IEventWriter;
import com.qualefen.base.writer.PublicWriter;

import java.io.FileOutputStream;

import org.json.JSONObject;

public class NativeCrashWriter implements IEventWriter {

    private Thread mThread;
    private String mSessionId;
    private Bundle mExtras;

    public NativeCrashWriter(String sessionId, Thread thread, Bundle extras) {
        this.mThread = thread;
        this.mSessionId = sessionId;
        this.mExtras = extras;
    }

    @Override
    public void write(FileOutputStream fos) throws Exception {
        JSONObject jsonObject = new JSONObject();
        // With null extras or a missing key, collapse defaults to the native type, source type to
        // SDK and ctime to the current time.
        final int collapse = mExtras == null ? PublicWriter.COLLAPSE_TYPE_NATIVE : mExtras.getInt("key_collapse", PublicWriter.COLLAPSE_TYPE_NATIVE);
        final int sourceType = mExtras == null ? PublicWriter.SOURCE_TYPE_SDK : mExtras.getInt("key_source_type", PublicWriter.SOURCE_TYPE_SDK);
        final String source = mExtras == null ? "" : mExtras.getString("key_source", "");
        final long ctime = mExtras == null ? System.currentTimeMillis() : mExtras.getLong("key_ctime", System.currentTimeMillis());

        // Each string field defaults to empty, so a null bundle still yields JSON with all four
        // keys holding empty values.
        final String className = mExtras == null ? "" : mExtras.getString("class_name", "");
        final String abi = mExtras == null ? "" : mExtras.getString("abi", "");
        final String native_info = mExtras == null ? "" : mExtras.getString("native_info", "");
        final String thread_info = mExtras == null ? "" : mExtras.getString("thread_info", "");
        final String backtrace = mExtras == null ? "" : mExtras.getString("backtrace", "");

        jsonObject.put("abi", abi);
        jsonObject.put("thread_info", thread_info);
        jsonObject.put("backtrace", backtrace);
        jsonObject.put("native_info", native_info);

        // The record uses the same crash exception type as Java crashes, so by default only the
        // collapse value tells the two apart.
        DataManager.ReportData data = PublicWriter.writePublic(mSessionId, className, jsonObject.toString(), PublicWriter.EXCEPTION_TYPE_CRASH, collapse, source, sourceType, ctime);

        final byte[] encode = MessageNano.toByteArray(data);
        fos.write(encode);
    }
}
