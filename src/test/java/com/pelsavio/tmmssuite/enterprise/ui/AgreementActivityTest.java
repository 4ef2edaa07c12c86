/*
 * Checks that declining the agreement finishes the screen, opens nothing and leaves
 * Utils.isAgreementAccepted false. It also checks that accepting stores the acceptance, opens
 * EnrolmentActivity and finishes.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.mdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    @Test
    public void acceptIsRememberedAndOpensEnrolmentDeclineLeaves() {
        // Declining is checked first, on a fresh screen, while no acceptance has been stored yet.
        Activity declined = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        declined.findViewById(R.id.agreementDecline).performClick();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertFalse(Utils.isAgreementAccepted(declined));

        // A second instance proves that acceptance is stored by the click and not left over from
        // the decline.
        Activity accepted = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        accepted.findViewById(R.id.agreementAccept).performClick();
        assertTrue(Utils.isAgreementAccepted(accepted));
        assertEquals(EnrolmentActivity.class.getName(),
                shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accepted.isFinishing());
    }
}
