/*
 * Stores performance data as one file per call and uploads those files, with the file and network
 * work queued on a BackgroundWorker built over ExecutorUtils.buildSingleThreadExecutorService.
 * reportPerformanceData queues a task that writes the data to a "_temp" file and renames it to
 * ".performance"; when forced, the same task then sends reports. Sending caps the file count,
 * lists the files that match the ".performance" name filter, and queues one upload task per file
 * through a ReportUploader. The constructor also queues an upload of the app's activity class
 * list. A single instance is kept in a static field and handed out by Instance.
 */
package com.qualefen.base.performance;

import android.content.Context;

import com.qualefen.base.config.Constants;
import com.qualefen.base.hawk.common.OrionContext;
import com.qualefen.base.network.DefaultHttpRequestFactory;
import com.qualefen.base.network.HttpRequestFactory;
import com.qualefen.base.report.ActivityListRequest;
import com.qualefen.base.report.ActivityListSpiCall;
import com.qualefen.base.report.DefaultCreateReportSpiCall;
import com.qualefen.base.report.Report;
import com.qualefen.base.report.ReportUploader;
import com.qualefen.base.report.SessionReport;
import com.qualefen.base.util.ActivityUtils;
import com.qualefen.base.util.BackgroundWorker;
import com.qualefen.base.util.CLSUUID;
import com.qualefen.base.util.CommonUtils;
import com.qualefen.base.util.ExecutorUtils;
import com.qualefen.base.util.FileStore;
import com.qualefen.base.util.FileStoreImpl;
import com.qualefen.base.util.FileUtils;
import com.qualefen.base.util.LocalUtils;
import com.qualefen.base.util.Logger;
import com.qualefen.base.writer.PerformanceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

public class PerformanceController {

    public static final String ROOT_DIR = ".OrionPerformance";

    /**
     * This cap is passed to CommonUtils.capFileCount before each send, together with the
     * SMALLEST_FILE_NAME_FIRST order.
     */
    private final int MAX_SESSION_COUNT = 2000;

    /**
     * Holds the OrionContext wrapper, not the caller's context. The file store, the activity-list
     * task and every SendReportRunnable receive this wrapper.
     */
    private Context mContext;

    private final HttpRequestFactory httpRequestFactory;

    private final ReportUploader.HandlingExceptionCheck handlingExceptionCheck;
    private final ReportUploader.ReportFilesProvider reportFilesProvider;

    private final BackgroundWorker backgroundWorker;

    private final FileStore fileStore;

    /**
     * Declared volatile so that the double-checked locking in Instance publishes a fully
     * constructed object to other threads.
     */
    private static volatile PerformanceController singleton;

