/*
 * Decides whether the license has lapsed and derives a device identifier for licensing. isExpired
 * picks one check by GlobalConfig license mode: an enterprise registration flag, an encrypted
 * epoch expiry in NETWORK_PREF, or a 30-day trial counted from an install date kept by
 * LicenseControl, which switches to an activation-code expiry once the trial state is FALSE. The
 * trial state lives in LicenseControl and is changed by isTrialActive, enableAc and
 * resetTrialState. getDeviceImei returns a cached 15-character id or builds one from the telephony
 * device id, ANDROID_ID or the Wi-Fi MAC, normalized through checkDeviceId or assembleImei.
 */
package com.pelsavio.tmmssuite.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.antimalware.ui.ScanResultNotifier;
import com.pelsavio.tmmssuite.antimalware.ui.UpdateNotifier;
import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.antispam.service.ContactFilterService;
import com.pelsavio.tmmssuite.util.Encryption;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LicenseStatus {

    private static final String LOG_TAG = LogTagUtil.getTag(LicenseStatus.class);

    /**
     * Single LicenseControl used by every static method here for trial state, install time,
     * activation code and their sdcard backup.
     */
    static LicenseControl licenseControl = new LicenseControl();
    /**
     * Last value read by isTrialActive: TRUE, FALSE, or any other value for an unknown state.
     */
    public static String trialState = null;
    public static String cachedTrialInfo = null;
    /**
     * Set by isExpired in trial mode to 30 minus the whole days elapsed; 3 days after install
     * gives 27.
     */
    private static long remainingTrialDays = 0;
    private static SharedPreferences networkPrefs = null;

    /**
     * When true, isExpired returns false before any other check.
     */
    public static boolean skipExpiryCheck = false;

    // returns whether the trial is active; an unknown state initializes the install time
    public static boolean isTrialActive(Context ctx) {
        trialState = licenseControl.getTrialState(ctx);
        if (trialState.equals("TRUE")) {
            Log.d(LOG_TAG, "trialState true");
            return true;
        } else if (trialState.equals("FALSE")) {
            Log.d(LOG_TAG, "trialState false");
            return false;
        } else {
            Log.d(LOG_TAG, "trialState N/A");
            // Any state other than TRUE or FALSE is treated as a first run: the trial is started
            // with an install time and reported active.
            initInstallTime(ctx);
            return true;
        }
    }

    public static String initInstallTime(Context ctx) {
        String installTime = null;
        Log.d(LOG_TAG, "getSdcardFileInstallTime");
        // Marks the trial active before recording the time, so a later isTrialActive takes the
        // TRUE branch instead of initializing again.
        licenseControl.setTrialState(ctx, "TRUE");
        // An install time found in the sdcard backup is copied to internal storage in place of
        // today's date, keeping the trial start it records.
        installTime = licenseControl.getSdcardInstallTime();
        if (installTime == null) {
            // no install time on sdcard, use today's date
            Date date = new Date();
            // Zero-padded year.month.day text, the same pattern isExpired parses back.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            installTime = sdf.format(date);
            licenseControl.setInstallTime(ctx, installTime);
            licenseControl.backupToSdcard();
            Log.d(LOG_TAG, "CopyFileToSdcard");
        } else {
            licenseControl.setInstallTime(ctx, installTime);
            Log.d(LOG_TAG, "sync time from sdcard to internal");
        }
        return installTime;
    }

    public static void saveMacAddress(Context context, String macAddr) {
        SharedPreferences manager = context.getSharedPreferences("LICENSE_SHARED", 0);
        SharedPreferences.Editor editor = manager.edit();
        editor.putString("KEY_MAC_ADDRESS", macAddr);
        editor.commit();
    }

    public static void saveImei(Context context, String imei) {
        SharedPreferences manager = context.getSharedPreferences("LICENSE_SHARED", 0);
        SharedPreferences.Editor editor = manager.edit();
        editor.putString("KEY_IMEI_VALUE", imei);
        editor.commit();
    }

    private static String getMacFromInterface(){
        // Returned when no interface is named wlan0 or enumeration throws; an empty string is
        // returned instead when wlan0 has no hardware address.
        String mac = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon; the trailing colon
                    // is then dropped and the text lowercased, so bytes 0x0A and 0xFF give 0a:ff.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                Log.d(LOG_TAG, "getMacFromHardware: " + res1.toString().toLowerCase());
                return res1.toString().toLowerCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mac;
    }

    private static String getMacFromFile(){
        // Kept when the sysfs file cannot be opened or read; otherwise the file's first line is
        // used, only lowercased.
        String macAddr = "02:00:00:00:00:00";
        String filePath = null;
        File file = null;
        try {
            filePath = "/sys/class/net/wlan0/address";
            file = new File(filePath);

            BufferedReader br = new BufferedReader(new FileReader(file));
            macAddr = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "getMacFromFile: " + macAddr.toLowerCase());
        return macAddr.toLowerCase();
    }

    public static String getMacAddress(){
        String macAddress;
        // Below API 24 the MAC is read from the sysfs file, from API 24 on from the wlan0 network
        // interface.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            macAddress = getMacFromFile();
        } else {
            macAddress = getMacFromInterface();
        }
        return macAddress;
    }

    public static String getDeviceImei(Context context){
        String imei;
        String id = "";
        String macAddr = null;
        SharedPreferences manager = context.getSharedPreferences("LICENSE_SHARED", 0);
        // A cached id skips the lookups below, but only after the current MAC has been saved.
        String persistedImei = manager.getString("KEY_IMEI_VALUE", "N/A");
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        // From API 22 the MAC comes from getMacAddress; below that from WifiManager's connection
        // info, or null when there is none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            macAddr = getMacAddress();
        } else {
            macAddr = wi == null ? null : wi.getMacAddress();
        }
        // ANDROID_ID is read on API 24 and up, or when no MAC was found; otherwise id stays empty
        // and is never chosen below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || macAddr == null || macAddr.isEmpty()) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(LOG_TAG, "ANDROID_ID is: " + id);
        }

        // Saves whatever MAC was found, which can be null or empty.
        saveMacAddress(context, macAddr);

        if (!persistedImei.equals("N/A")) {
            return persistedImei;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = tm.getDeviceId();
        Log.d(LOG_TAG, "Device Id(IMEI) : " + imei);
        // Priority is telephony device id, then ANDROID_ID, then an id built from the MAC; when
        // all are missing null is returned and nothing is cached, so the next call tries again.
        if (imei != null) {
            imei = checkDeviceId(imei);
            saveImei(context, imei);
        } else if (id != null && !id.isEmpty()) {
            imei = checkDeviceId(id);
            saveImei(context,imei);
        } else if (macAddr != null && !macAddr.isEmpty()) {
            imei = assembleImei(macAddr);
            saveImei(context, imei);
        }
        return imei;
    }

    /**
     * Reverses the order of the MAC's colon- or dot-separated groups, appends 000, then pads or
     * trims to 15 characters; aa:bb:cc:dd:ee:ff gives ffeeddccbbaa000, already 15 long and
     * returned as is. Input with neither separator returns null.
     */
    private static String assembleImei(String macAddress) {
        String[] elements;
        String assembledImei = null;
        String temp = "";
        if (macAddress == null || macAddress.length() == 0){
            return assembledImei;
        }
        if (macAddress.contains(":")) {
            elements = macAddress.split(":");
        } else if (macAddress.contains(".")) {
            elements = macAddress.split("\\.");
        } else {
            elements = null;
        }
        if (elements != null){
            for (int i = 0; i < elements.length; i++){
                temp = elements[i] + temp;
            }
            assembledImei = temp.trim() + "000";

            StringBuffer buf = new StringBuffer();
            // Short results get leading zeros: aa:bb:cc:dd gives ddccbbaa000, 11 characters,
            // padded to 0000ddccbbaa000.
            if (assembledImei.length() < 15) {
                for (int i = 0; i < (15 - assembledImei.length()); i++) {
                    buf.append('0');
                }
                buf.append(replaceInvalidChars(assembledImei));
                assembledImei = buf.toString();
            } else if (assembledImei.length() >= 16) {
                assembledImei = replaceInvalidChars(assembledImei);
                assembledImei = assembledImei.substring(0, 15);
            }
            Log.d(LOG_TAG, "asseble imei : " + assembledImei);
        }

        return assembledImei;
    }

    /**
     * Normalizes an id to 15 characters: null or empty becomes null, shorter ids get leading
     * zeros, longer ones are cut to their first 15, and on those two paths letters g-z in either
     * case become 0. An id of exactly 15 is returned unchanged; a 16-digit hex ANDROID_ID is cut
     * to its first 15 digits.
     */
    public static String checkDeviceId(String imei) {
        StringBuffer buf = new StringBuffer();
        if (imei == null || imei.length() == 0) {
            imei = null;
        } else if (imei.length() < 15) {
            for (int i = 0; i < (15 - imei.length()); i++) {
                buf.append('0');
            }
            Log.d(LOG_TAG, "imei = " + imei + " imeiStr = " + buf);
            buf.append(replaceInvalidChars(imei));
            imei = buf.toString();
        } else if(imei.length() >= 16) {
            Log.d(LOG_TAG, "imei = " + imei);
            imei = replaceInvalidChars(imei);
            imei = imei.substring(0, 15);
        }
        Log.d(LOG_TAG, "checkedDeviceID = " + imei);
        return imei;
    }

    private static String replaceInvalidChars(final String imei) {
        // Only letters past f are replaced, so hex digits survive: x1A becomes 01A.
        String outSeq = imei.replaceAll("[g-z]", "0");
        outSeq = outSeq.replaceAll("[G-Z]", "0");
        Log.d(LOG_TAG, "newImei = " + outSeq);
        return outSeq;
    }

    public static void enableAc(final Context ctx, final String serial) {
        Log.d(LOG_TAG, "Do enableAC");
        // Stores and backs up the code before setting the trial state to FALSE, after which
        // isExpired checks the activation-code expiry instead of the trial.
        licenseControl.setActivationCode(ctx, serial);
        licenseControl.backupToSdcard();
        licenseControl.setTrialState(ctx, "FALSE");
    }

    public static void resetTrialState(Context ctx) {
        licenseControl.setTrialState(ctx, "TRUE");
    }

    public static void saveLastUpdateTime(Context ctx, String updatetime) {
        SharedPreferences mSharePreferences = ctx.getSharedPreferences("LICENSE_SHARED", 0);
        SharedPreferences.Editor editor = mSharePreferences.edit();
        editor.putString("KEY_LAST_UPDATE_TIME", updatetime);
        editor.commit();
    }

    /**
     * Restarts the trial from today; isExpired calls it when the install date or activation-code
     * expiry cannot be parsed, or the install date is not in the past.
     */
    private static void reinitLicenseInfo(Context ctx) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String installTime = sdf.format(date);
        licenseControl.setInstallTime(ctx, installTime);
        licenseControl.setTrialState(ctx, "TRUE");
        licenseControl.backupToSdcard();
    }

    // the stored expire date is an encrypted epoch value in seconds
    public static boolean isLicenseExpired(final Context ctx) {
        // The stored value is decrypted with a fixed key string; a null or empty result counts as
        // expired.
        networkPrefs = ctx.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        String expiration = networkPrefs.getString("EXPIREDATE", "");
        expiration = Encryption.decrypt("com.trend.tmms", expiration);
        if (expiration == null || expiration.length() == 0) {
            return true;
        }

        Date now = new Date();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        // Appending 000 turns the seconds value into milliseconds, so 86400 becomes 86400000, one
        // day after the epoch in GMT.
        cal.setTimeInMillis(Long.valueOf(expiration + "000"));
        Date expiredate = cal.getTime();
        long diff = expiredate.getTime() - now.getTime();
        if (diff < 0) {
            return true;
        } else {
            // Reached only when diff is 0 or more, so the day count is never negative and the
            // license is reported valid, including during its final partial day.
            int remainDays = Integer.valueOf(Long.toString(diff / (24 * 60 * 60 * 1000)));
            if (remainDays >= 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static void startScanServices(final Context context) {
        // In deployment modes 1 and 3 pending scan and update notifications are cleared before the
        // services start.
        if (GlobalConfig.getDeploymentMode() == 1
                || GlobalConfig.getDeploymentMode() == 3) {
            ManualScanNotification.cancel(context);
            UpdateNotifier.cancelNotification(context);
            ScanResultNotifier.cancelScanResultNotification(context);
        }
        ContactFilterService.start(context);
        AntiSpamServiceControl.start(context);
    }

    public static boolean isAcInactive(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("POLICY_SHARED", 0);
        // AC_Status defaults to true, so a missing flag means the code is active.
        return !sharedPreferences.getBoolean("AC_Status", true);
    }

    /**
     * Checks run in order: skip flag, inactive activation code, then the license-mode branch. Mode
     * 2 uses the enterprise registration flag, mode 1 the encrypted epoch expiry, any other mode
     * the trial or activation-code date. Paths that only log or reinitialize fall through to
     * false.
     */
    public static boolean isExpired(final Context ctx) {

        if (skipExpiryCheck)
            return false;

        if (isAcInactive(ctx))
            return true;

        if (GlobalConfig.getLicenseMode() == 2) {
            SharedPreferences sp = ctx.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", 0);
            // REGISTER_STATE is stored as text; anything other than true, ignoring case, counts as
            // expired.
            return !Boolean.valueOf(sp.getString("REGISTER_STATE", "false")).booleanValue();
        } else if (GlobalConfig.getLicenseMode() == 1) {
            return isLicenseExpired(ctx);
        } else {
            final String DATE_FORMAT = "yyyy.MM.dd";
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            Date currentDate = new Date();
            if (isTrialActive(ctx)) {
                Log.d(LOG_TAG, "isExpired trial");
                String installTime = licenseControl.getInstallTime(ctx);
                Log.d(LOG_TAG, "installTime = " + installTime);
                ParsePosition pp = new ParsePosition(0);
                // Parsing with a ParsePosition returns null on bad text instead of throwing, which
                // sends an unreadable install time to reinitLicenseInfo.
                Date installDate = installTime == null ? null : dateFormat.parse(installTime, pp);

                if (installDate == null) {
                    Log.e(LOG_TAG, "installDate is null, we will re-intialize TMMS License Information");
                    reinitLicenseInfo(ctx);
                } else {
                    long diff = currentDate.getTime() - installDate.getTime();
                    // A zero or negative difference, meaning an install date not before now,
                    // restarts the trial and reports not expired.
                    if (diff <= 0) {
                        Log.e(LOG_TAG, "currentDate is later than installDate, we will re-intialize TMMS License Information");
                        reinitLicenseInfo(ctx);
                    } else {
                        long milliseconds = 1000 * 60 * 60 * 24;
                        // Whole days, truncated: 29 days 23 hours gives 29 and leaves 1 day; 30
                        // full days expires.
                        long trialDays = diff / milliseconds;
                        if (trialDays >= 30) {
                            Log.d(LOG_TAG, "Trial is already expired.");
                            return true;
                        } else {
                            Log.d(LOG_TAG, "Trial is not expired.");
                            remainingTrialDays = 30 - trialDays;
                            return false;
                        }
                    }
                }
            } else {
                //if trial does not happen then check expire date of ac
                Log.d(LOG_TAG, "isExpired AC");
                // Expected in the same yyyy.MM.dd format; a null or empty value only logs and ends
                // as not expired.
                String expireDate = GlobalConfig.getLicenseInfo().getExpireDate(ctx);

                if (expireDate == null || expireDate.length() == 0) {
                    Log.d(LOG_TAG, "AC is invalid");
                } else {
                    ParsePosition pp = new ParsePosition(0);
                    Date expire = dateFormat.parse(expireDate, pp);
                    if (expire == null) {
                        Log.d(LOG_TAG, "The expired date in AC is invalid");
                        reinitLicenseInfo(ctx);
                    } else {
                        // The current time must be strictly before local midnight of the expiry
                        // date, so the code expires as that day begins.
                        if (currentDate.before(expire))
                            Log.d(LOG_TAG, "AC is NOT EXPIRE");
                        else {
                            Log.d(LOG_TAG, "AC is EXPIRE");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
