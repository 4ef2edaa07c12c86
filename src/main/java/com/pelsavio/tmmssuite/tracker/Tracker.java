/*
 * Writes each usage event as one info-level log line under this class's tag. The constants name
 * the categories, actions and labels that callers pass in. trackEvent only logs: nothing is stored
 * or sent elsewhere, and the context argument is not read.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Records usage events (category, action, label, value) in the log.
 */
public class Tracker {
    private static final String LOG_TAG = LogTagUtil.getTag(Tracker.class);

    public static final String CATEGORY_LAUNCH = "Launch";
    public static final String EVENT_CATEGORY = "Event";

    public static final String ACTION_LAUNCHER = "Launcher";
    public static final String ACTION_NOTIFICATION = "Notification";

    public static final String LABEL_RT_SCAN = "RealTimeScan";
    public static final String LABEL_CALL_BLOCKED = "CallBlocked";
    public static final String LABEL_TEXT_BLOCKED = "TextBlocked";
    public static final String LABEL_EXPIRED_ALERT = "ExpiredAlert";
    public static final String LABEL_UPDATE = "Update";
    public static final String LABEL_ONGOING_NOTIFICATION = "OngoingNotification";
    public static final String LABEL_MANUAL_SCAN = "ManualScan";

    /** The label may be null. */
    public static void trackEvent(Context context, String category, String action, String label, int value) {
        // String concatenation turns a null label into the text "null", so a missing label still
        // produces a full line in the form "event: category, action, null, value".
        Log.i(LOG_TAG, "event: " + category + ", " + action + ", " + label + ", " + value);
    }
}
