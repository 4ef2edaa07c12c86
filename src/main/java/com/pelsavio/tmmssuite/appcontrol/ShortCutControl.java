/*
 * Builds an intent for a web address or an installed package and asks the launcher to pin a
 * shortcut to it. On API 26 and later it goes through ShortcutManager, and before that through the
 * launcher's install-shortcut broadcast.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Puts a shortcut on the home screen.
 */
public class ShortCutControl {
    private static final String TAG = LogTagUtil.getTag(ShortCutControl.class);

    /**
     * The shortcut shows label and the icon (the app's icon when null) and opens target: a web address,
     * or the package of that name.
     */
    public static void createShortcut(Context context, Bitmap icon, String label, String target) {
        Intent open;
        if (target.contains("://")) {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        } else {
            open = context.getPackageManager().getLaunchIntentForPackage(target);
        }
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity, and then no shortcut is made.
        if (open == null) {
            Log.w(TAG, "nothing to open for " + target);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            Icon shortcutIcon = icon != null ? Icon.createWithBitmap(icon)
                    : Icon.createWithResource(context, context.getApplicationInfo().icon);
            // The target doubles as the shortcut id, so pinning the same target again reuses that
            // id.
            ShortcutInfo info = new ShortcutInfo.Builder(context, target).setShortLabel(label)
                    .setIcon(shortcutIcon).setIntent(open).build();
            // This is only a request: the launcher may ask the user or refuse, and no callback is
            // passed to learn the outcome.
            manager.requestPinShortcut(info, null);
        } else {
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
            if (icon != null) {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            } else {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
            }
            context.sendBroadcast(install);
        }
    }
}
