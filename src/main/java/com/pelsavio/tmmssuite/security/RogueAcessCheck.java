package com.pelsavio.tmmssuite.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.setting.ScanSetting;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Adds a hidden, randomly named decoy network and scans. If the decoy SSID appears from the BSSID
 * the device is connected to, ROGUE_ACCESS_DETECTED is set. INSECURE_WIFI is set for an open
 * current network. For "real_time_scan", scanDoneLatch is released on early exits, on errors, and
 * when scanning ends.
 */
public class RogueAcessCheck extends BaseSecurityCheck {

	private String LOG_TAG = "RogueAccessCheck";
	/**
	 * Decremented once per scan broadcast. It is set to -1 on a decoy sighting so that broadcast
	 * ends scanning.
	 */
	private int remainingScans = 3; // number of scans to perform
	private WifiManager.WifiLock wifiLock;
	private WifiManager wifiManager;
	private CountDownLatch scanLatch;
	private BroadcastReceiver scanReceiver;
	private String decoySsid;
	private int samsungKeyMgmtBit = 9;
	private String currentSsid = "";

	public RogueAcessCheck(SecurityInfo securityInfo, Context context) {
		super(securityInfo, context);
	}

	@Override
	public void runCheck() {
		try {

			SecurityUtil.recordCheckNetwork(mContext, "rogue_access_wifi", null);
			wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!wifiNetworkInfo.isConnected() || ! wifiNetworkInfo.isAvailable()) {
				Log.d(LOG_TAG, "no wifi connect,default is safe");
				mSecurityInfo.result = SecurityInfo.NO_WIFI;
				if (mSecurityInfo.scanType.equals("real_time_scan")) mSecurityInfo.scanDoneLatch.countDown();
				return;
			}
			
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RogueAccessCheck");
			currentSsid = wifiManager.getConnectionInfo().getSSID();
			// Strips the quotes the platform puts around SSIDs, e.g. "\"Home\"" becomes "Home",
			// matching the unquoted ScanResult.SSID.
			currentSsid = currentSsid.substring(1, currentSsid.length()-1);
			scanLatch = new CountDownLatch(1);

			// check if the current network is either WPA or WPA2
			checkExistingNetwork();

			// add decoy network
			if (addDecoyNetwork(false)) {
				// register and wait for a broadcast scan result
				registerScanReceiver();
				// start scanning for rogue APs
				startScan();
				// Waits up to 70 s for the receiver's scans. A timeout is not an error: it releases
				// scanDoneLatch as the receiver would, and the finally block still cleans up.
				if (!scanLatch.await(70,TimeUnit.SECONDS) && mSecurityInfo.scanType.equals("real_time_scan")) mSecurityInfo.scanDoneLatch.countDown();
			}else {
				mSecurityInfo.result = SecurityInfo.CHECK_FAILED;
				if (mSecurityInfo.scanType.equals("real_time_scan")) mSecurityInfo.scanDoneLatch.countDown();
			}
		} catch (Exception e) {
			if (mSecurityInfo.scanType.equals("real_time_scan")) mSecurityInfo.scanDoneLatch.countDown();
			e.printStackTrace();
		} finally {
			// Unregisters the receiver before releasing the lock and removing decoys, so a late
			// broadcast cannot start another scan.
			if (scanReceiver != null) {
				mContext.unregisterReceiver(scanReceiver);
				scanReceiver = null;

			}
			// make sure we release the wifi lock held
			releaseWifiLock();
			// remove all decoy networks
			removeDecoyNetworks();

		}

	}

	/**
	 * Removes decoy networks from the list of known networks
	 *
	 * @return Returns true if the deletion was successful, false otherwise
	 */
	@SuppressWarnings("deprecation")
	private boolean removeDecoyNetworks() {

		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		boolean result = true;

		if (configuredNetworks != null) {
			for (WifiConfiguration config : configuredNetworks) {
				Log.d(LOG_TAG, "WifiConfiguration Network: " + config.SSID + ", ssid length: " + config.SSID.length());
				// Matches the decoy format: quote, "KD-", 13 characters, quote is 1+3+13+1 = 18.
				// Decoys left by earlier runs are removed too.
				if (config.SSID.startsWith("\"" + "KD-") && config.SSID.length() == 18) {
					result = wifiManager.removeNetwork(config.networkId);
					Log.d(LOG_TAG, "remove Network returned " + result);
					if (!result) {
						Log.d(LOG_TAG, "Error removing decoy network: " + config.SSID);
					}
				}
			}

			// Overwrites result, so individual removal failures are only logged.
			result = wifiManager.saveConfiguration();
			Log.d(LOG_TAG, "saveConfiguration returned " + result);
			if (!result) {

				Log.d(LOG_TAG, "Error saving the network configuration while removing decoy networks!");
				return false;
			}
		}

		return result;
	}

	/**
	 * Starts scanning for available wireless networks
	 */
	private void startScan() {
		Log.d(LOG_TAG, "Starting scan rogue access");
		acquireWifiLock();
		wifiManager.startScan();
	}

	/**
	 * call to acquire a WifiLock
	 */
	private void acquireWifiLock() {
		if (!wifiLock.isHeld()) {
			// Not reference-counted, so one release frees the lock however often it was acquired.
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}
	}

	/**
	 * call to release a WifiLock
	 */
	private void releaseWifiLock() {
		if (wifiLock == null) {
			return;
		}
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/**
	 * Adds a decoy network to the list of known networks on the device
	 *
	 * @return Returns true if successful, false otherwise
	 */
	@SuppressWarnings("deprecation")
	private boolean addDecoyNetwork(boolean toAttack) {
		int idx = 0;
		boolean result = false;
		if (toAttack) {
			decoySsid = "RogueAccessPoint";
		}else{
			// 13 characters drawn from 36 symbols. The prefix and length let removeDecoyNetworks
			// find the decoy.
			decoySsid = "KD-" + randomSsidSuffix(13);
		}
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = "\"" + decoySsid + "\"";
		wifiConfig.preSharedKey = "\"".concat("tmms1234").concat("\"");
		// A hidden SSID makes the device probe for it by name. An access point that answers probes
		// for any name then reports the decoy SSID.
		wifiConfig.hiddenSSID = true;
		wifiConfig.status = WifiConfiguration.Status.ENABLED;
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		Log.d(LOG_TAG, "going to add network " + decoySsid);
		idx = wifiManager.addNetwork(wifiConfig);

		if (idx == -1) {

			Log.d(LOG_TAG, "Error adding decoy network!");

		} else {

			Log.d(LOG_TAG, "add Network returned " + idx);

			result = wifiManager.saveConfiguration();
			Log.d(LOG_TAG, "saveConfiguration returned " + result);

			if (!result) {

				Log.d(LOG_TAG, "Error saving the network configuration for the decoy network!");

			} else {

				// false keeps the current connection instead of disabling other networks.
				result = wifiManager.enableNetwork(idx, false);
				if (!result) {

					Log.d(LOG_TAG, "Error enabling the decoy network!");

				}
			}
		}

		return result;
	}


	/**
	 * Gets a random string of characters from 0-9A-Z for the size given
	 *
	 * @param size Size of the random string required
	 * @return Returns random string of the size specified
	 */
	private static String randomSsidSuffix(int size) {
		String alphNum = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder(size);
		for (int i = 0; i < size; i++) {
			sb.append(alphNum.charAt(rnd.nextInt(alphNum.length())));
		}
		return sb.toString();

	}

	/**
	 * Registers a receiver that handles finished wifi scans
	 */
	private void registerScanReceiver() {
		// setup the intent filter
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		scanReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction() != null && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					List<ScanResult> scanResults = wifiManager.getScanResults();

					for (ScanResult scanResult : scanResults) {
						Log.d("WifiScannerService", scanResult.SSID);
						if (scanResult.SSID.equals(decoySsid)) {
							// The decrement below takes it to -2, so scanning stops after this
							// broadcast.
							remainingScans = -1;
							Log.d(LOG_TAG, "BSSID: " + scanResult.BSSID + "\nSignal level: " + scanResult.level);
							String summary = "Possible Karma attack detected!\nBSSID: " + scanResult.BSSID + "\nDecoy SSID: " + scanResult.SSID + "\nCapabilities: "
									+ scanResult.capabilities + "\nFrequency: " + scanResult.frequency + "\nSignal level (in dBm): " + scanResult.level;
							Log.d("WifiScannerService", summary);
							Log.d(LOG_TAG, summary);

							String currentBSSID = wifiManager.getConnectionInfo().getBSSID();
							// A decoy seen from another BSSID is only logged.
							if (scanResult.BSSID.equals(currentBSSID)) {
								mSecurityInfo.result |= SecurityInfo.ROGUE_ACCESS_DETECTED;
								ScanSetting setting = new ScanSetting(RogueAcessCheck.this.mContext);
								if (setting.isRogueAccessNotificationEnabled()) {
									SecurityUtil.showNotification(RogueAcessCheck.this.mContext, SecurityInfo.ROGUE_ACCESS_NOTIFICATION_ID);
								}
							}
							break;
						}
						if (scanResult.SSID.equals(currentSsid)) {
							// A network counts as open when its capabilities contain none of WPA,
							// PSK or EAP, e.g. "[ESS]".
							if (!scanResult.capabilities.contains("WPA") && !scanResult.capabilities.contains("PSK") && !scanResult.capabilities.contains("EAP")) {
								mSecurityInfo.result |= SecurityInfo.INSECURE_WIFI;
							} else {
								mSecurityInfo.result &= SecurityInfo.ROGUE_ACCESS_DETECTED;
							}
						}
					}

					remainingScans--;
					// scan up to remainingScans times to get reliable
					// decoy network detection results
					if (remainingScans <= 0) {

						scanLatch.countDown();
						if (mSecurityInfo.scanType.equals("real_time_scan")) mSecurityInfo.scanDoneLatch.countDown();
					} else {
						// This receiver handles the next broadcast too.
						wifiManager.startScan();
					}
				} else {
					// not the action we were looking for
					Log.d("WifiScannerService", "Action received but not handled: " + intent.getAction());
				}
			}
		};

		mContext.registerReceiver(scanReceiver, intentFilter);
	}

	/**
	 * Only the first configured network with status CURRENT is examined.
	 */
	private void checkExistingNetwork() {
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

		if (configuredNetworks != null) {
			// Just checking for the first connected security network.
			for (WifiConfiguration config : configuredNetworks) {
				if (config.status == WifiConfiguration.Status.CURRENT) {
					if (!isSecureNetwork(config)) {
						mSecurityInfo.result |= SecurityInfo.INSECURE_WIFI;
					}
					break;
				}
			}
		}
	}

	/**
	 * samsungKeyMgmtBit counts as secure only when the manufacturer name contains "samsung".
	 */
	private boolean isSecureNetwork(WifiConfiguration netInfo) {
		if (netInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ||
				netInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
				netInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) ||
				(Build.MANUFACTURER.toLowerCase().contains("samsung") && netInfo.allowedKeyManagement.get(samsungKeyMgmtBit))) {
			return true;
		} else {
			return false;
		}

	}

}
