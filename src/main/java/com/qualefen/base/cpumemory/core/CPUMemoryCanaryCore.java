/*
 * Samples the CPU usage and memory of one process, named by the config, on a shared handler thread
 * and calls the AIDL warning callbacks when samples keep landing in a threshold band. start and
 * each callback setter clear pending work and post one delayed round; each round samples, then
 * reposts itself unless stop has run. setConfig stores the IConfig whose thresholds, rate, sample
 * count and process name drive everything, and both it and resetCPUMemoryWarnCount rebuild one
 * countdown per threshold. A matching sample decrements its band's countdown, and the band reports
 * once when the countdown reaches 1.
 */
package com.qualefen.base.cpumemory.core;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.qualefen.base.cpumemory.aidl.IConfig;
import com.qualefen.base.cpumemory.aidl.ICpuCallback;
import com.qualefen.base.cpumemory.aidl.IMemoryCallback;
import com.qualefen.base.cpumemory.utils.CpuUtils;
import com.qualefen.base.cpumemory.utils.DebugMemoryInfoUtil;
import com.qualefen.base.util.DeviceUtil;
import com.qualefen.base.util.Logger;
import com.qualefen.base.util.OrionBaseHandlerThread;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class CPUMemoryCanaryCore {

    /**
     * With no config this gives a countdown of 0 in initCPUMemoryWarnCount, and since the
     * threshold getters then return null, the warn-count maps stay empty.
     */
    private static final int DEFAULT_WARN_COUNT = -1;
    /**
     * Used when no IConfig is set or reading the rate fails: 1000 * 60 = 60000 ms between rounds.
     */
    private static final long DEFAULT_WARN_SAMPLE_RATE = 1000 * 60;

    private final Context mContext;
    private ICpuCallback mCpuCallback;
    private IMemoryCallback mMemoryCallback;
    private IConfig mConfig;

    /**
     * Keyed by threshold value, holding the rounds left before that band fires; only thresholds
     * present at the last initCPUMemoryWarnCount are counted, so a sample in a band missing from
     * the map is ignored.
     */
    private Map<Integer, Integer> mCPUWarnCount = new TreeMap<>();
    private Map<Integer, Integer> mMemoryWarnCount = new TreeMap<>();

    private Object mLock = new Object();

    private final Handler mHandler;

    /**
     * Set by stop(), so that a round running at that moment does not post the next one.
     */
    private volatile boolean mStopped;

    public CPUMemoryCanaryCore(Context context) {
        // Rounds run on the shared default handler thread's looper, not on the binder thread that
        // calls the setters.
        mHandler = new Handler(OrionBaseHandlerThread.getDefaultHandlerThread().getLooper());
        mContext = context;
    }

    public void start() {
        // Without a callback nothing is scheduled; setting a callback later starts the loop on its
        // own.
        if (mCpuCallback != null || mMemoryCallback != null) {
            // Clears the round a callback already posted, so only one polling loop runs.
            mHandler.removeCallbacksAndMessages(null);
            detectAppInfo();
        }
    }

    public void stop() {
        // The Exception is only passed to the log so the caller's stack trace is recorded; it is
        // never thrown.
        Logger.d("stop cpu memory core", new Exception());
        mStopped = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    private long getWarnSampleRate() {
        try {
            if (mConfig == null) {
                return DEFAULT_WARN_SAMPLE_RATE;
            }
            // Any failure reading the remote config, such as a RemoteException, falls back to the
            // default rate below.
            return mConfig.getWarnSampleRate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DEFAULT_WARN_SAMPLE_RATE;
    }

    private int[] getCPUWarnThreshold() {
        try {
            if (mConfig == null) {
                return null;
            }
            int[] cpuWarnThreshold = mConfig.getCpuWarnThreshold();
            if (cpuWarnThreshold != null) {
                // Sorted in place so the band search can assume ascending order, e.g. {90, 50}
                // becomes {50, 90}.
                Arrays.sort(cpuWarnThreshold);
            }
            return cpuWarnThreshold;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private int[] getMemoryWarnThreshold() {
        try {
            if (mConfig == null) {
                return null;
            }
            int[] memoryWarnThreshold = mConfig.getMemoryWarnThreshold();
            if (memoryWarnThreshold != null) {
                Arrays.sort(memoryWarnThreshold);
            }
            return memoryWarnThreshold;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private int getWarnSampleCount() {
        try {
            if (mConfig == null) {
                return DEFAULT_WARN_COUNT;
            }
            return mConfig.getWarnSampleCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return DEFAULT_WARN_COUNT;
    }

    /**
     * Each run reschedules itself, so sampling continues until the handler is cleared or stop()
     * runs. The delay is re-read each round, so a new sample rate applies from the next round.
     */
    private void detectAppInfo() {
        Log.i("OrionBase", "detectAppInfo");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // CPU and memory checks each have their own try, so a failure in one still lets
                // the other run and the next round be posted.
                if (mCpuCallback != null) {
                    try {
                        detectProcessCpuInfoImpl();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (mMemoryCallback != null) {
                    try {
                        detectProcessMemoryInfoImpl();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!mStopped) {
                    detectAppInfo();
                }
            }
        }, getWarnSampleRate());
    }

    private static final String TOTAL_PSS = "summary.total-pss";

    private void detectProcessMemoryInfoImpl() {
        try {
            // mConfig must be set: when it is null this line throws and the catch below ends the
            // round without a warning.
            Debug.MemoryInfo info = DeviceUtil.getProcessMemory(mContext, mConfig.getProcessName());
            int totalUss = DebugMemoryInfoUtil.getTotalUss(info);
            int threshold = -1;

            if (mMemoryCallback == null) {
                Log.i("OrionBase", "mMemoryCallback == null");
                return;
            }
            if (mMemoryWarnCount == null) {
                Log.i("OrionBase", "mMemoryWarnCount == null");
                return;
            }

            if (mMemoryWarnCount.size() <= 0) {
                Log.i("OrionBase", "mMemoryWarnCount.size() == 0");
                return;
            } else {
                Log.i("OrionBase", "mMemoryWarnCount = " + mMemoryWarnCount);
            }

            int[] warnThreshold = getMemoryWarnThreshold();
            if (warnThreshold == null) {
                return;
            }

            // Below the smallest threshold no band applies and no countdown changes.
            if (totalUss < warnThreshold[0]) {
                return;
            }

            // At or above the largest threshold the sample counts against that top band; lower
            // values fall into the band of the highest threshold not above them.
            if (totalUss >= warnThreshold[warnThreshold.length - 1]) {
                threshold = warnThreshold[warnThreshold.length - 1];
                if (mMemoryWarnCount.containsKey(threshold)) {
                    int count = mMemoryWarnCount.get(threshold);
                    if (count > 0) {
                        mMemoryWarnCount.put(threshold, --count);
                        // count now holds the decremented value, so the callback fires on the
                        // round that brings the countdown to 1; the next matching round takes it
                        // to 0 and it stays there, so each band reports once until reset.
                        if (count == 1) {
                            double cpuUsage;
                            int pid = DeviceUtil.getProcessIdByName(mContext, mConfig.getProcessName());
                            // CPU usage is attached to the memory warning; -1 marks that no pid
                            // was found for the process name.
                            if (pid == -1) {
                                cpuUsage = -1;
                            } else {
                                cpuUsage = CpuUtils.getProcessCpuUsage(pid);
                            }
                            mMemoryCallback.memoryWarn(threshold, totalUss, cpuUsage);
                        }
                    }
                }
            } else {
                // Example with sorted thresholds {100, 200}: totalUss 150 matches i = 0 and counts
                // against band 100; the loop runs length - 1 steps because the top band was
                // handled above.
                for (int i = 0; i < warnThreshold.length - 1; i++) {
                    int minThreshold = warnThreshold[i];
                    int maxThreshold = warnThreshold[i + 1];
                    if (totalUss >= minThreshold && totalUss < maxThreshold) {
                        threshold = warnThreshold[i];
                        if (mMemoryWarnCount.containsKey(threshold)) {
                            int count = mMemoryWarnCount.get(threshold);
                            if (count > 0) {
                                mMemoryWarnCount.put(threshold, --count);
                                if (count == 1) {
                                    double cpuUsage;
                                    int pid = DeviceUtil.getProcessIdByName(mContext, mConfig.getProcessName());
                                    if (pid == -1) {
                                        cpuUsage = -1;
                                    } else {
                                        cpuUsage = CpuUtils.getProcessCpuUsage(pid);
                                    }
                                    mMemoryCallback.memoryWarn(threshold, totalUss, cpuUsage);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 按阈值区间统计CPU超限次数，计数降到1时回调一次
     */
    private void detectProcessCpuInfoImpl() {
        try {
            String processName = mConfig.getProcessName();
            int threshold = -1;
            // Without a pid no sample is taken and no countdown changes this round.
            int pid = DeviceUtil.getProcessIdByName(mContext, processName);
            if (pid == -1) {
                return;
            }

            double cpuUsage = CpuUtils.getProcessCpuUsage(pid);
            if (mCpuCallback == null) {
                Log.i("OrionBase", "mCpuCallback == null");
                return;
            }
            if (mCPUWarnCount == null) {
                Log.i("OrionBase", "mCPUWarnCount == null");
                return;
            }

            if (mCPUWarnCount.size() <= 0) {
                Log.i("OrionBase", "mCPUWarnCount.size() == 0");
                return;
            } else {
                Log.i("OrionBase", "mCPUWarnCount = " + mCPUWarnCount);
            }

            int[] warnThreshold = getCPUWarnThreshold();
            if (warnThreshold == null) {
                return;
            }

            // E.g. with thresholds {50, 90}: usage 30 returns here, 70 counts against band 50 and
            // 95 against band 90.
            if (cpuUsage < warnThreshold[0]) {
                return;
            }

            if (cpuUsage >= warnThreshold[warnThreshold.length - 1]) {
                threshold = warnThreshold[warnThreshold.length - 1];
                if (mCPUWarnCount.containsKey(threshold)) {
                    int count = mCPUWarnCount.get(threshold);
                    if (count > 0) {
                        mCPUWarnCount.put(threshold, --count);
                        if (count == 1) {
                            // Memory of the same process is attached to the CPU warning.
                            Debug.MemoryInfo info = DeviceUtil.getProcessMemory(mContext, mConfig.getProcessName());
                            int totalUss = DebugMemoryInfoUtil.getTotalUss(info);
                            mCpuCallback.cpuWarn(threshold, cpuUsage, totalUss);
                        }
                    }
                }
            } else {
                for (int i = 0; i < warnThreshold.length - 1; i++) {
                    int minThreshold = warnThreshold[i];
                    int maxThreshold = warnThreshold[i + 1];
                    if (cpuUsage >= minThreshold && cpuUsage < maxThreshold) {
                        threshold = warnThreshold[i];
                        if (mCPUWarnCount.containsKey(threshold)) {
                            int count = mCPUWarnCount.get(threshold);
                            if (count > 0) {
                                mCPUWarnCount.put(threshold, --count);
                                if (count == 1) {
                                    Debug.MemoryInfo info = DeviceUtil.getProcessMemory(mContext, mConfig.getProcessName());
                                    int totalUss = DebugMemoryInfoUtil.getTotalUss(info);
                                    mCpuCallback.cpuWarn(threshold, cpuUsage, totalUss);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the loop: pending rounds are cleared and one is posted, so the next sample comes
     * one full sample-rate delay after this call.
     */
    public void setCpuCallback(ICpuCallback callback) {
        mCpuCallback = callback;
        mHandler.removeCallbacksAndMessages(null);
        detectAppInfo();
    }

    /**
     * Same restart as setCpuCallback; one loop serves both callbacks.
     */
    public void setMemoryCallback(IMemoryCallback callback) {
        mMemoryCallback = callback;
        mHandler.removeCallbacksAndMessages(null);
        detectAppInfo();
    }

    public void setConfig(IConfig config) throws RemoteException {
        // config must not be null, since it is read for the log before being stored; storing it
        // rebuilds all countdowns from its thresholds.
        Log.i("OrionBase", "setConfig = " + config.getWarnSampleCount());
        mConfig = config;
        initCPUMemoryWarnCount();
    }

    public void resetCPUMemoryWarnCount() {
        Log.i("OrionBase", "resetCPUMemoryWarnCount");
        // Puts every band back to its full countdown, so bands that already fired can fire again.
        initCPUMemoryWarnCount();
    }

    private void initCPUMemoryWarnCount() {
        // Cleared first so thresholds dropped from the config no longer keep countdowns.
        mMemoryWarnCount.clear();
        mCPUWarnCount.clear();

        int count = getWarnSampleCount();
        // One extra step because the callback fires at 1, not 0: a sample count of 3 starts at 4
        // and fires on the third matching round; a count of 0 or less never fires.
        int countDown = count + 1;
        int[] cpuWarnThresholds = getCPUWarnThreshold();
        if (cpuWarnThresholds != null) {
            for (int k : cpuWarnThresholds) {
                mCPUWarnCount.put(k, countDown);
            }
        }

        int[] memoryThresholds = getMemoryWarnThreshold();
        if (memoryThresholds != null) {
            for (int k : memoryThresholds) {
                mMemoryWarnCount.put(k, countDown);
            }
        }
    }

}
