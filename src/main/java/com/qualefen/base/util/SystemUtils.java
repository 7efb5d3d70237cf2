/*
 * Reads facts about the system build from android.os.Build and the ro.serialno system property,
 * and the kernel's memory report from /proc/meminfo. Each getter stands alone and keeps no state,
 * so they may be called in any order and from any thread.
 */
package com.qualefen.base.util;

import android.os.Build;
import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Facts about the device's system build.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    public static String getSystemBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemSerialNo() {
        return SystemProperties.get("ro.serialno");
    }

    public static String getSystemVersion() {
        return Build.DISPLAY;
    }

    /**
     * "user", "userdebug" or "eng".
     */
    public static String getSystemBuildType() {
        return Build.TYPE;
    }

    /**
     * The text of /proc/meminfo, or "" when it cannot be read.
     */
    public static String getMemInfo() {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is given back its newline, so a non-empty result ends with "\n".
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // On a read failure any text already gathered is dropped, so callers get "" instead of
            // a partial file; the finally block still closes the reader.
            return "";
        } finally {
            CommonUtils.closeOrLog(reader, "Failed to close /proc/meminfo");
        }
        return sb.toString();
    }
}
