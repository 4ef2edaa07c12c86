package com.pelsavio.tmmssuite.util;

import android.util.Log;

/**
 * Traces the app's start-up steps, before any Context exists, in the log.
 */
public class TraceLogger {
    private static final String LOG_TAG = LogTagUtil.getTag(TraceLogger.class);
    private static final TraceLogger INSTANCE = new TraceLogger();

    public static TraceLogger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(LOG_TAG, message);
    }
}
