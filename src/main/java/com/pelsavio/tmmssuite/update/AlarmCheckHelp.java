/*
 * Schedules the app's repeating background tasks with AlarmManager, each as a broadcast told apart
 * by its action and its TASK_ID request code. The daily tasks share one time of day stored in
 * "share_preference". genRandomTime draws it once, or again on reset, and computeTriggerTime turns
 * it into the next matching moment, so all daily tasks fire at the same minute. The app info
 * upload repeats every inventory period, with a floor of half an hour, and starts after its own
 * stored random offset. Every scheduler first returns without registering when LicenseStatus
 * reports the licence expired. Four of them also stop when the "EOSKEY" flag is set.
 */
package com.pelsavio.tmmssuite.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.AppInventoryConfig;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Calendar;
import java.util.Random;

public class AlarmCheckHelp {
   
    public static final String TAG = LogTagUtil.getTag(AlarmCheckHelp.class);    
    
    //task id of alarms    
    private static final int TASK_ID_UPDATE = 279;
    private static final int TASK_ID_APPINFO_UPLOAD = 280;
    private static final int TASK_ID_UPLOAD_APP_SCAN_RESULT = 281;
    private static final int TASK_ID_UPDATE_MARS = 282;
    private static final int TASK_ID_DOWNLOAD_MITM_CERT = 283;
    private static final int TASK_ID_LICENSE_CHECK = 284;
    private static final int TASK_ID_SYNC = 285;

    /**
     * Actions set on the daily licence-check and sync broadcasts sent to TimeTaskReceiver.
     */
    public static final String ACTION_LICENSE_CHECK = "com.pelsavio.tmmssuite.DO_LICENSE_CHECK";
    public static final String ACTION_SYNC = "com.pelsavio.tmmssuite.DO_SCHEDULE_SYNC";

    /** The daily product update check, which also runs the scheduled pattern update. */
    public static void setUpdateAlarm(Context context, boolean isReset) {
        scheduleProductUpdate(context, isReset);
    }

    /** The weekly upload of the app scan result. */
    public static void setScanAlarm(Context context, boolean isReset) {
        scheduleAppScanResultUpload(context, isReset);
    }

    /** The daily licence check, which shows or clears the licence notification. */
    public static void setLicenseAlarm(Context context, boolean isReset) {
        setDailyAlarm(context, ACTION_LICENSE_CHECK, TASK_ID_LICENSE_CHECK, isReset);
    }

    /** The daily policy sync request. */
    public static void setSyncAlarm(Context context, boolean isReset) {
        setDailyAlarm(context, ACTION_SYNC, TASK_ID_SYNC, isReset);
    }

    /**
     * Shared body for the licence and sync alarms. It skips registration when the licence is
     * expired, makes sure a random time exists, and repeats daily from the next occurrence of that
     * time. It is synchronized on the class like the other schedulers, so concurrent calls do not
     * interleave drawing and registering.
     */
    private static synchronized void setDailyAlarm(Context context, String action, int taskId, boolean isReset) {
        if (LicenseStatus.isExpired(context)) {
            Log.d(TAG, "License expired, do not register alarm for " + action);
            return;
        }
        // Must run before the reads below, because it stores the hour and minute when they are
        // absent or isReset is true. The 9 and 10 defaults apply only if no values are stored
        // after it.
        genRandomTime(context, isReset);
        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        Calendar calendar = computeTriggerTime(sharedPref.getInt("RandomHour", 9), sharedPref.getInt("RandomMinute", 10), isReset);
        Intent intent = new Intent(context, TimeTaskReceiver.class);
        intent.setAction(action);
        // The package name as category, together with the action, receiver and task id, is what
        // later lookups of this PendingIntent match on.
        intent.addCategory(context.getPackageName());
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this task, so registering
        // again replaces the old alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time, and the alarm repeats once a day
        // after the first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        Log.d(TAG, action + " timed task set at " + calendar.getTime());
    }
    
