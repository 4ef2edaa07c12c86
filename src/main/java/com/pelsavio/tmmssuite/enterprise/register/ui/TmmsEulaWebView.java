package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * The EULA before registering: Accept goes on to RegisteringActivity with the form, Decline
 * leaves the device unregistered.
 */
public class TmmsEulaWebView extends SherlockActivity {

    /** Opens the EULA for a completed form and closes the screen that asked for it. */
    static void show(Activity from, RegisterForm form) {
        Intent intent = new Intent(from, TmmsEulaWebView.class);
        intent.putExtra("registerForm", form);
        from.startActivity(intent);
        from.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.eula_title);
        setContentView(R.layout.eula);
        ((WebView) findViewById(R.id.eulaText)).loadData(getString(R.string.eula_text), "text/html", "UTF-8");
        findViewById(R.id.eulaAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TmmsEulaWebView.this, RegisteringActivity.class);
                intent.putExtra("registerForm", getIntent().getSerializableExtra("registerForm"));
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.eulaDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
