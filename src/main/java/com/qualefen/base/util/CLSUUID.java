package com.qualefen.base.util;

import android.os.Process;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A 35-character session id shaped 12-4-4-12 in lower-case hex: the creation time in ms, a
 * per-process counter, bits of the process id and random bits. Ids sort by creation time.
 */
public class CLSUUID {

    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;

    public CLSUUID() {
        id = String.format(Locale.US, "%012x-%04x-%04x-%012x",
                System.currentTimeMillis() & 0xffffffffffffL,
                COUNTER.getAndIncrement() & 0xffff,
                Process.myPid() & 0xffff,
                RANDOM.nextLong() & 0xffffffffffffL);
    }

    @Override
    public String toString() {
        return id;
    }
}
