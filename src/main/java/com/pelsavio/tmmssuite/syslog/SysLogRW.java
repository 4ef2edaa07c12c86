/*
 * Appends text lines to sys_log.txt in the app's files directory and reads them back, keeping at
 * most one older file, sys_log.txt.1. Before each write, a file past MAX_SIZE is renamed to the .1
 * name, replacing the previous one. write and read are synchronized on the instance, which does
 * not coordinate two SysLogRW objects on the same file.
 */
package com.pelsavio.tmmssuite.syslog;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The system log, files/sys_log.txt: appends lines and reads them back. A full log is moved to
 * sys_log.txt.1 (the log collection takes both).
 */
public class SysLogRW implements SysLogWriter {
    private static final String LOG_TAG = LogTagUtil.getTag(SysLogRW.class);
    /**
     * 64 KB; it is checked before appending, so a file can exceed it by the last line written.
     */
    static final long MAX_SIZE = 64 * 1024;
    private final File file;

    public SysLogRW(Context context) {
        file = new File(context.getFilesDir(), "sys_log.txt");
    }

    @Override
    public synchronized void write(String line) {
        try {
            // A 65600-byte log moves to .1 and the line starts a fresh file; at exactly 65536
            // bytes it stays.
            if (file.length() > MAX_SIZE) {
                File rotated = new File(file.getPath() + ".1");
                // renameTo onto an existing file is not guaranteed to succeed, so the old .1 is
                // deleted first.
                rotated.delete();
                file.renameTo(rotated);
            }
            // Append mode adds to the end; the writer is closed after every line.
            Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                out.write(line + "\n");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged; that line is lost.
            Log.e(LOG_TAG, "Cannot write the system log: " + e);
        }
    }

    /** The lines of the log, the oldest first (the moved-away part before the current one). */
    public synchronized List<String> read() {
        List<String> lines = new ArrayList<String>();
        // The .1 file is read first, since it holds the older lines.
        readLines(new File(file.getPath() + ".1"), lines);
        readLines(file, lines);
        return lines;
    }

    private static void readLines(File from, List<String> lines) {
        if (!from.isFile()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(from), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // Blank and whitespace-only lines are skipped.
                    if (line.trim().length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot read the system log: " + e);
        }
    }
}
