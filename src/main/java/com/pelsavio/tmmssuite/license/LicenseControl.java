package com.pelsavio.tmmssuite.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the trial state, install time and activation code in "LICENSE_SHARED", and a copy of the
 * install time and activation code on external storage, so a reinstall keeps the trial's start.
 */
public class LicenseControl {

    private static final String LOG_TAG = LogTagUtil.getTag(LicenseControl.class);
    private static final String SHARED_NAME = "LICENSE_SHARED";
    private static final String BACKUP_FILE = ".tmmssuite/license_backup";

    private String installTime = null;
    private String activationCode = null;

    /** "TRUE", "FALSE", or "N/A" while no state has been stored. */
    public String getTrialState(Context ctx) {
        return ctx.getSharedPreferences(SHARED_NAME, 0).getString("KEY_TRIAL_STATE", "N/A");
    }

    public void setTrialState(Context ctx, String state) {
        putString(ctx, "KEY_TRIAL_STATE", state);
    }

    /** "yyyy.MM.dd", or null while none is stored. */
    public String getInstallTime(Context ctx) {
        return ctx.getSharedPreferences(SHARED_NAME, 0).getString("KEY_INSTALL_TIME", null);
    }

    public void setInstallTime(Context ctx, String time) {
        installTime = time;
        putString(ctx, "KEY_INSTALL_TIME", time);
    }

    public void setActivationCode(Context ctx, String code) {
        activationCode = code;
        putString(ctx, "KEY_ACTIVATION_CODE", code);
    }

    /** The install time backed up on external storage, or null. */
    public String getSdcardInstallTime() {
        return readBackup().getProperty("InstallTime");
    }

    /** Writes the install time and activation code set in this process over the backup's values. */
    public void backupToSdcard() {
        Properties backup = readBackup();
        if (installTime != null) {
            backup.setProperty("InstallTime", installTime);
        }
        if (activationCode != null) {
            backup.setProperty("ActivationCode", activationCode);
        }
        File file = new File(Environment.getExternalStorageDirectory(), BACKUP_FILE);
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            backup.store(out, null);
        } catch (IOException e) {
            Log.d(LOG_TAG, "backupToSdcard failed: " + e);
        } finally {
            close(out);
        }
    }

    private Properties readBackup() {
        Properties backup = new Properties();
        File file = new File(Environment.getExternalStorageDirectory(), BACKUP_FILE);
        if (!file.exists()) {
            return backup;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            backup.load(in);
        } catch (IOException e) {
            Log.d(LOG_TAG, "read sdcard backup failed: " + e);
        } finally {
            close(in);
        }
        return backup;
    }

    private void putString(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(SHARED_NAME, 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
