package com.pelsavio.tmmssuite.service;

import android.content.Context;

import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Holds the shared HTTP client that background jobs (downloads, uploads) run their requests on.
 */
public class HttpJobExcuter {
    public static HttpClient httpClient;

    /** (Re)creates the shared client (pooled, as jobs on several threads share it) with the current proxy and root certificate. */
    public static void init(Context context) {
        httpClient = new TMMSHttpClient(context.getApplicationContext(), new PoolingClientConnectionManager());
    }
}
