package com.pelsavio.tmmssuite.enterprise.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Helpers of the enterprise screens (not com.pelsavio.tmmssuite.util.Utils).
 */
public class Utils {
    private static final String ENTERPRISE_SHARED = "ENTERPRISE_REGISTER_SHARED";
    private static final String KEY_AGREEMENT_ACCEPTED = "KEY_AGREEMENT_ACCEPTED";

    /**
     * Keeps a screen's root clear of the system bars: the bars' insets become its padding, so a
     * window drawn behind them (edge to edge) still shows every control.
     */
    public static void setupView(View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }
        applySystemBarPadding(view);
    }

    /** The main tab's root keeps clear of the system bars, as setupView does for a screen. */
    public static void setupTabLayoutInsets(View view) {
        setupView(view);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private static void applySystemBarPadding(View view) {
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            }
        });
        view.requestApplyInsets();
    }

    /**
     * The enterprise look: the action bar's custom title (main_actionbar_title) shows the screen's title.
     */
    public static void initEnterpriseMode(Activity activity) {
        View title = activity.findViewById(R.id.actionbarTitle);
        if (title instanceof TextView) {
            ((TextView) title).setText(activity.getTitle());
        }
    }

    /**
     * The main screen opened on a device that is not enrolled (e.g. from a launcher shortcut)
     * tells the user; Back leads to the enrolment screen.
     */
    public static void checkEnrollmentState(Activity activity) {
        if (!RegisterSharedPreferencesHandler.isRegistered(activity)) {
            Toast.makeText(activity, R.string.not_enrolled_warning, Toast.LENGTH_LONG).show();
        }
    }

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

    /**
     * The user accepted the agreement once (kept in "ENTERPRISE_REGISTER_SHARED"); it is asked for
     * again only after the app's data is cleared.
     */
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
