/*
 * Moves an ANR dump file into the app's files directory, and once the file is in place, writes an
 * ANR report record to the given stream.
 */
package com.qualefen.base.hawk.crash.writer;

import android.content.Context;

import com.qualefen.base.protocol.nano.DataManager;
import com.qualefen.base.protocol.nano.MessageNano;
import com.qualefen.base.util.FileUtils;
import com.qualefen.base.util.Logger;
import com.qualefen.base.writer.IEventWriter;
import com.qualefen.base.writer.PublicWriter;

import java.io.File;
import java.io.FileOutputStream;

class AnrWriter implements IEventWriter {

    private String mSessionId;
    private String mPath;
    private String mReason;
    private Context mContext;

    public AnrWriter(String sessionId, String path, String reason, Context context) {
        mSessionId = sessionId;
        mPath = path;
        mReason = reason;
        mContext = context;
    }

    @Override
    public void write(FileOutputStream fos) throws Exception {
        File src = new File(mPath);
        // The file is copied under a temp name and then renamed, so a half-copied file never
        // carries the .anr name. For session s1 the file is first s1.anr_temp and then s1.anr.
        File tmp = new File(mContext.getFilesDir(), mSessionId + ".anr_temp");
        File dest = new File(mContext.getFilesDir(), mSessionId + ".anr");
        final boolean copied = FileUtils.copyFile(src, tmp);
        if (copied) {
            final boolean renamed = FileUtils.renameTempFile(tmp, dest);
            Logger.d("AnrWriter", "write anr file: " + renamed);
            // If the copy or the rename fails, nothing is written to the stream and the source
            // file is kept. The reason becomes the record's message, with an empty class name.
            if (renamed) {
                DataManager.ReportData data = PublicWriter.writePublic(mSessionId, "", mReason, PublicWriter.EXCEPTION_TYPE_ANR, PublicWriter.COLLAPSE_TYPE_JAVA, "", 0);
                byte[] encode = MessageNano.toByteArray(data);
                fos.write(encode);
                src.delete();
            }
        }
    }
}
