package com.qualefen.base.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A small key/value store kept as the properties file "orionbase_preference" in the app's files
 * directory. Call init before get or save; every save writes the file.
 */
public final class FilePreference {

    private static final String FILE_NAME = "orionbase_preference";
    private static final FilePreference INSTANCE = new FilePreference();

    private final Properties mProperties = new Properties();
    private File mFile;

    private FilePreference() {
    }

    public static FilePreference Instance() {
        return INSTANCE;
    }

    /**
     * Loads the stored values from the context's files directory.
     */
    public synchronized void init(Context context) {
        mFile = new File(context.getFilesDir(), FILE_NAME);
        mProperties.clear();
        if (mFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(mFile);
                mProperties.load(in);
            } catch (IOException e) {
                Logger.e("OrionBase", "Failed to read " + mFile, e);
            } finally {
                CommonUtils.closeOrLog(in, "Failed to close " + mFile);
            }
        }
    }

    /**
     * The stored value, or null when the key is absent.
     */
    public synchronized String get(String key) {
        return mProperties.getProperty(key);
    }

    public synchronized void save(String key, String value) {
        mProperties.setProperty(key, value);
        OutputStream out = null;
        try {
            out = new FileOutputStream(mFile);
            mProperties.store(out, null);
        } catch (IOException e) {
            Logger.e("OrionBase", "Failed to write " + mFile, e);
        } finally {
            CommonUtils.closeOrLog(out, "Failed to close " + mFile);
        }
    }
}
