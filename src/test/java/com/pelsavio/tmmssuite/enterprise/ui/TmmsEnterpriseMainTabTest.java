/*
 * Opens TmmsEnterpriseMainTab in full mode ("0") or security-only mode ("1") and checks tabs,
 * options menu, the deployment-mode handler and the screens opened from the menu and by back. The
 * mode is written to RegisterSharedPreferencesHandler before each activity is set up, and the
 * screens that were started are read from the shadow activity or application. The options menu is
 * built by the test each time through a MenuWrapper, so its visibility reflects the current
 * preferences. The final test also sets an active device admin and the static
 * TMMSDeviceAdminReceiver.uninstalling flag, and clears that flag before it ends.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.UnRegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.GetDeploymentModeWorker;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyScanActivity;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.knox.KnoxPolicyHandler;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TmmsEnterpriseMainTabTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so the first started service read later is the one this screen started.
        shadowOf(app).clearStartedServices();
    }

    /**
     * The mode is stored before setupActivity, so the screen is built for that mode.
     */
    private TmmsEnterpriseMainTab open(String deploymentMode) {
        RegisterSharedPreferencesHandler.setDeploymentMode(app, deploymentMode);
        return Robolectric.setupActivity(TmmsEnterpriseMainTab.class);
    }

    /**
     * Returns null when nothing was started, so callers can compare the result directly.
     */
    private static String nextStarted(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The activity's menu callbacks take the wrapped menu type, so a RoboMenu is wrapped and then
     * created and prepared in framework order. The plain RoboMenu is returned for findItem
     * lookups.
     */
    private static RoboMenu menu(TmmsEnterpriseMainTab tab) {
        RoboMenu menu = new RoboMenu(tab);
        MenuWrapper wrapper = new MenuWrapper(menu);
        tab.onCreateOptionsMenu(wrapper);
        tab.onPrepareOptionsMenu(wrapper);
        return menu;
    }

    @Test
    public void fullModeShowsFourTabsFollowsTheChosenTabAndUpdatesANeverUpdatedPattern() {
        // Full mode shows four tabs; the fourth is titled Policy.
        TmmsEnterpriseMainTab tab = open("0");
        TabHost host = (TabHost) tab.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
        assertEquals(4, host.getTabWidget().getTabCount());
        assertEquals("Policy", title(host, 3).getText().toString());

        // Selecting tab 2 moves the pager to page 2 and gives only that tab's title the focus
        // colour.
        host.setCurrentTab(2);
        assertEquals(2, pager.getCurrentItem());
        int focus = app.getResources().getColor(R.color.tmms_tab_text_color_focus);
        assertEquals(focus, title(host, 2).getCurrentTextColor());
        assertFalse(focus == title(host, 0).getCurrentTextColor());

        // Advances the main looper's clock by 10 s; by then the screen is expected to have started
        // UpdatePatternService.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdatePatternService.class.getName(), service.getComponent().getClassName());
    }

    /**
     * Each tab indicator holds its title in a TextView with id title.
     */
    private static TextView title(TabHost host, int i) {
        return (TextView) host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.title);
    }

    @Test
    public void securityOnlyModeKeepsTheSecurityTabAloneAndOpensTheSecurityScreen() {
        // Security-only mode keeps one Security tab, hides the tab strip, opens
        // PrivacyScanActivity and finishes the tab screen.
        TmmsEnterpriseMainTab tab = open("1");
        TabHost host = (TabHost) tab.findViewById(android.R.id.tabhost);
        assertEquals(1, host.getTabWidget().getTabCount());
        assertEquals("Security", title(host, 0).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.tabsHzScrollView).getVisibility());
        assertEquals(PrivacyScanActivity.class.getName(), nextStarted(tab));
        assertTrue(tab.isFinishing());
    }

    @Test
    public void deploymentModeFromTheServerSwitchesTheStoredMode() throws Exception {
        TmmsEnterpriseMainTab tab = open("0");
        // Reads the private field settingHandler by name, so renaming that field breaks this test.
        Field field = TmmsEnterpriseMainTab.class.getDeclaredField("settingHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(tab);
        // Run directly before any enrolment, the worker must post neither answer 0 nor answer 1 to
        // the handler.
        new GetDeploymentModeWorker(app, handler).run();
        assertFalse("nothing asked before enrolment", handler.hasMessages(0) || handler.hasMessages(1));
        // Message 1 switches the stored mode to security-only, another value such as 7 leaves it,
        // and 0 switches back to full.
        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Utils.isSecurityOnly(app));
        handler.sendEmptyMessage(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("other answers leave the mode", Utils.isSecurityOnly(app));
        handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utils.isSecurityOnly(app));
    }

    @Test
    public void menuVisibilityFollowsPolicyAndMode() {
        // In full mode Collect log is hidden and History shown; Unregister is hidden because the
        // policy is disabled when the screen opens.
        TmmsEnterpriseMainTab tab = open("0");
        RoboMenu menu = menu(tab);
        assertFalse(menu.findItem(R.id.itemCollectLog).isVisible());
        assertTrue(menu.findItem(R.id.itemHistory).isVisible());
        assertFalse("policy disabled on every open", menu.findItem(R.id.unregister).isVisible());

        // Enabling the policy afterwards shows Unregister on the next menu build.
        PolicySharedPreference.setPolicyEnabled(app, true);
        assertTrue(menu(tab).findItem(R.id.unregister).isVisible());

        // Security-only mode hides Unregister, Uninstall and History even while the policy is
        // enabled.
        RegisterSharedPreferencesHandler.setDeploymentMode(app, "1");
        menu = menu(tab);
        assertFalse(menu.findItem(R.id.unregister).isVisible());
        assertFalse(menu.findItem(R.id.uninstall).isVisible());
        assertFalse(menu.findItem(R.id.itemHistory).isVisible());
    }

    @Test
    public void eachMenuItemOpensItsScreenAndBackReturnsToEnrolment() {
        TmmsEnterpriseMainTab tab = open("0");
        // Each row maps a menu item id to the screen class its click must open.
        Object[][] rows = {
            { R.id.itemHistory, HistoryActivity.class },
            { R.id.itemAbout, TmmsAboutActivity.class },
            { R.id.itemCollectLog, CollectLogActivity.class },
            { R.id.uninstall, Uninstall.class },
            { R.id.unregister, UnRegisteringActivity.class },
        };
        for (Object[] row : rows) {
            shadowOf(tab).clickMenuItem((Integer) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), nextStarted(tab));
        }
        // Proxy opens no screen; after idling, a ProxySettingFragment is expected under the tag
        // dialog.
        shadowOf(tab).clickMenuItem(R.id.itemProxy);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProxySettingFragment);

        // Back opens EnrolmentActivity with exitMainFlag and FLAG_ACTIVITY_CLEAR_TOP, and finishes
        // this screen.
        tab.onBackPressed();
        Intent back = shadowOf(tab).getNextStartedActivity();
        assertEquals(EnrolmentActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("exitMainFlag", false));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(tab.isFinishing());
    }

    @Test
    public void uninstallConfirmsAKnoxWorkspaceThenReleasesAdminAndAsksToRemoveThePackage() {
        TmmsEnterpriseMainTab tab = open("0");
        // With a container created, Uninstall first shows a confirmation dialog instead of opening
        // the screen at once.
        new KnoxPolicyHandler(app).createContainer(4, 1);
        shadowOf(tab).clickMenuItem(R.id.uninstall);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start after the confirmation is read from the application, not from the tab
        // activity.
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Uninstall.class.getName(), uninstall.getComponent().getClassName());

        ComponentName admin = new ComponentName(app, TMMSDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marks the admin active so the test can see Uninstall release it during setup.
        shadowOf(dpm).setActiveAdmin(admin);
        Uninstall activity = Robolectric.buildActivity(Uninstall.class, uninstall).setup().get();
        assertFalse(dpm.isAdminActive(admin));
        assertTrue(TMMSDeviceAdminReceiver.uninstalling);
        // The static flag is cleared right after it is checked so it does not stay set for the
        // tests that follow.
        TMMSDeviceAdminReceiver.uninstalling = false;
        // Uninstall asks the system to delete this package with ACTION_DELETE and a package: URI,
        // then finishes.
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        assertTrue(activity.isFinishing());
    }
}
