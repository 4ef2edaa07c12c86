package com.pelsavio.tmmssuite.util;

import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Helpers about the app's own process and its place on the device.
 */
public class AppUtils {
    private static final String LOG_TAG = LogTagUtil.getTag(AppUtils.class);
    /** Uids of one Android user span this range; user 0 is the device owner's user. */
    private static final int PER_USER_RANGE = 100000;

    /**
     * The main process is named after the package; the app's other processes carry a ":name"
     * suffix.
     */
    public static boolean isMainProcess() {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else {
            FileInputStream in = null;
            try {
                in = new FileInputStream("/proc/self/cmdline");
                byte[] buffer = new byte[256];
                int len = in.read(buffer);
                int end = 0;
                while (end < len && buffer[end] != 0) {
                    end++;
                }
                name = new String(buffer, 0, end, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return name != null && name.length() > 0 && !name.contains(":");
    }

    /** The agent runs only in the device owner's user (user 0), not in secondary users or profiles. */
    public static boolean isSupportedUserMode() {
        return Process.myUid() / PER_USER_RANGE == 0;
    }

    /**
     * Another device management agent is a user-installed app, other than this one, with a
     * device administrator receiver.
     */
    public static boolean isAnotherMdmAgentInstalled(PackageManager pm, Context context) {
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED), 0);
        if (receivers == null) {
            return false;
        }
        for (ResolveInfo info : receivers) {
            ActivityInfo receiver = info.activityInfo;
            if (receiver == null || context.getPackageName().equals(receiver.packageName)
                    || !Manifest.permission.BIND_DEVICE_ADMIN.equals(receiver.permission)) {
                continue;
            }
            if (receiver.applicationInfo != null
                    && (receiver.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the system installer for a downloaded APK; from API 24 on the file is handed over through
     * GenericFileProvider.
     */
    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(context, "com.pelsavio.tmmssuite.util.GenericFileProvider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "cannot share " + apk + ": " + e);
            return;
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
