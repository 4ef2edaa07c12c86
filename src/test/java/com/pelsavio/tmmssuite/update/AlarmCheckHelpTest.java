/*
 * Robolectric tests of AlarmCheckHelp. Each scheduler is called with false, and the test checks
 * that the shadow AlarmManager holds no alarm and that a skip message was logged.
 * computeTriggerTime must give the asked hour and minute within the next day, or tomorrow's date
 * when reset is true. Generated random times must stay in their ranges in the "share_preference"
 * file until they are regenerated.
 */
package com.pelsavio.tmmssuite.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmCheckHelpTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The Application's start arms the four alarms; while the licence is expired none is armed. */
    @Test
    public void expiredLicenceArmsNoAlarm() {
        AlarmCheckHelp.setUpdateAlarm(app, false);
        AlarmCheckHelp.setScanAlarm(app, false);
        AlarmCheckHelp.setLicenseAlarm(app, false);
        AlarmCheckHelp.setSyncAlarm(app, false);
        AlarmCheckHelp.scheduleMarsPatternUpdate(app, false);
        AlarmCheckHelp.scheduleMitmCertDownload(app, false);
        AlarmCheckHelp.scheduleAppInfoUpload(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The shadow records every alarm set through this AlarmManager, so an empty list means
        // that none of the seven calls above armed one.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        String log = logText();
        // Five skip messages are expected, each the fixed prefix followed by a name; two of the
        // names are the action constants themselves.
        for (String skipped : new String[]{"product update.", "upload app infomation.", "app info upload.",
                AlarmCheckHelp.ACTION_LICENSE_CHECK, AlarmCheckHelp.ACTION_SYNC}) {
            assertTrue(skipped, log.contains("License expired, do not register alarm for " + skipped));
        }
    }

    @Test
    public void triggerTimeIsTheNextOccurrenceAndAResetWaitsForTomorrow() {
        // Taken before the calls, so every result must be later than it. Example: at 10:00, 9:30
        // gives tomorrow at 09:30 (23.5 hours ahead) and 12:00 gives today at 12:00; both fall
        // inside the one-day window.
        long now = System.currentTimeMillis();
        for (int[] time : new int[][]{{0, 0}, {9, 30}, {12, 0}, {17, 59}, {23, 59}}) {
            Calendar next = AlarmCheckHelp.computeTriggerTime(time[0], time[1], false);
            long t = next.getTimeInMillis();
            assertTrue(t > now && t <= now + AlarmManager.INTERVAL_DAY);
            assertEquals(time[0], next.get(Calendar.HOUR_OF_DAY));
            assertEquals(time[1], next.get(Calendar.MINUTE));
        }
        // Calendar.add rolls over the year end, so the expected day of year is correct even on the
        // last day of a year.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), AlarmCheckHelp.computeTriggerTime(23, 59, true).get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void randomTimesStayInTheirWindowsAndAreKeptUntilReset() {
        SharedPreferences prefs = app.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        // Fifty draws, because one random pair could pass by chance; each hour must be 9–17 and
        // each minute 0–59.
        for (int i = 0; i < 50; i++) {
            AlarmCheckHelp.genRandomTime(app, true);
            int hour = prefs.getInt("RandomHour", -1);
            int minute = prefs.getInt("RandomMinute", -1);
            assertTrue(hour + ":" + minute, hour >= 9 && hour <= 17 && minute >= 0 && minute <= 59);
        }
        // 3 is outside 9–17, so reading it back proves that false kept the stored hour instead of
        // drawing a new one.
        prefs.edit().putInt("RandomHour", 3).commit();
        AlarmCheckHelp.genRandomTime(app, false);
        assertEquals(3, prefs.getInt("RandomHour", -1));

        // The stored value must be from 0 up to but not including the bound, here 0–44.
        AlarmCheckHelp.genRandomAppUploadTime(app, 45);
        int upload = prefs.getInt("RandomAppload", -1);
        assertTrue(upload >= 0 && upload < 45);
    }

    /**
     * Joins every message logged under AlarmCheckHelp.TAG, one per line, so that one contains
     * check can search them all.
     */
    private static String logText() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AlarmCheckHelp.TAG)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }
}
