package com.qualefen.base.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a shell command line and collects its output.
 */
public final class ShellUtils {

    private ShellUtils() {
    }

    /**
     * The exit code and the output of a command; the output's lines are joined with "\n".
     */
    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Feeds the command to "sh" ("su" when isRoot) on its standard input. The shell inherits this
     * process's environment, PATH included. result is -1 when the shell cannot be run.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        Process process = null;
        try {
            process = new ProcessBuilder(isRoot ? "su" : "sh").start();
            final InputStream err = process.getErrorStream();
            final StringBuilder errorMsg = new StringBuilder();
            // stderr is drained beside stdout, so neither pipe can fill up and stall the shell.
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    errorMsg.append(readLines(err));
                }
            });
            errorReader.start();
            OutputStream stdin = process.getOutputStream();
            stdin.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            stdin.close();
            String successMsg = readLines(process.getInputStream());
            int result = process.waitFor();
            errorReader.join();
            return new CommandResult(result, successMsg, errorMsg.toString());
        } catch (IOException | InterruptedException e) {
            Logger.e("OrionBase", "Failed to run " + command, e);
            if (process != null) {
                process.destroy();
            }
            return new CommandResult(-1, null, e.toString());
        }
    }

    private static String readLines(InputStream stream) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        try {
            String line = reader.readLine();
            if (line != null) {
                sb.append(line);
                while ((line = reader.readLine()) != null) {
                    sb.append('\n').append(line);
                }
            }
        } catch (IOException e) {
            Logger.e("OrionBase", "Failed to read command output", e);
        } finally {
            CommonUtils.closeOrLog(reader, "Failed to close command output");
        }
        return sb.toString();
    }
}
