/*
 * Samples CPU and memory use on a background handler thread by running `dumpsys cpuinfo` and
 * `dumpsys meminfo` through a shell, parsing their text lines with regular expressions, and
 * handing each result as a JSON string to an IPluginHandler. start() sets mStarted and posts the
 * first delayed sample. Each sample reposts itself only while mStarted is true. stop() clears the
 * flag and drops any pending post. Samples are still taken while no plugin handler is set, but
 * their results go nowhere. TopCMD parses `top` output into the same JSON shape (ctime, cpu_info,
 * total), with whole-number rates.
 */
package com.qualefen.base.cpumemory.core;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.qualefen.base.cpumemory.aidl.IPluginHandler;
import com.qualefen.base.cpumemory.config.SharePluginInfo;
import com.qualefen.base.util.DeviceUtil;
import com.qualefen.base.util.Logger;
import com.qualefen.base.util.OrionBaseHandlerThread;
import com.qualefen.base.util.ShellUtils;
import com.qualefen.base.writer.PublicWriter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CPUMemoryReportCanaryCore {
    private static final String TAG = CPUMemoryReportCanaryCore.class.getSimpleName();
    private final Context mContext;
    /**
     * Bound to the shared default handler thread's looper, so every sample runs there, one after
     * another; stop() removes only what was posted through this Handler instance.
     */
    private final Handler mHandler;
    /**
     * Null until setPluginHandler() is called; each sample checks it before delivering, so a null
     * handler just drops that sample's output.
     */
    private IPluginHandler mPluginHandler;
    /**
     * Cleared by stop(), so that a sample running at that moment does not post the next one.
     */
    private volatile boolean mStarted;

    public CPUMemoryReportCanaryCore(Context context) {
        mHandler = new Handler(OrionBaseHandlerThread.getDefaultHandlerThread().getLooper());
        mContext = context;
    }

    /**
     * Each call posts one more self-rescheduling chain, so calling start() twice without stop() in
     * between runs two chains at once.
     */
    public void start() {
        mStarted = true;
        detectAppInfo();
    }

    public void stop() {
        Logger.d("stop cpu memory core", new Exception());
        // Each run reschedules only itself while started, so removing every pending callback ends
        // the polling chain.
        mStarted = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts one sample to run after SharePluginInfo.DEFAULT_REPORT_THRESHOLD milliseconds; the
     * sample then calls this method again, which makes the polling loop.
     */
    private void detectAppInfo() {
        Logger.d("OrionBase", "detectAppInfo");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // CPU is read before memory inside one try, so an exception in the CPU step skips
                // the memory step for that round only.
                JSONObject cpuJson;
                try {
                    /*CPU*/
                    cpuJson = DumpsysCpuCMD.getCpuJsonObject();
                    if (mPluginHandler != null && cpuJson != null) {
                        mPluginHandler.handleData(PublicWriter.EXCEPTION_TYPE_CPU, cpuJson.toString());
                    }

                    /*MEMORY*/
                    JSONObject memoryJson = DumpsysMemCMD.getMemoryJsonObject(mContext);
                    if (mPluginHandler != null && memoryJson != null) {
                        mPluginHandler.handleData(PublicWriter.EXCEPTION_TYPE_MEMORY, memoryJson.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Checked outside the try, so a failed sample does not end the loop; only stop()
                // does.
                if (mStarted) {
                    detectAppInfo();
                }
            }
        }, SharePluginInfo.DEFAULT_REPORT_THRESHOLD);
    }

    //dumpsys cpuinfo
    static class DumpsysCpuCMD {
        /**
         * Needs more than three lines of output and returns null otherwise, or on any exception.
         * Rows are read from the third line up to the one before last, and reading stops at the
         * first row whose rate is 0 or missing, so only the leading non-zero rows are reported.
         * Example row "  16% 1234/com.example: 10% user + 6% kernel" gives ratio "16.0" and
         * pid_cpu "com.example".
         */
        private static JSONObject getCpuJsonObject() {
            try {
                ShellUtils.CommandResult commandResult = ShellUtils.execCommand("dumpsys cpuinfo", false);
                if (commandResult != null && commandResult.successMsg != null) {
                    String[] data = commandResult.successMsg.split("\n");
                    if (data != null && data.length > 3) {
                        JSONObject cpuReportData = new JSONObject();
                        JSONArray cpuJsonArray = new JSONArray();
                        // The first two lines are headers; the last one is the total, read below.
                        for (int i = 2; i < data.length - 1; i++) {
                            String info = data[i];
                            float rate = getRate(info);
                            // getRate() also returns 0 for a row with no percentage, so such a row
                            // ends the list as well.
                            if (rate == 0) {
                                break;
                            }
                            JSONObject cpuJsonObject = new JSONObject();
                            cpuJsonObject.put("pid_cpu", getPidName(info));
                            cpuJsonObject.put("ratio", String.valueOf(rate));
                            cpuJsonArray.put(cpuJsonObject);
                        }
                        long cTime = System.currentTimeMillis();
                        cpuReportData.put("ctime", String.valueOf(cTime));
                        cpuReportData.put("cpu_info", cpuJsonArray);
                        // The last line holds the total, e.g. "25% TOTAL: ..." gives 25.0, stored
                        // as the string "25.0".
                        float total = getTotal(data[data.length - 1]);
                        cpuReportData.put("total", String.valueOf(total));
                        return cpuReportData;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Takes the first space-bounded percentage in the line, e.g. " 0.5% " gives 0.5. The group
         * may match an empty string, as in " % "; parseFloat then throws, which is caught, and 0
         * is returned, the same as when nothing matches.
         */
        public static float getRate(String info) {
            float rate = 0;
            try {
                Pattern pattern = Pattern.compile(" (\\d*\\.*\\d*)% ");//16% .256%
                Matcher m = pattern.matcher(info);
                if (m.find()) {
                    rate = Float.parseFloat(m.group(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rate;
        }

        /**
         * Returns the text between "pid/" and ": ", e.g. "1234/com.example: " gives "com.example",
         * or "" when the line has no such part.
         */
        public static String getPidName(String info) {
            String pidName = "";
            try {
                Pattern pattern = Pattern.compile("\\d+[\\/](\\S+): ");
                Matcher m = pattern.matcher(info);
                if (m.find()) {
                    pidName = m.group(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pidName;
        }

        /**
         * Unlike getRate() it needs no leading space, so "25% TOTAL" at the start of the line
         * matches; returns 0 when nothing matches or parsing fails.
         */
        public static float getTotal(String info) {
            float total = 0;
            try {
                Pattern pattern = Pattern.compile("(\\d*\\.*\\d*)% TOTAL");//25% TOTAL
                Matcher m = pattern.matcher(info);
                if (m.find()) {
                    total = Float.parseFloat(m.group(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return total;
        }
    }

    //DumpsysMemCMD meminfo
    static class DumpsysMemCMD {

        /**
         * Needs more than five lines of output and returns null otherwise, or on any exception not
         * caught inside the loop. Rows are scanned from the fifth line until the first empty line.
         * A row such as "   123,456K: com.example (pid 1234 / activities)" yields name
         * "com.example" and pid 1234, whose total PSS is then fetched. The "total" field sums PSS
         * over every row with a parsable pid, not only the reported ones.
         */
        private static JSONObject getMemoryJsonObject(Context context) {
            try {
                ShellUtils.CommandResult commandResult = ShellUtils.execCommand("dumpsys meminfo", false);
                if (commandResult != null && commandResult.successMsg != null) {
                    String[] data = commandResult.successMsg.split("\n");
                    if (data != null && data.length > 5) {
                        JSONObject memoryReportData = new JSONObject();
                        JSONArray memoryJsonArray = new JSONArray();
                        List<String> whiteList = SharePluginInfo.PROCESS_WHITE_LIST;
                        int count = 0;
                        long totalMem = 0;
                        for (int i = 4; i < data.length; i++) {
                            // Counted before any skip, so rows without a pid still use up one of
                            // the TOP_MEMORY_COUNT places.
                            count++;
                            String info = data[i];
                            String pidName = getTopMemPidName(info);
                            // The first blank line ends the process list.
                            if (TextUtils.isEmpty(info)) {
                                break;
                            }

                            int pid;
                            try {
                                pid = Integer.parseInt(getTopMemPid(info));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A row without "pid N" gives "", which parseInt rejects, so that
                                // row is skipped.
                                continue;
                            }

                            boolean toAdd = false;
                            // A name on the allow list is reported whatever its position; any
                            // other process only if it is among the first TOP_MEMORY_COUNT rows.
                            if (whiteList.contains(pidName) || count <= SharePluginInfo.TOP_MEMORY_COUNT) {
                                toAdd = true;
                            }

                            // Not inside the inner try, so an exception here ends the whole sample
                            // through the outer catch, and null is returned.
                            Debug.MemoryInfo memoryInfo = DeviceUtil.getAppMemory(context, pid);
                            // Total PSS in kB.
                            int appPss = memoryInfo.getTotalPss();
                            if (toAdd) {
                                // Processes reporting zero PSS are left out of the list; they add
                                // nothing to the total either.
                                if (appPss > 0) {
                                    JSONObject memoryJsonObject = new JSONObject();
                                    memoryJsonObject.put("pid_memory", pidName);
                                    memoryJsonObject.put("app_size", String.valueOf(appPss));
                                    memoryJsonArray.put(memoryJsonObject);
                                }
                            }
                            totalMem += appPss;
                        }
                        long cTime = System.currentTimeMillis();
                        memoryReportData.put("ctime", String.valueOf(cTime));
                        memoryReportData.put("memory_info", memoryJsonArray);
                        memoryReportData.put("total", String.valueOf(totalMem));
                        Log.e("robin", "totalMem = " + totalMem);
                        return memoryReportData;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Strips thousands separators from the first number before a 'K', e.g. "Total RAM:
         * 1,512,088K" gives 1512088; an empty match fails in parseLong and yields 0.
         */
        private static long getTotal(String info) {
            long total = 0;
            try {
                Pattern pattern = Pattern.compile("([\\d,]*)K");//Total RAM: 1,512,088K (status normal)
                Matcher m = pattern.matcher(info);
                if (m.find()) {
                    String num = m.group(1);
                    num = num.replace(",", "");
                    total = Long.parseLong(num);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return total;
        }

        /**
         * Returns the digits after "pid ", or "" when absent.
         */
        private static String getTopMemPid(String info) {
            String pid = "";
            try {
                Pattern pattern = Pattern.compile("pid (\\d+)");
                Matcher m = pattern.matcher(info);
                if (m.find()) {
                    pid = m.group(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pid;
        }

        /**
         * Returns the token between ": " and " (", or "" when the line lacks that shape.
         */
        private static String getTopMemPidName(String info) {
            String pidName = "";
            try {
                Pattern pattern = Pattern.compile(": (\\S+) [(]");
                Matcher m = pattern.matcher(info);
                if (m.find()) {
                    pidName = m.group(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pidName;
        }

    }

    //top -m 20 -n 1
    static class TopCMD {
        /**
         * Reads the total from the first line and rows from the fifth line on, stopping at the
         * first zero rate. A row without a " N% " part makes parseInt throw, which is caught
         * below, so the whole method then returns null rather than a partial report.
         */
        private static JSONObject getCpuJsonObject() {
            try {
                ShellUtils.CommandResult commandResult = ShellUtils.execCommand("top -m 20 -n 1", false);
                if (commandResult != null && commandResult.successMsg != null) {
                    String[] data = commandResult.successMsg.split("\n");
                    if (data != null && data.length > 5) {
                        JSONObject cpuReportData = new JSONObject();
                        JSONArray cpuJsonArray = new JSONArray();
                        int total = getTotalCpu(data[0]);
                        for (int i = 4; i < data.length; i++) {
                            String info = data[i];
                            int rate = Integer.parseInt(getRate(info));
                            if (rate == 0) {
                                break;
                            }
                            JSONObject cpuJsonObject = new JSONObject();
                            cpuJsonObject.put("pid_cpu", getPidName(info));
                            cpuJsonObject.put("ratio", getRate(info));
                            cpuJsonArray.put(cpuJsonObject);
                        }
                        long cTime = System.currentTimeMillis();
                        cpuReportData.put("ctime", String.valueOf(cTime));
                        cpuReportData.put("cpu_info", cpuJsonArray);
                        cpuReportData.put("total", String.valueOf(total));
                        return cpuReportData;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Adds the first two integers found in the line; if only one or none is present, the
         * missing values count as 0.
         */
        private static int getTotalCpu(String info) {
            int total = 0;
            try {
                Pattern pattern = Pattern.compile("\\D*(\\d+)\\D*");//400%cpu  20%user+82%sys
                Matcher m = pattern.matcher(info);
                int user = 0;
                int system = 0;
                if (m.find()) {
                    user = Integer.parseInt(m.group(1));
                }
                if (m.find()) {
                    system = Integer.parseInt(m.group(1));
                }
                total = user + system;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return total;
        }

        /**
         * Returns the first space-bounded whole-number percentage as a digit string, or "" if
         * there is none.
         */
        private static String getRate(String info) {
            String rate = "";
            try {
                Pattern pattern = Pattern.compile(" (\\d+)% ");
                Matcher m = pattern.matcher(info);
                if (m.find()) {
                    rate = m.group(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rate;
        }

        /**
         * Returns the last token on the line; a line ending in whitespace gives "".
         */
        private static String getPidName(String info) {
            String pidName = "";
            try {
                Pattern pattern = Pattern.compile(" (\\S+)$");//com.qualefen.coreservice
                Matcher m = pattern.matcher(info);
                if (m.find()) {
                    pidName = m.group(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pidName;
        }
    }

    /**
     * May be called at any time; a later sample picks up the new handler on its next run.
     */
    public void setPluginHandler(IPluginHandler pluginHandler) {
        this.mPluginHandler = pluginHandler;
    }

}
