package com.qualefen.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the device's per-process memory figures, which Robolectric does not give
 * (ActivityManager.getProcessMemoryInfo returns null there): a Robolectric shadow that reads each
 * pid's figures from this machine's /proc/PID/smaps_rollup. Registered for every test in
 * robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = read(pids[i]);
        }
        return infos;
    }

    /** The whole process's figures, in kB, go in the "other" category. */
    private static Debug.MemoryInfo read(int pid) {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/smaps_rollup"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                switch (parts[0]) {
                    case "Pss:":
                        info.otherPss = Integer.parseInt(parts[1]);
                        break;
                    case "Private_Clean:":
                        info.otherPrivateClean = Integer.parseInt(parts[1]);
                        break;
                    case "Private_Dirty:":
                        info.otherPrivateDirty = Integer.parseInt(parts[1]);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A process that is gone or unreadable has no figures.
        }
        return info;
    }
}
