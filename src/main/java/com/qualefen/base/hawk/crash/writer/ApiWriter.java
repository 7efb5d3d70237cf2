/*
 * Packs a session's buffered API log entries into one report record whose message is their JSON
 * array.
 */
package com.qualefen.base.hawk.crash.writer;

import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.protocol.nano.MessageNano;
import com.qualefen.base.writer.IEventWriter;
import com.qualefen.base.writer.PublicWriter;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ApiWriter implements IEventWriter {

    private List<JSONObject> mJsonObjects;
    private String mSessionId;

    public ApiWriter(String sessionId, List<JSONObject> jsonObjects) {
        this.mJsonObjects = jsonObjects;
        this.mSessionId = sessionId;
    }

    @Override
    public void write(FileOutputStream fos) throws Exception {
       // A null or empty list writes nothing to the stream.
       if (mJsonObjects == null || mJsonObjects.isEmpty())
           return;

       JSONArray jsonArray = new JSONArray();
       // List order is kept, so two entries become a two-element array. That array's string form
       // is written with a null class name and no collapse type.
       for (int i = 0; i < mJsonObjects.size(); i++)
           jsonArray.put(i, mJsonObjects.get(i));

        DataManager.ReportData data = PublicWriter.writePublic(mSessionId, null, jsonArray.toString(), PublicWriter.EXCEPTION_TYPE_API, PublicWriter.COLLAPSE_TYPE_NONE, "", 0);
        final byte[] encode = MessageNano.toByteArray(data);
        fos.write(encode);
    }
}
