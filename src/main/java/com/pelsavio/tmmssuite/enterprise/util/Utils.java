package com.pelsavio.tmmssuite.enterprise.util;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Helpers of the enterprise screens (not com.pelsavio.tmmssuite.util.Utils).
 */
public class Utils {

    /** The main tab's root keeps clear of the system bars, as setupView does for a screen. */
    public static void setupTabLayoutInsets(View view) {
        setupView(view);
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
}
