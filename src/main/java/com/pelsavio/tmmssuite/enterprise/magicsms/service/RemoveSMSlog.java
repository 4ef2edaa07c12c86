/*
 * Background thread that deletes one text message by id through SMSOper.deleteMessage, retrying
 * until it reports success.
 */
package com.pelsavio.tmmssuite.enterprise.magicsms.service;

import android.util.Log;

import com.pelsavio.tmmssuite.antispam.telephony.SMSOper;

class RemoveSMSlog extends Thread {
	private static final String LOG_TAG = "tmmssuite.MagicSMSContentObserver";
	
	SMSOper smsOper;
	
	int messageId;
	
	public RemoveSMSlog(SMSOper smsOper, int messageId) {
		this.smsOper = smsOper;
		this.messageId = messageId;
	}
	
	@Override
	public void run() {
		Log.d(LOG_TAG, "the message - " + String.valueOf(messageId) + " is to be deleted.\n");
		
		// Makes up to four attempts, each after a 4 s sleep, so the first delete happens 4 s after
		// start. An interrupt skips that attempt's delete. After the fourth failure the thread
		// simply ends without reporting.
		for (int i = 0; i < 4; i++) {
			try {
				Log.d(LOG_TAG, "It is the : " + (i+1) + " times to delete the message - " + String.valueOf(messageId) + "\n");
				
				sleep(4000);
				if (smsOper.deleteMessage(messageId)) {
					Log.d(LOG_TAG, "the above message - " + String.valueOf(messageId) + " has been deleted.\n");
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
