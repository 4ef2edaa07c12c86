/*
 * The enrolment entry screen: Enroll builds a RegisterForm from the typed server, port and
 * optional key, then starts SMSRegService with it as the "registerForm" extra. An intent with
 * exitMainFlag true finishes the activity, whether it creates the activity or arrives later.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.service.SMSRegService;
import com.pelsavio.tmmssuite.enterprise.util.StringUtil;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * The enrolment screen: server address, port and an optional enrollment key. Enroll hands the
 * RegisterForm to SMSRegService, which checks the server's certificate and opens the next screen.
 * Started with exitMainFlag=true (Back from the main screen), it closes the app instead.
 */
public class EnrolmentActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish() skips the layout, so no views are built for an activity
        // that is closing.
        if (exitRequested(getIntent())) {
            return;
        }
        setTitle(R.string.enroll_title);
        setContentView(R.layout.enrolment);
        findViewById(R.id.enrollButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enroll();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An exit request can also reach an activity that already exists, and the same check
        // finishes it there.
        exitRequested(intent);
    }

    private boolean exitRequested(Intent intent) {
        if (intent != null && intent.getBooleanExtra("exitMainFlag", false)) {
            finish();
            return true;
        }
        return false;
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void enroll() {
        String server = text(R.id.enrollServer);
        String port = text(R.id.enrollPort);
        // Server and port must both be non-empty after trimming; the key may be left blank and is
        // passed on as "".
        if (StringUtil.isEmpty(server) || StringUtil.isEmpty(port)) {
            Toast.makeText(this, R.string.enroll_server_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // The server URL is "host:port", e.g. server "mdm.example.com" and port "443" give
        // "mdm.example.com:443"; user, password and domain start empty.
        RegisterForm form = new RegisterForm("Android Device", server, port, server + ":" + port, "", "", "",
                text(R.id.enrollKey));
        Intent intent = new Intent(this, SMSRegService.class);
        intent.putExtra("registerForm", form);
        startService(intent);
        Toast.makeText(this, getString(R.string.enroll_connecting, form.getServerUrl()), Toast.LENGTH_SHORT).show();
    }
}
