package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the uploads to the MDM server on the shared HttpJobExcuter client: each posts its data as
 * JSON to "upload/<kind>" with the device ID.
 */
public class NetworkJobManager {
    private static final String LOG_TAG = LogTagUtil.getTag(NetworkJobManager.class);
    private static NetworkJobManager instance;

    private final Context context;

    private NetworkJobManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkJobManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NetworkJobManager(context);
        }
        return instance;
    }

    /**
     * Uploads the threats the app scans found (type, app package or file, detail), in the
     * background. manual: asked for by the user rather than the schedule; time: when it was asked.
     */
    public void uploadAppScanResult(final boolean manual, final String time) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray threats = new JSONArray();
                Cursor c = DetectedVirusDateHelper.getInstance(context).getQueryCursor(true);
                try {
                    while (c.moveToNext()) {
                        threats.put(new JSONObject().put("type", c.getInt(c.getColumnIndex("scanResultType")))
                                .put("name", c.getString(c.getColumnIndex("malwarePackageName")))
                                .put("detail", c.getString(c.getColumnIndex("scanResultDetail"))));
                    }
                    upload("app_scan_result", "&Time=" + time + "&Trigger=" + (manual ? "manual" : "schedule"),
                            new JSONObject().put("threats", threats));
                } catch (Exception e) {
                    Log.w(LOG_TAG, "app scan result not uploaded: " + e);
                } finally {
                    c.close();
                }
            }
        }).start();
    }

    /** Posts one upload; true when the server took it. Runs on the caller's thread. */
    public boolean upload(String kind, String query, JSONObject data) {
        String uri = ComposeUri.compose(context, "upload/" + kind, false);
        if (uri == null) {
            Log.d(LOG_TAG, "no server, " + kind + " not uploaded");
            return false;
        }
        try {
            if (HttpJobExcuter.httpClient == null) {
                HttpJobExcuter.init(context);
            }
            HttpPost post = new HttpPost(uri + query);
            ByteArrayEntity entity = new ByteArrayEntity(data.toString().getBytes("UTF-8"));
            entity.setContentType("application/json");
            post.setEntity(entity);
            TMMSHttpClient client = (TMMSHttpClient) HttpJobExcuter.httpClient;
            boolean taken = "0".equals(client.readProperties(post).getProperty("result"));
            Log.d(LOG_TAG, kind + (taken ? " uploaded" : " refused"));
            return taken;
        } catch (Exception e) {
            Log.w(LOG_TAG, kind + " not uploaded: " + e);
            return false;
        }
    }
}
