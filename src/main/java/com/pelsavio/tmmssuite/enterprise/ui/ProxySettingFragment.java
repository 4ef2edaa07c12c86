/*
 * Fills the dialog from ProxyInformation. On Save it checks the port and writes host and port back
 * in one setProxy call; Cancel writes nothing.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * The proxy settings dialog: host and port, saved in ProxyInformation for the HTTP clients. An
 * empty host turns the proxy off.
 */
public class ProxySettingFragment extends SherlockDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.proxy_setting, null);
        final EditText host = (EditText) view.findViewById(R.id.proxyHost);
        final EditText port = (EditText) view.findViewById(R.id.proxyPort);
        host.setText(ProxyInformation.getProxyHost(getActivity()));
        int savedPort = ProxyInformation.getProxyPort(getActivity());
        // A saved port of 0 or less leaves the field empty instead of showing 0.
        port.setText(savedPort > 0 ? String.valueOf(savedPort) : "");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_proxy)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String hostText = host.getText().toString().trim();
                        int portNumber = 0;
                        try {
                            portNumber = Integer.parseInt(port.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // A port that is not a number turns the proxy off rather than keep a
                            // host with no port.
                            hostText = "";
                        }
                        // Only ports 1 to 65535 are kept, e.g. host "proxy" with port 70000 or 0
                        // ends up as host "" and port 0.
                        if (portNumber <= 0 || portNumber > 65535) {
                            hostText = "";
                        }
                        // An empty host, typed or forced above, always saves port 0, so a valid
                        // port alone does not enable a proxy.
                        ProxyInformation.setProxy(getActivity(), hostText, hostText.length() == 0 ? 0 : portNumber);
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .create();
    }
}
