package com.pelsavio.tmmssuite.syslog;

import android.content.Context;

import com.pelsavio.tmmssuite.mdm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds system log lines: "yyyy-MM-dd HH:mm:ss  text".
 */
public class SysLogHelper {

    public enum LogType {
        /** Result of a pattern update the user started: 0 finished, 1 failure, 2 cancelled. */
        MANUAL_UPDATE_RESULT,
        /** Result of a scheduled pattern update, the same results. */
        SCHEDULED_UPDATE_RESULT
    }

    public static String buildLog(LogType type, int result, Context context) {
        int array = type == LogType.MANUAL_UPDATE_RESULT ? R.array.syslog_manual_update : R.array.syslog_scheduled_update;
        String text = context.getResources().getStringArray(array)[result];
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "  " + text;
    }
}
