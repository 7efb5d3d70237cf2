/*
 * Ties one ANR session file to every file in the report directory whose name contains the
 * session's base name, so they can be listed or removed as a group. The base name is the session
 * file's name without its last extension, and the filter built in the constructor recomputes it
 * for each file it checks.
 */
package com.qualefen.base.report;

import com.qualefen.base.util.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ANRReport implements Report {
    private final Map<String, String> customHeaders;
    private final File reportDirectory;
    private final File anrSession;
    private final FilenameFilter filenameFilter;

    public ANRReport(File reportDirectory, File anrSession) {
        this.reportDirectory = reportDirectory;
        this.anrSession = anrSession;

        this.filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // For a session named abc.cls the identifier is abc, so abc.cls and abc_keys.cls
                // both match.
                return filename.contains(ANRReport.this.getIdentifier());
            }
        };
        this.customHeaders = new HashMap<>();
    }

    @Override
    public void remove() {
        final File[] toRemove = getFiles();
        for (final File file : toRemove) {
            Logger.d("CrashlyticsCore", "Removing anr report file at " + file.getPath());
            file.delete();
        }
    }

    @Override
    public String getFileName() {
        return getFile().getName();
    }

    @Override
    public String getIdentifier() {
        String fileName = getFileName();
        // A name without a dot makes lastIndexOf return -1, and substring then throws.
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    @Override
    public File getFile() {
        return anrSession;
    }

    @Override
    public File[] getFiles() {
        return listFilesMatching(reportDirectory, filenameFilter);
    }

    private File[] ensureFileArrayNotNull(File[] files) {
        // listFiles returns null if the directory is missing or unreadable, so callers get an
        // empty array instead.
        return files == null ? new File[0] : files;
    }

    private File[] listFilesMatching(File directory, FilenameFilter filter) {
        return ensureFileArrayNotNull(directory.listFiles(filter));
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return Collections.unmodifiableMap(customHeaders);
    }

    @Override
    public Type getType() {
        return Type.ANR;
    }
}
