package com.qualefen.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy, rename and delete helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies src to dst, replacing dst. Returns false when the copy fails.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            Logger.e("OrionBase", "Failed to copy " + src + " to " + dst, e);
            return false;
        } finally {
            CommonUtils.closeOrLog(out, "Failed to close " + dst);
            CommonUtils.closeOrLog(in, "Failed to close " + src);
        }
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteSelf is true.
     */
    public static void deleteDir(File dir, boolean deleteSelf) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /**
     * Gives a finished temp file its final name, replacing any file of that name.
     */
    public static boolean renameTempFile(File temp, File dst) {
        return temp.renameTo(dst);
    }
}
