package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab;
import com.pelsavio.tmmssuite.mdm.R;

import java.util.Properties;

/**
 * Registers the device with the server of the "registerForm" extra and shows the outcome. Only a
 * registration the server grants stores REGISTER_STATE, the server URL, device GUID, key and
 * licence, then opens the main screen; a refusal shows the server's message.
 */
public class RegisteringActivity extends SherlockActivity {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registering);
        status = (TextView) findViewById(R.id.registeringStatus);
        status.setText(getStartText());
        findViewById(R.id.registeringDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = talkToServer();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.registeringProgress).setVisibility(View.GONE);
                        findViewById(R.id.registeringDone).setEnabled(true);
                        status.setText(result);
                    }
                });
            }
        }).start();
    }

    protected String getStartText() {
        RegisterForm form = (RegisterForm) getIntent().getSerializableExtra("registerForm");
        return getString(R.string.registering, form.getServerUrl());
    }

    /** Runs on a worker thread; returns the text that tells the outcome. */
    protected String talkToServer() {
        RegisterForm form = (RegisterForm) getIntent().getSerializableExtra("registerForm");
        Properties answer = Register.register(this, form);
        String result = answer.getProperty("result", "");
        if ("0".equals(result)) {
            RegisterSharedPreferencesHandler.saveRegistration(this, form.getServerUrl(), answer.getProperty("guid"),
                    form.getEnrollKey(), answer.getProperty("license", ""));
            startActivity(new Intent(this, TmmsEnterpriseMainTab.class));
            return getString(R.string.register_success);
        } else if (String.valueOf(Register.RESULT_NO_SERVER).equals(result)) {
            return getString(R.string.register_no_server);
        }
        return getString(R.string.register_refused, answer.getProperty("message", result));
    }
}
