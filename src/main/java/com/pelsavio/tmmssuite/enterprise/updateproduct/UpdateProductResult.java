/*
 * Maps the result-code extra to one message and shows it in an alert. The activity has no layout
 * of its own and finishes whenever the dialog is dismissed.
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelsavio.tmmssuite.mdm.R;

/**
 * Tells why a product update stopped: extra "Update_Product_Result_Type" 100 no network,
 * 200 not enough storage, 300 (and anything else) download failed.
 */
public class UpdateProductResult extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 300, the download-failed case. For example, 200 gives the
        // limited-space message, and 150 falls to the failed one.
        int type = getIntent().getIntExtra("Update_Product_Result_Type", 300);
        int message;
        if (type == 100) {
            message = R.string.product_update_network_problem;
        } else if (type == 200) {
            message = R.string.product_update_limited_space;
        } else {
            message = R.string.product_update_failed;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.product_update_result_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on OK, back or any other dismissal, so the empty activity never
                        // stays behind the closed dialog.
                        finish();
                    }
                })
                .show();
    }
}
