/*
 * Reads a policy file into memory once and applies it in a fixed order. First come the compliance
 * rules, then one commit of the policy flags, app control, anti-spam, web threat values and server
 * URL to "POLICY_SHARED". Then follow the Wi-Fi networks, the enforcement service command, the
 * system settings monitor, phone lock, wipe and the Knox container. Last come the sync time, the
 * enabled flag and a sync result broadcast. Later steps read the committed preferences, so the
 * commit must come before them. Small helpers turn missing or malformed values into defaults.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.antispam.service.ContactFilterService;
import com.pelsavio.tmmssuite.appcontrol.AppControlPolicy;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.ConfigHandler;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.DevConfigPolicySharePref;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.Util;
import com.pelsavio.tmmssuite.enterprise.service.PolicyEnforceService;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WebThreatPolicyActivity;
import com.pelsavio.tmmssuite.enterprise.util.PolicyFileReader;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.knox.KnoxAdapter;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.knox.KnoxPolicyHandler;
import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stores and applies the policy file NetworkCommunicationService fetched from the MDM server:
 * compliance rules, policy flags, Wi-Fi networks, the enforcement loop, the system settings block,
 * phone lock, wipe and the Knox container. The file's sections are listed in the README.
 */
public class PolicyApplier {
    private static final String LOG_TAG = LogTagUtil.getTag(PolicyApplier.class);
    public static final String ACTION_SYNC_RESULT = "com.pelsavio.tmmssuite.enterprise.sync.result";

    /** Applies the policy file; false (and a failed sync result) when it cannot be read. */
    public static boolean apply(Context context, File policyFile) {
        PolicyFileReader reader;
        try {
            // The whole file is held as bytes so that CompliancePolicyLoader and PolicyFileReader
            // each get their own stream over the same data; a single file stream could be read
            // only once.
            byte[] data = read(policyFile);
            reader = new PolicyFileReader(new ByteArrayInputStream(data));
            CompliancePolicyLoader.loadCompliancePolicy(new ByteArrayInputStream(data), context);
        } catch (IOException e) {
            Log.w(LOG_TAG, "policy file unreadable: " + e);
            // Only an IOException is handled here; nothing after this point is inside a try.
            sendResult(context, false);
            return false;
        }
        // Active decides below whether the enforcement service gets command 3 or 4.
        boolean active = flag(reader, "Active");
        SharedPreferences.Editor editor = context.getSharedPreferences(PolicySharedPreference.SHARED_NAME,
                Context.MODE_PRIVATE).edit()
                .putBoolean(PolicySharedPreference.KEY_POLICY_ACTIVE, active)
                .putBoolean(PolicySharedPreference.KEY_FEATURE_LOCK, flag(reader, "FeatureLock"))
                .putBoolean(PolicySharedPreference.KEY_PHONE_LOCKED, flag(reader, "LockPhone"))
                .putBoolean(PolicySharedPreference.KEY_WIPE_REQUESTED, flag(reader, "Wipe"))
                .putBoolean(PolicySharedPreference.KEY_BLOCK_TETHERING, flag(reader, "BlockTethering"))
                .putBoolean(PolicySharedPreference.KEY_BLOCK_DEVELOPER_OPTIONS, flag(reader, "BlockDeveloperOptions"))
                .putBoolean(PolicySharedPreference.KEY_BLOCK_SYSTEM_SETTINGS, flag(reader, "BlockSystemSettings"))
                .putString(ContactFilterService.BLOCK_LIST_KEY, value(reader, "Policy", "AntiSpamBlockList", ""))
                .putBoolean(AppControlPolicy.KEY_ENABLED, flag(reader, "AppControl", "Enabled"))
                .putBoolean(AppControlPolicy.KEY_BLOCK_SYSTEM_APP, flag(reader, "AppControl", "BlockSystemApp"))
                .putString(AppControlPolicy.KEY_BLOCKED_APPS, value(reader, "AppControl", "BlockedApps", ""))
                .putString(WebThreatPolicyActivity.KEY_ENABLED, value(reader, "WebThreat", "Enabled", "0"))
                .putString(WebThreatPolicyActivity.KEY_BLOCKED_LIST, value(reader, "WebThreat", "BlockedSites", ""))
                .putString(WebThreatPolicyActivity.KEY_APPROVED_LIST, value(reader, "WebThreat", "ApprovedSites", ""));
        String serverUrl = value(reader, "Policy", "ServerUrl", "");
        // An empty or missing ServerUrl removes the stored URL, so
        // PolicySharedPreference.getServerUrl falls back to the enrolled server when asked to.
        if (serverUrl.length() > 0) {
            editor.putString(PolicySharedPreference.KEY_SERVER_URL, serverUrl);
        } else {
            editor.remove(PolicySharedPreference.KEY_SERVER_URL);
        }
        // commit writes synchronously, so the reads through PolicySharedPreference below already
        // see these values.
        editor.commit();

        // The number of networks stored is passed on to ConfigHandler as whether the policy has
        // any network at all.
        int wifiCount = DevConfigPolicySharePref.savePolicies(context, reader);
        new ConfigHandler().applyPolicy(context, wifiCount > 0);

        // Command 3 when the policy is active and 4 otherwise; the service is started either way.
        context.startService(new Intent(context, PolicyEnforceService.class).putExtra("command", active ? 3 : 4));
        MonitorSystemSettingService.start(context);

        FeatureLocker locker = GlobalConfig.getFeatureLocker();
        // Needs a feature locker and both FeatureLock and LockPhone set; nothing here unlocks the
        // phone when they are cleared.
        if (locker != null && PolicySharedPreference.isFeatureLockEnabled(context)
                && PolicySharedPreference.isPhoneLocked(context)) {
            locker.setPhoneLocked(true);
        }
        if (PolicySharedPreference.isWipeRequested(context)) {
            Util.wipe();
        }
        // Knox is touched only when the [Knox] section has a Container entry and Knox is present;
        // without a feature locker the admin is null.
        if (reader.getValue("Knox", "Container") != null && KnoxManager.isKnoxAvailable()) {
            applyKnox(context, reader, locker == null ? null : locker.getAdmin());
        }

        // Stored as a decimal string of epoch milliseconds, the form getLastSyncTime returns.
        context.getSharedPreferences(PolicySharedPreference.SHARED_NAME, Context.MODE_PRIVATE).edit()
                .putString(PolicySharedPreference.KEY_LAST_SYNC_TIME, String.valueOf(System.currentTimeMillis()))
                .commit();
        PolicySharedPreference.setPolicyEnabled(context, true);
        sendResult(context, true);
        return true;
    }

