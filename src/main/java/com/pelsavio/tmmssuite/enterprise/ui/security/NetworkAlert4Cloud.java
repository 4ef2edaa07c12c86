package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Tells the user the cloud check needs a network ("alert_type" 2: before a scan). Retry returns
 * result 1, which makes the caller start again; Cancel returns nothing.
 */
public class NetworkAlert4Cloud extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_alert);
        setTitle(R.string.network_alert_title);
        ((TextView) findViewById(R.id.alertMessage)).setText(R.string.network_alert_scan);
        findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
