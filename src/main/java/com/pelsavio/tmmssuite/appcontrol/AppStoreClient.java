package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web client of the server's app store page: a tapped link to an APK, one of the server's app files,
 * is downloaded as an app push (progress in the notification area, then the installer); other links
 * open in the page. The link names the app's package in its "package" parameter; without it the file
 * name stands for it.
 */
public class AppStoreClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null || !path.endsWith(".apk")) {
            return false;
        }
        String file = uri.getLastPathSegment();
        String packageName = uri.getQueryParameter("package");
        Context context = view.getContext().getApplicationContext();
        AppPushService.queue(context, new AppInstaller.UpgradeDownloadTask(context,
                packageName != null ? packageName : file, file));
        return true;
    }
}
