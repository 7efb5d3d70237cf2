package com.qualefen.base.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Small helpers for report files, streams, the network and the device.
 */
public final class CommonUtils {

    /**
     * Bits of getDeviceState.
     */
    private static final int DEVICE_STATE_EMULATOR = 1;
    private static final int DEVICE_STATE_ROOTED = 2;
    private static final int DEVICE_STATE_DEBUGGER_ATTACHED = 4;

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private CommonUtils() {
    }

    /**
     * Deletes the files of dir that match filter, first in sorter order, until at most maxAllowed
     * remain. Returns the number that remain.
     */
    public static int capFileCount(File dir, FilenameFilter filter, int maxAllowed, Comparator<File> sorter) {
        File[] files = dir.listFiles(filter);
        if (files == null) {
            return 0;
        }
        Arrays.sort(files, sorter);
        int count = files.length;
        for (File file : files) {
            if (count <= maxAllowed) {
                break;
            }
            if (file.delete()) {
                count--;
            }
        }
        return count;
    }

    /**
     * Counts the files of dir matching any of the four filters together, and deletes files of the
     * first filter only, first in sorter order, until the total is at most maxAllowed. Returns the
     * total that remains.
     */
    public static int capFileCount(File dir, FilenameFilter deleteFilter, FilenameFilter filter2,
                                   FilenameFilter filter3, FilenameFilter filter4, int maxAllowed,
                                   Comparator<File> sorter) {
        File[] candidates = dir.listFiles(deleteFilter);
        if (candidates == null) {
            return 0;
        }
        int total = candidates.length + count(dir, filter2) + count(dir, filter3) + count(dir, filter4);
        Arrays.sort(candidates, sorter);
        for (File file : candidates) {
            if (total <= maxAllowed) {
                break;
            }
            if (file.delete()) {
                total--;
            }
        }
        return total;
    }

    private static int count(File dir, FilenameFilter filter) {
        File[] files = dir.listFiles(filter);
        return files == null ? 0 : files.length;
    }

    /**
     * Closes the stream if there is one; a failure is logged with the message.
     */
    public static void closeOrLog(Closeable closeable, String message) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.e("OrionBase", message, e);
            }
        }
    }

    /**
     * True when the active network is connected or connecting. Without the permission to see the
     * network state, a connection is always worth trying.
     */
    public static boolean canTryConnection(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The DEVICE_STATE_* bits that hold: emulator, rooted, debugger attached.
     */
    public static int getDeviceState(Context context) {
        int state = 0;
        if (isEmulator()) {
            state |= DEVICE_STATE_EMULATOR;
        }
        if (isRooted()) {
            state |= DEVICE_STATE_ROOTED;
        }
        if (Debug.isDebuggerConnected()) {
            state |= DEVICE_STATE_DEBUGGER_ATTACHED;
        }
        return state;
    }

    private static boolean isEmulator() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || fingerprint.contains("sdk_gphone") || model.contains("Emulator")
                || model.contains("Android SDK built for");
    }

    private static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ConnectivityManager.TYPE_* of the active network, or -1 when there is none.
     */
    public static int getNetworkState(Context context) {
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The bytes as lower-case hex, two digits each.
     */
    public static String hexify(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
