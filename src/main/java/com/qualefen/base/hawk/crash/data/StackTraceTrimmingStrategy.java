/*
 * Defines how a stack trace array is shortened before it is reported.
 */
package com.qualefen.base.hawk.crash.data;

public interface StackTraceTrimmingStrategy {
    public StackTraceElement[] getTrimmedStackTrace(StackTraceElement[] stackTrace);
}
