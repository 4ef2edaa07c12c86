/*
 * Extends the Apache DefaultHttpClient so every request uses the saved proxy and, when an
 * installed root certificate exists, checks https servers against it. It also reports reachability
 * to ProxyInformation. The constructor sets this up once. A response interceptor marks the server
 * available on any answer, whatever its status, and a retry handler marks it unavailable on any
 * I/O failure and never retries. readBytes and readProperties both execute a request and read the
 * whole body into memory; they differ only in how they treat the status.
 */
package com.pelsavio.tmmssuite.enterprise.tmmshttpclient;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.SSLUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * The app's HTTP client for the MDM server: the proxy from ProxyInformation, the installed root
 * certificate as the trust anchor for https, and ProxyInformation told whether the server answered.
 */
public class TMMSHttpClient extends DefaultHttpClient {
    private static final String LOG_TAG = LogTagUtil.getTag(TMMSHttpClient.class);

    public TMMSHttpClient(Context context) {
        // A null manager lets DefaultHttpClient create its default one on first use.
        this(context, null);
    }

    /** With a given connection manager, e.g. a pooling one for a client that threads share. */
    public TMMSHttpClient(Context context, ClientConnectionManager connectionManager) {
        super(connectionManager);
        // 30 s to connect, and 60 s of silence on the socket before a read gives up.
        HttpConnectionParams.setConnectionTimeout(getParams(), 30000);
        HttpConnectionParams.setSoTimeout(getParams(), 60000);
        HttpHost proxy = ProxyInformation.getProxy(context);
        if (proxy != null) {
            // Without a saved proxy the route stays direct.
            getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        X509Certificate root = SSLUtil.getRootCert(context);
        if (root != null) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null gives an empty store, so the root is its only entry and the
                // only anchor https servers are checked against.
                trustStore.load(null, null);
                trustStore.setCertificateEntry("root", root);
                // Replaces the https scheme on port 443 in this client's registry; if any step
                // above throws, the default scheme stays and the warning is logged.
                getConnectionManager().getSchemeRegistry().register(
                        new Scheme("https", new SSLSocketFactory(trustStore), 443));
            } catch (Exception e) {
                Log.w(LOG_TAG, "root certificate not usable: " + e);
            }
        }
        addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext httpContext) {
                ProxyInformation.setServerAvailable(true);
            }
        });
        setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false) {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext httpContext) {
                // Called for an I/O failure during execute; returning false lets the exception
                // reach the caller after the server is marked unavailable.
                ProxyInformation.setServerAvailable(false);
                return false;
            }
        });
    }

    /** The body of a 200 answer; any other status throws HttpResponseException. */
    public byte[] readBytes(HttpUriRequest request) throws IOException {
        HttpResponse response = execute(request);
        HttpEntity entity = response.getEntity();
        // The body is read before the status check, so the entity is consumed even when the method
        // throws; a response with no entity counts as an empty body.
        byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            throw new HttpResponseException(status, request.getURI() + " answered " + status);
        }
        return body;
    }

    /** The "key=value" lines of an answer of any status (the server's text answers). */
    public Properties readProperties(HttpUriRequest request) throws IOException {
        HttpResponse response = execute(request);
        Properties properties = new Properties();
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            // Properties.load reads the bytes as ISO 8859-1; with no entity the result stays
            // empty.
            properties.load(new ByteArrayInputStream(EntityUtils.toByteArray(entity)));
        }
        return properties;
    }
}
