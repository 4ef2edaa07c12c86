/*
 * Gathers static helpers used across the app: activity orientation, device-policy and network
 * checks, enterprise settings kept in the ENTERPRISE_REGISTER_SHARED preferences, loading of the
 * vulnerability and privacy pattern, a hash of an app's signing certificates, and a background
 * check of this package's file header. The signature path runs getSignatureHash, toCertificates
 * and collectPublicKeyHashes, which calls isIssuedBy, joinSha1Digests and sha1Hex, then ends in
 * joinSortedHashes. loadMarsPatterns writes its result into static maps on VulnerabilityEntity and
 * PrivacyEntity, replacing them on each call.
 */
package com.pelsavio.tmmssuite.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.antimalware.ui.PatternDecryptor;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.antimalware.ui.VulnerabilityEntity;
import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Utils {
    public static String LOG_TAG = "com.pelsavio.tmmssuite.util";

    /**
     * Passed to PatternDecryptor.decrypt together with the file text.
     */
    private static String marsPatternDir = "marspattern";
    /**
     * Read instead when no file exists for the current locale.
     */
    private static String defaultPatternFile = "mars_vul_privacy_pattern.xml";
    /**
     * Joined with an underscore and the locale, e.g. en_US gives
     * mars_vul_privacy_pattern_en_US.xml.
     */
    private static String patternFileBaseName = "mars_vul_privacy_pattern";

    public static void lockPortrait(Activity activity) {
        try {
            // Only on API 26 is the orientation request skipped; any exception from
            // setRequestedOrientation is printed and swallowed.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDataDirPath(Context context) {
        String dataDirPath;
        try {
            // Uses the package's own data directory; if the package lookup fails, the parent of
            // the files directory is used instead.
            dataDirPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            dataDirPath = context.getFilesDir().getParent();
        }
        // A trailing slash is ensured so callers can append a file name directly, e.g.
        // /data/data/pkg becomes /data/data/pkg/.
        if (!dataDirPath.endsWith("/")) {
            dataDirPath = dataDirPath + "/";
        }
        return dataDirPath;
    }

    /**
     * The separator is a regular expression, as String.split takes it, so "." or "|" must be
     * escaped. Pieces that are empty after trimming are dropped, e.g. " a, ,b " with "," gives [a,
     * b].
     */
    public static List<String> splitAndTrim(String src, String separator) {
        List<String> result = new ArrayList<String>();
        String[] splits = src.split(separator);
        for (String s : splits) {
            String trimmed = s.trim();
            if (trimmed.length() != 0) {
                result.add(trimmed);
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static void removeSearchBoxBridge(WebView webView) {
        // removeJavascriptInterface exists only from API 11, so the call is skipped on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    /**
     * True only when the device policy service exists, returns a non-null admin list, and that
     * list contains admin; any exception counts as false.
     */
    public static boolean isActiveAdmin(Context context, ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            return false;
        }
        List<ComponentName> list = null;
        try {
            list = dpm.getActiveAdmins();
            if (list != null && list.contains(admin)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every activity sets itself up the same way: portrait, as lockPortrait allows.
     */
    public static void initActivity(Activity activity) {
        lockPortrait(activity);
    }

    /**
     * The enterprise product is product type 2.
     */
    public static boolean isEnterprise(Context context) {
        return GlobalConfig.getProductType() == 2;
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Returns false when the device policy service is unavailable.
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean isSecurityOnly(Context context) {
        SharedPreferences enterpriseSharedPreferences = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
        String securityOnly = enterpriseSharedPreferences.getString("KEY_SECURITY_ONLY_FLAG", "N/A");
        // Only the exact string "1" counts; a missing key reads as "N/A" and so gives false.
        return securityOnly == null ? false : securityOnly.equals("1");
    }

    /**
     * Reads the pattern file for the current locale, decrypts it, and parses the XML into id-keyed
     * maps of vulnerabilities and privacy leaks. On any failure the exception is logged and the
     * maps as they stand are still published. They are null if the failure came before parsing
     * started, or partly filled if it came during parsing.
     */
    public static void loadMarsPatterns(Context ctx) {
        Map<String, VulnerabilityEntity.Vulnerability> vulList = null;
        Map<String, PrivacyEntity.PrivacyLeak> privacyList = null;
        InputStream inputStream = null;
        String locale = ctx.getResources().getConfiguration().locale.toString();
        // Locale strings that carry a script contain "#", e.g. sr_RS_#Latn. The cut ends one
        // character before "#", dropping the underscore as well, which gives sr_RS.
        if (locale.contains("#")) {
            int index = locale.indexOf("#");
            locale = locale.substring(0, index - 1);
        }
        locale = "_" + locale;
        String fileName = patternFileBaseName + locale + ".xml";
        Log.d(LOG_TAG, "mars fileName is :" + fileName);
        try {
            String marsPatternPath = GlobalConfig.getMarsPatternPath();
            Log.d(LOG_TAG, "mars pattern path is " + marsPatternPath);
            // The path from getMarsPatternPath is concatenated directly, so it must end with a
            // separator. If the locale file is absent, the default file is used.
            File marsFile = new File(marsPatternPath + fileName);
            if (!marsFile.exists()) {
                marsFile = new File(marsPatternPath + defaultPatternFile);
            }
            // Lines are rejoined with "\n", so the text given to the decryptor ends with a newline
            // and any \r\n endings become \n.
            InputStreamReader rd = new InputStreamReader(new FileInputStream(marsFile), "UTF-8");
            BufferedReader reader = new BufferedReader(rd);
            StringBuffer strbuff = new StringBuffer("");
            String data = "";

            while ((data = reader.readLine()) != null)
                strbuff.append(data).append("\n");
            reader.close();

            String originStr = strbuff.toString();
            String decryptStr = PatternDecryptor.decrypt(marsPatternDir, originStr);
            inputStream = new ByteArrayInputStream(decryptStr.getBytes());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            String v = null;
            String id = null;
            String name = null;
            String description = null;
            boolean isVul = false;
            boolean isPrivacy = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The maps are created when the parser reports the document start, which
                        // comes before any tag, so the put calls below always have a map.
                        vulList = new HashMap<String, VulnerabilityEntity.Vulnerability>();
                        privacyList = new HashMap<String, PrivacyEntity.PrivacyLeak>();
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // The VERSION text is read by advancing one event, and its dots are
                        // removed for the log, e.g. 1.2.3 becomes 123.
                        if (tag.equals("VERSION")) {
                            eventType = parser.next();
                            v = parser.getText().trim().replaceAll("\\.", "");
                            Log.d(LOG_TAG, "parse mars xml , mars version is " + v);
                        } else if (tag.equals("vul")) {
                            isVul = true;
                        } else if (tag.equals("privacy")) {
                            isPrivacy = true;
                        } else if (tag.equals("id")) {
                            eventType = parser.next();
                            id = parser.getText();
                            // Ids without a hex prefix are written in binary
                            if (!id.contains("0x") && !id.contains("0X")) {
                                // Leading zeros vanish, e.g. "00101" gives "5". A digit other than
                                // 0 or 1 throws and ends the whole parse.
                                long idValue = Long.parseLong(id, 2);
                                id = Long.toHexString(idValue);
                            } else {
                                // Drops the first two characters and keeps the digits' case, e.g.
                                // 0x1A gives 1A.
                                id = id.substring(2);
                            }
                        } else if (tag.equals("name")) {
                            eventType = parser.next();
                            name = parser.getText();
                        } else if (tag.equals("description")) {
                            eventType = parser.next();
                            description = parser.getText();
                        }
                        break;
                    // An entry is stored when its closing vul or privacy tag arrives, using the
                    // id, name and description read last. These are never reset, so an entry that
                    // lacks a child takes the previous entry's value, and a repeated id overwrites
                    // the earlier entry.
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("vul") && isVul) {
                            vulList.put(id, new VulnerabilityEntity.Vulnerability(name, description));
                            isVul = false;
                        } else if (parser.getName().equals("privacy") && isPrivacy) {
                            privacyList.put(id, new PrivacyEntity.PrivacyLeak(name, description));
                            isPrivacy = false;
                        }
                        break;
                }
                // Advances after every event, including after a branch above has already moved
                // onto a text event.
                eventType = parser.next();
            }
            Log.d(LOG_TAG, "parse mars xml success ,the vulList size is " + vulList.size() + " the privacyList size is " + privacyList.size());
        } catch (Exception e) {
            Log.d(LOG_TAG, "parse mars xml failure " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // These assignments come after the finally block, so the static fields are replaced on
        // every call, even after a failure.
        VulnerabilityEntity.vulnerabilityMap = vulList;
        PrivacyEntity.privacyLeakMap = privacyList;
    }

    /**
     * isConnectedOrConnecting also counts a network that is still being set up.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * This and the next two preference reads return "N/A" when the key was never written.
     */
    public static String getServerUrl(Context context) {
        SharedPreferences enterpriseSharedPreferences = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
        return enterpriseSharedPreferences.getString("KEY_SERVER_URL", "N/A");
    }

    public static String getDeviceGuid(Context context) {
        SharedPreferences enterpriseSharedPreferences = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
        return enterpriseSharedPreferences.getString("KEY_DEVICE_GUID", "N/A");
    }

    public static String getEk(Context context) {
        SharedPreferences enterpriseSharedPreferences = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
        return enterpriseSharedPreferences.getString("KEY_EK", "N/A");
    }

    public static void setServerVersion(Context context, String version) {
        SharedPreferences sp = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("server_version", version);
        // commit writes synchronously and returns only after the write.
        e.commit();
    }

    public static String getServerVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
        return sp.getString("server_version", "");
    }

    public static boolean isRoaming(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is considered; with no active network the result is false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isRoaming();
        }
        return false;
    }

    /**
     * Hashes each encoded key with sha1Hex and joins the hex strings with commas, in list order.
     * Null or empty input gives null, as does an exception while hashing.
     */
    private static String joinSha1Digests(ArrayList<byte[]> pubKeys) {
        String joinedSha1Hash = null;
        if (pubKeys != null && !pubKeys.isEmpty()) {
            ArrayList<String> sha1Hashes = new ArrayList<String>();
            try {
                for (byte[] ba : pubKeys) {
                    sha1Hashes.add(sha1Hex(ba));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return joinedSha1Hash;
            }
            joinedSha1Hash = new String();
            for (String sha1Hash : sha1Hashes) {
                if (joinedSha1Hash.length() > 0) {
                    joinedSha1Hash += ",";
                }
                joinedSha1Hash += sha1Hash;
            }
        }

        return joinedSha1Hash;
    }

    /**
     * Produces the lowercase hex of the SHA-1 digest, two digits per byte, so 40 characters when
     * the algorithm is available. A byte of 0x0a becomes "0a" through the padding below.
     */
    private static String sha1Hex(byte[] ba) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        md.update(ba);
        byte[] sha1Data = md.digest();
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < sha1Data.length; i++) {
            // The & 0xff mask maps a negative byte into 0..255, e.g. -1 gives ff instead of
            // ffffffff.
            String hex = Integer.toHexString((sha1Data[i] & 0xff));
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Parses each signature's bytes as an X.509 certificate, keeping their order. A single parse
     * failure nulls the whole result, and null input gives null.
     */
    private static Certificate[] toCertificates(Signature[] signatures) {
        Certificate[] certificates = null;
        if (signatures != null) {
            certificates = new Certificate[signatures.length];
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < signatures.length; i++) {
                    certificates[i] = cf.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
                }
            } catch (Exception e) {
                certificates = null;
                e.printStackTrace();
            }
        }

        return certificates;
    }

    /**
     * True when cert's signature verifies with issuer's public key; any failure, including a
     * mismatch, gives false.
     */
    private static boolean isIssuedBy(Certificate cert, Certificate issuer) {
        boolean bRet = false;
        if (cert != null && issuer != null) {
            try {
                cert.verify(issuer.getPublicKey());
                bRet = true;
            } catch (Exception e) {
                Log.d(LOG_TAG, "Failed to verify certificate.");
            }
        }
        return bRet;
    }

    /**
     * Splits certs into runs in which each certificate is issued by the next. Each run's public
     * keys are hashed with joinSha1Digests, and the distinct run hashes are collected. Example: A
     * is issued by B, but B is not issued by C. This gives the runs [A,B] and [C], with the hashes
     * "sha(A),sha(B)" and "sha(C)".
     */
    private static ArrayList<String> collectPublicKeyHashes(Certificate[] certs) {
        ArrayList<String> pubKeyHashes = null;

        if (certs != null && certs.length > 0) {
            pubKeyHashes = new ArrayList<String>();
            // A single certificate contributes its bare key hash, the same string joinSha1Digests
            // gives for a one-key list.
            if (certs.length == 1) {
                pubKeyHashes.add(sha1Hex(certs[0].getPublicKey().getEncoded()));
            } else {
                ArrayList<byte[]> issuerPubKeys = new ArrayList<byte[]>();
                issuerPubKeys.add(certs[0].getPublicKey().getEncoded());
                for (int i = 0; i < certs.length - 1; i++) {
                    if (isIssuedBy(certs[i], certs[i + 1])) {
                        // Equal consecutive certificates add their key only once to the run.
                        if (!certs[i].equals(certs[i + 1]))
                            issuerPubKeys.add(certs[i + 1].getPublicKey().getEncoded());
                    } else {
                        // The chain breaks here: the finished run is hashed, and a new run starts
                        // with the next certificate.
                        String hash = joinSha1Digests(issuerPubKeys);
                        if (!pubKeyHashes.contains(hash)) {
                            pubKeyHashes.add(hash);
                        }
                        issuerPubKeys.clear();
                        issuerPubKeys.add(certs[i + 1].getPublicKey().getEncoded());
                    }
                }
                // The last run is never closed inside the loop, so it is hashed here.
                if (issuerPubKeys.size() > 0) {
                    String hash = joinSha1Digests(issuerPubKeys);
                    if (!pubKeyHashes.contains(hash)) {
                        pubKeyHashes.add(hash);
                    }
                    issuerPubKeys.clear();
                }
            }
        }

        return pubKeyHashes;
    }

    /**
     * Sorting makes the result independent of the order of the runs, e.g. "b1" and "a2" give
     * "a2;b1". A null or empty list gives null.
     */
    private static String joinSortedHashes(ArrayList<String> pubKeyHashes) {
        String joinedHash = null;
        if (pubKeyHashes != null) {
            if (pubKeyHashes.size() > 0) {
                Object[] hashes = pubKeyHashes.toArray();
                Arrays.sort(hashes);
                joinedHash = new String();
                for (Object obj : hashes) {
                    String hash = (String) obj;
                    if (joinedHash.length() > 0) {
                        joinedHash += ";";
                    }
                    joinedHash += hash;
                }
            }
        }
        return joinedHash;
    }

    private static String certificateChainHash(Certificate[] certs) {
        return joinSortedHashes(collectPublicKeyHashes(certs));
    }

    /**
     * Returns null when the signatures are null, empty or unparsable; otherwise returns the
     * sorted, semicolon-joined run hashes.
     */
    public static String getSignatureHash(Signature[] signs) {
        Certificate certs[] = toCertificates(signs);
        String hash = null;
        if (certs != null) {
            if (certs.length != 0) {
                hash = certificateChainHash(certs);
            }
        }
        return hash;
    }

    /**
     * On a new thread, reads the first eight bytes of this package's file. If they equal the dex
     * header "dex\n035\0", it starts ForResultActivity in a new task with is_cve set. A package
     * file normally begins with a zip header, so a dex header there means a dex file has been
     * placed in front of it. Exceptions are rethrown as RuntimeException on that thread.
     */
    public static void checkRepackedApk(final Context context) {
        new Thread() {
            @Override
            public void run() {
                // "dex\n035"
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(context.getPackageResourcePath());
                    byte[] b = new byte[8];
                    // The string is built from the number of bytes actually read, so a file
                    // shorter than eight bytes cannot match.
                    int len = fis.read(b);
                    boolean isRepacked = new String(b, 0, len).equals("dex\n035\0");
                    if (isRepacked) {
                        Log.d(LOG_TAG, "apk is repacked");
                        Intent i = new Intent();
                        i.setClass(context, ForResultActivity.class);
                        // NEW_TASK is needed because context may not be an activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("is_cve", true);
                        context.startActivity(i);
                    } else {
                        Log.d(LOG_TAG, "apk is normal");
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }.start();
    }

}
