/*
 * Data-collection intervals in milliseconds: 60,000 (one minute) for testing and 600,000 (ten
 * minutes) otherwise.
 */
package com.qualefen.base.performance;

public class SharePluginInfo {

    public static final long DATA_COLLECT_DURATION_TIME_TEST = 1000 * 60;

    /** 10分钟采集一次数据 */
    public static final long DATA_COLLECT_DURATION_TIME = 1000 * 60 * 10;
}
