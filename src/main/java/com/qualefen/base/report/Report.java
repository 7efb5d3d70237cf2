package com.qualefen.base.report;

import java.io.File;
import java.util.Map;

/**
 * A record on disk waiting to be uploaded: its main file, every file sent with it, and the
 * headers to send.
 */
public interface Report {

    /**
     * Tells which endpoint takes the report.
     */
    enum Type {
        JAVA,
        ANR
    }

    /**
     * Deletes the report's files.
     */
    void remove();

    String getFileName();

    String getIdentifier();

    File getFile();

    File[] getFiles();

    Map<String, String> getCustomHeaders();

    Type getType();
}
