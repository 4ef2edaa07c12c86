package com.pelsavio.tmmssuite;

import android.app.Application;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;

/**
 * The set-up every process of the app gets: the application context in GlobalConfig. The
 * enterprise Application adds the main process's work.
 */
public class TmmsSuiteApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalConfig.setContext(getApplicationContext());
    }
}
