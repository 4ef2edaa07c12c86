package com.pelsavio.tmmssuite.util;

import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;

import java.io.File;

/**
 * Prepares what the virus-scan engine needs on disk before it loads or replaces its pattern.
 */
public class PrepareVSAPI {
    private static final String LOG_TAG = LogTagUtil.getTag(PrepareVSAPI.class);

    /** Creates the pattern folder (GlobalConfig's pattern path) if missing; null when it cannot. */
    public static File preparePatternFolder() {
        String path = GlobalConfig.getPatternPath();
        if (path == null) {
            Log.e(LOG_TAG, "No pattern path configured");
            return null;
        }
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(LOG_TAG, "Cannot create the pattern folder " + path);
            return null;
        }
        return folder;
    }
}
