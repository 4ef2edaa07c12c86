package com.pelsavio.tmmssuite.antispam.telephony;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Operations on the messages of the SMS content provider.
 */
public class SMSOper {
    private static final Uri SMS_URI = Uri.parse("content://sms");

    /** One message of the provider: its _id and text. */
    public static class SmsMessage {
        public int id;
        public String body;

        public SmsMessage(int id, String body) {
            this.id = id;
            this.body = body;
        }
    }

    private ContentResolver contentResolver;

    public SMSOper(Context context) {
        contentResolver = context.getContentResolver();
    }

    /** Deletes the message with that _id; true when a row was deleted. */
    public boolean deleteMessage(int messageId) {
        return contentResolver.delete(SMS_URI, "_id=?", new String[] { String.valueOf(messageId) }) > 0;
    }
}
