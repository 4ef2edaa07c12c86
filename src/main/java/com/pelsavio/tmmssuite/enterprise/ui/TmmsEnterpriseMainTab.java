/*
 * Builds the main tabbed screen. bindViews creates a TabHost backed by a ViewPager through
 * FragmentTabHelper, with Status, Apps, Security and Policy tabs, or only Security in
 * security-only mode. onCreate then does three things: it schedules a first pattern update if
 * patterns were never updated, starts a background worker whose result comes back through
 * settingHandler to store the deployment mode, and resets the policy-enabled preference. The
 * options menu is rebuilt in onPrepareOptionsMenu from that preference and the security-only
 * check, and refreshOptionsMenu forces that rebuild. A static instance field exposes the last
 * bound activity to other code.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.GetDeploymentModeWorker;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.UnRegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyScanActivity;
import com.pelsavio.tmmssuite.enterprise.ui.support.FragmentTabHelper;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Main tabbed screen. Security-only mode (com.pelsavio.tmmssuite.util.Utils.isSecurityOnly)
 * removes every tab but Security, hides the tab bar and trims the options menu.
 */
public class TmmsEnterpriseMainTab extends SherlockFragmentActivity {

    private static final String LOG_TAG = LogTagUtil
            .getTag(TmmsEnterpriseMainTab.class);

    /**
     * Reassigned from the current menu on every onPrepareOptionsMenu call, so these always refer
     * to this activity's most recently prepared menu.
     */
    private MenuItem menuUnregister = null;
    private MenuItem menuUninstall = null;
    private MenuItem menuHistory = null;

    private static boolean resumed = false;

    /**
     * True from onResume in full mode until onStop; security-only mode never sets it, because that
     * resume finishes the activity instead.
     */
    private boolean visibleToUser = false;

    private ViewPager viewPager;
    private TabHost tabHost;
    private HorizontalScrollView tabsScrollView;
    private ImageView tabbarShadowLine;
    private FragmentTabHelper tabHelper;
    /**
     * Set to this right after bindViews returns, so bindViews cannot rely on it.
     */
    private Context context;

    /**
     * Inflates against the tab widget so the layout params of tab_indicator resolve, but with
     * attachToRoot false, because TabHost attaches the view itself once it is passed to
     * setIndicator.
     */
    private View createTabIndicator(int titleId) {
        View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
                tabHost.getTabWidget(), false);
        TextView textView = (TextView) view.findViewById(R.id.title);

        textView.setText(titleId);

