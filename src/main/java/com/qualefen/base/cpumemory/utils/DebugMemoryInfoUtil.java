package com.qualefen.base.cpumemory.utils;

import android.os.Debug;

/**
 * Reads figures out of a Debug.MemoryInfo.
 */
public final class DebugMemoryInfoUtil {

    private DebugMemoryInfoUtil() {
    }

    /**
     * Unique set size in kB: private dirty plus private clean pages; 0 when info is null.
     */
    public static int getTotalUss(Debug.MemoryInfo info) {
        if (info == null) {
            return 0;
        }
        return info.getTotalPrivateDirty() + info.getTotalPrivateClean();
    }
}
