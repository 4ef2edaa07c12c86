/*
 * Tests inventory tracking and app blocking against packages installed in Robolectric's package
 * manager. The diff test seeds a saved inventory in the legacy serialized format, compares the
 * installed apps with it, saves the result, changes the apps and compares again. The blocking test
 * writes the app-control policy into POLICY_SHARED and starts MonitorBlockAppService. It then
 * checks the blocked list in AppControlDatabase, and the block screen that opens once usage stats
 * show a blocked app in use.
 */
package com.pelsavio.tmmssuite.appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.mdm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppInventoryTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only the package name, the version name and FLAG_SYSTEM are set; the flag is what marks an
     * app as a system app for the block-system-app policy.
     */
    private void install(String pkg, String version, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * All three keys are written in one commit, so the whole policy is stored before the next line
     * reads it.
     */
    private void policy(boolean blockSystemApp, String blockedApps) {
        app.getSharedPreferences("POLICY_SHARED", 0).edit().putBoolean(AppControlPolicy.KEY_ENABLED, true)
                .putBoolean(AppControlPolicy.KEY_BLOCK_SYSTEM_APP, blockSystemApp)
                .putString(AppControlPolicy.KEY_BLOCKED_APPS, blockedApps).commit();
    }

    @Test
    public void diffReportsAddedUpdatedAndRemovedAppsAgainstTheSavedInventory() throws Exception {
        install("com.example.notes", "1.0", false);
        install("com.example.old", "1.0", false);
        install("com.android.settings", "1", true);
        // The saved inventory is still in the legacy format.
        AppEntryRecord notes = new AppEntryRecord();
        notes.packageName = "com.example.notes";
        notes.versionName = "0.9";
        HashMap<String, AppEntryRecord> legacy = new HashMap<String, AppEntryRecord>();
        legacy.put(notes.packageName, notes);
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("APP_INVENTORY_MAP", Context.MODE_PRIVATE));
        out.writeObject(new LegacyInventory(legacy));
        out.close();

        AppInventory inventory = new AppInventory(app);
        // As the assertions use them, index 0 holds the current apps, 1 the added apps, 2 the
        // updated apps and 3 the removed apps. Here notes goes from 0.9 to 1.0, so it is updated;
        // old was never saved, so it is added; and the system app settings is left out of index 0.
        ArrayList<HashMap<String, AppRecord>> first = inventory.diffInventories();
        assertEquals(Collections.singleton("com.example.notes"), first.get(2).keySet());
        assertTrue(first.get(1).containsKey("com.example.old"));
        assertFalse(first.get(0).containsKey("com.android.settings"));
        // Saving index 0 makes the current apps the baseline for the next diff.
        inventory.saveInventory(first.get(0));

        install("com.example.notes", "2.0", false);
        shadowOf(app.getPackageManager()).deletePackage("com.example.old");
        install("com.example.new", "1.0", false);
        // Second round: new appears as added, notes (1.0 to 2.0) as updated, and the deleted old
        // as removed.
        ArrayList<HashMap<String, AppRecord>> diff = inventory.diffInventories();
        assertEquals(Collections.singleton("com.example.new"), diff.get(1).keySet());
        assertEquals(Collections.singleton("com.example.notes"), diff.get(2).keySet());
        assertEquals(Collections.singleton("com.example.old"), diff.get(3).keySet());
    }

    @Test
    public void blockedListFollowsThePolicyAndTheBlockScreenListsIt() {
        install("com.example.games", "1.0", false);
        install("com.android.browser", "1", true);
        // Blocked apps are given as a "; "-separated list; with blockSystemApp false, the system
        // browser on the list stays unblocked.
        policy(false, "com.example.games; com.android.browser");
        MonitorBlockAppService.start(app);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MonitorBlockAppService.class, service).create().startCommand(0, 1);
        AppControlDatabase db = AppControlDatabase.getInstance(app);
        assertTrue(db.isBlockedApp("com.example.games"));
        assertFalse(db.isBlockedApp("com.android.browser"));
        // A policy that also covers system apps reaches the running monitor.
        policy(true, "com.example.games; com.android.browser");
        // There is no restart in between, so the running monitor must pick up the rewritten
        // preferences by itself.
        assertTrue(db.isBlockedApp("com.android.browser"));

        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The usage record shows games in use during the last second, which is what the monitor is
        // expected to detect.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName("com.example.games").setFirstTimeStamp(now - 1000)
                .setLastTimeStamp(now).setLastTimeUsed(now).build());
        // Advancing the main looper clock by a second lets the monitor's scheduled check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent block = shadowOf(app).getNextStartedActivity();
        assertEquals(AppBlockActivity.class.getName(), block.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(AppBlockActivity.class, block).setup().get().findViewById(R.id.app_block_list);
        // Two rows: games and, since the second policy, the system browser.
        assertEquals(2, list.getAdapter().getCount());
    }
}
