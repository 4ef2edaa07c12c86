/*
 * Runs PolicyEnforceService and MonitorService through Robolectric service controllers and checks
 * their effects. Both services work on their own timers or threads, so the tests wait with real
 * Thread.sleep calls and then read the results through DeviceInfoHelper, the preference handlers
 * and the log tag tmmssuite.MonitorControl. GlobalConfig is given the application before each
 * test.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.version.VersionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        GlobalConfig.setContext(app);
    }

    /** Turns developer options on (or leaves them) and reports them after the given wait. */
    private boolean developerOptionsAfter(boolean turnOn, long millis) throws InterruptedException {
        if (turnOn) {
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        }
        Thread.sleep(millis);
        return DeviceInfoHelper.isDevelopmentSettingsEnabled(app);
    }

    @Test
    public void enforcementCheckerLocksDeveloperOptionsUntilStopped() throws InterruptedException {
        developerOptionsAfter(true, 0);
        PolicySharedPreference.setFlag(app, PolicySharedPreference.KEY_POLICY_ACTIVE, true);
        // Started without a command: one round, and options the policy does not block stay.
        ServiceController<PolicyEnforceService> service = Robolectric.buildService(PolicyEnforceService.class).create().startCommand(0, 1);
        // With the policy active but no block flag, one round of the service leaves developer
        // options on.
        assertTrue(DeviceInfoHelper.isDevelopmentSettingsEnabled(app));

        PolicySharedPreference.setFlag(app, PolicySharedPreference.KEY_BLOCK_DEVELOPER_OPTIONS, true);
        // Command 3 with the block flag set is expected to turn the options off within 500 ms.
        service.withIntent(new Intent().putExtra("command", 3)).startCommand(0, 2);
        assertFalse(developerOptionsAfter(false, 500));
        // The options are switched back on, and 5.5 s later, more than one 5 s period, they are
        // expected to be off again.
        assertFalse("the checker runs every 5 s", developerOptionsAfter(true, 5500));
        // Command 4 stops the checking: options switched on stay on over a full period.
        service.withIntent(new Intent().putExtra("command", 4)).startCommand(0, 3);
        assertTrue(developerOptionsAfter(true, 5500));
        service.destroy();
    }

    /**
     * Cuts each message from " /" onward, so "monitor file could not be created /data/x" compares
     * as "monitor file could not be created" whatever the path is.
     */
    private static List<String> monitorLog() {
        List<String> log = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tmmssuite.MonitorControl")) {
            log.add(item.msg.replaceAll(" /.*", ""));
        }
        return log;
    }

    /** Runs MonitorService until it has started the monitor, then stops it; returns MonitorControl's log. */
    private List<String> runMonitorService() throws InterruptedException {
        // Cleared so the returned log holds only this run.
        ShadowLog.clear();
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        // Waits up to 100 × 100 ms for the startMonitor entry, then 300 ms more so the messages
        // after it are logged before destroy.
        for (int i = 0; i < 100 && !monitorLog().contains("startMonitor"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        service.destroy();
        return monitorLog();
    }

    @Test
    public void monitorIsCopiedStartedAndKilled() throws Exception {
        // An empty copy that an earlier setup left is not run while the library is missing.
        new File(app.getFilesDir(), "monitor").createNewFile();
        assertEquals("[createMonitorEnvironment, monitor file could not be created, start monitor, startMonitor, "
                + "monitor file could not be found when be started, monitor pid could not be found when be killed]",
                runMonitorService().toString());
        // When the monitor could not be started, no last version is recorded.
        assertEquals("", RegisterSharedPreferencesHandler.getLastVersion(app));

        // The library is looked up in lib/libmonitor.so under the app's data folder, which is the
        // parent of the files folder.
        File lib = new File(app.getFilesDir().getParent(), "lib/libmonitor.so");
        lib.getParentFile().mkdirs();
        FileWriter binary = new FileWriter(lib);
        // Like the monitor, it leaves a process running and writes its pid into the files folder it is given.
        binary.write("#!/bin/sh\nsleep 30 &\nprintf %s $! > \"$3/pid\"\n");
        binary.close();
        // With a runnable library present, the run is expected to copy it, start it and log a
        // numeric pid.
        List<String> log = runMonitorService();
        assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).matches("monitor pid is \\d+"));
        // The copy in the files folder has the same length as the library it came from.
        assertEquals(lib.length(), new File(app.getFilesDir(), "monitor").length());
        // A successful start records the current version name as the last version.
        assertEquals(VersionInfo.getVersionName(), RegisterSharedPreferencesHandler.getLastVersion(app));
        // A pid file still empty as the setup creates it: there is nothing to kill.
        new FileWriter(new File(app.getFilesDir(), "pid")).close();
        // killMonitor reads the pid file; when it is empty, the last log entry says there is
        // nothing to kill.
        MonitorControl.killMonitor(app);
        assertEquals("monitor pid is empty, no monitor to kill", monitorLog().get(monitorLog().size() - 1));
    }

    @Test
    public void processListIsCompleteWhenReturned() {
        // Repeated 20 times: each returned list must be non-empty and start with the header line
        // that contains PID.
        for (int i = 0; i < 20; i++) {
            List<String> ps = MonitorControl.getAllProcesses();
            assertTrue(ps.toString(), !ps.isEmpty() && ps.get(0).contains("PID"));
        }
    }
}
