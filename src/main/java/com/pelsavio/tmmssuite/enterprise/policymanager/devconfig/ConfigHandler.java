/*
 * Applies a Wi-Fi network policy through WifiManager. applyPolicy runs a fixed sequence: it
 * switches Wi-Fi on if it is off, removes networks an earlier run added, and adds the networks
 * described by the WifiConfigPolicy entries read from DevConfigPolicySharePref. It then switches
 * Wi-Fi back off if this object turned it on. SSIDs added, or kept because they are connected, are
 * saved as a ';'-joined list in the "DevConfigPolicy" preferences, which is how one run knows what
 * the previous run installed. Neither step removes or replaces the currently connected network.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ConfigHandler {
	private static final String LOG_TAG = "tmmssuite.ConfigHandler";
	/**
	 * Set only by enableWifiIfNeeded and cleared by restoreWifiState. Because it belongs to the
	 * instance, both calls must go through the same ConfigHandler for Wi-Fi to be switched back
	 * off.
	 */
	private boolean wifiEnabledByApp = false;
	
	/**
	 * Removal runs even when hasWifiPolicy is false, so a false flag strips the previously added
	 * networks, except a connected one, and adds nothing. Wi-Fi is enabled first and restored
	 * last, so both steps run while it is on.
	 */
	public void applyPolicy(Context context, boolean hasWifiPolicy) {
		enableWifiIfNeeded(context);
		removePreviousNetworks(context);
		if (hasWifiPolicy) {
			addNetworks(context);
		}
		restoreWifiState(context);
	}
	
	/**
	 * Clears every key in the "DevConfigPolicy" file, including CURRENT_NETIDLIST, so a later
	 * applyPolicy has nothing to remove. The Wi-Fi configuration itself is not touched.
	 */
	public void resetDevConfig(Context context) {
		final SharedPreferences settings =
            context.getSharedPreferences("DevConfigPolicy", android.content.Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Matches each saved SSID exactly against WifiConfiguration.SSID and removes that network
	 * unless it is the connected one. The saved list is not rewritten here; addNetworks replaces
	 * it only when it adds or keeps something.
	 */
	private void removePreviousNetworks(Context context) {
		Log.e(LOG_TAG, "prepare to removePreviousNetIds");
		ArrayList<String> netIds = getSavedNetIds(context);
		if (null == netIds || netIds.size() == 0) {
		    Log.e(LOG_TAG, "getNetIdsSharePref, num is 0, no need to remove previous net");
		    return;
		}
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		for (String netId : netIds) {
		    // Fetched again for each saved SSID so earlier removals are reflected. A null list
		    // ends the whole method, not just this entry.
		    List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
		    
		    if (null == wifiConfigurationList) {
		        Log.d(LOG_TAG, "wifiConfigurationList is null, no configured network.");
		        return;
		    }
		    for (WifiConfiguration wifi : wifiConfigurationList) {
		        if (netId.equals(wifi.SSID)) {
		            String currentSsid = getCurrentSsid(context);
		            // Comparing both the reported name and the name wrapped in quotes matches a
		            // connected SSID whether or not it is reported with surrounding quotes.
		            String quoteCurrentSsid = "\"" + currentSsid + "\"";
		            if(wifi.SSID.equals(currentSsid) || wifi.SSID.equals(quoteCurrentSsid)) {
		                Log.e(LOG_TAG, "the current connected wifi is the same as the added wifi:" + wifi.SSID + ", skip to add");
		            } else {
		                Log.e(LOG_TAG, "removeNetwork: " + netId + "result: " + wifiManager.removeNetwork(wifi.networkId));
		            }
		            // Only the first configured entry with that SSID is handled.
		            break;
		        }
		    }
		    
		}
	}
	private void enableWifiIfNeeded(Context context) {
	    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

	    // If Wi-Fi was already on, the flag stays false and restoreWifiState leaves Wi-Fi on.
	    if (wifiManager.isWifiEnabled() == false) {
	        wifiManager.setWifiEnabled(true);
	        wifiEnabledByApp = true;
	    }
	}
	
	private void restoreWifiState(Context context) {
	    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    
	    if (wifiEnabledByApp) {
	        wifiManager.setWifiEnabled(false);
	        wifiEnabledByApp = false;
	    }
	}
	
	private void addNetworks(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		// netid first holds the number of stored policies used to read them, then is reused for
		// each id addNetwork returns.
		int netid = DevConfigPolicySharePref.getWifiPolicyCount(context);
		ArrayList<WifiConfigPolicy> wifiConfigPolicyList = DevConfigPolicySharePref.getWifiPolicies(context, netid);
		if (null != wifiConfigPolicyList) {
			ArrayList<String> currentNetId = new ArrayList<String>();
			ArrayList<WifiConfiguration> newWifiConfigurationList = new ArrayList<WifiConfiguration>();

			// filter the list to remove duplicated network
			for (int i = 0; i < wifiConfigPolicyList.size(); i++) {
				WifiConfigPolicy wifiConfig = wifiConfigPolicyList.get(i);
				WifiConfiguration config = createWifiConfiguration(wifiConfig, context);

				// A policy that cannot be built ends the whole loop. With three policies and a
				// failing second one, only the first is considered.
				if (config == null) {
					break;
				}
				// Queued before the duplicate check, which may take it back out below.
				newWifiConfigurationList.add(config);

				List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
				// A null configured list also ends the loop, but the current config is already
				// queued and will still be added.
				if (null == wifiConfigurationList) {
					Log.d(LOG_TAG, "wifiConfigurationList is null, no configured network.");
					break;
				}
				for (WifiConfiguration wifi : wifiConfigurationList) {
				    Log.d(LOG_TAG, wifi.SSID +" wifiConfig size: " + wifiManager.getConfiguredNetworks().size() + " " + wifiConfigurationList.size());
				    // When the match is the connected network, the policy entry is dropped so the
				    // live connection is kept, and it stays on the saved list for a later removal.
				    // Otherwise the old entry is removed so addNetwork creates a fresh one.
				    if (wifi.SSID.equals(config.SSID)) {
				        // check whether this network is the currently connected wifi
	                    String currentSsid = getCurrentSsid(context);
	                    String quoteCurrentSsid = "\"" + currentSsid + "\"";
				        if(wifi.SSID.equals(currentSsid) || wifi.SSID.equals(quoteCurrentSsid)) {
	                        Log.e(LOG_TAG, "the current connected wifi is the same as the added wifi:" + wifi.SSID + ", skip to add");
	                        // skip to add
	                        newWifiConfigurationList.remove(config);
	                        currentNetId.add(config.SSID);
	                    } else {
	                        // the added wifi has been existed, remove first, then add later
	                        boolean removeResult = wifiManager.removeNetwork(wifi.networkId);
	                        Log.e(LOG_TAG, wifi.SSID + " has been exsit, need replace it remove result: " + removeResult);
	                    }
	                    break;
				    }
				}
			}

			for (WifiConfiguration wifiConfiguration : newWifiConfigurationList) {
				// addNetwork returns -1 on failure. On success, enableNetwork(netid, false)
				// enables this network without disabling the others.
				netid = wifiManager.addNetwork(wifiConfiguration);

				if (netid != -1) {
					currentNetId.add(wifiConfiguration.SSID);
					Log.e(LOG_TAG, "add NewNetIds success at ssid " + wifiConfiguration.SSID);
					Log.e(LOG_TAG, "enableNetwork netId " + netid + "result = " + wifiManager.enableNetwork(netid, false));
				} else {
					Log.e(LOG_TAG, "addNewNetIds failed at ssid " + wifiConfiguration.SSID);
				}
			}

			// Persists the removals and additions made above.
			boolean saveResult = wifiManager.saveConfiguration();
			Log.d(LOG_TAG, "save configuration result = " + saveResult);

			// Replaced only when at least one SSID was added or kept; otherwise the previous list
			// stays.
			if (currentNetId.size() > 0) {
				Log.e(LOG_TAG, "currentNetId.size() is:" + currentNetId.size() + ", setNetIdsSharePref(context, currentNetId)");
				saveNetIds(context, currentNetId);
			}
		} else {
			Log.d(LOG_TAG, "No wifi policy, so don't call addNetwork().");
		}
	}

	/**
	 * Any unknown security type falls back to an open network, and an EAP build that throws
	 * returns null. The SSID and hidden flag are set here for every type, using getSsid unchanged;
	 * that exact string is what addNetworks and removePreviousNetworks compare.
	 */
	private WifiConfiguration createWifiConfiguration(WifiConfigPolicy wifiConfigPolicy, Context context) {
		
		WifiConfiguration config = null;
		switch (wifiConfigPolicy.getSecurityType()) {
			case 0: // open
                config = createOpenConfiguration(wifiConfigPolicy, context);
				break;
			case 1: // WEP
				config = createWepConfiguration(wifiConfigPolicy, context);
				break;
			case 2: // WPA/WPA2 PSK
                config = createWpaPskConfiguration(wifiConfigPolicy, context);
				break;
			case 3: // 802.1x EAP
				try {
					config = createEnterpriseConfiguration(wifiConfigPolicy, context);
				} catch (SecurityException e) {
					e.printStackTrace();
					config = null;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					config = null;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					config = null;
				} catch (InstantiationException e) {
					e.printStackTrace();
					config = null;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					config = null;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					config = null;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					config = null;
				}
				break;
				
			default:
			    config = createOpenConfiguration(wifiConfigPolicy, context);
			    break;
		}

		if (config == null) {
			return null;
		}

		config.SSID = wifiConfigPolicy.getSsid();
		config.hiddenSSID = wifiConfigPolicy.isHiddenSsid();

		return config;
	}

	private WifiConfiguration createOpenConfiguration(WifiConfigPolicy wifiConfigPolicy, Context context) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		return config;
	}

	private WifiConfiguration createWepConfiguration(WifiConfigPolicy wifiConfigPolicy, Context context) {
		WifiConfiguration config = new WifiConfiguration();
		int wepKeyIndex = 0;

		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

		String wepKey = wifiConfigPolicy.getSecurityKey(context);
		// A missing or empty key still yields a WEP-style configuration, just with no key set.
		if (wepKey == null || wepKey.length() == 0) {
			return config;
		}

		int len = wepKey.length();
		/* WEP-40, WEP-104, and 256-bit WEP (WEP-232?) */
		if ((len == 10 || len == 26 || len == 58) && wepKey.matches("[0-9A-Fa-f]*")) {
			config.wepKeys[wepKeyIndex] = wepKey;
		} else {
			config.wepKeys[wepKeyIndex] = wifiConfigPolicy.convertKey(wepKey);
		}

		return config;
	}

	private WifiConfiguration createWpaPskConfiguration(WifiConfigPolicy wifiConfigPolicy, Context context) {
		WifiConfiguration config = new WifiConfiguration();

		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

		String preSharedKey = wifiConfigPolicy.getSecurityKey(context);
		// An empty key leaves a PSK configuration without a preSharedKey.
		if (preSharedKey == null || preSharedKey.length() == 0) {
			return config;
		}
		/* 64 hex digits are used as a raw key, anything else as a passphrase */
		if (preSharedKey.matches("[0-9A-Fa-f]{64}")) {
			config.preSharedKey = preSharedKey;
		} else {
			config.preSharedKey = wifiConfigPolicy.convertKey(preSharedKey);
		}
		return config;
	}

	private WifiConfiguration createEnterpriseConfiguration(WifiConfigPolicy wifiConfigPolicy, Context context)
	        throws SecurityException, IllegalArgumentException, NoSuchFieldException, InstantiationException,
	        IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		
		WifiConfiguration config = new WifiConfiguration();

		if (Build.VERSION.SDK_INT < 18) {
		    // before API 18 the enterprise settings are only reachable through reflection
		    Class<?> wifiConfigClass = Class.forName("android.net.wifi.WifiConfiguration");
	        // newInstance creates a fresh WifiConfiguration that replaces the one made above.
	        // Phase 2 is sent as auth= plus the name, for example auth=MSCHAPV2.
	        Object mWifiConfig = wifiConfigClass.newInstance();
	        
		    setEnterpriseField(mWifiConfig, wifiConfigClass, "identity", wifiConfigPolicy.getIdentity());
		    setEnterpriseField(mWifiConfig, wifiConfigClass, "password", wifiConfigPolicy.getPassword(context));
		    setEnterpriseField(mWifiConfig, wifiConfigClass, "eap",wifiConfigPolicy.getEap());
		    setEnterpriseField(mWifiConfig, wifiConfigClass, "phase2", "auth=" + wifiConfigPolicy.getPhase2());
		    setEnterpriseField(mWifiConfig, wifiConfigClass, "ca_cert", wifiConfigPolicy.getCaCert());
		    setEnterpriseField(mWifiConfig, wifiConfigClass, "client_cert", wifiConfigPolicy.getClientCert());
		    setEnterpriseField(mWifiConfig, wifiConfigClass, "private_key", wifiConfigPolicy.getPrivateKey());
		    setEnterpriseField(mWifiConfig, wifiConfigClass, "anonymous_identity", wifiConfigPolicy.getAnonymousIdentity());
		    config = (WifiConfiguration) mWifiConfig;
		} else {
		    WifiEnterpriseConfig wec = new WifiEnterpriseConfig();
		    wec.setIdentity(wifiConfigPolicy.getIdentity());
		    wec.setPassword(wifiConfigPolicy.getPassword(context));
		    // The first true flag among PEAP, TLS and TTLS picks the method. Phase 2 needs an
		    // exact, case-sensitive name, so mschapv2 maps to NONE.
		    if (wifiConfigPolicy.eapPeap) 
		        wec.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
		    else if (wifiConfigPolicy.eapTls) 
		        wec.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
		    else if (wifiConfigPolicy.eapTtls) 
		        wec.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
		    else 
		        wec.setEapMethod(WifiEnterpriseConfig.Eap.NONE);
		    
		    if ("PAP".equals(wifiConfigPolicy.getPhase2())) 
		        wec.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
		    else if ("MSCHAP".equals(wifiConfigPolicy.getPhase2())) 
		        wec.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
		    else if ("MSCHAPV2".equals(wifiConfigPolicy.getPhase2())) 
		        wec.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
		    else if ("GTC".equals(wifiConfigPolicy.getPhase2())) 
		        wec.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
		    else 
		        wec.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
		    
		    config.enterpriseConfig = wec;
		}
		// Both key-management bits are set on either API path.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

		return config;
	}
	
	/**
	 * Finds the public nested class of WifiConfiguration whose name contains EnterpriseField,
	 * reads the public field called name from obj and calls its setValue(String). When no such
	 * class exists, nothing is set. Failures inside the try are printed and swallowed, so one bad
	 * field name does not stop the other fields.
	 */
	private void setEnterpriseField(Object obj, Class<?> objClass, String name,
            String value) throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException, ClassNotFoundException {
	    
	    Class<?>[] nestedClasses;
	    Class<?> enterpriseFieldClass = null;
	    Field field;
	    Method setValue;
	    
	    nestedClasses = WifiConfiguration.class.getClasses();
	    
	    // look up the hidden WifiConfiguration.EnterpriseField class
	    for (Class<?> c : nestedClasses) { 
	        if (c.getName().indexOf("EnterpriseField") != -1) {
	            enterpriseFieldClass = c;
	            break;
	        }
	    }

	    try {
            field = WifiConfiguration.class.getField(name);
            if (enterpriseFieldClass != null) {
                setValue = enterpriseFieldClass.getMethod("setValue", String.class);
            } else {
                setValue = null;
            }
            
            if (enterpriseFieldClass != null) {
                setValue.invoke(field.get(obj), value);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns null when nothing was saved. split drops the trailing empty piece, so A;B; gives [A,
	 * B]; an SSID containing ';' comes back as two entries.
	 */
	public ArrayList<String> getSavedNetIds(Context context) {
		ArrayList<String> netIds = null;
		final SharedPreferences settings = context.getSharedPreferences("DevConfigPolicy",
				android.content.Context.MODE_PRIVATE);
		String netIdsStr = settings.getString("CURRENT_NETIDLIST", null);

        if (null != netIdsStr) {
            netIds = new ArrayList<String>();
            String[] temp = netIdsStr.split(";");
            for (String tempStr : temp) {
                netIds.add(tempStr);
            }
        }
        return netIds;
	}
	
	/**
	 * Each SSID gets a trailing ';', so [A, B] becomes A;B;, the form getSavedNetIds splits.
	 * commit writes synchronously.
	 */
	public void saveNetIds(Context context, ArrayList<String> netIds) {

		final SharedPreferences settings = context.getSharedPreferences("DevConfigPolicy", android.content.Context.MODE_PRIVATE);
		StringBuilder netIdsStr = new StringBuilder();
		for (String netId : netIds) {
			netIdsStr.append(netId).append(";");
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("CURRENT_NETIDLIST", netIdsStr.toString());
		editor.commit();
	}
	
	/**
	 * Returns null when the Wi-Fi network is not connected or the reported SSID is empty.
	 * Otherwise it returns the SSID exactly as WifiInfo reports it, including any quotes.
	 */
	public static String getCurrentSsid(Context context) {
        String ssid = null;
        
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && connectionInfo.getSSID().length() > 0) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }
}
