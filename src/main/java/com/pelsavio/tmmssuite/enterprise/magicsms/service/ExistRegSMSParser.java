/*
 * Finds inbox text messages that RegisterForm.fromSms accepts, then either returns the newest body
 * or schedules every match for deletion. Deletion is asynchronous. For each match, deleteRegSms
 * starts one RemoveSMSlog thread, which deletes by id, and one RemoveRegSMS thread, which polls
 * isMessageDeleted until the message is gone. The ContentResolver and SMSOper both come from the
 * constructor's Context and are shared by these paths.
 */
package com.pelsavio.tmmssuite.enterprise.magicsms.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.telephony.SMSOper;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;

import java.util.ArrayList;

public class ExistRegSMSParser {

	private static final String LOG_TAG = "ExistMagicSMSParser";
	/**
	 * Columns requested from the inbox; this class reads only _id and body.
	 */
	public static final String[] PROJECTION = new String[] {
		    "_id", "thread_id", "address", "person",
		    "read", "body", "date"
		};
	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
	
	private ContentResolver contentResolver = null;
	private SMSOper smsOper;
	
	public ExistRegSMSParser(Context context) {
		contentResolver = context.getContentResolver();
		smsOper = new SMSOper(context);
	}
	
	
	// Adds the inbox's registration messages (RegisterForm.fromSms), newest first; false when
	// the inbox could not be read.
	private boolean queryMessages(ArrayList<SMSOper.SmsMessage> messages) {	
		// Sorting by date descending puts the newest message first, which getFirstSmsBody relies
		// on.
		Cursor cursor = contentResolver.query(INBOX_URI, PROJECTION, null, null, "date DESC");
		if (cursor == null) {
			Log.d(LOG_TAG, "no SMS inbox to read");
			return false;
		}
		try {
			int idColumn = cursor.getColumnIndex("_id");
			int bodyColumn = cursor.getColumnIndex("body");
			while (cursor.moveToNext()) {
				String body = cursor.getString(bodyColumn);
				if (RegisterForm.fromSms(body) != null) {
					messages.add(new SMSOper.SmsMessage(cursor.getInt(idColumn), body));
				}
			}
		} finally {
			cursor.close();
		}
		return true;
	}
	
	
	/**
	 * Looks the id up across the whole SMS provider, not just the inbox; zero rows means deleted.
	 * A null cursor yields false, so an unreadable provider counts as not yet deleted.
	 */
	boolean isMessageDeleted(int messageId) {
		Cursor cursor = contentResolver.query(SMS_URI, new String[] { "_id" }, "_id=?",
				new String[] { String.valueOf(messageId) }, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() == 0;
		} finally {
			cursor.close();
		}
    }
	
	/**
	 * Polls up to four times, sleeping 4 s before each check, so it gives up after about 16 s. It
	 * only logs and never deletes anything itself. An interrupt skips that check and moves on to
	 * the next attempt.
	 */
	class RemoveRegSMS extends Thread {
		private static final String LOG_TAG = "tmmssuite.MagicSMSContentObserver";
		
		ExistRegSMSParser parser;
		
		int messageId;
		
		public RemoveRegSMS(ExistRegSMSParser parser, int messageId) {
			this.parser = parser;
			this.messageId = messageId;
		}
		
		@Override
		public void run() {
			for (int i = 0; i < 4; i++) {
				try {
					sleep(4000);
					if (parser.isMessageDeleted(messageId)) {
						Log.d(LOG_TAG, "the above message - " + String.valueOf(messageId) + " has been deleted.\n");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Returns null when the inbox cannot be read or holds no registration message. The loop breaks
	 * after the first, newest entry.
	 */
	public String getFirstSmsBody() {
		String smsBody = null;
		ArrayList<SMSOper.SmsMessage> messages = new ArrayList<SMSOper.SmsMessage>();
		
		if (queryMessages(messages)) {
			for (SMSOper.SmsMessage msg : messages) {
				smsBody = msg.body;
				Log.d(LOG_TAG, "smsBody : " + smsBody);
				break;
			}
		}
		
		return smsBody;
	}
	
	/**
	 * Returns at once without waiting for the threads; n matching messages start 2n threads.
	 */
	public void deleteRegSms() {
		ArrayList<SMSOper.SmsMessage> messages = new ArrayList<SMSOper.SmsMessage>();
		
		if (queryMessages(messages)) {
			for (SMSOper.SmsMessage msg : messages) {
				// RemoveSMSlog deletes the message; RemoveRegSMS checks that it is gone.
				new RemoveSMSlog(smsOper, msg.id).start();
				new RemoveRegSMS(this, msg.id).start();
			}
		}
	}
}
