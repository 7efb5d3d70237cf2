/*
 * Turns one performance sample into the shared report record and writes its serialized bytes to a
 * stream that the caller opens and closes.
 */
package com.qualefen.base.writer;

import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.protocol.nano.MessageNano;

import java.io.FileOutputStream;

public class PerformanceWriter implements IEventWriter{

    private String mSessionId;
    private String mPerformanceData;
    private int mType;

    public PerformanceWriter(String sessionId, String data, int type) {
        mSessionId = sessionId;
        mPerformanceData = data;
        mType = type;
    }

    @Override
    public void write(FileOutputStream fileStream) throws Exception{
       // The performance text goes in the stack-message slot, with an empty class name and source,
       // no collapse type and source type 0. The timestamp is taken when write runs, not when the
       // writer was built.
       DataManager.ReportData reportData = PublicWriter.writePublic(mSessionId, "", mPerformanceData,
               mType, PublicWriter.COLLAPSE_TYPE_NONE, "", 0);
       byte[] outResult = MessageNano.toByteArray(reportData);
       fileStream.write(outResult);
    }
}
