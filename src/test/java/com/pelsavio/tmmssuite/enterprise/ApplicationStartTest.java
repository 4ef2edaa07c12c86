/*
 * Checks the start-up that TmmsSuiteEnterpriseApplication performs when Robolectric creates it:
 * the pattern folder and product type in GlobalConfig, the services it queues, the foreground
 * notification of KeepAliveService, and the log lines showing that the licence is found expired.
 * Everything is checked in one test because start-up runs before the test body, and the queue and
 * logs it leaves are read only once.
 */
package com.pelsavio.tmmssuite.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.enterprise.service.KeepAliveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startUpSetsPathsStartsServicesAndStopsAtTheLicence() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TmmsSuiteEnterpriseApplication);
        // The pattern path is Library/pattern beside the files directory, and start-up must also
        // create it as a directory.
        assertEquals(app.getFilesDir().getParent() + "/Library/pattern", GlobalConfig.getPatternPath());
        assertTrue(new File(GlobalConfig.getPatternPath()).isDirectory());
        assertEquals(2, GlobalConfig.getProductType());

        List<String> started = new ArrayList<>();
        // The queue is drained until getNextStartedService returns null; the collected names also
        // serve as the failure message.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getShortClassName());
        }
        assertTrue(started.toString(), started.contains("com.pelsavio.tmmssuite.enterprise.service.KeepAliveService"));
        assertTrue(started.toString(), started.contains("com.pelsavio.tmmssuite.enterprise.service.PolicyEnforceService"));
        assertTrue(started.toString(), started.contains("com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService"));
        assertTrue(started.toString(), started.contains("com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService"));
        // NetworkCommunicationService must not be started while the licence is expired, as the log
        // lines checked below show.
        assertFalse(started.toString(), started.contains("com.pelsavio.tmmssuite.service.NetworkCommunicationService"));

        // KeepAliveService is run by hand, and it must go to the foreground with a notification.
        KeepAliveService keepAlive = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(keepAlive).getLastForegroundNotification());

        // ShadowLog keeps the log calls made since start-up; they are joined so they can be
        // searched and shown on failure.
        String logs = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logs += item.msg + "\n";
        }
        assertTrue(logs, logs.contains("License expired, do not register alarm for product update."));
        assertTrue(logs, logs.contains("product is expired"));
    }
}
