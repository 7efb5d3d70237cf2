package com.qualefen.base.report;

/**
 * Sends ANR reports through the ANR call and all others through the Java call.
 */
public class CompositeCreateReportSpiCall implements CreateReportSpiCall {
    private final CreateReportSpiCall javaReportSpiCall;
    private final CreateReportSpiCall anrReportSpiCall;

    public CompositeCreateReportSpiCall(CreateReportSpiCall javaReportSpiCall, CreateReportSpiCall anrReportSpiCall) {
        this.javaReportSpiCall = javaReportSpiCall;
        this.anrReportSpiCall = anrReportSpiCall;
    }

    @Override
    public boolean invoke(Report report) {
        if (report.getType() == Report.Type.ANR) {
            return anrReportSpiCall.invoke(report);
        }
        return javaReportSpiCall.invoke(report);
    }
}
