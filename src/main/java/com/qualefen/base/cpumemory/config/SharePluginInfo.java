/*
 * Holds constants shared by the CPU and memory plugin: a plugin tag, a list of process names, how
 * many top memory processes to report and the default report interval. The list is filled once by
 * the static block when the class is first loaded.
 */
package com.qualefen.base.cpumemory.config;

import java.util.ArrayList;
import java.util.List;

public class SharePluginInfo {

    public static final String TAG_PLUGIN = "cpuinfo";

    /**
     * A plain ArrayList of 26 names in insertion order; lookups such as contains scan it linearly,
     * and since the field is public and the list mutable, any change made through it is seen by
     * all users.
     */
    public static final List<String> PROCESS_WHITE_LIST = new ArrayList<>();

    static {
        PROCESS_WHITE_LIST.add("com.qualefen.moduleapp:sandbox");
        PROCESS_WHITE_LIST.add("com.qualefen.moduleapp");
        PROCESS_WHITE_LIST.add("com.qualefen.home");
        PROCESS_WHITE_LIST.add("com.qualefen.speechasrservice:asr");
        PROCESS_WHITE_LIST.add("com.qualefen.settings");
        PROCESS_WHITE_LIST.add("com.qualefen.settings:SystemBarsService");
        PROCESS_WHITE_LIST.add("com.qualefen.speechasrservice");
        PROCESS_WHITE_LIST.add("com.qualefen.facedata");
        PROCESS_WHITE_LIST.add("com.qualefen.remotecontrolservice");
        PROCESS_WHITE_LIST.add("com.qualefen.videocall");
        PROCESS_WHITE_LIST.add("com.qualefen.navigationservice");
        PROCESS_WHITE_LIST.add("com.qualefen.uploadservice");
        PROCESS_WHITE_LIST.add("com.qualefen.canservice");
        PROCESS_WHITE_LIST.add("com.qualefen.orionuploadservice");
        PROCESS_WHITE_LIST.add("com.qualefen.coreservice");
        PROCESS_WHITE_LIST.add("com.qualefen.remotecontrolservice:filedownloader");
        PROCESS_WHITE_LIST.add("com.qualefen.headservice");
        PROCESS_WHITE_LIST.add("com.qualefen.ota");
        PROCESS_WHITE_LIST.add("com.qualefen.inspection");
        PROCESS_WHITE_LIST.add("com.qualefen.firstconfig");
        PROCESS_WHITE_LIST.add("com.qualefen.moduleapp:remote");
        PROCESS_WHITE_LIST.add("com.qualefen.maptool");
        PROCESS_WHITE_LIST.add("com.qualefen.coreservice:Daemon");
        PROCESS_WHITE_LIST.add("com.android.systemui");
        PROCESS_WHITE_LIST.add("com.android.system");
        PROCESS_WHITE_LIST.add("com.android.settings");
    }

    public static final int TOP_MEMORY_COUNT = 10; //上报的top内存进程个数

    /**
     * 1000L * 60 = 60000 ms.
     */
    public static final long DEFAULT_REPORT_THRESHOLD = 1000L * 60; //默认1分钟上报一次
}
