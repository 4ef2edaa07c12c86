/*
 * Forwards launcher and notification entry points that carry an int "Trigger" extra. It maps that
 * value to a tracking action, a label and a target screen, records the event with Tracker, starts
 * the target and finishes at once, so it never shows a screen of its own. Started with no extras,
 * it only finishes.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

public class TrackedLauncher extends Activity {
	
	private static final String LOG_TAG = LogTagUtil.getTag(TrackedLauncher.class);
	/**
	 * The same request code is passed to startActivityForResult for every target.
	 */
	private int requestCode = 1;
	/**
	 * The key under which callers put one of the trigger constants below.
	 */
	public static String triggerExtraKey = "Trigger";
	/**
	 * Trigger values start at 1, so 0, which is what a missing extra reads as, matches none of
	 * them.
	 */
	public static final int triggerLauncher = 1;
	public static final int triggerRtScan = 2;
	public static final int triggerCallBlocked = 3;
	public static final int triggerTextBlocked = 4;
	public static final int triggerExpiredAlert = 5;
	public static final int triggerUpdate = 6;
	public static final int triggerOngoingNotification = 7;
	public static final int triggerManualScan = 8;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Utils.lockPortrait(this);
        super.onCreate(savedInstanceState);        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	String launchExtra = null;
        	String launchType = null;
        	Intent launchIntent = null;
        	// getInt returns 0 when the key is absent, and 0 matches no case. launchType and
        	// launchIntent then stay null, and the activity only finishes.
        	int trigger = extras.getInt(triggerExtraKey);
        	switch (trigger)
        	{
        		case triggerLauncher:
        			Log.d(LOG_TAG, "Trigger from launcher");
        			launchType = Tracker.ACTION_LAUNCHER;
        			launchIntent = new Intent();
        			// Copies all incoming extras, the trigger included, onto the intent for the
        			// main tab.
        			launchIntent.putExtras(intent);
                    launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");
        			break;   
        		case triggerRtScan:
        			Log.d(LOG_TAG, "Trigger from RTscan");
        			launchType = Tracker.ACTION_NOTIFICATION;
        			launchExtra = Tracker.LABEL_RT_SCAN;
        			// The target class comes from the caller's "NOTIFICATION_TARGET" extra rather
        			// than from a fixed name.
        			String fullClassName = intent.getStringExtra("NOTIFICATION_TARGET");
                	launchIntent = new Intent().setClassName(TrackedLauncher.this, fullClassName);
                	// CLEAR_TOP with SINGLE_TOP reuses an instance already in the task. It drops
                	// the activities above that instance and delivers the intent to it instead of
                	// creating a new one.
                	launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        			break;
        		case triggerCallBlocked:
        			Log.d(LOG_TAG, "Trigger from call blocked");
        			launchType = Tracker.ACTION_NOTIFICATION;
        			launchExtra = Tracker.LABEL_CALL_BLOCKED;
        			launchIntent = new Intent();
                    launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.antispam.CallBlockHistoryActivity");
                    // Category LAUNCHER with ACTION_MAIN gives the history screen the same form of
                    // intent that a home-screen launch uses.
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setAction(Intent.ACTION_MAIN);
        			break;
        		case triggerTextBlocked:
        			Log.d(LOG_TAG, "Trigger from text blocked");
        			launchType = Tracker.ACTION_NOTIFICATION;
        			launchExtra = Tracker.LABEL_TEXT_BLOCKED;
        			launchIntent = new Intent();
                    launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.antispam.SmsBlockHistoryActivity");
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setAction(Intent.ACTION_MAIN);
        			break;
        		case triggerExpiredAlert:
        			Log.d(LOG_TAG, "Trigger from expired alert");
        			launchType = Tracker.ACTION_NOTIFICATION;
        			launchExtra = Tracker.LABEL_EXPIRED_ALERT;
        			launchIntent = new Intent();
                    // A "showtype" of 1 opens the scanning screen. Any other value, or a missing
                    // one read as 0, opens the main tab.
                    int type = extras.getInt("showtype");
                    if (type==1){                        
                    	launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity");
                    }
                    else {
                    	launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");
                    }
                    // CLEAR_TOP without SINGLE_TOP removes the activities above an existing
                    // instance. For a standard launch mode, it also recreates that instance
                    // instead of reusing it.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			break;
        		case triggerUpdate:
        			Log.d(LOG_TAG, "Trigger from update");
        			launchType = Tracker.ACTION_NOTIFICATION;
        			launchExtra = Tracker.LABEL_UPDATE;
        			launchIntent = new Intent();
        			launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.security.UpdateLog");
        			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        			launchIntent.setAction(Intent.ACTION_MAIN);
        			break;
        		case triggerOngoingNotification:
        			Log.d(LOG_TAG, "Trigger from ongoing notification");
        			launchType = Tracker.ACTION_NOTIFICATION;
        			launchExtra = Tracker.LABEL_ONGOING_NOTIFICATION;
        			launchIntent = new Intent();
                    // Uses the same showtype rule as the expired alert: 1 opens scanning, anything
                    // else opens the main tab.
                    int typeScan = extras.getInt("showtype");
                    if (typeScan==1){                        
                    	launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity");
                    }
                    else {
                    	launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");
                    }
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			break;
        		case triggerManualScan:
        			Log.d(LOG_TAG, "Trigger from manual scan notification");
        			launchType = Tracker.ACTION_NOTIFICATION;
        			launchExtra = Tracker.LABEL_MANUAL_SCAN;
        			launchIntent = new Intent();
                    launchIntent.setClassName(TrackedLauncher.this, "com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        			break;

        	}
            // The event is recorded before the target starts. It uses CATEGORY_LAUNCH, the
            // trigger's label (null for the launcher case) and a value of 1.
            if (launchType != null)
            	Tracker.trackEvent(TrackedLauncher.this, Tracker.CATEGORY_LAUNCH, launchType, launchExtra, 1);
            if (launchIntent != null)
            	startActivityForResult(launchIntent, requestCode);
            // Finishing right after the start removes this activity from the back stack, so Back
            // from the target skips it.
            finish();
        }
        else
        {
        	finish();
        }
    }
}
