/*
 * Collects Active Directory credentials for an enrolment: Next refuses to go on while user or
 * password is empty, adds user, password and domain to the RegisterForm from the "registerForm"
 * extra, then passes that form to TmmsEulaWebView.show.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.util.StringUtil;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Enrolment with Active Directory credentials (user, password, domain), then the EULA.
 */
public class EnrollByAdActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.enroll_ad_title);
        setContentView(R.layout.enroll_by_ad);
        findViewById(R.id.adNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User and domain are trimmed by text(), but the password is read as typed, so any
                // leading or trailing blanks in it are kept.
                String user = text(R.id.adUser);
                String password = ((EditText) findViewById(R.id.adPassword)).getText().toString();
                if (StringUtil.isEmpty(user) || StringUtil.isEmpty(password)) {
                    Toast.makeText(EnrollByAdActivity.this, R.string.enroll_ad_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                // The domain may stay empty; only user and password are required before the form
                // moves on.
                RegisterForm form = (RegisterForm) getIntent().getSerializableExtra("registerForm");
                form.setCredentials(user, password, text(R.id.adDomain));
                TmmsEulaWebView.show(EnrollByAdActivity.this, form);
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
