package com.qualefen.base.hawk.crash.data;

/**
 * Applies the given strategies in turn while the trace is longer than the maximum; if it still
 * is, keeps its first and last halves and drops the middle.
 */
public class MiddleOutFallbackStrategy implements StackTraceTrimmingStrategy {
    private final int maximumStackSize;
    private final StackTraceTrimmingStrategy[] trimmingStrategies;

    public MiddleOutFallbackStrategy(int maximumStackSize, StackTraceTrimmingStrategy... strategies) {
        this.maximumStackSize = maximumStackSize;
        this.trimmingStrategies = strategies;
    }

    @Override
    public StackTraceElement[] getTrimmedStackTrace(StackTraceElement[] stackTrace) {
        StackTraceElement[] trimmed = stackTrace;
        for (StackTraceTrimmingStrategy strategy : trimmingStrategies) {
            if (trimmed.length <= maximumStackSize) {
                return trimmed;
            }
            trimmed = strategy.getTrimmedStackTrace(trimmed);
        }
        return trimmed.length <= maximumStackSize ? trimmed : middleOut(trimmed);
    }

    /**
     * With a maximum of 5, frames 0-1 and the last 3 are kept.
     */
    private StackTraceElement[] middleOut(StackTraceElement[] stackTrace) {
        int head = maximumStackSize / 2;
        int tail = maximumStackSize - head;
        StackTraceElement[] trimmed = new StackTraceElement[maximumStackSize];
        System.arraycopy(stackTrace, 0, trimmed, 0, head);
        System.arraycopy(stackTrace, stackTrace.length - tail, trimmed, head, tail);
        return trimmed;
    }
}
