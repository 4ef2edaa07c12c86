/*
 * Tests ExistRegSMSParser against TestSmsProvider, registered under the "sms" authority. Messages
 * are inserted through the inbox URI; the parser picks the registration text, RegisterForm splits
 * it into host, port and key, and deleteRegSms removes the message. Among several messages, the
 * newest one that has the MDMENROLL prefix and a port is picked.
 */
package com.pelsavio.tmmssuite.enterprise.magicsms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExistRegSMSParserTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registering under "sms" makes the parser's content URIs resolve to the in-memory table.
        Robolectric.setupContentProvider(TestSmsProvider.class, "sms");
    }

    private void receive(String body, long date) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("date", date);
        // Every row goes into the provider's single table whatever the path, so a count through
        // SMS_URI sees all inserted rows.
        context.getContentResolver().insert(ExistRegSMSParser.INBOX_URI, values);
    }

    private int count() {
        Cursor cursor = context.getContentResolver().query(ExistRegSMSParser.SMS_URI, null, null, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void registrationSmsIsReadIntoAFormAndDeleted() throws Exception {
        receive("MDMENROLL mdm.example.com 8443 KEY42", 1000);
        ExistRegSMSParser parser = new ExistRegSMSParser(context);

        RegisterForm form = RegisterForm.fromSms(parser.getFirstSmsBody());
        assertEquals("mdm.example.com", form.getServerHost());
        // The server URL joins the host and port with a colon.
        assertEquals("mdm.example.com:8443", form.getServerUrl());
        assertEquals("KEY42", form.getEnrollKey());

        // 1 is the _id of the only row inserted in this test.
        assertFalse(parser.isMessageDeleted(1));
        parser.deleteRegSms();
        // RemoveSMSlog deletes after a 4 s wait
        for (int i = 0; i < 100 && count() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, count());
        assertTrue(parser.isMessageDeleted(1));
    }

    @Test
    public void otherMessagesAreIgnoredAndTheNewestRegistrationWins() {
        receive("MDMENROLL old.example.com 443", 1000);
        receive("MDMENROLL new.example.com 443", 2000);
        receive("Lunch at noon? 443", 3000);
        receive("MDMENROLL missing.port.example.com", 4000);

        // With dates from 1000 to 4000, the newest message lacks a port and the one at 3000 lacks
        // the prefix, so the one at 2000 wins.
        assertEquals("MDMENROLL new.example.com 443", new ExistRegSMSParser(context).getFirstSmsBody());
    }
}