    /** [Knox]: Container=1 keeps a container (created when missing) and applies its policies; 0 removes it. */
    private static void applyKnox(Context context, PolicyFileReader reader, ComponentName admin) {
        KnoxPolicyHandler handler = new KnoxPolicyHandler(context);
        // Any Container value other than "1" removes the container.
        if (!flag(reader, "Knox", "Container")) {
            handler.removeContainer();
            return;
        }
        // Both values feed container creation and the password policy below; missing or malformed
        // ones become 4 and 1.
        int pwLen = number(reader, "PasswordLength", 4);
        int level = number(reader, "PasswordLevel", 1);
        // Without a container, none of the policies below are applied.
        if (!handler.createContainer(pwLen, level)) {
            Log.w(LOG_TAG, "no Knox container for the policy");
            return;
        }
        KnoxAdapter knox = KnoxManager.getKnoxHandler();
        int id = KnoxManager.getContainerId(context);
        knox.applyCameraAndShareListPolicy(context, id, flag(reader, "Knox", "Camera"), flag(reader, "Knox", "ShareList"));
        knox.applyBrowserPolicy(context, id, flag(reader, "Knox", "AutoFill"), flag(reader, "Knox", "Cookies"),
                flag(reader, "Knox", "FraudWarning"), flag(reader, "Knox", "JavaScript"), flag(reader, "Knox", "Popups"),
                flag(reader, "Knox", "Proxy"), value(reader, "Knox", "ProxyHost", ""), value(reader, "Knox", "ProxyPort", ""));
        knox.applyPasswordPolicy(admin, context, id, flag(reader, "Knox", "PasswordVisible"), pwLen,
                number(reader, "PasswordAttempts", 0), number(reader, "PasswordDiffLength", 0),
                number(reader, "LockMinutes", 0), number(reader, "PasswordHistory", 0),
                number(reader, "PasswordAge", 0), level, number(reader, "PasswordExpireDays", 0));
        knox.applyDeviceAccountPolicy(admin, context, id, value(reader, "Knox", "AccountWhiteList", ""),
                value(reader, "Knox", "AccountBlackList", ""));
        knox.applyApplicationPolicy(admin, context, id, flag(reader, "Knox", "AppBlackMode"),
                value(reader, "Knox", "AppWhiteList", ""), value(reader, "Knox", "AppBlackList", ""),
                value(reader, "Knox", "DisabledApps", ""));
        if (flag(reader, "Knox", "Lock")) {
            knox.lockContainer(context, id);
        } else {
            knox.unlockContainer(context, id);
        }
    }

    /** The sync result the security screen shows; NetworkCommunicationService sends it when the fetch fails. */
    public static void sendResult(Context context, boolean ok) {
        // Only receivers holding the named permission get this broadcast.
        context.sendBroadcast(new Intent(ACTION_SYNC_RESULT).putExtra("syncPolicyResult", ok),
                "com.pelsavio.tmmssuite.mdm.permission.RECEIVER");
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the file, which ends the loop; the buffer is never
            // empty, so a zero read does not occur.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally so the file handle is released even when reading fails.
            in.close();
        }
    }

    /**
     * Keys given without a section are read from [Policy].
     */
    private static boolean flag(PolicyFileReader reader, String key) {
        return flag(reader, "Policy", key);
    }

    private static boolean flag(PolicyFileReader reader, String section, String key) {
        // Only the exact string "1" is true; "true", " 1" or a missing key all give false.
        return "1".equals(reader.getValue(section, key));
    }

    private static String value(PolicyFileReader reader, String section, String key, String fallback) {
        String value = reader.getValue(section, key);
        return value == null ? fallback : value;
    }

    private static int number(PolicyFileReader reader, String key, int fallback) {
        try {
            // Always reads the [Knox] section; a missing key gives parseInt(null), which throws
            // NumberFormatException and so also yields the fallback.
            return Integer.parseInt(reader.getValue("Knox", key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
