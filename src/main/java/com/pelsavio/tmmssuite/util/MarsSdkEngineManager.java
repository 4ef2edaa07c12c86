package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.mdm.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;

/**
 * The scan engine's pattern: where it lives (GlobalConfig's pattern path), its version, and its update
 * from the update source (through TMMSHttpClient), a preference whose default is the string pattern_update_source.
 * <p>
 * The pattern is plain text: a line "version V", then one signature a line, "package NAME THREAT" for an
 * installed package or an APK file's package, "sha1 HEX THREAT" for an APK file's SHA-1. Lines starting
 * with '#' and blank lines are skipped. The threat name's first part tells the kind: malware, ransomeware
 * and pua are threats; privacy, behavior and network are app risks of those categories.
 */
public class MarsSdkEngineManager {
    private static final String LOG_TAG = LogTagUtil.getTag(MarsSdkEngineManager.class);

    public static final int RESULT_FAILED = 0;
    public static final int RESULT_UPDATED = 1;
    public static final int RESULT_NO_UPDATE_NEEDED = 4;
    public static final int RESULT_NETWORK_ERROR = 5;
    public static final int RESULT_NO_STORAGE = 6;
    public static final int RESULT_CANCELLED = 100;

    /** The version reported while the engine holds no pattern. */
    public static final String NO_PATTERN_VERSION = "0";
    static final String PATTERN_FILE = "malware_pattern.txt";
    private static final String PREFS_NAME = "PATTERN_UPDATE";
    private static final String KEY_UPDATE_SOURCE = "KEY_UPDATE_SOURCE";

    public static Context appContext;
    private static volatile boolean cancelled = false;
    private static volatile boolean updating = false;
    private static volatile HttpGet request = null;

    /** The URL the pattern is downloaded from. */
    public static String getUpdateSource(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_UPDATE_SOURCE,
                context.getString(R.string.pattern_update_source));
    }

    public static void setUpdateSource(Context context, String url) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_UPDATE_SOURCE, url).commit();
    }

    public static File getPatternFile() {
        return new File(GlobalConfig.getPatternPath(), PATTERN_FILE);
    }

    public static boolean hasPattern() {
        return getPatternFile().isFile();
    }

    /** The pattern in use, or null when there is none or it cannot be read. */
    public static Pattern loadPattern() {
        File file = getPatternFile();
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                return Pattern.parse(new String(readAll(in), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot read the pattern: " + e);
            return null;
        }
    }

    public static String getPatternVersion() {
        Pattern pattern = loadPattern();
        return pattern == null ? NO_PATTERN_VERSION : pattern.version;
    }

    /**
     * Downloads the pattern from the update source and puts it in place of the one in use, which stays
     * when anything fails. Blocks; returns one of the RESULT_* codes.
     */
    public static synchronized int updatePatternAuto() {
        cancelled = false;
        updating = true;
        try {
            return update();
        } finally {
            updating = false;
            request = null;
        }
    }

    private static int update() {
        String source = getUpdateSource(appContext);
        Log.d(LOG_TAG, "Pattern update from " + source);
        byte[] body;
        TMMSHttpClient client = new TMMSHttpClient(appContext);
        HttpGet get = new HttpGet(source);
        request = get;
        try {
            if (cancelled) {
                return RESULT_CANCELLED;
            }
            body = client.readBytes(get);
        } catch (HttpResponseException e) {
            Log.e(LOG_TAG, "Pattern server answered " + e.getStatusCode());
            return RESULT_FAILED;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Pattern download failed: " + e);
            return cancelled ? RESULT_CANCELLED : RESULT_NETWORK_ERROR;
        } finally {
            client.getConnectionManager().shutdown();
        }
        if (cancelled) {
            return RESULT_CANCELLED;
        }
        Pattern pattern;
        try {
            pattern = Pattern.parse(new String(body, "UTF-8"));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Downloaded pattern is invalid: " + e.getMessage());
            return RESULT_FAILED;
        }
        if (pattern.version.equals(getPatternVersion())) {
            return RESULT_NO_UPDATE_NEEDED;
        }
        File folder = PrepareVSAPI.preparePatternFolder();
        if (folder == null) {
            return RESULT_FAILED;
        }
        if (folder.getUsableSpace() < body.length) {
            return RESULT_NO_STORAGE;
        }
        File temp = new File(folder, PATTERN_FILE + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(body);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot write the pattern: " + e);
            temp.delete();
            return RESULT_FAILED;
        }
        if (cancelled || !temp.renameTo(getPatternFile())) {
            temp.delete();
            return cancelled ? RESULT_CANCELLED : RESULT_FAILED;
        }
        Log.d(LOG_TAG, "Pattern updated to " + pattern.version);
        return RESULT_UPDATED;
    }

    /** Asks a running update to stop; false when no update runs. */
    public static boolean cancelPatternUpdate() {
        if (!updating) {
            return false;
        }
        cancelled = true;
        HttpGet get = request;
        if (get != null) {
            get.abort();
        }
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A parsed pattern: its version and its signatures, each mapped to its threat name. */
    public static class Pattern {
        public final String version;
        final Map<String, String> packages = new HashMap<String, String>();
        final Map<String, String> sha1s = new HashMap<String, String>();

        private Pattern(String version) {
            this.version = version;
        }

        static Pattern parse(String text) throws IOException {
            Pattern pattern = null;
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if (pattern == null) {
                    if (parts.length != 2 || !parts[0].equals("version")) {
                        throw new IOException("no version line");
                    }
                    pattern = new Pattern(parts[1]);
                } else if (parts.length == 3 && parts[0].equals("package")) {
                    pattern.packages.put(parts[1], parts[2]);
                } else if (parts.length == 3 && parts[0].equals("sha1")) {
                    pattern.sha1s.put(parts[1].toLowerCase(Locale.US), parts[2]);
                } else {
                    throw new IOException("bad signature line: " + line);
                }
            }
            if (pattern == null) {
                throw new IOException("empty pattern");
            }
            return pattern;
        }

        /** The threat name listed for a package name, or null. */
        public String findPackage(String packageName) {
            return packages.get(packageName);
        }

        /** The threat name listed for a SHA-1 (hex), or null. */
        public String findSha1(String sha1) {
            return sha1 == null ? null : sha1s.get(sha1.toLowerCase(Locale.US));
        }
    }
}
