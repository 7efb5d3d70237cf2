package com.qualefen.base.hawk.crash.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collapses a run of a repeated sequence of frames, as deep recursion leaves, to at most
 * maxRepetitions repetitions. Frames outside such runs are kept as they are.
 */
public class RemoveRepeatsStrategy implements StackTraceTrimmingStrategy {
    private final int maxRepetitions;

    public RemoveRepeatsStrategy(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    @Override
    public StackTraceElement[] getTrimmedStackTrace(StackTraceElement[] stackTrace) {
        List<StackTraceElement> trimmed = new ArrayList<>(stackTrace.length);
        int i = 0;
        while (i < stackTrace.length) {
            // Of the sequences repeated right from frame i, the one whose run covers most frames.
            int bestLength = 0;
            int bestCount = 0;
            for (int length = 1; i + 2 * length <= stackTrace.length; length++) {
                if (!stackTrace[i + length].equals(stackTrace[i])) {
                    continue;
                }
                int count = 1;
                while (i + (count + 1) * length <= stackTrace.length
                        && sameFrames(stackTrace, i, i + count * length, length)) {
                    count++;
                }
                if (count > 1 && count * length > bestCount * bestLength) {
                    bestLength = length;
                    bestCount = count;
                }
            }
            if (bestCount == 0) {
                trimmed.add(stackTrace[i++]);
                continue;
            }
            for (int r = 0; r < Math.min(bestCount, maxRepetitions); r++) {
                trimmed.addAll(Arrays.asList(stackTrace).subList(i, i + bestLength));
            }
            i += bestCount * bestLength;
        }
        return trimmed.toArray(new StackTraceElement[0]);
    }

    private static boolean sameFrames(StackTraceElement[] frames, int first, int second, int length) {
        for (int k = 0; k < length; k++) {
            if (!frames[first + k].equals(frames[second + k])) {
                return false;
            }
        }
        return true;
    }
}
