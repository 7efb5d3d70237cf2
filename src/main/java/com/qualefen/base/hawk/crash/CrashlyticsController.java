/*
 * Captures Java crashes, native crashes, ANRs and buffered API-call events as files in the file
 * store's directory, each named by a session id, then trims and uploads them.
 * enableExceptionHandling opens the first session and installs a process-wide uncaught-exception
 * handler; until then sessionId is null and writes log an error. Crash handling runs on the
 * background worker and blocks the caller while it writes a temp file, renames it, sends reports
 * and opens a fresh session. API events collect in a shared synchronized list and are flushed to
 * .api files by count, by age or on demand. sendSessionReports caps file counts before queuing one
 * upload per finished file.
 */
package com.qualefen.base.hawk.crash;

import android.content.Context;
import android.os.Bundle;

import com.qualefen.base.config.Constants;
import com.qualefen.base.hawk.crash.writer.EventWriterFactory;
import com.qualefen.base.hawk.report.SettingsRequest;
import com.qualefen.base.hawk.report.UpdateAppSpiCall;
import com.qualefen.base.network.HttpRequestFactory;
import com.qualefen.base.report.ANRReport;
import com.qualefen.base.report.CompositeCreateReportSpiCall;
import com.qualefen.base.report.CreateReportSpiCall;
import com.qualefen.base.report.DefaultCreateReportSpiCall;
import com.qualefen.base.report.Report;
import com.qualefen.base.report.ReportUploader;
import com.qualefen.base.report.SessionReport;
import com.qualefen.base.util.BackgroundWorker;
import com.qualefen.base.util.CLSUUID;
import com.qualefen.base.util.CommonUtils;
import com.qualefen.base.util.FilePreference;
import com.qualefen.base.util.FileStore;
import com.qualefen.base.util.FileUtils;
import com.qualefen.base.util.LocalUtils;
import com.qualefen.base.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the mutable session state: sessionId, apiRecordStartTime, the API event buffer and the
 * installed crash handler. Most file and network work is pushed to backgroundWorker so that it
 * runs off the calling thread.
 */
public class CrashlyticsController {

    private final CrashlyticsCore core;
    private final ReportUploader.HandlingExceptionCheck handlingExceptionCheck;
    private final ReportUploader.ReportFilesProvider reportFilesProvider;
    private final FileStore fileStore;
    private final BackgroundWorker backgroundWorker;
    private final HttpRequestFactory httpRequestFactory;

    private final int MAX_SESSION_CRASH_COUNT = 20; // max crash exception count if exceeds delete old file
    private final int MAX_SESSION_NATIVE_CRASH_COUNT = 20; // max crash exception count if exceeds delete old file
    /**
     * Cap passed to capFileCount for .anr files, applied like the two caps above in ascending name
     * order through SMALLEST_FILE_NAME_FIRST.
     */
    private final int MAX_SESSION_ANR_COUNT = 20;
    /**
     * Budget shared with the other kinds: trimSessionFiles subtracts what the three capFileCount
     * calls return from 70 and uses the rest as the cap for the combined call.
     */
    private final int MAX_SESSION_API_COUNT = 70;
    /**
     * Null until doOpenSession runs, and replaced after every handled crash, so each crash file
     * closes out its own session id.
     */
    private String sessionId;

    private CrashlyticsUncaughtExceptionHandler crashHandler;
    /**
     * Start of the current API buffering window. It is reset when a session opens and whenever a
     * flush clears written events, and checkSaveApiCondition measures age from here.
     */
    private long apiRecordStartTime;
    /**
     * 300000 ms, or five minutes. Once the buffer is this old, the next logged event triggers a
     * flush even if fewer than 20 events are buffered.
     */
    public static final int MAX_API_REPORT_INTERVAL = 5 * 60 * 1000;

