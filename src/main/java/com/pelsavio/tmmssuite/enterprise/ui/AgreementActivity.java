/*
 * Shows the agreement layout and waits for one of its two buttons; only Accept stores anything.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * The agreement shown before the first enrolment. Accept is remembered and leads to enrolment;
 * Decline leaves the app.
 */
public class AgreementActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        findViewById(R.id.agreementAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored and committed before enrolment starts, so Utils.isAgreementAccepted reads
                // true from then on.
                Utils.setAgreementAccepted(getApplicationContext(), true);
                startActivity(new Intent(AgreementActivity.this, EnrolmentActivity.class));
                // Finishing takes the agreement off the back stack, so Back from enrolment does
                // not return here.
                finish();
            }
        });
        findViewById(R.id.agreementDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored, so the flag stays false and the agreement can be shown again.
                finish();
            }
        });
    }
}
