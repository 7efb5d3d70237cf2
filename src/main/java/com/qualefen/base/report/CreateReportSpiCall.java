package com.qualefen.base.report;

/**
 * Sends one report; true when the server took it.
 */
public interface CreateReportSpiCall {
    boolean invoke(Report report);
}