    /**
     * Only stores collaborators and builds the two ReportUploader callbacks; no session is open
     * until enableExceptionHandling runs.
     */
    CrashlyticsController(
            CrashlyticsCore core,
            BackgroundWorker backgroundWorker,
            HttpRequestFactory httpRequestFactory,
            FileStore fileStore) {
        this.sessionId = null;
        mApiJsonObjects = new ArrayList<>();
        this.core = core;
        this.backgroundWorker = backgroundWorker;
        this.httpRequestFactory = httpRequestFactory;
        this.handlingExceptionCheck = new ReportUploaderHandlingExceptionCheck();
        this.reportFilesProvider = new ReportUploaderFilesProvider();
        this.fileStore = fileStore;
    }

    // region Crash Capture

    private final List<JSONObject> mApiJsonObjects;

    /**
     * Must run before any crash, ANR or log write so that sessionId is set. The installed handler
     * forwards to handleUncaughtException with no extras, and defaultHandler is handed to the
     * CrashlyticsUncaughtExceptionHandler constructor.
     */
    void enableExceptionHandling(final Thread.UncaughtExceptionHandler defaultHandler) {
        doOpenSession();
        final CrashlyticsUncaughtExceptionHandler.CrashListener crashListener = new CrashlyticsUncaughtExceptionHandler.CrashListener() {
            public void onUncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex, null);
            }
        };
        this.crashHandler = new CrashlyticsUncaughtExceptionHandler(crashListener, defaultHandler);
        // Replaces the process-wide default handler, so every thread without its own handler
        // reports here.
        Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
    }

    /**
     * Synchronized and run through submitAndWait, so the crashing thread is held until the crash
     * file is written and uploads are queued, and overlapping crashes are handled one at a time.
     */
    synchronized void handleUncaughtException(final Thread thread, final Throwable ex, final Bundle extras) {
        Logger.d("Crashlytics is handling uncaught exception" + "\"" + ex + "\" from thread " + (thread == null ? "unknown" : thread.getName()));
        this.backgroundWorker.submitAndWait(new Callable<Void>() {
            public Void call() throws Exception {
                writeFatal(thread, ex, extras);
                // Queues uploads for the crash file that was just renamed, then opens a fresh
                // session so that later events get a new id.
                sendSessionReports();
                doOpenSession();
                return null;
            }
        });
    }

    /**
     * Same sequence as handleUncaughtException, but with no Throwable: the writer gets only the
     * thread and extras, and the file ends in .native.
     */
    synchronized void handleUncaughtNativeException(final Thread thread, final Bundle extras) {
        Logger.d("Crashlytics is handling uncaught native exception" + "\"\" from thread " + (thread == null ? "unknown" : thread.getName()));
        this.backgroundWorker.submitAndWait(new Callable<Void>() {
            public Void call() throws Exception {
                writeNativeCrash(thread, extras);
                sendSessionReports();
                doOpenSession();
                return null;
            }
        });
    }

    /**
     * Callback that lets writeFile own opening and closing the stream while callers supply only
     * the content.
     */
    private interface FileOutputStreamWriteAction {
        void writeTo(FileOutputStream fileOutputStream) throws Exception;
    }

    /**
     * Writes sessionId plus .crash_temp first and renames it to .crash only afterwards. A
     * half-written file therefore keeps the _temp suffix that InvalidPartFileFilter picks up, and
     * is not listed for upload. Any exception is logged and swallowed, so crash handling still
     * continues to sendSessionReports.
     */
    private void writeFatal(Thread thread, Throwable ex, Bundle extras) {
        try {
            String sessionId = getCurrentSessionId();
            if (sessionId == null) {
                Logger.e("Tried to write a fatal exception while no session was open.", (Throwable) null);
            } else {
                String tempname = ".crash_temp";
                //write temp file
                writeFile(sessionId, tempname, new FileOutputStreamWriteAction() {
                    @Override
                    public void writeTo(FileOutputStream fileOutputStream) throws Exception {
                        EventWriterFactory.createFatalWriter(CrashlyticsController.this.sessionId, thread, ex, extras).write(fileOutputStream);
                    }
                });
                //rename
                File temp = new File(getFilesDir(), this.sessionId + tempname);
                File dest = new File(getFilesDir(), this.sessionId + ".crash");
                // The result is only logged; a failed rename leaves the temp file for
                // cleanInvalidTempFiles.
                boolean rename = FileUtils.renameTempFile(temp, dest);
                Logger.d("CrashlyticsCore", "rename temp file is " + rename);
            }
        } catch (Exception e) {
            Logger.e("CrashlyticsCore", "An error occurred in the fatal exception logger", e);
        }

    }

    /**
     * Mirrors writeFatal, except that .native_crash_temp is renamed to .native, the suffix
     * SESSION_NATIVE_CRASH_FILE_FILTER and SESSION_FILE_FILTER accept.
     */
    private void writeNativeCrash(Thread thread, Bundle extras) {
        try {
            String sessionId = getCurrentSessionId();
            if (sessionId == null) {
                Logger.e("Tried to write a native crash while no session was open.", (Throwable) null);
            } else {
                String tempname = ".native_crash_temp";
                //write temp file
                writeFile(sessionId, tempname, new FileOutputStreamWriteAction() {
                    @Override
                    public void writeTo(FileOutputStream fileOutputStream) throws Exception {
                        EventWriterFactory.createNativeCrashWriter(CrashlyticsController.this.sessionId, thread, extras).write(fileOutputStream);
                    }
                });
                //rename
                File temp = new File(getFilesDir(), this.sessionId + tempname);
                File dest = new File(getFilesDir(), this.sessionId + ".native");
                boolean rename = FileUtils.renameTempFile(temp, dest);
                Logger.d("CrashlyticsCore", "rename temp file is " + rename);
            }
        } catch (Exception e) {
            Logger.e("CrashlyticsCore", "An error occurred in the native crash logger", e);
        }
    }

    /**
     * Entry point for one API event. The event is buffered and written only when
     * checkSaveApiCondition or the unit-test flag allows.
     */
    void writeToLog(final int type, final String action, final String params) {
        writeToLog(type, action, params, false);
    }

    /**
     * Flush with no new event: the type -1 and the null action and params are never stored,
     * because forceSave skips add().
     */
    private void writeToLogWithForce() {
        writeToLog(-1, null, null, true);
    }

    /**
     * The timestamp is taken on the caller's thread before submitting, so it records when the
     * event was logged rather than when the worker ran. Every access to mApiJsonObjects in this
     * task goes through the synchronized helpers below.
     */
    private void writeToLog(final int type, final String action, final String params, final boolean forceSave) {
        final long timestamp = System.currentTimeMillis();
        this.backgroundWorker.submit(new Callable<Void>() {
            // Builds one event. If put throws JSONException, the exception is printed and the
            // object is still added with whatever keys were already set.
            private void add() {
                synchronized (mApiJsonObjects) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("id", getUUID());
                        object.put("t", timestamp);
                        object.put("type", type);
                        object.put("actionId", action);
                        object.put("params", params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mApiJsonObjects.add(object);
                }
            }

            // Removes only the snapshot that was written, so events added by other tasks between
            // get() and clear() stay buffered for the next flush. It also restarts the age window.
            private void clear(List<JSONObject> list) {
                synchronized (mApiJsonObjects) {
                    mApiJsonObjects.removeAll(list);
                    apiRecordStartTime = System.currentTimeMillis();
                }
            }

            // Returns a copy so the writer can serialize without holding the lock.
            private List<JSONObject> get() {
                synchronized (mApiJsonObjects) {
                    return new ArrayList<JSONObject>(mApiJsonObjects);
                }
            }

            // UUID.toString() is 36 characters long, so this keeps the first 13: the first group
            // of eight hex digits, the dash and the next four digits.
            private String getUUID() {
                String id = UUID.randomUUID().toString();
                if (id.length() >= 13) {
                    id = id.substring(0, 13);
                }
                return id;
            }

            @Override
            public Void call() throws Exception {
                // Normal calls add their event first, so the size check below already counts it;
                // forced calls only flush what is already buffered.
                if (!forceSave) {
                    add();
                } else if (get().isEmpty()) {
                    // Nothing buffered: a forced flush writes no (empty) record.
                    return null;
                }
                //判断条件：
                //1.是否在处理异常崩溃或者anr;
                //2.APP调用次数达到上限；
                //3.达到5分钟缓存上限；
                //按照以上条件来进行缓存到本地，
                if (Constants.BUILD_TYPE_UNIT_TEST || forceSave || !isHandlingException() && checkSaveApiCondition(timestamp)) {
                    // Reached when the unit-test flag or forceSave is set, or when no crash is
                    // being handled and the buffer is due. && binds tighter than ||, so a forced
                    // flush runs even during crash handling. Example: 20 buffered events with no
                    // crash in progress take this branch.
                    try {
                        String sessionId = getCurrentSessionId();
                        if (sessionId == null) {
                            Logger.e("Tried to write a fatal exception while no session was open.", (Throwable) null);
                        }
                        // A forced flush names the file after the current session id. A normal
                        // flush uses a fresh CLSUUID, so successive flushes in one session get
                        // distinct .api files.
                        final String fileName = forceSave ? sessionId : new CLSUUID().toString();
                        String tempname = ".api_temp";
                        writeFile(fileName, tempname, new FileOutputStreamWriteAction() {
                            @Override
                            public void writeTo(FileOutputStream fileOutputStream) throws Exception {
                                // The snapshot is taken inside the write, so only the events
                                // actually serialized are later removed by clear(jsonObjects).
                                List<JSONObject> jsonObjects = get();
                                EventWriterFactory.createApiWriter(CrashlyticsController.this.sessionId, jsonObjects).write(fileOutputStream);
                                //rename temp
                                File temp = new File(core.getContext().getFilesDir(), fileName + ".api_temp");
                                File dest = new File(core.getContext().getFilesDir(), fileName + ".api");
                                FileUtils.renameTempFile(temp, dest);
                                // Clearing only after the write and rename keeps the events in
                                // memory if serialization throws; the catch below logs the error
                                // and the events go into the next flush.
                                clear(jsonObjects);

                            }
                        });

                    } catch (Exception e) {
                        Logger.e("An error occurred in the api call logger");
                    }
                    // Runs after every flush attempt, including a failed one, so files already on
                    // disk are still trimmed and uploaded.
                    sendSessionReports();
                }
                return null;
            }
        });
    }

    /**
     * True when at least 20 events are buffered or the window is at least MAX_API_REPORT_INTERVAL
     * old. Example: apiRecordStartTime 1000 and nowTime 301000 give 300000, which flushes even a
     * single event.
     */
    private boolean checkSaveApiCondition(long nowTime) {
        return mApiJsonObjects.size() >= 20
                || (nowTime - apiRecordStartTime) >= MAX_API_REPORT_INTERVAL;
    }

    /**
     * Blocks the caller and returns true only when the ANR record was written without an
     * exception. While a crash is being handled it does nothing and returns false.
     */
    boolean writeToANR(final String filePath, final String info, final long probeTime) {
        return this.backgroundWorker.submitAndWait(
                new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        boolean ret = false;
                        if (!isHandlingException()) {
                            try {
                                String sessionId = getCurrentSessionId();
                                if (sessionId == null) {
                                    Logger.e("Tried to write a anr while no session was open.", (Throwable) null);
                                }
                                // Written directly as sessionId plus .anr.public, with no
                                // temp-and-rename step.
                                String recordName = ".anr.public";
                                writeFile(sessionId, recordName, new FileOutputStreamWriteAction() {
                                    @Override
                                    public void writeTo(FileOutputStream fileOutputStream) throws Exception {
                                        EventWriterFactory.createAnrWriter(sessionId,
                                                filePath, info, core.getContext())
                                                .write(fileOutputStream);
                                        Logger.d("ANR end write file");
                                    }
                                });
                                ret = true;
                                // A probeTime of -1 is replaced by the current time; the value is
                                // then saved as a string under key_last_anr_process_time.
                                long time = probeTime == -1 ? System.currentTimeMillis() : probeTime;
                                FilePreference.Instance().save("key_last_anr_process_time", String.valueOf(time));
                            } catch (Exception e) {
                                Logger.e("An error occurred in the anr logger", e);
                            }
                            // The upload and the forced API flush run even if writing failed.
                            // writeToLogWithForce only queues its own task, so the flush happens
                            // after this one.
                            sendSessionReports();
                            writeToLogWithForce();
                        }
                        return ret;
                    }
                }
        );
    }

    /**
     * Queued, not awaited: any file in the files directory whose name ends in _temp is treated as
     * an interrupted write and moved aside.
     */
    void cleanInvalidTempFiles() {
        this.backgroundWorker.submit(
                new Runnable() {
                    public void run() {
                        doCleanInvalidTempFiles(listFilesMatching(new InvalidPartFileFilter()));
                    }
                });
    }

    // endregion

    // region Session Management
    private void doOpenSession() {
        // Resetting the API window here restarts the five-minute count for the new session. The
        // new id then names every crash, native, ANR and forced API file until the next handled
        // crash replaces it.
        this.apiRecordStartTime = System.currentTimeMillis();
        this.sessionId = new CLSUUID().toString();
        Logger.d("CrashlyticsCore", "Opening a new session with ID " + this.sessionId);
    }

    /**
     * Caps each of the three fatal kinds in ascending name order, then caps all four kinds
     * together with what is left of the 70-file budget. Example: if the three calls return 20, 1
     * and 4, the combined call gets a cap of 45.
     */
    private void trimSessionFiles() {
        int remainingMaxSessionApiFiles = MAX_SESSION_API_COUNT;
        remainingMaxSessionApiFiles -= CommonUtils.capFileCount(getFilesDir(), SESSION_CRASH_FILE_FILTER, MAX_SESSION_CRASH_COUNT, SMALLEST_FILE_NAME_FIRST);
        remainingMaxSessionApiFiles -= CommonUtils.capFileCount(getFilesDir(), SESSION_NATIVE_CRASH_FILE_FILTER, MAX_SESSION_NATIVE_CRASH_COUNT, SMALLEST_FILE_NAME_FIRST);
        remainingMaxSessionApiFiles -= CommonUtils.capFileCount(getFilesDir(), SESSION_ANR_FILE_FILTER, MAX_SESSION_ANR_COUNT, SMALLEST_FILE_NAME_FIRST);
        CommonUtils.capFileCount(getFilesDir(), SESSION_API_FILE_FILTER, SESSION_ANR_FILE_FILTER,
                SESSION_CRASH_FILE_FILTER, SESSION_NATIVE_CRASH_FILE_FILTER, remainingMaxSessionApiFiles, SMALLEST_FILE_NAME_FIRST);
    }

    /**
     * Deletes every file whose name does not match SESSION_FILE_PATTERN, and every matching file
     * whose id is not in sessionsToKeep. Files that are kept are left untouched.
     */
    private void retainSessions(File[] sessionBeginFiles, Set<String> sessionsToKeep) {
        for (File sessionBeginFile : sessionBeginFiles) {
            String fileName = sessionBeginFile.getName();
            Matcher matcher = SESSION_FILE_PATTERN.matcher(fileName);
            if (!matcher.matches()) {
                Logger.d("CrashlyticsCore", "Deleting unknown file: " + fileName);
                sessionBeginFile.delete();
            } else {
                String sessionId = matcher.group(1);
                if (!sessionsToKeep.contains(sessionId)) {
                    Logger.d("CrashlyticsCore", "Trimming session file: " + fileName);
                    sessionBeginFile.delete();
                }
            }
        }

    }

    /**
     * Null or empty input does nothing. Each file is moved into invalidClsFiles under the same
     * name, or deleted if the move fails, and the directory is then trimmed.
     */
    private void doCleanInvalidTempFiles(File[] invalidFiles) {
        if (invalidFiles != null && invalidFiles.length != 0) {
            File invalidFilesDir = getInvalidFilesDir();
            if (!invalidFilesDir.exists()) {
                invalidFilesDir.mkdir();
            }
            for (File f : invalidFiles) {
                Logger.d("CrashlyticsCore", "Moving session file: " + f);
                File moveTo = new File(invalidFilesDir, f.getName());
                if (!f.renameTo(moveTo)) {
                    Logger.d("CrashlyticsCore", "Could not move session file. Deleting " + f);
                    f.delete();
                }
            }
            this.trimInvalidSessionFiles();
        }
    }

    private void trimInvalidSessionFiles() {
        File invalidFilesDir = getInvalidFilesDir();
        if (invalidFilesDir.exists()) {
            File[] oldInvalidFiles = this.listFilesMatching(invalidFilesDir, new InvalidPartFileFilter());
            // File.compareTo orders by path, so reverse order puts the lexicographically largest
            // names first.
            Arrays.sort(oldInvalidFiles, Collections.reverseOrder());
            Set<String> oldInvalidSessions = new HashSet<String>();
            // Collects the ids of at most four distinct sessions from those names. Several files
            // from one session count once, because the set ignores duplicates.
            for (int i = 0; i < oldInvalidFiles.length && oldInvalidSessions.size() < 4; ++i) {
                oldInvalidSessions.add(getSessionIdFromSessionFile(oldInvalidFiles[i]));
            }
            // Lists every file in the directory, not just the _temp ones, so other leftovers are
            // judged by the same set of ids to keep.
            this.retainSessions(this.listFiles(invalidFilesDir), oldInvalidSessions);
        }
    }
    // endregion

    // region File Management

    private void writeFile(String sessionId, String fileName, FileOutputStreamWriteAction action) throws Exception {
        // FileOutputStream(File) creates or truncates sessionId plus fileName. The stream is
        // closed through CommonUtils.closeOrLog in a finally block, and exceptions from the action
        // propagate to the caller.
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(new File(getFilesDir(), sessionId + fileName));
            action.writeTo(fos);
        } finally {
            CommonUtils.closeOrLog(fos, "Failed to close " + fileName + " file.");
        }

    }

    /**
     * Matches any name ending in _temp, which covers .crash_temp, .native_crash_temp and .api_temp
     * but not the .anr.public record.
     */
    static class InvalidPartFileFilter implements FilenameFilter {
        InvalidPartFileFilter() {
        }

        public boolean accept(File dir, String filename) {
            return filename.endsWith("_temp");
        }
    }

    /**
     * Returns finished session files of the four kinds, or an empty array when the directory
     * cannot be listed.
     */
    private File[] listCompleteSessionFiles() {
        List<File> pathList = new LinkedList<>();
        File[] completeFiles = this.listFilesMatching(getFilesDir(), SESSION_FILE_FILTER);
        Collections.addAll(pathList, completeFiles);
        return pathList.toArray(new File[pathList.size()]);
    }

    /**
     * Subdirectory of the files directory that holds interrupted _temp writes;
     * ReportFilesProvider.getInvalidSessionFiles reads them back from here.
     */
    private File getInvalidFilesDir() {
        return new File(getFilesDir(), "invalidClsFiles");
    }
    // endregion

    // region Reports

    private void sendSessionReports() {
        // Trimming comes first so that the upload list stays within the caps. It runs even when
        // auto-collection is off and nothing is uploaded.
        this.trimSessionFiles();
        if (canSendReports()) {
            Context context = this.core.getContext();
            String javaUrl = Constants.getJavaReportsUrl();
            String anrUrl = Constants.getAnrReportsUrl();
            CreateReportSpiCall call = this.getCreateReportSpiCall(javaUrl, anrUrl);
            ReportUploader reportUploader = new ReportUploader(call, reportFilesProvider, handlingExceptionCheck);
            File[] finishedSessionFiles = this.listCompleteSessionFiles();

            for (File finishedSessionFile : finishedSessionFiles) {
                Report report;
                String filePath = finishedSessionFile.getPath();
                // Paths ending in .anr get an ANRReport, which also receives the files directory;
                // every other kind is wrapped as a SessionReport.
                if (filePath.endsWith(".anr")) {
                    report = new ANRReport(this.getFilesDir(), finishedSessionFile);
                } else {
                    report = new SessionReport(finishedSessionFile);
                }

                // Each file becomes its own queued task, and all the tasks share one
                // ReportUploader.
                this.backgroundWorker.submit(new SendReportRunnable(context, report, reportUploader));
            }
        }
    }

    /**
     * Unlike sendSessionReports, this leaves file discovery and timing to
     * ReportUploader.uploadReports and passes the delay through unchanged.
     */
    void submitAllReports(float delaySeconds) {
        if (canSendReports()) {
            CreateReportSpiCall call = getCreateReportSpiCall(Constants.getJavaReportsUrl(), Constants.getAnrReportsUrl());
            ReportUploader reportUploader = new ReportUploader(call, reportFilesProvider, handlingExceptionCheck);
            reportUploader.uploadReports(delaySeconds);
        }
    }

    /**
     * Reporting is off only when the stored auto-collect value is exactly "0"; null or any other
     * value allows it.
     */
    private boolean canSendReports() {
        return !"0".equals(LocalUtils.getAutoCollectCrashLog(core.getContext()));
    }

    /**
     * Builds one call per endpoint, Java reports first and ANR reports second, and combines them
     * into the single call that ReportUploader receives.
     */
    private CreateReportSpiCall getCreateReportSpiCall(String javaUrl, String anrUrl) {
        DefaultCreateReportSpiCall javaCreateReportSpiCall = new DefaultCreateReportSpiCall(javaUrl, this.httpRequestFactory);
        DefaultCreateReportSpiCall anrCreateReportSpiCall = new DefaultCreateReportSpiCall(anrUrl, this.httpRequestFactory);
        return new CompositeCreateReportSpiCall(
                javaCreateReportSpiCall, anrCreateReportSpiCall);
    }
    // endregion

    // region Updates
    public void updateAppInfo() {
        // The request is built on the worker thread, carrying the corp UUID, package name and
        // version code read from the context at that time.
        final UpdateAppSpiCall updateAppSpiCall = new UpdateAppSpiCall(Constants.getAppVersionUrl(), this.httpRequestFactory);
        final Context context = this.core.getContext();
        this.backgroundWorker.submit(new Runnable() {
            @Override
            public void run() {
                updateAppSpiCall.invoke(new SettingsRequest(LocalUtils.getCorpUUID(context), context.getPackageName(), LocalUtils.getVersionCode(context)));
            }
        });
    }
    // endregion

    // region SendReportRunnable

    private static final class SendReportRunnable implements Runnable {
        /**
         * Holds what one upload needs, so the task can run on the worker thread without touching
         * controller state.
         */
        private final Context context;
        private final Report report;
        private final ReportUploader reportUploader;

        SendReportRunnable(Context context, Report report, ReportUploader reportUploader) {
            this.context = context;
            this.report = report;
            this.reportUploader = reportUploader;
        }

        public void run() {
            // Skipped when no connection can be tried; nothing here deletes the file, so it stays
            // for a later sendSessionReports or submitAllReports.
            if (CommonUtils.canTryConnection(this.context)) {
                Logger.d("CrashlyticsCore", "Attempting to send crash report at time of crash...");
                this.reportUploader.forceUpload(this.report);
            }

        }
    }
    // endregion

    private final class ReportUploaderHandlingExceptionCheck implements ReportUploader.HandlingExceptionCheck {
        /**
         * Adapter that lets ReportUploader read isHandlingException without a reference to the
         * controller's crash handler.
         */
        private ReportUploaderHandlingExceptionCheck() {
        }

        public boolean isHandlingException() {
            return CrashlyticsController.this.isHandlingException();
        }
    }

    /**
     * Exposes the controller's file listings to ReportUploader; both upload paths build their
     * uploader with this same provider.
     */
    private final class ReportUploaderFilesProvider implements ReportUploader.ReportFilesProvider {
        private ReportUploaderFilesProvider() {
        }

        public File[] getCompleteSessionFiles() {
            return CrashlyticsController.this.listCompleteSessionFiles();
        }

        public File[] getInvalidSessionFiles() {
            return CrashlyticsController.this.listFilesMatching(CrashlyticsController.this.getInvalidFilesDir(), new InvalidPartFileFilter());
        }

        public File getFilesDir() {
            return CrashlyticsController.this.getFilesDir();
        }
    }

    /**
     * Accepts finished files of all four kinds, each a 35-character prefix followed by its
     * extension. Example: 35 + 6 = 41 characters for a .crash file.
     */
    private static final FilenameFilter SESSION_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.length() == 35 + ".crash".length() && filename.endsWith(".crash")
                    || filename.length() == 35 + ".native".length() && filename.endsWith(".native")
                    || filename.length() == 35 + ".api".length() && filename.endsWith(".api")
                    || filename.length() == 35 + ".anr".length() && filename.endsWith("anr")
                    ;
        }
    };
    /**
     * Used only for capping: crash files exactly 41 characters long.
     */
    private static final FilenameFilter SESSION_CRASH_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.length() == 35 + ".crash".length() && filename.endsWith(".crash");
        }
    };
    /**
     * Native crash files exactly 35 + 7 = 42 characters long.
     */
    private static final FilenameFilter SESSION_NATIVE_CRASH_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.length() == 35 + ".native".length() && filename.endsWith(".native");
        }
    };
    /**
     * ANR files exactly 35 + 4 = 39 characters long, ending in .anr.
     */
    private static final FilenameFilter SESSION_ANR_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.length() == 35 + ".anr".length() && filename.endsWith(".anr");
        }
    };
    /**
     * API files exactly 35 + 4 = 39 characters long, ending in .api.
     */
    private static final FilenameFilter SESSION_API_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.length() == 35 + ".api".length() && filename.endsWith(".api");
        }
    };
    /**
     * Captures a 12-4-4-12 id, 35 characters in all with the dashes, followed by at least one more
     * character; retainSessions uses group 1 as the session id.
     */
    private static final Pattern SESSION_FILE_PATTERN = Pattern.compile("([\\d|A-Z|a-z]{12}\\-[\\d|A-Z|a-z]{4}\\-[\\d|A-Z|a-z]{4}\\-[\\d|A-Z|a-z]{12}).+");

    /**
     * False before enableExceptionHandling installs the handler; after that it defers to the
     * handler's own flag.
     */
    private boolean isHandlingException() {
        return this.crashHandler != null && this.crashHandler.isHandlingException();
    }

    /**
     * Returns null until doOpenSession has run.
     */
    private String getCurrentSessionId() {
        return sessionId;
    }

    private File[] listFilesMatching(FilenameFilter filter) {
        return this.listFilesMatching(getFilesDir(), filter);
    }

    private File[] listFilesMatching(File directory, FilenameFilter filter) {
        return this.ensureFileArrayNotNull(directory.listFiles(filter));
    }

    private File[] listFiles(File directory) {
        return this.ensureFileArrayNotNull(directory.listFiles());
    }

    /**
     * File.listFiles returns null when the directory is missing or unreadable; this turns that
     * into an empty array so callers can loop and sort without checks.
     */
    private File[] ensureFileArrayNotNull(File[] files) {
        return files == null ? new File[0] : files;
    }

    /**
     * Descending name order, the reverse of SMALLEST_FILE_NAME_FIRST.
     */
    static final Comparator<File> LARGEST_FILE_NAME_FIRST = new Comparator<File>() {
        public int compare(File file1, File file2) {
            return file2.getName().compareTo(file1.getName());
        }
    };
    /**
     * Ascending name order, used by every capFileCount call in trimSessionFiles.
     */
    static final Comparator<File> SMALLEST_FILE_NAME_FIRST = new Comparator<File>() {
        public int compare(File file1, File file2) {
            return file1.getName().compareTo(file2.getName());
        }
    };

    /**
     * Takes the first 35 characters, the length of the id that SESSION_FILE_PATTERN matches.
     */
    private static String getSessionIdFromSessionFile(File sessionFile) {
        return sessionFile.getName().substring(0, 35);
    }

    /**
     * Session, temp and API files are all written here, and the invalid-file directory sits
     * beneath it.
     */
    private File getFilesDir() {
        return this.fileStore.getFilesDir();
    }
}