        return view;
    }

    /**
     * Static reference to the last activity whose bindViews ran; onDestroy clears it when that
     * activity goes away.
     */
    private static TmmsEnterpriseMainTab instance = null;

    /**
     * Returns null before any bindViews has run and after the bound activity is destroyed, so
     * callers must check for null.
     */
    public static TmmsEnterpriseMainTab getInstance() {
        return instance;
    }

    /**
     * invalidateOptionsMenu exists on Activity only from API 11, hence the lint suppression; it
     * makes the framework call onPrepareOptionsMenu again, so the visibility rules there are
     * reapplied.
     */
    @SuppressLint("NewApi")
    public void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        // bindViews must run before the saved tab is restored, since it creates tabHost and all of
        // its tabs.
        bindViews();
        context = this;
        // After recreation, reselects the tab whose tag onSaveInstanceState stored under "tab".
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.main_actionbar_title);

        // SharedFileControl is initialized with the application context before its pattern state
        // is queried on the next line.
        SharedFileControl.initialize(this.getApplicationContext());

        if (SharedFileControl.isPatternNeverUpdated()) {
            Log.d(LOG_TAG, "patterns have never been updated before, do update after 10s delay");
            // do pattern update 10s after the main page opened
            new Handler().postDelayed(startUpdateRunnable, 10*1000);
        }

        // The worker runs off the main thread and reports the mode through settingHandler; that
        // Handler is created with the activity on the main thread, so its messages are handled
        // there.
        GetDeploymentModeWorker deploymentModeWorker = new GetDeploymentModeWorker(this, settingHandler);
        Thread deploymentModeThread = new Thread(deploymentModeWorker);
        deploymentModeThread.start();

        Utils.setupTabLayoutInsets(findViewById(R.id.mainTabLayout));
        // Resets the policy-enabled flag on every creation; onPrepareOptionsMenu keeps Unregister
        // hidden until this preference reads true again.
        PolicySharedPreference.setPolicyEnabled(getApplicationContext(), false);

        Utils.checkEnrollmentState(this);

    }

    /**
     * Run by the Handler posted in onCreate 10 000 ms later; it uses the application context, so
     * starting the service does not depend on this activity still being shown.
     */
    private Runnable startUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (TmmsEnterpriseMainTab.class) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),
                        UpdatePatternService.class);
                startService(intent);
            }
        }
    };

    /**
     * Every branch, including item ids not listed, ends in return true, so the selection counts as
     * handled and is not passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.itemHistory:
                Intent itemHistoryIntent = new Intent(this, HistoryActivity.class);
                startActivity(itemHistoryIntent);
                break;

            case R.id.itemProxy:
                // A failure to show the proxy dialog is only printed with printStackTrace; the
                // menu action then does nothing visible.
                try {
                    new ProxySettingFragment().show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.itemAbout: {
                Intent intent = new Intent();
                intent.setClass(this, TmmsAboutActivity.class);
                this.startActivity(intent);
                break;
            }

            case R.id.itemCollectLog: {
                Intent intent = new Intent(this, CollectLogActivity.class);
                this.startActivity(intent);
                break;
            }

            case R.id.uninstall:
                // When both container checks pass, the user first confirms a workspace warning: OK
                // starts Uninstall and Cancel only dismisses. The break inside this branch keeps
                // the direct uninstall below from also running.
                if (KnoxManager.isKnoxAvailable() && KnoxManager.isContainerValid(getApplicationContext())) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.uninstall_check_knox_workspace)
                            .setMessage(R.string.uninstall_check_knox_workspace_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(getApplicationContext(), Uninstall.class);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                    break;
                }

                // Enterprise uninstall
                startActivity(new Intent(this, Uninstall.class));
                break;

            case R.id.unregister:
                Intent intent = new Intent(this, UnRegisteringActivity.class);
                startActivity(intent);
                break;

        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.tmms_setting_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Collect Log is hidden on every prepare, in both modes.
        MenuItem menuItem = menu.findItem(R.id.itemCollectLog);
        menuItem.setVisible(false);

        menuUnregister = menu.findItem(R.id.unregister);
        menuUninstall = menu.findItem(R.id.uninstall);
        menuHistory = menu.findItem(R.id.itemHistory);

        // In security-only mode Uninstall and History are hidden; otherwise History is shown and
        // Uninstall keeps whatever visibility the inflated menu gave it.
        if (com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
            menuUninstall.setVisible(false);
            menuHistory.setVisible(false);
        } else {
            menuHistory.setVisible(true);
        }

        // Unregister needs both the policy flag and full mode; for example, policy enabled but
        // security-only still gives a hidden item.
        if (PolicySharedPreference.isPolicyEnabled(this)
                && !com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
            menuUnregister.setVisible(true);
        } else {
            menuUnregister.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Security-only mode does not stay on this screen: each resume opens PrivacyScanActivity
        // and finishes this activity.
        if (com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
            Intent intent = new Intent();
            intent.setClass(this, PrivacyScanActivity.class);

            this.startActivity(intent);
            this.finish();
        } else {
            visibleToUser = true;
        }
        super.onResume();

    }

    @Override
    protected void onStop() {
        if (visibleToUser) {
            visibleToUser = false;

        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points here, so an older activity destroyed
        // after a newer one has bound does not null out the newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the tag read back in onCreate; with only the Security tab present it is
        // "Security".
        outState.putString("tab", tabHost.getCurrentTabTag());
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close this screen: it starts EnrolmentActivity with CLEAR_TOP,
        // which removes any activities above an existing instance of it in the task, and then this
        // activity finishes.
        Intent intent = new Intent();
        intent.setClass(this, EnrolmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("exitMainFlag", true);
        startActivity(intent);
        finish();
    }

    private void bindViews() {

        tabsScrollView = (HorizontalScrollView) findViewById(R.id.tabsHzScrollView);
        tabbarShadowLine = (ImageView) findViewById(R.id.tabbarShadowLine);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setPageMargin(6);
        viewPager.setPageMarginDrawable(R.color.darthgrey);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() is required before adding tabs when a TabHost is found by id rather than hosted
        // in a TabActivity.
        tabHost.setup();

        tabHelper = new FragmentTabHelper(this, tabHost, viewPager);

        // Tabs are added in the order Status, Apps, Security, Policy; only Security is added
        // unconditionally, so the widget always has at least one tab.
        if (!com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
            tabHelper.addTab(
                    tabHost.newTabSpec("Status").setIndicator(
                            createTabIndicator(R.string.status)),
                    StatusFragment.class, null);
        }

        if (!com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
            tabHelper.addTab(
                    tabHost.newTabSpec("Apps").setIndicator(
                            createTabIndicator(R.string.enterprise_app)),
                    EnterpriseAppFragment.class, null);
        }
        tabHelper.addTab(
                tabHost.newTabSpec("Security").setIndicator(
                        createTabIndicator(R.string.security)),
                SecurityFragment.class, null);

        if (!com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
            tabHelper.addTab(
                    tabHost.newTabSpec("Policy").setIndicator(
                            createTabIndicator(R.string.policy)),
                    PolicyFragment.class, null);
        }

        // Index 0 is the first tab added, Status in full mode or Security alone; it gets the
        // focused text size and color at startup.
        TextView tvTab = ((TextView)tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.title));
        tvTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.tab_text_size_focus));
        tvTab.setTextColor(getResources().getColor(R.color.tmms_tab_text_color_focus));

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Each tab gets an equal share of the screen width as its minimum: for example, 1080 px
        // over 4 tabs gives 270 px each, and the single Security tab gets the full 1080 px.
        // tabSize is never zero because Security is always added.
        int tabSize = tabHost.getTabWidget().getTabCount();
        for (int i = 0; i < tabSize; i++) {
            tabHost.getTabWidget().getChildTabViewAt(i)
                    .setMinimumWidth(width / tabSize);
        }
        // With a single tab there is nothing to switch to, so the tab strip and its shadow line
        // are removed from the layout.
        if (com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
            tabsScrollView.setVisibility(View.GONE);
            tabbarShadowLine.setVisibility(View.GONE);
        }
        // Published last, once tabHost and tabHelper are set.
        instance = this;

    }

    /**
     * The deployment mode is stored as the string "1" for security-only and "0" for full; any
     * other what value is ignored and leaves the stored mode unchanged.
     */
    private Handler settingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(LOG_TAG, "set security only mode.");
                RegisterSharedPreferencesHandler.setDeploymentMode(TmmsEnterpriseMainTab.this, "1");
            } else if (msg.what == 0) {
                Log.d(LOG_TAG, "set full version mode.");
                RegisterSharedPreferencesHandler.setDeploymentMode(TmmsEnterpriseMainTab.this, "0");
            }
        }
    };

}
