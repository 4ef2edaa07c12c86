package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import org.apache.http.client.methods.HttpGet;

import java.io.IOException;

/**
 * Asks the MDM server the device enrolled with for its deployment mode ("mode=1" security only,
 * "mode=0" full MDM) and posts it to the handler as Message.what 1 or 0. Before enrolment, or when
 * the server can't be reached or gives no mode, nothing is posted and the stored mode stays.
 */
public class GetDeploymentModeWorker implements Runnable {
    private static final String LOG_TAG = LogTagUtil.getTag(GetDeploymentModeWorker.class);

    private final Context context;
    private final Handler handler;

    public GetDeploymentModeWorker(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!RegisterSharedPreferencesHandler.isRegistered(context)) {
            Log.d(LOG_TAG, "not registered, deployment mode not asked");
            return;
        }
        String uri = ComposeUri.serverUri(RegisterSharedPreferencesHandler.getServerUrl(context), "deployment_mode");
        if (uri == null) {
            return;
        }
        try {
            String mode = new TMMSHttpClient(context).readProperties(new HttpGet(uri)).getProperty("mode");
            if ("1".equals(mode)) {
                handler.sendEmptyMessage(1);
            } else if ("0".equals(mode)) {
                handler.sendEmptyMessage(0);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "deployment mode not received: " + e);
        }
    }
}
