package com.qualefen.base.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Process;

import com.qualefen.base.ApplicationWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Looks up processes of the device: names, ids and memory.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * The name of this process, e.g. the package name for the app's default process.
     */
    public static String getProcessName() {
        int myPid = Process.myPid();
        Context context = ApplicationWrapper.getApplicationContext();
        if (context != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = getActivityManager(context).getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == myPid) {
                        return info.processName;
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        String name = readCommand(myPid);
        return name == null ? "" : name;
    }

    /**
     * The id of the process with this name: first among the running app processes, then among
     * the processes in /proc whose command (or its last path segment) is the name; -1 when none.
     */
    public static int getProcessIdByName(Context context, String name) {
        List<ActivityManager.RunningAppProcessInfo> processes = getActivityManager(context).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (name.equals(info.processName)) {
                    return info.pid;
                }
            }
        }
        File[] dirs = new File("/proc").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                int pid;
                try {
                    pid = Integer.parseInt(dir.getName());
                } catch (NumberFormatException e) {
                    continue;
                }
                String command = readCommand(pid);
                if (command == null || command.isEmpty()) {
                    continue;
                }
                if (command.equals(name) || command.substring(command.lastIndexOf('/') + 1).equals(name)) {
                    return pid;
                }
            }
        }
        return -1;
    }

    /**
     * Memory of the named process, or null when it is not found.
     */
    public static Debug.MemoryInfo getProcessMemory(Context context, String processName) {
        int pid = getProcessIdByName(context, processName);
        return pid == -1 ? null : getAppMemory(context, pid);
    }

    /**
     * Memory of the process with this id; an empty MemoryInfo when the system gives none.
     */
    public static Debug.MemoryInfo getAppMemory(Context context, int pid) {
        Debug.MemoryInfo[] infos = getActivityManager(context).getProcessMemoryInfo(new int[]{pid});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return new Debug.MemoryInfo();
        }
        return infos[0];
    }

    private static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * The first NUL-separated argument of /proc/pid/cmdline, or null when it cannot be read.
     */
    private static String readCommand(int pid) {
        InputStream in = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            byte[] buf = new byte[512];
            int len = in.read(buf);
            if (len <= 0) {
                return "";
            }
            int end = 0;
            while (end < len && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end);
        } catch (IOException e) {
            return null;
        } finally {
            CommonUtils.closeOrLog(in, "Failed to close /proc/" + pid + "/cmdline");
        }
    }
}
