/*
 * Checks the security screen against stored scan state. The tests cover the status line and icon
 * chosen from the last scan record, the threat counts on its cards and where tapping them leads,
 * the licence gate on scan and sync, the private conflict check for a running scan, and the menu
 * and back navigation. Each test seeds shared preferences, the scan database helpers or system
 * settings first and only then creates the activity, because the screen reads that state when it
 * is set up. Counts and labels are compared as the text the views show.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.antimalware.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.ui.HistoryActivity;
import com.pelsavio.tmmssuite.enterprise.ui.ProxySettingFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsAboutActivity;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WebThreatPolicyActivity;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.setting.ScanSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** J10-J12: the security screen's status, cards, scan and sync gate, menu and back. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyScanActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the shown text of a TextView; the id must belong to a TextView in that activity.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Starts a new activity on each call, so it reflects whatever scan state was stored just
     * before, then compares the status text and the drawable resource the icon was created from.
     */
    private void assertStatus(int desc, int icon) {
        PrivacyScanActivity a = Robolectric.setupActivity(PrivacyScanActivity.class);
        assertEquals(app.getString(desc), text(a, R.id.scanStatusDesc));
        assertEquals(icon, shadowOf(((ImageView) a.findViewById(R.id.scanStatusIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void statusOfTheLastScan() {
        // Nothing stored yet gives the never-scanned state.
        assertStatus(R.string.never_scan, R.drawable.icon_never_scan_security_only);
        ScanSetting setting = new ScanSetting(app);
        // A started scan with no completion recorded counts as interrupted.
        setting.setLastScanStarted("1700000000000", 3, 1);
        assertStatus(R.string.scan_interrupted, R.drawable.icon_interrupted_security_only);
        // After completion the result rows choose the status: each pass adds a row and expects 1
        // looking good, 2 at risk, 3 dangerous, so the newest row decides while older ones stay
        // stored.
        setting.setLastScanCompleted(true, 1);
        int[][] results = {{1, R.string.looking_good, R.drawable.icon_looking_good_security_only},
                {2, R.string.at_risk, R.drawable.icon_risks_security_only},
                {3, R.string.dangerous, R.drawable.icon_dangers_security_only}};
        for (int[] r : results) {
            ScanResultDatabaseHelper.getInstance(app).addScanResult(1700000000000L, 3, r[0]);
            assertStatus(r[1], r[2]);
        }
    }

    @Test
    public void cardsCountByScanTypeAndOpenOnlyWithThreats() {
        // One malware record and one privacy risk feed the application risk card; enabling ADB
        // feeds the behaviour anomaly card.
        DetectedVirusDateHelper.getInstance(app).addRecord(1, "com.bad", "malware_X\nBad", 1);
        MarsResultDataHelper.getInstance(app).addResult(MarsResultDataHelper.CATEGORY_APP_RISK, "com.leak", "privacy_Y\nLeak");
        new ScanSetting(app).setLastScanCompleted(true, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        PrivacyScanActivity a = Robolectric.setupActivity(PrivacyScanActivity.class);
        // With scan type 1 only the malware record is counted, so the card shows 1 even though a
        // privacy result is also stored.
        assertEquals("1", text(a, R.id.applicationRiskThreatNum));
        assertEquals("1", text(a, R.id.behaviorAnomalyThreatNum));
        // Kept before the click so the test can check that tapping the last scan result closes
        // this cursor.
        Cursor shown = a.appRiskCursor;
        a.findViewById(R.id.lastScanResult).performClick();
        assertTrue(shown.isClosed());

        // Cards with threats open their detail screens: the app risk card its list, the anomaly
        // card the risk screen tagged with the USB debugging type.
        a.findViewById(R.id.applicationRiskResultLayout).performClick();
        assertEquals(ApplicationRiskActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.behaviorAnomalyResultLayout).performClick();
        assertEquals("Usb Debug", shadowOf(a).getNextStartedActivity().getStringExtra("Security Type"));
        // No network risk is stored, so its card starts nothing.
        a.findViewById(R.id.networkProtectionResultLayout).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // One malware app and two privacy risks: the card counts 3 and its screen lists all three.
        MarsResultDataHelper.getInstance(app).addResult(MarsResultDataHelper.CATEGORY_APP_RISK, "com.spy", "privacy_Z\nSpy");
        // Adding the 2 flag to the completed scan's type (1 | 2 = 3) makes the privacy results
        // count too: 1 malware + 2 privacy = 3.
        new ScanSetting(app).setLastScanCompleted(true, 1 | 2);
        assertEquals("3", text(Robolectric.setupActivity(PrivacyScanActivity.class), R.id.applicationRiskThreatNum));
        // The risk screen splits them into two lists: one malware row and two privacy rows.
        ApplicationRiskActivity risks = Robolectric.setupActivity(ApplicationRiskActivity.class);
        assertEquals(1, ((ListView) risks.findViewById(R.id.list)).getAdapter().getCount());
        ListView privacy = (ListView) risks.findViewById(R.id.riskList);
        assertEquals(2, privacy.getAdapter().getCount());
        // Row 1 is the second privacy result; text1 shows the stored name and text2 the package.
        View spy = privacy.getAdapter().getView(1, null, privacy);
        assertEquals("privacy_Z\nSpy", ((TextView) spy.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("com.spy", ((TextView) spy.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void scanAndSyncStopAtTheExpiredLicence() {
        // With nothing stored the licence counts as expired, so the scan button shows the warning
        // dialog instead of scanning.
        PrivacyScanActivity a = Robolectric.setupActivity(PrivacyScanActivity.class);
        a.findViewById(R.id.scanButton).performClick();
        // Dialog fragments are committed asynchronously, so pending transactions are run before
        // the lookup by tag.
        a.getSupportFragmentManager().executePendingTransactions();
        TmmsDialogFragment dialog = (TmmsDialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(R.string.license_expired_warning, dialog.getArguments().getInt("title"));
        a = Robolectric.setupActivity(PrivacyScanActivity.class);
        // No sync is recorded yet, so the last sync time shows the not-updated text.
        assertEquals(app.getString(R.string.notupdate), text(a, R.id.lastSyncTime));
        a.findViewById(R.id.syncButton).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        dialog = (TmmsDialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        // Sync is refused the same way, through a dialog message, and no update screen opens.
        assertEquals(R.string.update_disabled, dialog.getArguments().getInt("message"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void onlyALiveScanThreadIsAConflict() throws Exception {
        // The scan button stops at the expired licence first, so its conflict check is called directly.
        Method conflict = PrivacyScanActivity.class.getDeclaredMethod("isAnotherScanRunning");
        // isAnotherScanRunning is private, so it is opened through reflection.
        conflict.setAccessible(true);
        PrivacyScanActivity a = Robolectric.setupActivity(PrivacyScanActivity.class);
        // A manual-scan status of Running in preferences alone is not a conflict.
        app.getSharedPreferences("SCAN_AU_SHARED", 0).edit().putString("KEY_MANUAL_SCAN_STATUS", "Running").commit();
        assertFalse((Boolean) conflict.invoke(a));
        // A ScanThread subclass that sleeps until interrupted keeps a scan thread alive for the
        // second check.
        ScanThread scan = new ScanThread(app, ScanThread.SCAN_THREAT, ScanThread.SOURCE_MANUAL, null) {
            @Override
            public void run() { // a scan that runs until it is interrupted
                try { sleep(Long.MAX_VALUE); } catch (InterruptedException e) { }
            }
        };
        scan.start();
        assertTrue((Boolean) conflict.invoke(a));
        // Interrupted and joined so the thread does not outlive the test or count as running
        // later.
        scan.interrupt();
        scan.join();
    }

    @Test
    public void menuItemsOpenTheirScreensAndBackOpensEnrolment() {
        PrivacyScanActivity a = Robolectric.setupActivity(PrivacyScanActivity.class);
        // Pairs of menu item id and the activity class it must start; each click is checked
        // against the next started activity.
        Object[][] items = {{R.id.item_setting, MalwareScanSettingActivity.class}, {R.id.item_update_pattern, TmmsUpdateActivity.class},
                {R.id.item_wtp_policy, WebThreatPolicyActivity.class}, {R.id.item_trusted_apps, TrustedAppListActivity.class},
                {R.id.itemHistory, HistoryActivity.class}, {R.id.itemAbout, TmmsAboutActivity.class}};
        for (Object[] item : items) {
            shadowOf(a).clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // The proxy item opens a dialog fragment under the tag dialog instead of an activity.
        shadowOf(a).clickMenuItem(R.id.itemProxy);
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProxySettingFragment);

        // Back leaves through enrolment with exitMainFlag set and finishes this screen.
        a.onBackPressed();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(EnrolmentActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("exitMainFlag", false));
        assertTrue(a.isFinishing());
    }
}
