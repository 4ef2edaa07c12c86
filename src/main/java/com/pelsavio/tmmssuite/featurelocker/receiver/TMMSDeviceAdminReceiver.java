/*
 * Android device-admin receiver that turns admin lifecycle callbacks into app broadcasts which
 * only holders of the mdm receiver permission can receive. A disable request announces an
 * uninstall lock and returns warning text. Disabling announces deactivation unless an upgrade is
 * under way. Enabling announces activation, and password expiry is passed to GlobalConfig. Two
 * public static flags, shared across the process, steer onDisabled and are cleared once used.
 */
package com.pelsavio.tmmssuite.featurelocker.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

public class TMMSDeviceAdminReceiver extends DeviceAdminReceiver {
    /**
     * When true, the next onDisabled sends nothing and only resets this flag.
     */
    public static boolean upgrading = false;
    /**
     * Forces the deactivation broadcast even in security-only mode, and is reset after sending.
     */
    public static boolean uninstalling = false;
    private static final String LOG_TAG = LogTagUtil.getTag(TMMSDeviceAdminReceiver.class);

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        Log.d(LOG_TAG, "try to disable admin");
        Log.d(LOG_TAG, "try to disable admin, uninstall protection will be check!");
        Intent broadcast = new Intent("com.pelsavio.tmmssuite.UNINSTALL_LOCK");
        // Only receivers whose filter includes this package-name category will match the
        // broadcast.
        broadcast.addCategory(context.getPackageName());
        broadcast.putExtra("uninstall", true);
        context.sendBroadcast(broadcast, "com.pelsavio.tmmssuite.mdm.permission.RECEIVER");
        // The system shows this text in the confirmation dialog before deactivating.
        return context.getString(R.string.deactivate_admin_warning_ent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.d(LOG_TAG, "Device admin disabled. Is from upgrade: " + upgrading);
        if (!upgrading) {
            Log.d(LOG_TAG, "send admin deactive broadcast");
            // For example, security-only mode without uninstalling sends no broadcast and leaves
            // the flag untouched.
            if (uninstalling || !Utils.isSecurityOnly(context)) {
                Log.d(LOG_TAG, "send admin deactive broadcast when uninstall and security mode and enable admin.");
                Intent broadcast = new Intent();
                broadcast.setAction("com.pelsavio.tmmssuite.ADMIN_DEACTIVE");
                context.sendBroadcast(broadcast, "com.pelsavio.tmmssuite.mdm.permission.RECEIVER");
                uninstalling = false;
            }
        } else {
            // Deactivation caused by an upgrade: only reset the flag
            upgrading = false;
        }
        super.onDisabled(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d(LOG_TAG, "device admin enabled");
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelsavio.tmmssuite.ADMIN_ACTIVE");
        context.sendBroadcast(broadcast, "com.pelsavio.tmmssuite.mdm.permission.RECEIVER");
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        Log.d(LOG_TAG, "device Password Expired");
        GlobalConfig.getInstance().handlePasswordExpiring();
    }
}
