package com.pelsavio.tmmssuite.enterprise.register.ui;

import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Tells the server the device leaves; once it agrees, the device is no longer registered.
 */
public class UnRegisteringActivity extends RegisteringActivity {

    @Override
    protected String getStartText() {
        return getString(R.string.unregistering);
    }

    @Override
    protected String talkToServer() {
        if (Register.unregister(this)) {
            RegisterSharedPreferencesHandler.clearRegistration(this);
            return getString(R.string.unregister_success);
        }
        return getString(R.string.unregister_failed);
    }
}
