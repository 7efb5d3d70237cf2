/*
 * Detects this app's ANRs from the trace files in /data/anr/. A FileObserver reports each file
 * that is closed after writing. The event is debounced on a lazily created handler thread. If the
 * file has a section for this pid, handleEvent polls ActivityManager for this process's
 * NOT_RESPONDING entry, copies the trace head into files/anr_tmp and passes a ReportData to
 * ANRPlugin.handleData. At start, a separate thread parses files newer than the stored last
 * process time and extracts the section whose process name equals the package name. mRetryCount is
 * shared between the observer callback and the retry chain.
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ANR 8.1 以上的实现方案
 * ANR 8.1 dir: /data/anr/
 */
public class ANRCoreAndroidNineImpl implements ANRCore {

    /**
     * Debounce window: the check runs this many milliseconds after the last CLOSE_WRITE event.
     */
    private final int DELAY_TIME = 2 * 1000;
    /**
     * Gap between polls of ActivityManager in handleEvent's retry chain.
     */
    private final int RETRY_DELAY_TIME = 1 * 1000;
    /**
     * Number of ActivityManager queries before falling back to a report without
     * ProcessErrorStateInfo; handleEvent shows the trace.
     */
    private final int RETRY_CHECK_INFO_COUNT = 5;

    public static final char SEP_CHAR = '_';
    private FileObserver mFileObserver = null;
    private Context mContext;
    private ANRPlugin mANRPlugin;

    private File mAnrTmpDir;
    private static String ANR_DIR = "/data/anr/";
    private static final String FILE_EXT = ".anr";
    private static final String ANR_TMP = "anr_tmp";

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Captured once. Every pid comparison (section headers, end tags, error-state entries) uses
     * this value.
     */
    private final int mMyPid = android.os.Process.myPid();
    /**
     * -1 means no retry chain is running. The debounced check starts a chain only in that state,
     * so events that arrive during a chain are dropped.
     */
    private int mRetryCount = -1;

    /**
     * Constructor.
     *
     * @param anrPlugin ANRPlugin
     */
    public ANRCoreAndroidNineImpl(ANRPlugin anrPlugin) {
        init(anrPlugin);
    }

    private void init(final ANRPlugin anrPlugin) {
        this.mContext = anrPlugin.getApplicationContext();
        this.mANRPlugin = anrPlugin;
        // Initialized here because handleUnUploadAnrs reads the last processed time from
        // FilePreference.
        FilePreference.Instance().init(this.mContext);
    }

