package com.pelsavio.tmmssuite.enterprise.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a shell (for example "sh" or "su") and has it execute one command read from its input.
 */
public class ShellCommandRunner {

    public static class CommandResult {
        /** Standard output without trailing line breaks. */
        public String output;
        public String error;
        public int exitCode = -1;

        public boolean isSuccess() {
            return exitCode == 0;
        }

        public boolean isFailed() {
            return exitCode != 0;
        }

        /** The shell ran but refused the command, as su does when root is not granted. */
        public boolean isDenied() {
            return exitCode == 1 && error != null && error.toLowerCase().contains("denied");
        }

        @Override
        public String toString() {
            return "exit=" + exitCode + ", output=" + output + ", error=" + error;
        }
    }

    public CommandResult execute(String shell, String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(shell).start();
        OutputStream stdin = process.getOutputStream();
        stdin.write((command + "\nexit\n").getBytes());
        stdin.close();
        CommandResult result = new CommandResult();
        result.output = read(process.getInputStream());
        result.error = read(process.getErrorStream());
        result.exitCode = process.waitFor();
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toString().replaceAll("[\r\n]+$", "");
    }
}
