package com.qualefen.base.report;

import com.qualefen.base.util.Logger;

import java.io.File;

/**
 * Uploads report files through a CreateReportSpiCall. A report's files are removed only once the
 * server took it, so one that could not be sent stays for the next try.
 */
public class ReportUploader {
    private final CreateReportSpiCall createReportCall;
    private final ReportFilesProvider filesProvider;
    private final HandlingExceptionCheck handlingExceptionCheck;

    public ReportUploader(CreateReportSpiCall createReportCall,
                          ReportFilesProvider filesProvider,
                          HandlingExceptionCheck handlingExceptionCheck) {
        this.createReportCall = createReportCall;
        this.filesProvider = filesProvider;
        this.handlingExceptionCheck = handlingExceptionCheck;
    }

    /**
     * The files the uploader reads: complete ones are sent, invalid (temp) ones never are.
     */
    public interface ReportFilesProvider {
        File[] getCompleteSessionFiles();

        File[] getInvalidSessionFiles();

        File getFilesDir();
    }

    public interface HandlingExceptionCheck {
        boolean isHandlingException();
    }

    /**
     * On a new daemon thread, waits the delay and then sends each complete session file; it stops
     * while an exception is being handled, since that path sends the files itself.
     */
    public void uploadReports(final float delaySeconds) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep((long) (delaySeconds * 1000));
                } catch (InterruptedException e) {
                    return;
                }
                for (File file : filesProvider.getCompleteSessionFiles()) {
                    if (handlingExceptionCheck.isHandlingException()) {
                        Logger.d("CrashlyticsCore", "An exception is being handled; uploads stop");
                        return;
                    }
                    forceUpload(file.getName().endsWith(".anr")
                            ? new ANRReport(filesProvider.getFilesDir(), file)
                            : new SessionReport(file));
                }
            }
        }, "report-uploader");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends the report and removes its files when that succeeded.
     */
    public boolean forceUpload(Report report) {
        boolean sent = createReportCall.invoke(report);
        Logger.d("CrashlyticsCore", "Report " + report.getFileName() + (sent ? " sent" : " not sent"));
        if (sent) {
            report.remove();
        }
        return sent;
    }
}
