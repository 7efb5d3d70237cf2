/*
 * Wraps a single report file as a Report: getFiles returns just that file, no custom headers are
 * sent, and the type is always JAVA, so CompositeCreateReportSpiCall routes it through the Java
 * call.
 */
package com.qualefen.base.report;

import com.qualefen.base.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * A report made of one file: a crash, native crash, API-call or performance record.
 */
public class SessionReport implements Report {
    private final File file;

    public SessionReport(File file) {
        this.file = file;
    }

    @Override
    public void remove() {
        Logger.d("CrashlyticsCore", "Removing report at " + file.getPath());
        file.delete();
    }

    @Override
    public String getFileName() {
        return file.getName();
    }

    /**
     * The file name without its last extension.
     */
    @Override
    public String getIdentifier() {
        String fileName = getFileName();
        // For example "abc.cls" gives "abc" and "a.b.cls" gives "a.b"; a name with no dot makes
        // lastIndexOf return -1, and substring then throws.
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public File[] getFiles() {
        return new File[]{file};
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return Collections.emptyMap();
    }

    @Override
    public Type getType() {
        return Type.JAVA;
    }
}
