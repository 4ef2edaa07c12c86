/*
 * Sticky service that keeps device policies applied. While the policy store reports an active
 * policy, it switches off USB, Wi-Fi hotspot and Bluetooth tethering when tethering is blocked,
 * and locks development settings when they are on and blocked. The int extra "command" picks the
 * action: 3 starts a PolicyChecker polling thread, 4 stops it, and any other value, including a
 * null intent, runs one enforcement pass. A StateChangeReceiver for Bluetooth adapter state
 * changes is registered in onCreate and removed in onDestroy.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.receiver.StateChangeReceiver;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class PolicyEnforceService extends Service {

  private static final String LOG_TAG = LogTagUtil.getTag(PolicyEnforceService.class); 
  private Context context;
  private FeatureLocker featureLocker;
  private StateChangeReceiver stateReceiver = null;
  
  PolicyChecker policyChecker = null;

  /**
   * Polls on its own thread, enforcing every 5 seconds while a policy is active and otherwise
   * rechecking every 30 seconds. The volatile flag is read only between sleeps, so stop takes
   * effect after up to 30 seconds; an interrupt just ends the current sleep early.
   */
  private class PolicyChecker implements Runnable {
        
    private volatile boolean stopped = false;

    @Override
    public void run() {

      while (!stopped) {

        if (PolicySharedPreference.isPolicyActive(context)) {
          enforcePolicy();
          try {
            Thread.sleep(5000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } else {
          try {
            Thread.sleep(30 * 1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }

    public void start() {
      stopped = false;
    }

    public void stop() {
      stopped = true;
    }
  }

  /**
   * Refresh the broadcast receiver
   */
  private synchronized void registerStateReceiver() {
    if (stateReceiver == null) {
      stateReceiver = new StateChangeReceiver();
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    registerReceiver(stateReceiver, filter);
  }

  
  
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.context = this.getApplicationContext();
    featureLocker = GlobalConfig.getFeatureLocker();

    policyChecker = new PolicyChecker();

    // register listener
    registerStateReceiver();

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleCommand(intent);
    // START_STICKY lets the system restart the service with a null intent, which handleCommand
    // treats as command 0.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Stopping the checker first ends the polling loop after its next sleep.
    if (policyChecker != null) {
      policyChecker.stop();
    }

    super.onDestroy();
    if (stateReceiver != null) {
      this.unregisterReceiver(stateReceiver);
      stateReceiver = null;
    }
  }

  private void handleCommand(Intent intent) {
    int command = 0;
    if (intent != null) {
      command = intent.getIntExtra("command", 0);
    }
    Log.d(LOG_TAG, "command:" + command);
    switch (command) {
      case 3:
        policyChecker.stop();
        // A new checker per start: the stopped one's thread ends instead of running on as a second loop.
        policyChecker = new PolicyChecker();
        Thread thread = new Thread(policyChecker);
        policyChecker.start();
        thread.start();
        break;
      // Only sets the flag; the thread finishes after its current sleep.
      case 4:
        policyChecker.stop();
        break;
      default:
        if (PolicySharedPreference.isPolicyActive(this.context)) {
          enforcePolicy();
        }
    }
  }

  /**
   * Enforce policy, check the settings, and change them if needed
   */
  private void enforcePolicy() {
    // Each tethering type is turned off only when it is currently on.
    if (PolicySharedPreference.isTetheringBlocked(this.context)) {
      if (DeviceInfoHelper.isUsbTethering(context)) {
        int ret = DeviceInfoHelper.setUsbTethering(context, false);
        Log.d(LOG_TAG, "Disable usb tethering ret:" + ret);
      }

      if (DeviceInfoHelper.isWifiApEnabled(context)) {
        boolean ret = DeviceInfoHelper.setWifiApEnabled(context, false);
        Log.d(LOG_TAG, "Disable wifi tethering ret:" + ret);
      }

      if (DeviceInfoHelper.isBluetoothTetheringOn(context)) {
        DeviceInfoHelper.setBluetoothTethering(false);
      }
    }

    if (DeviceInfoHelper.isDevelopmentSettingsEnabled(context)
        && PolicySharedPreference.isDeveloperOptionsBlocked(context)) {
      featureLocker.lockDevelopmentSettings();
    }
  }

}