    @Override
    public void start() {
        // With the canary disabled, nothing is watched and no startup scan runs.
        if (!mANRPlugin.getConfig().isEnableANRCanary()) {
            return;
        }

        // Only the process whose name equals the package name continues, so other processes of the
        // app never start an observer or a scan.
        if (!DeviceUtil.getProcessName().equals(mContext.getPackageName())) {
            return;
        }

        if (mFileObserver == null) {
            // CLOSE_WRITE fires when a writer closes a file in the directory. The path passed to
            // onEvent is a bare name relative to /data/anr/, which is why checkMyPidANR and
            // handleEvent join it to ANR_DIR.
            mFileObserver = new FileObserver(ANR_DIR, FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, final String path) {
                    // The analysis thread is created on the first event, not in start(), and is
                    // reused afterwards.
                    if (mHandler == null) {
                        mHandlerThread = new HandlerThread("ANRAnalysisThread");
                        mHandlerThread.start();
                        mHandler = new Handler(mHandlerThread.getLooper());
                    }
                    // This drops the check still pending (posted with this observer as its token),
                    // so a burst of writes produces a single check, 2 s after the last one. A retry
                    // chain already running is kept.
                    mHandler.removeCallbacksAndMessages(this);
                    mHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            // The file name must contain "anr_", and the file must hold a section
                            // of this process's pid.
                            if (path != null && path.contains("anr_") && checkMyPidANR(path)) {
                                // Only a fresh check starts a chain: mRetryCount goes from -1 to 5
                                // before handleEvent posts its first poll.
                                if (mRetryCount == -1) {
                                    mRetryCount = RETRY_CHECK_INFO_COUNT;
                                    handleEvent(path);
                                }
                            }
                        }
                    }, this, SystemClock.uptimeMillis() + DELAY_TIME);
                }
            };
            // A failure to watch is only printed; start() still launches the startup scan.
            try {
                mFileObserver.startWatching();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Parsing the existing files is file I/O, so it runs on its own thread instead of the
            // caller's.
            new Thread() {
                @Override
                public void run() {
                    handleUnUploadAnrs();
                }
            }.start();
        } else {
            Logger.e("OrionBase", "ANRCore has been started");
        }
    }

    @Override
    public void stop() {
        if (this.mFileObserver != null) {
            this.mFileObserver.stopWatching();
            // Cleared so that a later start() watches again.
            this.mFileObserver = null;
        } else {
            Logger.e("OrionBase", "ANRCore has not started");
        }
    }

    /**
     * After the startup, handle the anr files modified since the last processed time.
     */
    private void handleUnUploadAnrs() {
        try {
            File file = new File(ANR_DIR);
            if (file.exists()) {
                File[] files = file.listFiles();
                // Files are ordered oldest first by modification time. The comparator returns the
                // sign of the long difference instead of casting that difference to int, which
                // could overflow.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        long diff = f1.lastModified() - f2.lastModified();
                        if (diff > 0) {
                            return 1;
                        } else if (diff == 0) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
                if (files != null) {
                    for (File anrFile : files) {
                        // The stored time is read on each iteration, with 0 passed as the fallback
                        // to Utils.stringToLong. When the fallback is used, every file with a
                        // positive modification time is parsed.
                        String storedTime = FilePreference.Instance().get("key_last_anr_process_time");
                        long lastProcessTime = Utils.stringToLong(storedTime, 0);
                        if (anrFile.lastModified() > lastProcessTime) {
                            handleUnUploadAnr(anrFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("OrionBase", "handleUnUploadAnrs error e: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Extract the section of this app from an anr file and report it.
     *
     * @param anrFile
     */
    private void handleUnUploadAnr(File anrFile) {
        String filePath = null;
        Scanner scanner = null;
        BufferedWriter bw = null;
        try {
            // The temp directory is cleared before each file is parsed. The cached File is dropped
            // so that getAnrTmpDir() checks the directory again and re-creates it when it is
            // missing.
            if (isAnrTmpDirExist()) {
                FileUtils.deleteDir(getAnrTmpDir(), true);
                mAnrTmpDir = null;
            }
            scanner = new Scanner(new FileReader(anrFile));
            // A section starts at a "----- pid N at ..." header and ends at a "----- end N" line.
            // The line after the header carries the process name after its first colon.
            String tag = "----- pid ";
            String endTag = "----- end ";
            String line;
            String pid = null;
            boolean find = false;
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                if (line.startsWith(tag)) {
                    pid = getPid(line);
                    if (pid != null) {
                        if (scanner.hasNextLine()) {
                            String nextLine = scanner.nextLine();
                            // For a line such as "Cmd line: com.example.app", strs[1] is "
                            // com.example.app", and trim() makes it comparable to the package
                            // name.
                            String[] strs = nextLine.split(":");
                            if (strs.length > 1 && strs[1] != null) {
                                if (strs[1].trim().equals(mContext.getPackageName())) {
                                    find = true;
                                    File dest = getAnrFile();
                                    // If createNewFile returns false, nothing is written, bw stays
                                    // null and filePath stays null, so the matched section is
                                    // neither copied nor reported.
                                    if (dest.createNewFile()) {
                                        bw = new BufferedWriter(new FileWriter(dest));
                                        bw.write(line + "\r\n");
                                        bw.write(nextLine + "\r\n");
                                        filePath = dest.getAbsolutePath();
                                    }
                                }
                            }
                        }
                    }
                    // Header lines never reach the copy branch below. A header that opens this
                    // app's section has already been written above.
                    continue;
                }
                // After a match, each following line is copied up to the end tag of the matched
                // pid. The extract is then reported with the source file's modification time, and
                // parsing stops.
                if (find && pid != null) {
                    if (bw != null) {
                        bw.write(line + "\r\n");
                        if (line.startsWith(endTag + pid)) {
                            bw.close();
                            if (filePath != null) {
                                onAppNotResponding(null, filePath, anrFile.lastModified());
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // bw may already be closed at the end tag; closing a BufferedWriter a second time has
            // no effect.
            try {
                if (scanner != null) {
                    scanner.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get pid from str.
     *
     * @param str
     */
    private String getPid(String str) {
        String pidStr = null;
        Pattern pattern;
        Matcher matcher;
        try {
            // The lookbehind and lookahead keep only the digits: "----- pid 1234 at ..." yields
            // "1234". A line without "pid <digits> at" yields null.
            pattern = Pattern.compile("(?<=pid )[0-9]+(?= at)");
            matcher = pattern.matcher(str);
            if (matcher.find()) {
                pidStr = matcher.group(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pidStr;
    }

    /**
     * Build the file to analyze.
     *
     * @return File
     */
    private File getAnrFile() {
        // getAnrTmpDir() tries to create the directory when it is missing, before callers use
        // createNewFile on the returned path.
        File dir = getAnrTmpDir();
        return new File(dir, getAnrFileName());
    }

    /**
     * Whether the directory of intercepted anr files exists.
     *
     * @return boolean
     */
    private boolean isAnrTmpDirExist() {
        File dir = new File(mContext.getFilesDir() + File.separator + ANR_TMP + File.separator);
        if (dir.exists()) {
            return true;
        }
        return false;
    }

    /**
     * The directory of intercepted anr files, created if missing.
     *
     * @return File
     */
    private synchronized File getAnrTmpDir() {
        // Synchronized because both the startup scan thread and the analysis thread reach it.
        // After the first call the File is cached until handleUnUploadAnr clears it.
        if (null == mAnrTmpDir) {
            mAnrTmpDir = new File(mContext.getFilesDir() + File.separator + ANR_TMP + File.separator);
            if (!mAnrTmpDir.exists()) {
                prepare(mAnrTmpDir);
            }
        }
        return mAnrTmpDir;
    }

    /**
     * Returns the directory when it already exists or when mkdirs() creates it, and null
     * otherwise. getAnrTmpDir keeps its File either way.
     */
    public File prepare(File file) {
        if (null == file) {
            Logger.d("Null File");
        } else if (file.exists() || file.mkdirs()) {
            return file;
        } else {
            Logger.w("Report", "Couldn't create file");
        }
        return null;
    }

    /**
     * Gets the filename of the file to parse.
     *
     * @return String
     */
    private String getAnrFileName() {
        StringBuffer fileName = new StringBuffer();
        // Names look like "<random UUID>_<current millis>.anr", so each extract gets its own file.
        fileName.append(UUID.randomUUID().toString())
                .append(SEP_CHAR)
                .append(System.currentTimeMillis())
                .append(FILE_EXT);
        return fileName.toString();
    }

    /**
     * Resolve the new added anr file.
     *
     * @param path
     */
    private void handleEvent(final String path) {
        final File file = new File(ANR_DIR + File.separator + path);
        if (!file.exists()) {
            return;
        }
        final long modifyTime = file.lastModified();
        // Each poll runs one second later and first decrements mRetryCount. Starting from 5, the
        // polls see 4, 3, 2, 1 and 0 and query ActivityManager. The sixth poll sees -1, resets it
        // and reports without error-state info, about six seconds after the first call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRetryCount--;
                if (mRetryCount < 0) {
                    mRetryCount = -1;
                    onAppNotResponding(null, interceptionANRTraces(file), modifyTime);
                } else {
                    // getProcessesInErrorState returns null when no process is in an error state,
                    // and only that null keeps the chain going.
                    List<ActivityManager.ProcessErrorStateInfo> processErrorStateInfoList = getProcessErrorState(mContext);
                    if (processErrorStateInfoList != null) {
                        for (ActivityManager.ProcessErrorStateInfo info : processErrorStateInfoList) {
                            // Only a NOT_RESPONDING entry for this pid produces a report here.
                            // Crash entries and entries of other processes are skipped.
                            if (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING && info.pid == mMyPid) {
                                onAppNotResponding(info, interceptionANRTraces(file), modifyTime);
                                break;
                            }
                        }
                        // A non-null list ends the chain even when no entry matched, and in that
                        // case nothing is reported.
                        mRetryCount = -1;
                    } else {
                        // Re-entering handleEvent checks the file again and posts the next poll
                        // after RETRY_DELAY_TIME.
                        handleEvent(path);
                    }
                }
            }
        }, RETRY_DELAY_TIME);
    }

    /**
     * get ProcessErrorStateInfo by errorState
     *
     * @param context
     * @return List<ActivityManager.ProcessErrorStateInfo>
     */
    private List<ActivityManager.ProcessErrorStateInfo> getProcessErrorState(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getProcessesInErrorState();
    }

    /**
     * ANR occurs.
     *
     * @param info
     * @param tracesFilePath
     */
    private void onAppNotResponding(ActivityManager.ProcessErrorStateInfo info, String tracesFilePath, long modifyTime) {
        // A null or empty path means the extraction produced no file, so nothing is reported.
        if (TextUtils.isEmpty(tracesFilePath)) {
            return;
        }

        // Without ProcessErrorStateInfo the short message is sent as an empty string.
        ReportData reportData = makeReportData(tracesFilePath,
                info == null ? "" : info.shortMsg, modifyTime);
        if (reportData == null) {
            return;
        }

        mANRPlugin.handleData(reportData);
    }

    /**
     * Retrieve the abnormal information related to this process and intercept.
     * Copies the anr file from its start up to the end of this process's section.
     *
     * @param anrFile
     * @return path of the intercepted file, or null
     */
    private String interceptionANRTraces(File anrFile) {
        // The copy runs from the start of the file through the "----- end <mypid> -----" line. If
        // that line is absent, the whole file is copied.
        File dest = getAnrFile();
        String path = null;
        Scanner scanner = null;
        BufferedWriter bw = null;
        try {
            // createNewFile returns false when the name already exists, and path then stays null.
            if (dest.createNewFile()) {
                scanner = new Scanner(new FileReader(anrFile));
                bw = new BufferedWriter(new FileWriter(dest));
                // The trailing space keeps the pid match exact: with pid 12, "----- end 123 -----"
                // does not match "----- end 12 ".
                String tag = "----- end " + mMyPid + " ";
                String line;
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    bw.write(line + "\r\n");
                    if (line.startsWith(tag)) {
                        break;
                    }
                }
                bw.flush();
                path = dest.getAbsolutePath();
            }
        } catch (IOException e) {
            // An I/O failure yields null, which onAppNotResponding treats as nothing to report.
            path = null;
        } finally {
            try {
                if (scanner != null) {
                    scanner.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Verify whether the anr file belongs to your own process.
     *
     * @param fileName
     * @return boolean
     */
    private boolean checkMyPidANR(final String fileName) {
        // Resolved against ANR_DIR because the observer passes a bare file name.
        File anrFile = new File(ANR_DIR, fileName);
        if (!anrFile.exists()) {
            return false;
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream(anrFile));
            while (scanner.hasNextLine()) {
                String tempString = scanner.nextLine();
                // A section header ("----- pid N at ...") whose pid is this process's makes the
                // file count as ours.
                if (!TextUtils.isEmpty(tempString) && String.valueOf(mMyPid).equals(getPid(tempString))) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (scanner != null) {
                    scanner.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Also reached after a read error, so an unreadable file does not count as this process's.
        return false;
    }

    /**
     * Make ReportData.
     *
     * @param path
     * @param shortMsg
     * @return ReportData
     */
    private ReportData makeReportData(String path, String shortMsg, long modifyTime) {
        ReportData reportData = new ReportData();
        reportData.type = 1;

        // The JSON carries the extracted file's absolute path, not its contents, plus the short
        // message and the source file's modification time in milliseconds.
        JSONObject data = new JSONObject();
        try {
            data.put("anr_traces_file_path", path);
            data.put("anr_short_msg", shortMsg);
            data.put("anr_file_modify_time", modifyTime);
        } catch (JSONException e) {
            // Returning null here makes onAppNotResponding drop the report.
            Logger.e("OrionBase", "ANR Data contain error param!");
            return null;
        }
        reportData.data = data;
        return reportData;
    }
}
