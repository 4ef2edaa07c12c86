/*
 * Asks for the enrollment key a RegisterForm still lacks: Next trims the typed key, refuses an
 * empty one with a toast, stores it in the form from the "registerForm" extra and passes that form
 * on to TmmsEulaWebView.show.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.util.StringUtil;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Asks for the enrollment key the form lacks, then shows the EULA.
 */
public class EnrollByEkActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.enroll_title);
        setContentView(R.layout.enroll_by_ek);
        findViewById(R.id.ekNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first turns a key of only blanks into "", which is refused like an
                // empty field, and drops stray spaces around a pasted key.
                String key = ((EditText) findViewById(R.id.ekKey)).getText().toString().trim();
                if (StringUtil.isEmpty(key)) {
                    Toast.makeText(EnrollByEkActivity.this, R.string.enroll_key_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                RegisterForm form = (RegisterForm) getIntent().getSerializableExtra("registerForm");
                form.setEnrollmentKey(key);
                TmmsEulaWebView.show(EnrollByEkActivity.this, form);
            }
        });
    }
}
