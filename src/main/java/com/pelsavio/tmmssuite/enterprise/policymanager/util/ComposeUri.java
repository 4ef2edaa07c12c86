package com.pelsavio.tmmssuite.enterprise.policymanager.util;

import android.content.Context;
import android.net.Uri;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.util.Utils;

/**
 * Builds the URLs of requests to the MDM server: the server's base URL, the path below
 * PATH, and the device's ID (and licence) as query parameters.
 */
public class ComposeUri {
    public static final String PATH = "/officescan/PLS_TMMS_Mobile/";

    /**
     * The base URL of a server address as the app stores it ("host:port" or a full URL); null for
     * none ("N/A"). An address without a scheme is reached over http.
     */
    public static String baseUrl(String serverUrl) {
        if (serverUrl == null || serverUrl.trim().length() == 0 || "N/A".equals(serverUrl)) {
            return null;
        }
        String url = serverUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The URL of a request named below PATH on the given server, or null without a server. */
    public static String serverUri(String serverUrl, String name) {
        String base = baseUrl(serverUrl);
        return base == null ? null : base + PATH + name;
    }

    /**
     * A full URL is kept, a name is placed below PATH on the registered server. The device ID is
     * added, and the licence string too when requestLicense is set. Null without a URL or server.
     */
    public static String compose(Context context, String url, boolean requestLicense) {
        if (url == null || url.length() == 0) {
            return null;
        }
        String uri = url.startsWith("http") ? url : serverUri(
                RegisterSharedPreferencesHandler.getServerUrl(context), url.replaceFirst("^/+", ""));
        if (uri == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(uri).append(uri.contains("?") ? "&" : "?");
        sb.append("ID=").append(Uri.encode(Utils.getDeviceGuid(context)));
        if (requestLicense) {
            sb.append("&License=").append(Uri.encode(RegisterSharedPreferencesHandler.getLicenseInfo(context)));
        }
        return sb.toString();
    }
}
