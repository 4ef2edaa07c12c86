package com.pelsavio.tmmssuite.enterprise.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelsavio.tmmssuite.appcontrol.AppStoreClient;
import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Apps tab: the app store page of the MDM server (the apps the company offers for this device).
 * Before enrolment there is no server to ask, and the tab says so. A tapped app is pushed (AppStoreClient).
 */
public class EnterpriseAppFragment extends SherlockFragment {
    static final String APP_STORE_PAGE = "app_store.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_apps, container, false);
        WebView store = (WebView) view.findViewById(R.id.appStoreWebView);
        String url = RegisterSharedPreferencesHandler.isRegistered(getActivity())
                ? ComposeUri.compose(getActivity(), APP_STORE_PAGE, false) : null;
        if (url == null) {
            store.setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.appStoreEmpty)).setText(R.string.apps_not_enrolled);
        } else {
            store.setWebViewClient(new AppStoreClient());
            store.loadUrl(url);
        }
        return view;
    }
}
