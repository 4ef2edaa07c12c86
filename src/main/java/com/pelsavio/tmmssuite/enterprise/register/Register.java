package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Enrolment with the MDM server: how it wants devices to enrol, registering and unregistering.
 * Each call does network I/O, so it runs off the main thread.
 */
public class Register {
    private static final String LOG_TAG = LogTagUtil.getTag(Register.class);

    /** The server's answer "result" when it could not be reached. */
    public static final int RESULT_NO_SERVER = -1;

    /** 0 = enrollment key and EULA, 1 = Active Directory credentials, -1 = unknown or no answer. */
    public static int getEnrollMethod(Context context, String serverUrl) {
        String uri = ComposeUri.serverUri(serverUrl, "enroll_method");
        try {
            if (uri != null) {
                Properties answer = new TMMSHttpClient(context).readProperties(new HttpGet(uri));
                return Integer.parseInt(answer.getProperty("method", "-1").trim());
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "enroll method not known: " + e);
        }
        return -1;
    }

    /**
     * Sends the form to the server. The answer holds "result" (0 = registered) and either
     * "message" (why not) or the registration: "guid" and "license". Without an answer, result is
     * RESULT_NO_SERVER.
     */
    public static Properties register(Context context, RegisterForm form) {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("DeviceName", form.getDeviceName()));
        fields.add(new BasicNameValuePair("EnrollKey", form.getEnrollKey()));
        fields.add(new BasicNameValuePair("UserName", form.getUserName()));
        fields.add(new BasicNameValuePair("Password", form.getPassword()));
        fields.add(new BasicNameValuePair("Domain", form.getDomain()));
        return post(context, form.getServerUrl(), "register", fields);
    }

    /** Tells the server the device leaves; true when it agreed. */
    public static boolean unregister(Context context) {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("ID", Utils.getDeviceGuid(context)));
        Properties answer = post(context, RegisterSharedPreferencesHandler.getServerUrl(context), "unregister", fields);
        return "0".equals(answer.getProperty("result"));
    }

    private static Properties post(Context context, String serverUrl, String name, List<NameValuePair> fields) {
        String uri = ComposeUri.serverUri(serverUrl, name);
        try {
            if (uri != null) {
                HttpPost post = new HttpPost(uri);
                post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
                return new TMMSHttpClient(context).readProperties(post);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, name + " failed: " + e);
        }
        Properties none = new Properties();
        none.setProperty("result", String.valueOf(RESULT_NO_SERVER));
        return none;
    }
}
