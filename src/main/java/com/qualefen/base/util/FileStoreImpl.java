package com.qualefen.base.util;

import android.content.Context;

import java.io.File;

/**
 * The files directory of the given context. The SDK's components pass a context whose files
 * directory is already their own path, so the path is not appended again: writes through this
 * store and through that context land in the same folder.
 */
public class FileStoreImpl implements FileStore {

    private final Context context;

    public FileStoreImpl(Context context, String path) {
        this.context = context;
    }

    /**
     * The context's files directory, created if missing.
     */
    @Override
    public File getFilesDir() {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
