package com.pelsavio.tmmssuite.enterprise.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Enterprise helpers. Values are kept in the private "ENTERPRISE_REGISTER_SHARED" file.
 */
public class Utils {
    private static final String ENTERPRISE_SHARED = "ENTERPRISE_REGISTER_SHARED";
    private static final String KEY_AGREEMENT_ACCEPTED = "KEY_AGREEMENT_ACCEPTED";

    /** The device is protected by a screen lock credential: a PIN, pattern or password. */
    public static boolean isCredentialCompliant(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return km.isDeviceSecure();
        }
        return km.isKeyguardSecure();
    }

    /** The lock screen is secured some other way, a locked SIM card included. */
    public static boolean isAlternativeCredentialCompliant(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardSecure();
    }

    /** The user accepted the agreement once; it is asked for again only after the app's data is cleared. */
    public static boolean isAgreementAccepted(Context context) {
        return context.getSharedPreferences(ENTERPRISE_SHARED, Context.MODE_PRIVATE)
                .getBoolean(KEY_AGREEMENT_ACCEPTED, false);
    }

    public static void setAgreementAccepted(Context context, boolean accepted) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ENTERPRISE_SHARED, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_AGREEMENT_ACCEPTED, accepted);
        editor.commit();
    }
}
