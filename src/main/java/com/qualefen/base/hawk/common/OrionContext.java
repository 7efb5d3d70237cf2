package com.qualefen.base.hawk.common;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * A context whose files directory is a sub-folder (path) of the app's own, so each reporter keeps
 * its files apart.
 */
public class OrionContext extends ContextWrapper {
    private final String identifier;
    private final String path;

    public OrionContext(Context base, String identifier, String path) {
        super(base);
        this.identifier = identifier;
        this.path = path;
    }

    /**
     * The folder is made again on every call, in case it was removed since the last one.
     */
    @Override
    public File getFilesDir() {
        File dir = new File(super.getFilesDir(), path);
        dir.mkdirs();
        return dir;
    }
}
