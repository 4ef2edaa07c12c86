/*
 * Exercises the security detail screens under Robolectric. The tests cover deleting threats from
 * the risk list, the network risk details and their fix button, the network alert's Retry result,
 * and two settings screens that read or write shared state. The delete test holds a ScanThread
 * open with a latch so it can check the list both during and after a scan. Each test stores the
 * state a screen reads before creating it.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WebThreatPolicyActivity;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.security.SecurityInfo;
import com.pelsavio.tmmssuite.security.SecurityUtil;
import com.pelsavio.tmmssuite.setting.ScanSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

/** J12 threat list and risk details, the network alert's Retry, J15 settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SecurityScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void threatRowDeleteUninstallsTheAppOrDeletesTheFileButNotDuringAScan() throws Exception {
        // An empty file is enough, since only its existence is checked after deletion.
        File apk = new File(app.getFilesDir(), "bad.apk");
        new FileOutputStream(apk).close();
        DetectedVirusDateHelper threats = DetectedVirusDateHelper.getInstance(app);
        // Type 2 records a file by its path and type 1 an app by its package; both belong to one
        // completed scan of type 1.
        threats.addRecord(2, " " + apk.getPath(), "ransomeware_Z\nbad.apk", 1);
        threats.addRecord(1, "com.bad", "malware_X\nBad", 1);
        new ScanSetting(app).setLastScanCompleted(true, 1);
        ApplicationRiskActivity a = Robolectric.setupActivity(ApplicationRiskActivity.class);
        ListView list = (ListView) a.findViewById(R.id.list);
        // Builds the row views so getChildAt returns them; the app record shows first, titled with
        // the first line of its name and a capital first letter.
        shadowOf(list).populateItems();
        View app1 = list.getChildAt(0), file2 = list.getChildAt(1);
        assertEquals("Malware_X", ((TextView) app1.findViewById(R.id.appTitle)).getText().toString());

        CountDownLatch end = new CountDownLatch(1);
        // Blocks on the latch, so a realtime scan thread is alive while the first delete is tried.
        ScanThread scan = new ScanThread(app, ScanThread.SCAN_THREAT, ScanThread.SOURCE_REALTIME, null) {
            @Override
            public void run() {
                try { end.await(); } catch (InterruptedException e) { }
            }
        };
        scan.start();
        // During the scan, delete starts nothing and shows a toast instead.
        app1.findViewById(R.id.deleteButton).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(app.getString(R.string.scanning_disable_delete), ShadowToast.getTextOfLatestToast());
        // Opening the latch and joining ends the scan before the next delete.
        end.countDown();
        scan.join();

        app1.findViewById(R.id.deleteButton).performClick();
        Intent uninstall = shadowOf(a).getNextStartedActivity();
        // For an app, delete asks the system to uninstall the package through a package: URI.
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.bad", uninstall.getDataString());
        // For a file, delete removes the file and its record, leaving the app's record as the
        // single row.
        file2.findViewById(R.id.deleteButton).performClick();
        assertFalse(apk.exists());
        assertEquals(1, threats.getQueryCursor(true).getCount());
    }

    @Test
    public void networkRiskDetailsNameTheCertificateAndOpenTheFix() {
        // Stores a MITM check result together with the certificate issuer; the risk screen must
        // name that issuer in its detail text.
        app.getSharedPreferences(SecurityUtil.PREFS_NAME, 0).edit().putInt(SecurityUtil.KEY_MITM_RESULT, SecurityInfo.SELF_CERT_UNTRUSTED)
                .putInt("malicious_cert", SecurityInfo.CERT_SYSTEM_TRUSTED).putString(SecurityInfo.KEY_CERT_ISSUER, "Intercept CA").commit();
        Intent network = new Intent(app, SecurityRiskActivity.class).putExtra("Security Type", "Network Protection");
        SecurityRiskActivity a = Robolectric.buildActivity(SecurityRiskActivity.class, network).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.riskDetail)).getText().toString().contains("Intercept CA"));
        // Fix opens the system security settings.
        a.findViewById(R.id.fixButton).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void networkAlertRetryReturnsOne() {
        NetworkAlert4Cloud a = Robolectric.setupActivity(NetworkAlert4Cloud.class);
        // Retry finishes the activity with result code 1.
        a.findViewById(R.id.retryButton).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsScreensShowAndChangeTheirValues() {
        MalwareScanSettingActivity settings = Robolectric.setupActivity(MalwareScanSettingActivity.class);
        // Reads the current value first so the check holds whatever the default is: one click
        // flips it.
        boolean extended = new ScanSetting(app).isExtendedScan();
        settings.findViewById(R.id.extendedScanCheck).performClick();
        assertEquals(!extended, new ScanSetting(app).isExtendedScan());

        // WTP_ENABLED 1 must show as On and the blocked entry as stored; the text is passed as the
        // failure message.
        app.getSharedPreferences("POLICY_SHARED", 0).edit().putString("WTP_ENABLED", "1").putString("WTP_BLOCKED_LIST", "bad.example").commit();
        String policy = ((TextView) Robolectric.setupActivity(WebThreatPolicyActivity.class).findViewById(R.id.infoText)).getText().toString();
        assertTrue(policy, policy.contains("On") && policy.contains("bad.example"));
    }
}
