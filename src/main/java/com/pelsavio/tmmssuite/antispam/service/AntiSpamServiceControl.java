package com.pelsavio.tmmssuite.antispam.service;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.db.BlockHistoryDatabase;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Starts anti-spam: the block history store, then the call and text filter.
 */
public class AntiSpamServiceControl {

    private static final String LOG_TAG = LogTagUtil.getTag(AntiSpamServiceControl.class);

    /** Creates the block history store, so the filter and the history screens share it. */
    public static void init(Context context) {
        new BlockHistoryDatabase(context).getWritableDatabase().close();
    }

    public static void start(Context context) {
        Log.d(LOG_TAG, "start anti-spam");
        ContactFilterService.start(context);
    }
}
