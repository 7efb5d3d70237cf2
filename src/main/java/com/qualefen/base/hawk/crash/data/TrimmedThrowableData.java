/*
 * Snapshots a throwable's class name, localized message and trimmed stack trace, and does the same
 * for its whole cause chain.
 */
package com.qualefen.base.hawk.crash.data;

public class TrimmedThrowableData {
    public final StackTraceElement[] stacktrace;
    public final TrimmedThrowableData cause;
    public final String className;
    public final String localizedMessage;
    public final Throwable throwable;

    public TrimmedThrowableData(Throwable t, StackTraceTrimmingStrategy stackTraceTrimmingStrategy) {
        this.throwable = t;
        localizedMessage = t.getLocalizedMessage();
        className = t.getClass().getName();

        stacktrace =  stackTraceTrimmingStrategy.getTrimmedStackTrace(t.getStackTrace());

        final Throwable cause = t.getCause();

        // Recursion stops at the first cause that is null, and every level uses the same strategy.
        this.cause = cause != null ? new TrimmedThrowableData(cause, stackTraceTrimmingStrategy) : null;
    }
}
