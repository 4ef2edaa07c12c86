/*
 * Checks that TrackedLauncher, started with a Trigger extra, opens the screen for that trigger,
 * records exactly one event under the tmmssuite.Tracker log tag and finishes itself. The
 * table-driven test covers triggers 1 to 8, including the showtype extra that chooses between
 * ScanningActivity (1) and the main tab (0). The second test shows that an intent without extras
 * opens nothing and logs nothing.
 */
package com.pelsavio.tmmssuite.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackedLauncherTest {
    private static final String UI = "com.pelsavio.tmmssuite.enterprise.ui.";
    private static final String MAIN_TAB = UI + "TmmsEnterpriseMainTab";
    private static final String SCANNING = UI + "security.ScanningActivity";

    /**
     * Key and value are optional. The value's runtime type selects the String or the int putExtra
     * overload, so the extra is stored with that type.
     */
    private static Intent launch(int trigger, String key, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackedLauncher.class);
        intent.putExtra("Trigger", trigger);
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value != null) {
            intent.putExtra(key, (Integer) value);
        }
        return intent;
    }

    @Test
    public void eachTriggerOpensItsScreenAndRecordsAnEvent() {
        // Each row holds a trigger, an extra key, an extra value, the expected started class and
        // the expected event label. For trigger 2 the extra names the target screen itself.
        Object[][] rows = {
            { 1, null, null, MAIN_TAB, Tracker.ACTION_LAUNCHER + ", null" },
            { 2, "NOTIFICATION_TARGET", UI + "security.ApplicationRiskActivity", UI + "security.ApplicationRiskActivity",
                    Tracker.LABEL_RT_SCAN },
            { 3, null, null, UI + "antispam.CallBlockHistoryActivity", Tracker.LABEL_CALL_BLOCKED },
            { 4, null, null, UI + "antispam.SmsBlockHistoryActivity", Tracker.LABEL_TEXT_BLOCKED },
            { 5, "showtype", 1, SCANNING, Tracker.LABEL_EXPIRED_ALERT },
            { 5, "showtype", 0, MAIN_TAB, Tracker.LABEL_EXPIRED_ALERT },
            { 6, null, null, UI + "security.UpdateLog", Tracker.LABEL_UPDATE },
            { 7, "showtype", 1, SCANNING, Tracker.LABEL_ONGOING_NOTIFICATION },
            { 7, "showtype", 0, MAIN_TAB, Tracker.LABEL_ONGOING_NOTIFICATION },
            { 8, null, null, SCANNING, Tracker.LABEL_MANUAL_SCAN },
        };
        for (Object[] row : rows) {
            String what = "trigger " + row[0] + " " + row[2];
            // Clearing the log makes the single-event count cover only this row's launch.
            ShadowLog.clear();
            Activity activity = Robolectric.buildActivity(TrackedLauncher.class,
                    launch((Integer) row[0], (String) row[1], row[2])).setup().get();

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(what, row[3], started.getComponent().getClassName());
            assertTrue(what, activity.isFinishing());
            List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("tmmssuite.Tracker");
            assertEquals(what, 1, events.size());
            // The event line is expected to contain the label between ", " and ", 1".
            assertTrue(what, events.get(0).msg.contains(", " + row[4] + ", 1"));
        }
    }

    @Test
    public void withoutExtrasItFinishesAndOpensNothing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackedLauncher.class);
        Activity activity = Robolectric.buildActivity(TrackedLauncher.class, intent).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("tmmssuite.Tracker").isEmpty());
    }
}
