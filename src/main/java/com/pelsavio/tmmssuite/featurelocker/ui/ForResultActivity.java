/*
 * Launches the system screen whose Intent arrives in the extras and closes as soon as that screen
 * returns, or shows only the repacked-package warning instead. A static flag tells other code
 * whether an instance is alive between onCreate and onDestroy.
 */
package com.pelsavio.tmmssuite.featurelocker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.tmmssuite.mdm.R;

/**
 * Asks the user for something only a system screen can grant: "EXTAR_INTENT" opens that screen
 * for request "EXTRA_REQ". With "is_cve" it warns that the installed package was repacked.
 */
public class ForResultActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is true while this activity is alive.
     */
    private static boolean showing = false;

    public static boolean isShowing() {
        return showing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showing = true;
        Intent intent = getIntent();
        // The warning path never starts a request, and since the dialog cannot be cancelled, only
        // its OK button closes the activity.
        if (intent.getBooleanExtra("is_cve", false)) {
            new AlertDialog.Builder(this).setMessage(R.string.repacked_apk_warning)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false).show();
            return;
        }
        // Without a request there is nothing to wait for, so the activity closes at once.
        Intent request = intent.getParcelableExtra("EXTAR_INTENT");
        if (request == null) {
            finish();
            return;
        }
        // A missing EXTRA_REQ gives request code 0.
        startActivityForResult(request, intent.getIntExtra("EXTRA_REQ", 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, a cancel included, just closes this activity; neither the result code nor
        // the data is passed on.
        finish();
    }

    @Override
    protected void onDestroy() {
        showing = false;
        super.onDestroy();
    }
}
