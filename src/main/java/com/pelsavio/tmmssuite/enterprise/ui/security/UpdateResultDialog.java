package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.pelsavio.tmmssuite.antimalware.info.UpdateInfo;
import com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Shows the result of a pattern update (extra "logresult") and the pattern version in use; with
 * "network status" false it asks the user to check the connection.
 */
public class UpdateResultDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra("logresult");
        if (!getIntent().getBooleanExtra("network status", true)) {
            message += "\n" + getString(R.string.update_check_network);
        }
        message += "\n" + getString(R.string.pattern_version, UpdateInfo.getPatternVersion());
        ConflictDialog.showAndFinish(this, new AlertDialog.Builder(this)
                .setTitle(R.string.pattern_update_title).setMessage(message));
    }
}
