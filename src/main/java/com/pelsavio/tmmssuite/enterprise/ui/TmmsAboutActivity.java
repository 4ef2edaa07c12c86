/*
 * Builds the about text for the info_text layout in three lines: the app name, the installed
 * package's version name and the scan pattern version. The none string is shown when the pattern
 * version is empty.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.setting.ScanSetting;

/**
 * About: the product name, its version and the pattern version.
 */
public class TmmsAboutActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_text);
        // Starts empty, so the version line still formats if the package lookup below fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The pattern version must not be null here, since its length is read for the empty check.
        String pattern = new ScanSetting(this).getPatternVersion();
        ((TextView) findViewById(R.id.infoText)).setText(getString(R.string.app_name) + "\n"
                + getString(R.string.about_version, version) + "\n"
                + getString(R.string.about_pattern_version, pattern.length() > 0 ? pattern : getString(R.string.none)));
    }
}