    /**
     * 过滤session相关文件。
     */
    private static final FilenameFilter SESSION_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // Accepts names exactly 50 characters long (38 + 12) that end in ".performance". Temp
            // files end in ".performance_temp", so they never match.
            return filename.length() == 38 + ".performance".length() && filename.endsWith(".performance");
        }
    };

    /**
     * Uses the same test as SESSION_FILE_FILTER, so trimming and sending look at the same set of
     * files.
     */
    private static final FilenameFilter SESSION_PERFORMANCE_FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.length() == 38 + ".performance".length() && filename.endsWith(".performance");
        }
    };

    /**
     * Only the first call's context is wrapped and kept. The context passed on any later call is
     * ignored.
     */
    public static PerformanceController Instance(Context context) {
        if (singleton == null) {
            synchronized (PerformanceController.class) {
                if (singleton == null) {
                    singleton = new PerformanceController(context);
                }
            }
        }
        return singleton;
    }

    private PerformanceController(Context context) {
        // getIdentifier and getPath read only constants, so they can run before any field is set.
        mContext = new OrionContext(context, getIdentifier(), getPath());
        final ExecutorService performanceHandlerExecutor = ExecutorUtils.buildSingleThreadExecutorService();
        backgroundWorker = new BackgroundWorker(performanceHandlerExecutor);

        httpRequestFactory = new DefaultHttpRequestFactory();

        this.handlingExceptionCheck = new ReportUploaderHandlingExceptionCheck();

        this.reportFilesProvider = new ReportUploaderFilesProvider();

        this.fileStore = new FileStoreImpl(mContext, getPath());

        // Queues the activity-list upload on the worker as soon as the instance is built.
        updateActivityList();
    }

    /**
     * Each call returns a fresh CLSUUID string, so every write goes to its own file and no session
     * is shared between calls.
     */
    private String getCurrentSessionId() {
        return new CLSUUID().toString();
    }

    /**
     * Returns at once. The write and, when forceReport is true, the send then run later inside a
     * single worker task, write first.
     */
    public void reportPerformanceData(String performanceData, int type, boolean forceReport) {
        backgroundWorker.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                writePerformanceData(performanceData, type);

                if (forceReport) {
                    sendPerformanceReports();
                }
                return null;
            }
        });
    }
    /**
     * 写入会话内容
     */
    private void writePerformanceData(final String performanceData, final int type) {
        try {
            final String currentSessionId = getCurrentSessionId();
            if (currentSessionId == null) {
                Logger.e("Report", "Tried to write a performance data while no session was open.", null);
                return;
            }

            final String tempExtension = ".performance_temp";

            // Data is written to a temp name first, so a half-written file never matches the
            // session filters and is never listed for upload.
            writeFile(currentSessionId, type, tempExtension, new FileOutputStreamWriteAction() {
                @Override
                public void writeTo(FileOutputStream fos) throws Exception {
                    (new PerformanceWriter(currentSessionId, performanceData, type)).write(fos);
                }
            });
            File tempFile = new File(getFilesDir(), getFileName(currentSessionId, type, tempExtension));
            File performanceFile = new File(getFilesDir(), getFileName(currentSessionId, type,".performance"));
            // A failed rename is only logged. The temp file then stays in the files directory,
            // where the session filters ignore it.
            boolean renamed = FileUtils.renameTempFile(tempFile, performanceFile);
            Logger.d("rename temp file is " + renamed);
        } catch (Exception e) {
            // Failures are logged and swallowed, so the write task carries on and a forced send
            // still runs after a failed write.
            Logger.e("Report", "An error occurred in the fatal exception logger", e);
        }
    }

    /**
     * Writes a file by creating a new output stream and passing it to an action.
     * The output stream is guaranteed to be closed appropriately.
     */
    private void writeFile(String sessionId, int type, String extension, FileOutputStreamWriteAction writeAction)
            throws Exception {
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(
                    new File(getFilesDir(), getFileName(sessionId, type,extension)));
            writeAction.writeTo(fileOutputStream);
        } finally {
            CommonUtils.closeOrLog(fileOutputStream, "Failed to close " + extension + " file.");
        }
    }

    /**
     * Builds sessionId + "_" + type + "_" + extension, e.g. type 3 gives
     * "<id>_3_.performance". To pass the length filter, "<id>_3_" must be 38 characters. A type
     * with two digits needs an id one character shorter.
     */
    private String getFileName(final String sessionId, int type, final String extension) {
        return sessionId + "_" + type + "_" + extension;
    }

    /**
     * Writes content to a file output stream.
     */
    private interface FileOutputStreamWriteAction {
        void writeTo(FileOutputStream fos) throws Exception;
    }

    /**
     * Gives ReportUploader the same complete-file list and files directory the controller uses.
     * Invalid files are looked for by their "_temp" suffix in the invalidClsFiles subdirectory.
     */
    private final class ReportUploaderFilesProvider implements ReportUploader.ReportFilesProvider {
        public ReportUploaderFilesProvider() {
        }

        @Override
        public File[] getCompleteSessionFiles() {
            return listCompleteSessionFiles();
        }

        @Override
        public File getFilesDir() {
            return PerformanceController.this.getFilesDir();
        }

        @Override
        public File[] getInvalidSessionFiles() {
            return listFilesMatching(getInvalidFilesDir(), new InvalidPartFileFilter());
        }
    }

    private final class ReportUploaderHandlingExceptionCheck implements ReportUploader.HandlingExceptionCheck {
        public ReportUploaderHandlingExceptionCheck() {
        }

        @Override
        public boolean isHandlingException() {
            return PerformanceController.this.isHandlingException();
        }
    }

    /**
     * Trimming and listing run on the caller's thread; only the uploads are queued. When this is
     * called from the write task, the uploads queue behind that task.
     */
    public void sendPerformanceReports() {
        trimSessionFiles();
        // The URL is read on each call, so the SPI call and the uploader are rebuilt every time
        // and shared by all reports of that run.
        String reportURL = Constants.getJavaReportsUrl();
        final DefaultCreateReportSpiCall call = new DefaultCreateReportSpiCall(reportURL, httpRequestFactory);
        final ReportUploader reportUploader = new ReportUploader(call, reportFilesProvider, handlingExceptionCheck);

        final File[] completeSessionFiles = listCompleteSessionFiles();
        // Each file becomes its own task. When there are no files, the list is an empty array and
        // nothing is queued.
        for (File finishedSessionFile : completeSessionFiles) {
            final Report report = new SessionReport(finishedSessionFile);
            backgroundWorker.submit(new SendReportRunnable(mContext, report, reportUploader));
        }
    }

    public void updateActivityList(){
        // The SPI call object is built on the caller's thread, while gathering the activities and
        // posting them happen on the worker.
        final ActivityListSpiCall activityListSpiCall = new ActivityListSpiCall(Constants.getActivityListUpload(), httpRequestFactory);
        final Context context = mContext;
        backgroundWorker.submit(new Runnable() {
            @Override
            public void run() {
                List<String> activityList = ActivityUtils.getActivityList(context);
                // A null or empty activity list sends nothing.
                if(activityList == null || activityList.size() == 0){
                    return;
                }
                JSONArray activityClasses = toJsonArray(activityList);
                Logger.d("activityClassed : " + activityClasses);
                activityListSpiCall.invoke(new ActivityListRequest(LocalUtils.getCorpUUID(context), context.getPackageName(), LocalUtils.getVersionCode(context), activityClasses));
            }
        });
    }

    /**
     * Keeps the list's order, so the first activity in the list is the first element of the array.
     */
    private JSONArray toJsonArray(List<String> list){
        JSONArray jsonArray = new JSONArray();
        for(String str : list){
            jsonArray.put(str);
        }
        return jsonArray;
    }

    private void trimSessionFiles() {
        CommonUtils.capFileCount(getFilesDir(), SESSION_PERFORMANCE_FILE_FILTER, MAX_SESSION_COUNT,
                SMALLEST_FILE_NAME_FIRST);
    }

    /**
     * Compares plain file names with String.compareTo. For example, "a1_3_.performance" sorts
     * before "b0_3_.performance" whatever the files' ages.
     */
    static final Comparator<File> SMALLEST_FILE_NAME_FIRST = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            return file1.getName().compareTo(file2.getName());
        }
    };

    /**
     * With '/' as the separator, this is ".OrionPerformance/" followed by the identifier. Both the
     * OrionContext and the FileStoreImpl receive this path.
     */
    public String getPath() {
        return PerformanceController.ROOT_DIR + File.separator + getIdentifier();
    }

    public String getIdentifier() {
        return "com.cmcm.orionbase.performance-core";
    }


    private static final class SendReportRunnable implements Runnable {
        private final Context context;
        private final Report report;
        private final ReportUploader reportUploader;

        SendReportRunnable(Context context, Report report, ReportUploader reportUploader) {
            this.context = context;
            this.report = report;
            this.reportUploader = reportUploader;
        }

        @Override
        public void run() {
            // When no connection can be tried, the report is skipped for this run. Its file is not
            // touched here, so a later send lists it again.
            if (CommonUtils.canTryConnection(context)) {
                Logger.d("Attempting to send crash report at time of crash...");
                reportUploader.forceUpload(report);
            }
        }
    }

    /**
     * Matches partially written files (ending in _temp).
     */
    static class InvalidPartFileFilter implements FilenameFilter {
        @Override
        public boolean accept(final File dir, final String filename) {
            // Matches any name that ends in "_temp", for example "x_3_.performance_temp".
            return filename.endsWith("_temp");
        }
    }

    private File[] listFilesMatching(File directory, FilenameFilter filter) {
        // listFiles returns null when the directory is missing or cannot be read. That null
        // becomes an empty array, so callers can loop without a null check.
        return ensureFileArrayNotNull(directory.listFiles(filter));
    }


    private File[] ensureFileArrayNotNull(File[] files) {
        return (files == null ? new File[]{} : files);
    }

    /**
     * 获取完成的文件列表
     */
    private File[] listCompleteSessionFiles() {
        // Files come in whatever order listFiles returns, and the platform does not specify that
        // order.
        final List<File> completeSessionFiles = new LinkedList<File>();
        Collections.addAll(completeSessionFiles, listFilesMatching(getFilesDir(), SESSION_FILE_FILTER));
        return completeSessionFiles.toArray(new File[completeSessionFiles.size()]);
    }

    private File getFilesDir() {
        return fileStore.getFilesDir();
    }

    private File getInvalidFilesDir() {
        // A subdirectory of the files directory, used only to find invalid files for the uploader.
        return new File(getFilesDir(), "invalidClsFiles");
    }

    private boolean isHandlingException() {
        // Returns a constant false, so ReportUploader is always told that no exception is being
        // handled.
        return false;
    }
}