    public static synchronized void scheduleAppInfoUpload(Context context) {
        if (LicenseStatus.isExpired(context)) {
            Log.d(TAG, "License expired, do not register alarm for app info upload.");
            return;
        }
    	Intent intent = new Intent(context, TimeTaskReceiver.class);
        intent.setAction("com.pelsavio.tmmssuite.DO_APPINFO_UPLOAD_CHECK");
        intent.addCategory(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TASK_ID_APPINFO_UPLOAD, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        // Overwritten below once the period is valid. An invalid period returns before that
        // without registering anything.
        long milliseconds = AlarmManager.INTERVAL_HALF_HOUR;
        int periodInMinutes = AppInventoryConfig.getInventoryPeriod(context);
        if (periodInMinutes <= 0) {
            Log.e(TAG, "App inventory period is invalid.");
            return;
        }
        
        // Converts minutes to ms in long arithmetic. A 20-minute period gives 1,200,000 ms, which
        // is below the 1,800,000 ms of half an hour and so is raised to it. A 120-minute period
        // keeps 7,200,000 ms.
        milliseconds = periodInMinutes * 60 * 1000L;
        if (milliseconds < AlarmManager.INTERVAL_HALF_HOUR) {
            milliseconds = AlarmManager.INTERVAL_HALF_HOUR;
            Log.d(TAG, "Application info upload task interval has been reset to half an hour.");
        }
                
        // Generate random upload time interval       
        genRandomAppUploadTime(context, periodInMinutes);        
        // Read random time to set scheduler
        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        int randomMinutes = sharedPref.getInt("RandomAppload", -1);
        // An offset of 7 minutes becomes 420,000 ms, so the first upload fires that long after now
        // and then repeats every interval.
        long randomMilliseconds = randomMinutes * 60 * 1000L;
        Log.d(TAG, "randomappload = " + randomMinutes + " randomMilliseconds = " + randomMilliseconds); 
                
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
        	try {
                long initialAlarmTime = randomMilliseconds + Calendar.getInstance().getTimeInMillis();                
                am.setRepeating(AlarmManager.RTC_WAKEUP, initialAlarmTime, milliseconds, pendingIntent);
                Log.d(TAG, "Application info upload task set successfully. task interval:" 
                        + milliseconds);
            } catch (Exception e) {
                Log.d(TAG, "Application info upload task set failed.");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Rebuilds the same action, category, receiver and request code as scheduleAppInfoUpload, so
     * the PendingIntent matches the registered one and cancel removes that alarm.
     */
    public static synchronized void cancelAppInfoUpload(Context context) {        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimeTaskReceiver.class);
 
        intent.setAction("com.pelsavio.tmmssuite.DO_APPINFO_UPLOAD_CHECK");
        intent.addCategory(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TASK_ID_APPINFO_UPLOAD, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null) {
        	try {
                am.cancel(pendingIntent);
                Log.d(TAG, "Application info upload task canceled successfully.");
            } catch (Exception e) {
                Log.d(TAG, "Application info upload task canceled failed.");
                e.printStackTrace();
            }
        }
    }
    
    public static synchronized void scheduleProductUpdate(Context context, boolean isReset){
        if (LicenseStatus.isExpired(context)) {
            Log.d(TAG, "License expired, do not register alarm for product update.");
            return;
        }
        
        SharedPreferences sp = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        // A true "EOSKEY" in "NETWORK_PREF" makes this method return before registering, for as
        // long as the flag stays set.
        if (sp != null && sp.getBoolean("EOSKEY", false)) {
            Log.e(TAG, "meet EOS error! do not register alarm again!");
            return;
        }
        
        Log.d(TAG, "setAlarmCheck");
        genRandomTime(context, isReset);
        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        // The defaults of 15 and 0 differ from the 9 and 10 used elsewhere. They apply only if no
        // values are stored after genRandomTime.
        int randomHour = sharedPref.getInt("RandomHour", 15);
        int randomMinute = sharedPref.getInt("RandomMinute", 0);        
        Log.d(TAG, "RANDOM_HOUR = "+randomHour+", RANDOM_MINUTE = "+randomMinute);
        
        Calendar calendar = computeTriggerTime(randomHour, randomMinute, isReset);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimeTaskReceiver.class);
        intent.setAction("com.pelsavio.tmmssuite.DO_PRODUCT_UPDATE_CHECK");
        intent.addCategory(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TASK_ID_UPDATE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (am != null) {
        	try {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                Log.d(TAG, "Update timed task set successfully.");
            } catch (Exception e) {
                Log.d(TAG, "Update timed task set failed.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a daily alarm at the shared random time for the app scan result upload. It also
     * stores today's weekday as "RandomWeek".
     */
    public static synchronized void scheduleAppScanResultUpload(Context context, boolean isReset) {
        if (LicenseStatus.isExpired(context)) {
            Log.d(TAG, "License expired, do not register alarm for upload app infomation.");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        if (sp != null && sp.getBoolean("EOSKEY", false)) {
            Log.e(TAG, "meet EOS error! do not register upload app alarm again!");
            return;
        }

        Log.d(TAG, "setAlarmCheck");
        genRandomTime(context, isReset);
        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        int randomHour = sharedPref.getInt("RandomHour", 9);
        int randomMinute = sharedPref.getInt("RandomMinute", 10);

        Calendar calendar = computeTriggerTime(randomHour, randomMinute, isReset);

        SharedPreferences.Editor editor = sharedPref.edit();
        // getWeekDay gives 0 for Sunday through 6 for Saturday, and getRandomWeek reads the value
        // back. The alarm itself still repeats daily.
        editor.putInt("RandomWeek", getWeekDay());
        editor.commit();

        Log.d(TAG, "schedule upload app scan result RANDOM_HOUR = " + randomHour + ", RANDOM_MINUTE = " + randomMinute
                + " ,RANDOM_WEEK = " + getWeekDay());

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimeTaskReceiver.class);
        intent.setAction("com.pelsavio.tmmssuite.DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT");
        intent.addCategory(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TASK_ID_UPLOAD_APP_SCAN_RESULT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (am != null) {
            try {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        pendingIntent);
                Log.d(TAG, "Update upload app information timed task set successfully.");
            } catch (Exception e) {
                Log.d(TAG, "Update upload app information timed task set failed.");
                e.printStackTrace();
            }
        }
    }

    public static synchronized void scheduleMarsPatternUpdate(Context context, boolean isReset) {
        if (LicenseStatus.isExpired(context)) {
            Log.d(TAG, "License expired, do not register alarm for upload app infomation.");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        if (sp != null && sp.getBoolean("EOSKEY", false)) {
            Log.e(TAG, "meet EOS error! do not register upload app alarm again!");
            return;
        }

        Log.d(TAG, "setAlarmCheck");
        genRandomTime(context, isReset);
        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        int randomHour = sharedPref.getInt("RandomHour", 9);
        int randomMinute = sharedPref.getInt("RandomMinute", 10);

        Calendar calendar = computeTriggerTime(randomHour, randomMinute, isReset);
        Log.d(TAG, "schedule update marssdk pattern result RANDOM_HOUR = " + randomHour
                + ", RANDOM_MINUTE = " + randomMinute);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This intent names no receiver class, only the action and the package category. Any
        // receiver registered for that action and category receives it.
        Intent intent = new Intent("com.pelsavio.tmmssuite.DO_SCHEDULE_UPDATE_MARS_PATTERN_RESULT");
        intent.addCategory(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TASK_ID_UPDATE_MARS, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        if (am != null) {
            try {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        pendingIntent);
                Log.d(TAG, "Update marssdk pattern information timed task set successfully.");
            } catch (Exception e) {
                Log.d(TAG, "Update marssdk pattern information timed task set failed.");
                e.printStackTrace();
            }
        }
    }

    public static synchronized void scheduleMitmCertDownload(Context context, boolean isReset) {
        if (LicenseStatus.isExpired(context)) {
            Log.d(TAG, "License expired, do not register alarm for upload app infomation.");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        if (sp != null && sp.getBoolean("EOSKEY", false)) {
            Log.e(TAG, "meet EOS error! do not register upload app alarm again!");
            return;
        }

        Log.d(TAG, "setAlarmCheck");
        genRandomTime(context, isReset);
        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        int randomHour = sharedPref.getInt("RandomHour", 9);
        int randomMinute = sharedPref.getInt("RandomMinute", 10);

        Calendar calendar = computeTriggerTime(randomHour, randomMinute, isReset);
        Log.d(TAG, "schedule download mitm cert result RANDOM_HOUR = " + randomHour
                + ", RANDOM_MINUTE = " + randomMinute);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses the same implicit broadcast form as the pattern update, with its own action and
        // request code.
        Intent intent = new Intent("com.pelsavio.tmmssuite.DO_SCHEDULE_DOWNLOAD_MITM_CERT_RESULT");
        intent.addCategory(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                TASK_ID_DOWNLOAD_MITM_CERT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (am != null) {
            try {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        pendingIntent);
                Log.d(TAG, "Update download mitm cert information timed task set successfully.");
            } catch (Exception e) {
                Log.d(TAG, "Update download mitm cert information timed task set failed.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 yields 0 to 6.
     */
    public static int getWeekDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    public static int getRandomWeek(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        // Returns 0 when no week has been stored yet, the same value getWeekDay gives on a Sunday.
        return sharedPref.getInt("RandomWeek", 0);
    }

    public static synchronized void cancelProductUpdate(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimeTaskReceiver.class);
        intent.setAction("com.pelsavio.tmmssuite.DO_PRODUCT_UPDATE_CHECK");
        intent.addCategory(context.getPackageName());
        // Matches scheduleProductUpdate's action, category, receiver and request code, so the
        // daily update alarm is the one cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TASK_ID_UPDATE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null) {
        	try {
                am.cancel(pendingIntent);
                Log.d(TAG, "Update timed task canceled successfully.");
            } catch (Exception e) {
                Log.d(TAG, "Update timed task canceled failed.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps one hour and minute shared by all daily alarms, so tasks scheduled one after another
     * fire at the same time of day. Only a missing value or isReset draws new ones.
     */
    public static void genRandomTime(Context context, boolean isReset) {
        Log.d(TAG, "In genRandomTime, isReset = " + isReset);
        Random r = new Random();
        int randomHour = -1;
        int randomMinute = -1;
        int resetHour = 9;
        // Used as the exclusive bound of nextInt, so minutes come out as 0 to 59. resetHour is
        // both the bound and the offset, giving 9 plus 0 to 8.
        int resetMinute = 60;

        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        randomHour = sharedPref.getInt("RandomHour", -1);
        randomMinute = sharedPref.getInt("RandomMinute", -1);        

        if (randomHour == -1 || randomMinute == -1 || isReset) {
            // hour in [9, 17], minute in [0, 59]
            randomHour = r.nextInt(resetHour) + resetHour;
            randomMinute = r.nextInt(resetMinute);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("RandomHour", randomHour);
            editor.putInt("RandomMinute", randomMinute);
            // commit writes synchronously, so a caller reading the keys right after sees the new
            // values.
            editor.commit();
        }
    }
    
    /**
     * Stores a start offset in minutes, from 0 to interval minus 1, under "RandomAppload".
     * interval must be positive because nextInt rejects zero or less, and scheduleAppInfoUpload
     * checks this before calling.
     */
    public static void genRandomAppUploadTime(Context context, int interval) {
        Random r = new Random();
        int randomMinute = -1;
        int resetMinute = interval;
        int randomDefault = -1;
        SharedPreferences sharedPref = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        
        randomMinute = sharedPref.getInt("RandomAppload", randomDefault);
        // An offset kept from a longer period is drawn again within the current one.
        if (randomMinute == -1 || randomMinute >= interval) {
            Log.d(TAG, "In genRandomAppUploadTime, reload random time.");
            randomMinute = r.nextInt(resetMinute);            
            SharedPreferences.Editor editor = sharedPref.edit();            
            editor.putInt("RandomAppload", randomMinute);
            editor.commit();
        }
    }

    /**
     * Returns today at the given hour and minute, with zero seconds, if that moment is still
     * ahead; otherwise it returns tomorrow. isReset always picks tomorrow. At 10:30, an input of
     * 14:05 gives today, 10:30 gives tomorrow because an equal minute counts as past, and 9:50
     * gives tomorrow.
     */
    static Calendar computeTriggerTime(int randomHour, int randomMinute, boolean isReset) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int nowMinute = cal.get(Calendar.MINUTE);
        if (isReset) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        } else if (randomHour < nowHour) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        } else if (randomHour == nowHour) {
            if (randomMinute <= nowMinute) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        cal.set(Calendar.HOUR_OF_DAY, randomHour);
        cal.set(Calendar.MINUTE, randomMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

}
