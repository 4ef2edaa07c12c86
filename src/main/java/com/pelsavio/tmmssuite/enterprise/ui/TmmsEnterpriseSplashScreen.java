/*
 * Decides where the app goes at launch. In an unsupported user mode onCreate shows only a blocking
 * uninstall warning. Otherwise, on Android M and later, it requests any missing phone, storage,
 * accounts and location permissions, and it continues only when onRequestPermissionsResult finds
 * all four granted. startServices then launches the background services, and routeNextScreen,
 * after its compliance checks, posts a 2 s runnable that opens the main tab, an enrollment flow or
 * the agreement screen. For a preset server other than the fixed cloud host, the runnable hands
 * off to GetCertVerifyLevelThread, whose callback may chain InstallRootCertThread before
 * launchRegisteringActivity opens RegisteringActivity with the shared registerForm.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.enterprise.register.GetCertVerifyLevelThread;
import com.pelsavio.tmmssuite.enterprise.register.InstallRootCertThread;
import com.pelsavio.tmmssuite.enterprise.register.ManagedConfiguration;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.SimpleProvisioning;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.RegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.enterprise.util.StringUtil;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.service.AntiMalwareService;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.util.AntiSpamUtil;
import com.pelsavio.tmmssuite.util.AppUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.SSLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TmmsEnterpriseSplashScreen extends SherlockFragmentActivity
        implements GetCertVerifyLevelThread.CertVerifyListener, InstallRootCertThread.InstallListener {
    private static final String LOG_TAG = LogTagUtil.getTag(TmmsEnterpriseSplashScreen.class);

    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    private static final int REQUEST_SYSTEM_PERMISSION = 123;

    /**
     * Built by the routing runnable for preset enrollment and read later by
     * launchRegisteringActivity, possibly after the certificate threads finish; it stays null on
     * every other route.
     */
    private RegisterForm registerForm = null;

    /**
     * The only managed-configuration command type that triggers enrollment; it is compared with
     * equals, so the case must match exactly.
     */
    private String enrollCmdType = "Enroll";

    /**
     * Runs the delayed routing; onDestroy removes it, so a closed splash opens no next screen.
     */
    private Handler routeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // In an unsupported user mode, only the non-cancelable warning is shown: no services start
        // and no routing happens. onResume shows it again if it is gone.
        if (!AppUtils.isSupportedUserMode()) {
            showUserModeWarning();
        } else {
            // Runtime permission checks exist only from Android M; earlier versions grant at
            // install time, so they go straight to services and routing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> list = new ArrayList<String>();
                List<String> missingPermissions = new ArrayList<String>();
                // Every missing permission goes into missingPermissions, but its display name goes
                // into list only when no rationale is due. For example, Phone and Location both
                // denied without a rationale give the toast "Please grant access to Phone,
                // Location".
                if (!checkAndCollectPermission(missingPermissions, Manifest.permission.READ_PHONE_STATE)) {
                    list.add("Phone");
                }
                if (!checkAndCollectPermission(missingPermissions, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    list.add("Storage");
                }
                if (!checkAndCollectPermission(missingPermissions, Manifest.permission.GET_ACCOUNTS)) {
                    list.add("Contacts");
                }
                if (!checkAndCollectPermission(missingPermissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    list.add("Location");
                }
                // If every missing permission has a rationale pending, list is empty and no toast
                // shows, but the request still goes out; services and routing wait for the result
                // callback.
                if (missingPermissions.size() > 0) {
                    Log.d(LOG_TAG, "No READ_PHONE_STATE READ_SMS READ_EXTERNAL_STORAGE permission");
                    if (list.size() > 0) {
                        String toastMessage = "Please grant access to " + list.get(0);
                        for (int i = 1; i < list.size(); i++) {
                            toastMessage += ", " + list.get(i);
                        }
                        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
                    }
                    requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),
                            REQUEST_SYSTEM_PERMISSION);
                } else {
                    startServices();
                    routeNextScreen();
                }
            } else {
                startServices();
                routeNextScreen();
            }
        }
    }

    // Adds a not yet granted permission to the list; returns false if no rationale should be shown for it
    private boolean checkAndCollectPermission(List<String> missingPermissions, String permission) {
        // A granted permission returns true without touching the list.
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // denial with "don't ask again", so both cases name the permission in the toast.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SYSTEM_PERMISSION:
                // Pre-filling all four as granted means permissions left out of the request
                // because they were already granted pass the check below; only returned results
                // can turn an entry to denied.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // All four must be granted to continue; a single denial takes the else branch.
                if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startServices();
                    routeNextScreen();
                } else {
                    // Any denial closes the app. From Lollipop, finishAndRemoveTask also drops the
                    // task from recents; from Jelly Bean, finishAffinity ends this task's
                    // activities; older versions exit the process.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            finishAndRemoveTask();
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            finishAffinity();
                        else
                            System.exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

    }

    private void startServices() {
        // The application context keeps the started services independent of this short-lived
        // activity.
        final Context context = getApplicationContext();
        // Start Anti-spam
        if (AntiSpamUtil.isDirectControlEnabled(context)) {
            AntiSpamServiceControl.init(context);
            AntiSpamServiceControl.start(context);
        } else {
            Intent service = new Intent(context, TmmsSuiteService.class);
            service.putExtra("AntiSpamCommand", -1);
            context.startService(service);
        }
        // Start Anti-malware
        Intent service = new Intent(context, AntiMalwareService.class);
        context.startService(service);

         // Product type 2 also starts the enterprise service, named by a class-name string, so
         // this class needs no compile-time reference to it.
         if (GlobalConfig.getProductType() == 2) {
             Intent webblock = new Intent();
             webblock.setClassName(context, "com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise");
             context.startService(webblock);
         }

    }

    private void routeNextScreen() {
        // Checks run in order and the first failure wins: another MDM agent first, then
        // credentials, where routing is blocked only if both credential checks fail. Each error
        // shows a non-cancelable dialog whose OK finishes the splash, so no routing happens.
        if (AppUtils.isAnotherMdmAgentInstalled(getPackageManager(), getApplicationContext())) {
            Log.d(LOG_TAG, "Another mdm agent has been installed in this device.");
            showApkCheckError();
        } else if (!Utils.isCredentialCompliant(this) && !Utils.isAlternativeCredentialCompliant(this)) {
            showCredentialError();
        } else {
            SharedPreferences preferences = getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // commit writes synchronously, so TmmsNeverOpened is already false on disk before the
            // delayed route runs.
            editor.putBoolean("TmmsNeverOpened", false);
            editor.commit();
            // After the 2000 ms delay, routes are tried in priority order: registered, preset
            // simple provisioning, managed configuration, then agreement or enrollment.
            routeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent();
                    String simpleEk = SimpleProvisioning.getEnrollKey(TmmsEnterpriseSplashScreen.this);
                    String simpleServerIp = SimpleProvisioning.getServerIp(TmmsEnterpriseSplashScreen.this);
                    String simpleServerPort = SimpleProvisioning.getServerPort(TmmsEnterpriseSplashScreen.this);
                    String config_cmdtype = ManagedConfiguration.getCmdType(TmmsEnterpriseSplashScreen.this);
                    String config_serverip = ManagedConfiguration.getServerIp(TmmsEnterpriseSplashScreen.this);
                    String config_serverport = ManagedConfiguration.getServerPort(TmmsEnterpriseSplashScreen.this);
                    String config_ek = ManagedConfiguration.getEnrollKey(TmmsEnterpriseSplashScreen.this);

                    // A registered device goes straight to the main tab, whatever preset or
                    // managed values exist.
                    if (RegisterSharedPreferencesHandler.isRegistered(TmmsEnterpriseSplashScreen.this)) {
                        intent.setClass(TmmsEnterpriseSplashScreen.this, TmmsEnterpriseMainTab.class);
                    } else if (!StringUtil.isEmpty(simpleEk) && !StringUtil.isEmpty(simpleServerIp)
                            && !StringUtil.isEmpty(simpleServerPort)) {
                        // The server URL is host and port joined with a colon; for example, server
                        // ip S and port P give "S:P". Simple provisioning is used only when key,
                        // ip and port are all non-empty.
                        String serverurl = simpleServerIp + ":" + simpleServerPort;
                        registerForm = new RegisterForm("Android Device", simpleServerIp,
                                simpleServerPort, serverurl, "", "", "", "");
                        registerForm.setEnrollmentKey(simpleEk);
                        Log.d(LOG_TAG, "enroll by preset server info.");
                        // Only URLs containing the fixed cloud host skip the certificate steps and
                        // go directly to RegisteringActivity with the form.
                        if (serverurl.contains("ccs.pelsavio.com")) {
                            intent.putExtra("registerForm", registerForm);
                            intent.setClass(TmmsEnterpriseSplashScreen.this, RegisteringActivity.class);
                        } else {
                            // Hands off to the certificate thread and returns before startActivity
                            // and finish, so the splash stays open until onCertVerifyResult or
                            // handleInstallResult launches registration.
                            new GetCertVerifyLevelThread(TmmsEnterpriseSplashScreen.this, serverurl, TmmsEnterpriseSplashScreen.this).start();
                            return;
                        }
                    } else if (!StringUtil.isEmpty(config_cmdtype)) {
                        Log.d(LOG_TAG, "enroll by managed configuration preset server info."
                                + "config_cmdtype:" + config_cmdtype + " config_serverip: " + config_serverip
                                + " config_serverport: " + config_serverport);

                        // The command must be exactly "Enroll", and ip, port and key must all be
                        // non-empty; the form and the host check then follow the simple
                        // provisioning branch.
                        if (config_cmdtype.equals(enrollCmdType) && !StringUtil.isEmpty(config_serverip)
                                && !StringUtil.isEmpty(config_serverport) && !StringUtil.isEmpty(config_ek)) {
                            String serverurl = config_serverip + ":" + config_serverport;
                            registerForm = new RegisterForm("Android Device", config_serverip,
                                    config_serverport, serverurl, "", "", "", "");
                            registerForm.setEnrollmentKey(config_ek);
                            if (serverurl.contains("ccs.pelsavio.com")) {
                                intent.putExtra("registerForm", registerForm);
                                intent.setClass(TmmsEnterpriseSplashScreen.this, RegisteringActivity.class);
                            } else {
                                new GetCertVerifyLevelThread(TmmsEnterpriseSplashScreen.this, serverurl, TmmsEnterpriseSplashScreen.this).start();
                                return;
                            }
                        } else {
                            // Any other configuration leaves the device to the agreement or enrollment.
                            intent.setClass(TmmsEnterpriseSplashScreen.this, Utils.isAgreementAccepted(getApplicationContext())
                                    ? EnrolmentActivity.class : AgreementActivity.class);
                        }
                    } else if (!Utils.isAgreementAccepted(getApplicationContext())) {
                        // Without presets or managed configuration, an unaccepted agreement comes
                        // first; after acceptance the user goes to EnrolmentActivity.
                        intent.setClass(TmmsEnterpriseSplashScreen.this, AgreementActivity.class);
                    } else {
                        intent.setClass(TmmsEnterpriseSplashScreen.this, EnrolmentActivity.class);
                    }
                    // finish removes the splash, so Back does not return to it.
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }

    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message on this Handler, including the
        // routing runnable.
        routeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Shows the warning again only if no fragment tagged "dialog" is attached, so a second
        // copy is not stacked over one already present.
        if (!AppUtils.isSupportedUserMode() && getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            showUserModeWarning();
        }
    }

    /**
     * Stores nothing and skips the superclass call, so no fragment or view state is put into
     * outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void showUserModeWarning() {
        // Any exception from creating or showing the fragment is only printed, and the warning is
        // then not shown.
        try {
            DialogFragment userModeWarning = UninstallDialogFragment.newInstance();
            // DialogFragment applies its own cancelable flag to its dialog, so this call is what
            // stops Back and outside taps from dismissing the warning.
            userModeWarning.setCancelable(false);
            userModeWarning.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInstallResult(final int resultCode) {
        // The result is moved to the UI thread before handling, since handling shows a toast or
        // starts an activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleInstallResult(resultCode);
            }
        });
    }

    public void handleInstallResult(int resultCode) {
        // 0 means success and opens registration; any other code shows a long toast and leaves the
        // splash open with no further routing.
        if (resultCode == 0) {
            launchRegisteringActivity();
        } else {
            String msg = getString(R.string.install_cert_fail);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    public void launchRegisteringActivity() {
        // Sends the registerForm built by the routing runnable, which must be set before either
        // certificate thread is started.
        Intent intent = new Intent(TmmsEnterpriseSplashScreen.this, RegisteringActivity.class);
        intent.putExtra("registerForm", registerForm);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCertVerifyResult(int resultCode, final String serverurl) {
        // A hostname verification failure wins over resultCode: the toast is posted to the UI
        // thread and registration does not start.
        if (SSLUtil.isHostnameVerifyFailed(this)) {
            Log.d(LOG_TAG, "hostname verify fail!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TmmsEnterpriseSplashScreen.this,
                        getString(R.string.hostname_verify_fail),
                        Toast.LENGTH_LONG).show();
                }
            });
        } else if (1 == resultCode && 1 == SSLUtil.getCertInstallMode(this)) {
            // A root certificate is installed only when resultCode is 1 and the configured install
            // mode is also 1; any other pairing goes straight to registration.
            Log.d(LOG_TAG, "need to install and verify cert.");
            new InstallRootCertThread(this, serverurl, this).start();
        } else {
            Log.d(LOG_TAG, "do not need to install cert.");
            launchRegisteringActivity();
        }
    }

    private void showApkCheckError() {
        // Non-cancelable, so OK is the only way out, and it closes the splash.
        new AlertDialog.Builder(TmmsEnterpriseSplashScreen.this).setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false).setTitle(R.string.apkcheck_error)
                .setMessage(R.string.apkcheck_not_compliant)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        TmmsEnterpriseSplashScreen.this.finish();
                    }
                }).create().show();
    }

    private void showCredentialError() {
        // Built the same way as the agent error: reached only when both credential checks fail,
        // and OK ends the splash.
        new AlertDialog.Builder(TmmsEnterpriseSplashScreen.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false).setTitle(R.string.credential_error)
                .setMessage(R.string.credential_not_compliant)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        TmmsEnterpriseSplashScreen.this.finish();
                    }
                }).create().show();
    }

    /**
     * Static nested class, so the fragment manager can recreate it without an outer activity
     * instance; it offers a single Uninstall button and no way to continue into the app.
     */
    public static class UninstallDialogFragment extends SherlockDialogFragment {
        public static UninstallDialogFragment newInstance() {
            return new UninstallDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.user_mode_warning_title)
                    .setMessage(R.string.user_mode_warning).setCancelable(false)
                    .setPositiveButton(R.string.uninstall,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // getActivity() is the hosting splash screen; Uninstall is
                                    // started from it while the dialog stays in place.
                                    Intent intent = new Intent(getActivity(),
                                            Uninstall.class);
                                    startActivity(intent);
                                }
                            })
                    .create();
        }
    }
}
