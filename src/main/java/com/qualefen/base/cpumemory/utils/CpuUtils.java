package com.qualefen.base.cpumemory.utils;

import com.qualefen.base.util.CommonUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU usage of a process, read from /proc.
 */
public final class CpuUtils {

    /**
     * How long the usage is measured, in ms.
     */
    private static final long SAMPLE_MS = 100;

    private CpuUtils() {
    }

    /**
     * The share, in percent, of the machine's whole CPU time (all cores) that the process used
     * over about 100 ms; -1 when /proc cannot be read.
     */
    public static double getProcessCpuUsage(int pid) {
        try {
            long total1 = readTotalTime();
            long process1 = readProcessTime(pid);
            Thread.sleep(SAMPLE_MS);
            long total2 = readTotalTime();
            long process2 = readProcessTime(pid);
            long total = total2 - total1;
            if (total <= 0) {
                return 0;
            }
            return 100.0 * (process2 - process1) / total;
        } catch (IOException | RuntimeException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Sum of the first line of /proc/stat: user, nice, system, idle, iowait, irq, softirq and
     * steal ticks (guest time is already counted in user).
     */
    private static long readTotalTime() throws IOException {
        String[] fields = readFirstLine("/proc/stat").trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < fields.length && i <= 8; i++) {
            total += Long.parseLong(fields[i]);
        }
        return total;
    }

    /**
     * utime + stime of /proc/pid/stat. The name in parentheses may hold spaces, so fields are
     * counted from the last ')': state is then the first, utime the 12th and stime the 13th.
     */
    private static long readProcessTime(int pid) throws IOException {
        String line = readFirstLine("/proc/" + pid + "/stat");
        String[] fields = line.substring(line.lastIndexOf(')') + 2).split("\\s+");
        return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
    }

    private static String readFirstLine(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line = reader.readLine();
            if (line == null) {
                throw new IOException("Empty " + path);
            }
            return line;
        } finally {
            CommonUtils.closeOrLog(reader, "Failed to close " + path);
        }
    }
}
