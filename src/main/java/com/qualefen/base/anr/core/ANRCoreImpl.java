/*
 * Watches the system ANR directory and turns trace dumps that belong to this process into report
 * data for the ANR plugin. start() registers a FileObserver on /data/anr. Each finished write is
 * debounced on a lazily created handler thread and checked for this process's pid.
 * ActivityManager's error-state list is then polled up to five times before a copy of the traces
 * is cut into the app's anr_tmp folder and passed to ANRPlugin.handleData. Separately, a one-shot
 * thread rescans traces.txt for a section of this package newer than a stored timestamp and
 * reports it the same way; mRetryCount, touched only on the handler thread, keeps one check cycle
 * running at a time.
 */
package com.qualefen.base.anr.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qualefen.base.anr.ANRPlugin;
import com.qualefen.base.anr.utils.Utils;
import com.qualefen.base.report.ReportData;
import com.qualefen.base.util.DeviceUtil;
import com.qualefen.base.util.FilePreference;
import com.qualefen.base.util.FileUtils;
import com.qualefen.base.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRCoreImpl implements ANRCore {

    /**
     * Directory the observer watches; paths handed to onEvent are relative to it, so every trace
     * path is rebuilt by prefixing this.
     */
    private static String ANR_DIR = "/data/anr/";

    private static String TRACES_NAME = "traces.txt";

    // ANR文件名的分隔符
    public static final char SEP_CHAR = '_';

    private static final String FILE_EXT = ".anr";

    private static final String ANR_TMP = "anr_tmp";

    /**
     * Debounce window in milliseconds between the last CLOSE_WRITE event and the pid check.
     */
    private final int DELAY_TIME = 2000;

    /**
     * Gap in milliseconds between successive error-state polls in handleEvent.
     */
    private final int RETRY_DELAY_TIME = 1000;

    /**
     * Number of polls of the error-state list before the traces are reported without that info.
     */
    private final int RETRY_CHECK_INFO_COUNT = 5;

    /**
     * -1 means no check cycle is running; any other value is the number of polls left in the
     * current one.
     */
    private int mRetryCount = -1;

    private Context mContext;

    private FileObserver mFileObserver = null;

    /**
     * Captured once so that trace sections and error-state entries can be matched against this
     * process.
     */
    private final int mMyPid;

    private Handler mHandler;

    private HandlerThread mHandlerThread;

    private ANRPlugin mANRPlugin;

    /**
     * Cached anr_tmp directory; reset to null after the folder is deleted so that the next
     * getAnrTmpDir call recreates it.
     */
    private File mAnrTmpDir;

    public ANRCoreImpl(ANRPlugin plugin) {
        mMyPid = android.os.Process.myPid();
        init(plugin);
    }

    private void init(ANRPlugin plugin) {
        mContext = plugin.getApplicationContext();
        mANRPlugin = plugin;
        // Initialised here because handleUnUploadAnr, started from start(), reads and writes
        // FilePreference.
        FilePreference.Instance().init(mContext);
    }

    @Override
    public void start() {
        // Nothing is watched or rescanned when the plugin config turns the canary off.
        if (!mANRPlugin.getConfig().isEnableANRCanary()) {
            return;
        }

        // Only the process whose name equals the package name, the app's default process, watches;
        // other processes of the app return here.
        if (!DeviceUtil.getProcessName().equals(mContext.getPackageName())) {
            return;
        }

        if (mFileObserver == null) {
            mFileObserver = new FileObserver(ANR_DIR, FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, final String path) {
                    // The analysis thread is created on the first event only, so no thread exists
                    // until something in the ANR directory is written.
                    if (mHandler == null) {
                        mHandlerThread = new HandlerThread("ANRAnalysisThread");
                        mHandlerThread.start();
                        mHandler = new Handler(mHandlerThread.getLooper());
                    }
                    // Debounce: several CLOSE_WRITE events for one dump collapse into the last
                    // one, which runs 2 s after the final write. Only that check (posted with this
                    // observer as its token) is dropped; a handleEvent retry still queued stays.
                    mHandler.removeCallbacksAndMessages(this);
                    mHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            if (path != null) {
                                if (path.contains("trace")) {
                                    // Gives up when this process's pid is not found in the file,
                                    // and ignores the event while an earlier cycle is still
                                    // polling (mRetryCount not -1).
                                    if (!checkMyPidANR(path) || mRetryCount != -1) {
                                        return;
                                    }
                                    // Arms the poll counter; handleEvent decrements it on each run
                                    // and sets it back to -1 when the cycle ends.
                                    mRetryCount = RETRY_CHECK_INFO_COUNT;
                                    handleEvent(path);
                                }
                            }
                        }
                    }, this, SystemClock.uptimeMillis() + DELAY_TIME);
                }
            };

            try {
                mFileObserver.startWatching();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The rescan reads files, so it runs on its own thread and not on the caller's.
            new Thread() {
                @Override
                public void run() {
                    try {
                        handleUnUploadAnr();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            Logger.e("OrionBase", "ANRCore has been started");
        }
    }

    @Override
    public void stop() {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            // Cleared so that a later start() watches again.
            mFileObserver = null;
        } else {
            Logger.e("OrionBase", "ANRCore has not started");
        }
    }

    /**
     * 上传没有上传成功的ANR
     */
    private void handleUnUploadAnr() {
        Scanner scanner = null;
        BufferedWriter bufferedWriter = null;
        try {
            // do-while(false) lets each early exit use break and still reach the finally block
            // that closes the reader and writer.
            do {
                // 清除anr_tmp目录下的anr文件
                if (isAnrTmpDirExist()) {
                    FileUtils.deleteDir(getAnrTmpDir(), true);
                    mAnrTmpDir = null;
                }
                String path = ANR_DIR + TRACES_NAME;
                // traces.txt文件是所有ANR的集合
                File file = new File(path);
                if (!file.exists()) {
                    break;
                }
                String lastAnrTime = FilePreference.Instance().get(
                        "key_last_anr_process_time");
                // 首次运行时只记录当前时间
                if (lastAnrTime == null) {
                    FilePreference.Instance().save("key_last_anr_process_time",
                        String.valueOf(System.currentTimeMillis()));
                    break;
                }
                // A stored value that cannot be parsed falls back to the current time, so only
                // sections stamped later than now count.
                long lastAnrTimeMs = Utils.stringToLong(lastAnrTime, System.currentTimeMillis());
                scanner = new Scanner(new FileReader(file));
                String startLine = "----- pid ";
                String endLine = "----- end ";
                String pid = null;
                boolean hasNewAnr = false;
                String interceptionFilePath = null;
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    // A header such as "----- pid 6534 at 2018-04-23 14:34:17 -----" starts a
                    // section; its pid and time decide whether the section is copied.
                    if (line.startsWith(startLine)) {
                        pid = getPid(line);
                        if (pid == null) {
                            continue;
                        }
                        long anrTimeMs = Utils.getDate(line, 0L);
                        if (anrTimeMs > lastAnrTimeMs) {
                            if (scanner.hasNextLine()) {
                                String nextLine = scanner.nextLine();
                                // "Cmd line: com.example.app" splits into "Cmd line" and "
                                // com.example.app", and the trimmed second part must equal this
                                // package name.
                                String[] packageNames = nextLine.split(":");
                                if (packageNames.length > 1 && packageNames[1] != null) {
                                    if (packageNames[1].trim().equals(mContext.getPackageName())) {
                                        hasNewAnr = true;
                                        // 拦截ANR文件
                                        File tempFile = interceptionANRFile();
                                        // createNewFile returns false if the name already exists;
                                        // the writer then stays null and no line of this section
                                        // is copied.
                                        if (tempFile.createNewFile()) {
                                            bufferedWriter = new BufferedWriter(new FileWriter(
                                                    tempFile));
                                            bufferedWriter.write(line + "\r\n");
                                            bufferedWriter.write(nextLine + "\r\n");
                                            interceptionFilePath = tempFile.getAbsolutePath();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Body lines are copied only after a matching header has opened the
                        // writer.
                        if (hasNewAnr && pid != null && bufferedWriter != null) {
                            bufferedWriter.write(line + "\r\n");
                            // The end line carries the pid of the last header read, so the copy
                            // stops at "----- end 6534" and only this first new section is
                            // uploaded.
                            if (line.startsWith(endLine + pid)) {
                                bufferedWriter.close();
                                // 上传截取的文件
                                if (interceptionFilePath != null) {
                                    onAppNotResponding(null, interceptionFilePath);
                                }
                                break;
                            }
                        }
                    }
                }
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (scanner != null) {
                    scanner.close();
                }
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getPid(String line) {
        String pid = null;
        try {
            // The lookarounds keep only the digits between "pid " and " at", e.g. "6534" from
            // "----- pid 6534 at ..."; a line without that shape yields null.
            Pattern pattern = Pattern.compile("(?<=pid )[0-9]+(?= at)");
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                pid = matcher.group(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pid;
    }

    private File interceptionANRFile() {
        File dir = getAnrTmpDir();
        return new File(dir, getAnrFileName());
    }

    /**
     * 检查anr_tmp文件夹是否存在
     */
    private boolean isAnrTmpDirExist() {
        // Same location as getAnrTmpDir builds, but this check never creates the folder.
        File f = new File(mContext.getFilesDir() + File.separator + ANR_TMP + File.separator);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized because the startup rescan thread and the handler thread can both ask for the
     * folder.
     */
    private synchronized File getAnrTmpDir() {
        if (mAnrTmpDir == null) {
            mAnrTmpDir = new File(mContext.getFilesDir() + File.separator + ANR_TMP
                    + File.separator);
            if (!mAnrTmpDir.exists()) {
                prepare(mAnrTmpDir);
            }
        }
        return mAnrTmpDir;
    }

    /**
     * Returns the directory when it exists or mkdirs succeeds, otherwise null after logging.
     */
    public File prepare(File dir) {
        if (null == dir) {
            Logger.d("Null File");
        } else {
            if (dir.exists()) {
                return dir;
            }
            if (dir.mkdirs()) {
                return dir;
            }
            Logger.w("Report", "Couldn't create file");
        }
        return null;
    }

    /**
     * A random UUID, '_', the current epoch milliseconds and ".anr" make each copy's name unique.
     */
    private String getAnrFileName() {
        StringBuffer sb = new StringBuffer();
        sb.append(UUID.randomUUID().toString()).append(SEP_CHAR).append(System.currentTimeMillis())
                .append(FILE_EXT);
        return sb.toString();
    }

    private void handleEvent(final String path) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starting from 5, runs 4, 3, 2, 1 and 0 poll the error list; if every poll
                // returns null, the sixth run reaches -1 and reports, about six seconds after the
                // debounce.
                mRetryCount--;
                // retries used up, report the traces without error state info
                if (mRetryCount < 0) {
                    mRetryCount = -1;
                    onAppNotResponding(null, interceptionANRTraces(ANR_DIR + File.separator + path));
                    // look for this process in the error state list, retry while it is unavailable
                } else {
                    // A null list means no process is in an error state yet, so the check is
                    // retried after another delay.
                    List<ActivityManager.ProcessErrorStateInfo> errorStateInfos = getProcessErrorState(mContext);
                    if (errorStateInfos != null) {
                        Iterator<ActivityManager.ProcessErrorStateInfo> iterator = errorStateInfos
                                .iterator();
                        while (iterator.hasNext()) {
                            ActivityManager.ProcessErrorStateInfo info = iterator.next();

                            // Only a NOT_RESPONDING entry with this process's pid is reported,
                            // together with its short message.
                            if (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                                    && info.pid == mMyPid) {
                                String tracesFilePath = interceptionANRTraces(ANR_DIR
                                        + File.separator + path);
                                onAppNotResponding(info, tracesFilePath);
                                break;
                            }
                        }
                        // A non-null list ends the cycle whether or not an entry matched; nothing
                        // is reported when none does.
                        mRetryCount = -1;
                    } else {
                        // Re-posts the same runnable; mRetryCount has already been decremented, so
                        // the loop ends within the counted polls.
                        handleEvent(path);
                    }

                }
            }
        }, RETRY_DELAY_TIME);
    }

    private List<ActivityManager.ProcessErrorStateInfo> getProcessErrorState(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getProcessesInErrorState();
    }

    private void onAppNotResponding(ActivityManager.ProcessErrorStateInfo info,
            String tracesFilePath) {
        // A failed copy (null path) drops the report.
        if (TextUtils.isEmpty(tracesFilePath)) {
            return;
        }
        // The startup rescan and exhausted retries pass no error info, so their reports carry an
        // empty short message.
        String shortMessage = info == null ? "" : info.shortMsg;
        ReportData reportData = makeReportData(tracesFilePath, shortMessage);
        if (reportData == null) {
            return;
        }
        mANRPlugin.handleData(reportData);
    }

    /**
     * traces.txt文件中有所有的ANR trace信息，截取小于该进程当前trace section
     * 例如，当前进程ID为6534
     * ----- pid 6523 at 2018-04-23 14:34:17 -----
     * Cmd line: com.example.other
     * <p>
     * .....................
     * <p>
     * ----- end 6523 -----
     * <p>
     * ----- pid 6534 at 2018-04-23 14:34:17 -----
     * Cmd line: com.example.app
     * <p>
     * /..................
     * <p>
     * ----- end 6534 -----
     * <p>
     * ----- pid 6535 at 2018-04-23 14:34:17 -----
     * Cmd line: com.example.other
     * <p>
     * /..............
     * <p>
     * ----- end 6535 -----
     *
     * @param path traces.txt文件路径
     * @return 返回截取完成后的文件路径
     */
    private String interceptionANRTraces(String path) {
        // Stays null when the copy file already exists or an IOException occurs, and
        // onAppNotResponding then drops the report.
        String interceptionFilePath = null;
        File interceptionFile;
        File tracesFile = new File(path);
        if (!tracesFile.exists()) {
            return null;
        }

        interceptionFile = interceptionANRFile();

        Scanner scanner = null;
        BufferedWriter bufferedWriter = null;
        try {
            // The copy starts at the first line of the traces file, so sections of other processes
            // before this one are included too.
            if (interceptionFile.createNewFile()) {
                scanner = new Scanner(new FileReader(tracesFile));
                bufferedWriter = new BufferedWriter(new FileWriter(interceptionFile));
                // The trailing space keeps pid 6534 from matching "----- end 65340 -----"; without
                // the tag the whole file is copied.
                String endTag = "----- end " + mMyPid + " ";

                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    bufferedWriter.write(line + "\r\n");
                    if (line.startsWith(endTag)) {
                        break;
                    }
                }
                bufferedWriter.flush();
                interceptionFilePath = interceptionFile.getAbsolutePath();
            }

        } catch (IOException e) {
            // Reports only an IOException as failure; the partly written copy is kept on disk.
            interceptionFilePath = null;
        } finally {
            try {
                if (scanner != null) {
                    scanner.close();
                }

                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return interceptionFilePath;

    }

    /**
     * traces.txt 中存放所有ANR的信息，检查该文件是否包含当前进程信息
     *
     * @param path traces文件名
     * @return 包含当前进程ID时返回true
     */
    private boolean checkMyPidANR(String path) {
        // onEvent paths are relative to the watched directory, so the file is resolved against
        // ANR_DIR.
        final File file = new File(ANR_DIR, path);
        if (!file.exists()) {
            return false;
        }

        Scanner sc = null;
        boolean isContain = false;

        try {
            sc = new Scanner(new FileInputStream(file));
            while (sc.hasNextLine()) {
                String tempString = sc.nextLine();
                if ((TextUtils.isEmpty(tempString))) {
                    continue;
                }
                // A section header ("----- pid N at ...") whose pid is this process's counts as a
                // match. The file is read only up to the first such line.
                if (String.valueOf(mMyPid).equals(getPid(tempString))) {
                    isContain = true;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (sc != null) {
                    sc.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isContain;
    }

    /**
     * Packs the copied trace path and message into a JSON payload; returns null only when a put
     * throws.
     */
    private ReportData makeReportData(String tracesFilePath, String shortMessage) {
        ReportData reportData = new ReportData();
        // Type 1 is the value under which the plugin receives these ANR reports.
        reportData.type = 1;
        JSONObject param = new JSONObject();
        try {
            param.put("anr_traces_file_path", tracesFilePath);
            param.put("anr_short_msg", shortMessage);
            // -1 tells CrashlyticsController.writeToANR that no time was given.
            param.put("anr_file_modify_time", -1L);
        } catch (JSONException e) {
            Logger.e("OrionBase", "ANR Data contain error param!");
            return null;
        }
        reportData.data = param;
        return reportData;
    }

}
