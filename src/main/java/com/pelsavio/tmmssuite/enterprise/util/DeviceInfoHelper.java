/*
 * Gathers device facts for reporting: battery level, CPU model, core count and peak frequency,
 * memory, storage, network and tethering state, location providers, and the developer and
 * USB-debugging settings. Each public static method reads a single source and turns any failure
 * into a fixed fallback, so callers never see an exception. Those sources are kernel files under
 * /proc and /sys, a `cat` subprocess, Android system services, or global and secure settings.
 * Hidden framework calls go through reflection, either directly or through `invokeMethod`, which
 * returns null instead of throwing. The one piece of shared state is the cached tun status, which
 * `getTunStatus` rewrites on every call.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.security.SecurityInfo;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class DeviceInfoHelper {
    private static final String LOG_TAG = LogTagUtil.getTag(DeviceInfoHelper.class);

    /**
     * Last tun-interface result, held as the string "true" or "false"; `getTunStatus` recomputes
     * it and `setTunStatus` overwrites it.
     */
    private static String cachedTunStatus;

    public static String getTunStatus() {
        // The cache is refreshed on every call, so a value stored through `setTunStatus` lasts
        // only until the next read.
        cachedTunStatus =  getTunInterfaceStatus();
        return cachedTunStatus;
    }

    public static void setTunStatus(String status) {
        cachedTunStatus = status;
    }

    public static int getBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and only returns the last sticky battery broadcast. If
        // no broadcast is available the level stays 0.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        int level = 0;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return level;
    }

    public static String getCpuModel(){
    	String cpuModel = "";

    	BufferedReader reader = null;

    	try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
			String line = reader.readLine();
			// Newer kernels start with the processor index ("processor\t: 0"); the model is on the
			// first "Processor", "model name" or "Hardware" line.
			while (line != null && !line.matches("(Processor|model name|Hardware)\\s*:.*"))
				line = reader.readLine();

			String[] parts = new String[0];
			// With a limit of 2, any colons in the value are kept. For example,
			// "Processor\t: ARMv7 Processor rev 0 (v7l)" gives "ARMv7 Processor rev 0 (v7l)".
			// Returns "" when no such line exists or it has no colon followed by whitespace.
			if(line != null)
				parts = line.split(":\\s+", 2);

			if(parts.length > 1)
				cpuModel = parts[1];


		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

    	return cpuModel;
    }
    public static int getCpuCoreCount() {
        int coreCount = 1;
        try{
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new FileFilter(){
                public boolean accept(File pathname) {
                    // Only entries named "cpu" plus exactly one digit, such as cpu0 or cpu3, are
                    // counted, which leaves out siblings like cpufreq and cpuidle. If the
                    // directory can't be listed, the count stays at 1.
                    return Pattern.matches("cpu[0-9]", pathname.getName());
                }
            });
            if(files != null){
                coreCount = files.length;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return coreCount;

    }

    public static String getCpuMaxFreq() {
	String maxfreq = "N/A";
	Process process = null;
	InputStream in = null;
	StringBuilder freq = new StringBuilder();
	try {
	    // The value is read through a `cat` subprocess rather than a file reader. On an
	    // IOException the result stays "N/A".
	    String[] command = { "/system/bin/cat",
		    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
	    process = new ProcessBuilder(command).start();
	    in = process.getInputStream();
	    // Each read appends a whole 24-byte buffer to the builder; the final `trim` removes the
	    // trailing newline and spaces.
	    byte[] buf = new byte[24];
	    while (in.read(buf) != -1) {
		freq.append(new String(buf));
	    }
	    maxfreq = freq.toString();
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (in != null) {
		    in.close();
		}
		if (process != null) {
		    process.destroy();
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	// The result is a frequency string such as "1512000", or "N/A" when the process couldn't be
	// started.
	return maxfreq.trim();
    }

    /**
     * Reports "true" when /sys/class/net holds an interface named "tun" plus one digit, such as
     * tun0. An empty directory, an unreadable directory or an exception gives "false".
     */
    public static String getTunInterfaceStatus(){
        String tunFound = "false";
        try{
            File dir = new File("/sys/class/net");
            File[] files = dir.listFiles(new FileFilter(){
                public boolean accept(File pathname) {
                    return Pattern.matches("tun[0-9]", pathname.getName());
                }
            });
            if((files != null) && (files.length > 0)){
                tunFound = "true";
            }
        }catch (Exception e) {
            tunFound = "false";
            e.printStackTrace();
        }
    	return tunFound;
    }

    public static String getMemTotal(){
    	String memTotal = "";

    	BufferedReader reader = null;

    	try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			// Only the first line is read, which in /proc/meminfo is the total. For example,
			// "MemTotal:        2048000 kB" splits into "2048000 kB". An empty file gives "".
			String line = reader.readLine();

			String[] parts = new String[0];
			if(line != null)
				parts = line.split(":\\s+", 2);

			if(parts.length > 1)
				memTotal = parts[1];

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

    	return memTotal;
    }

    public static long getTotalInternalStorage(){
        File f = Environment.getDataDirectory();
        StatFs statFs = new StatFs(f.getPath());
        // The block size is widened to long before the multiply, so large volumes don't overflow
        // int. For example, 1,000,000 blocks × 4096 bytes gives 4,096,000,000 bytes.
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        return totalBlocks * blockSize;
    }

    public static long getTotalExternalStorage(){
        long size = 0;

        // If external storage isn't mounted, including when it is mounted read-only, the method
        // reports 0 without touching StatFs.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File f = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(f.getPath());
            long blockSize = statFs.getBlockSize();
            long totalBlocks = statFs.getBlockCount();

            size = totalBlocks * blockSize;
        }

        return size;
    }

    public static String getRingerModeName(Context context){
    	String ringerName = "";
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A ringer mode outside these three cases leaves the name as "".
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			ringerName = context.getString(R.string.ringer_mode_silent);
			break;

		case AudioManager.RINGER_MODE_VIBRATE:
			ringerName = context.getString(R.string.ringer_mode_vibrate);
			break;

		case AudioManager.RINGER_MODE_NORMAL:
			ringerName = context.getString(R.string.ringer_mode_normal);
			break;
		}

    	return ringerName;
    }

    public static boolean isWifiConnected(Context context) {
    	ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	NetworkInfo wifiNetwork =
                cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if(wifiNetwork != null){
        	return wifiNetwork.isConnected();
    	}

    	return false;
	}

    public static boolean isMobileConnected(Context context) {
    	ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	NetworkInfo mobileNetwork =
                cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	if(mobileNetwork != null){
        	// Unlike the Wi-Fi check, this reports whether the mobile network is available, not
        	// whether it is connected.
        	return mobileNetwork.isAvailable();
    	}

    	return false;
	}

    public static boolean isMobileNetworkActive(Context context){
    	ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	// Returns true only when an active network exists and its type is mobile; with no active
    	// network the result is false.
    	if(cm.getActiveNetworkInfo() != null){
    		if(cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE)
    			return true;
    	}

    	return false;
    }

    public static boolean isUsbTethering(Context context) {
        // From Jelly Bean on, the method reports false without querying anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	return false;
        }
        boolean usbTethering = false;

        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            // `invokeMethod` returns null when the method can't be found or invoked. A null array
            // then throws in the loop below, and the catch turns that into false.
            String[] tethered = (String[])invokeMethod(manager,"getTetheredIfaces", null);
            String[] usbRegex = (String[])invokeMethod(manager, "getTetherableUsbRegexs",
                    null);

            // Each tethered interface name is checked against each USB-interface regex. A single
            // match is enough to report USB tethering.
            for (String ifn : tethered) {
                for (String regex : usbRegex) {
                    if (ifn.matches(regex)) {
                    	usbTethering = true;
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return usbTethering;
    }

	public static int setUsbTethering(Context context,boolean enabled){
		Integer usbTethering = 0;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
		try
		{
    		// The raw Integer from the hidden call is passed through. A null result, meaning the
    		// lookup or call failed inside `invokeMethod`, becomes -1. Any other exception leaves
    		// 0.
    		usbTethering = (Integer) invokeMethod(manager,"setUsbTethering", new Object[]{enabled}, boolean.class);

    		if(usbTethering == null)
    			usbTethering = -1;

        }catch (Exception e)
		{
			e.printStackTrace();
		}
        return usbTethering;
    }

    public static boolean isWifiApEnabled(Context context) {
    	// The default is true, and the catch below sets true again, so any failure to read the
    	// hotspot state reports the hotspot as on.
    	boolean wifiApEnabled = true;
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        try {
        	Boolean isEnabled = (Boolean) invokeMethod(wifiManager, "isWifiApEnabled",
                null);

            wifiApEnabled = isEnabled.booleanValue() == true ? true : false;

        } catch (Exception e) {
        	wifiApEnabled = true;
            e.printStackTrace();
        }

        return wifiApEnabled;
    }

    public static boolean setWifiApEnabled(Context context,boolean enabled){
    	boolean success = false;
    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	try
		{
    		if(enabled){
    			// Wi-Fi is switched off before the hotspot is enabled.
    			wifiManager.setWifiEnabled(false);
    		}

    		Method method = wifiManager.getClass().getMethod(
        			"setWifiApEnabled", WifiConfiguration.class, boolean.class);

        		// A null WifiConfiguration is passed, so the hotspot starts with whatever
        		// configuration the device already holds.
        		success = (Boolean)method.invoke(wifiManager, null, enabled);

		} catch (Exception e)
		{
			success = false;
			e.printStackTrace();

			// If turning the hotspot off fails, Wi-Fi is switched back on, and the result of that
			// call becomes the return value.
			if(enabled == false){
				success = wifiManager.setWifiEnabled(true);
			}
		}

    	return success;

      }

    public static boolean isBluetoothEnabled(){
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())){
			return true;
		}
		return false;
	}

    public static boolean isBluetoothTetheringOn(Context context){
		// Falls to false when the adapter is missing or disabled, on Jelly Bean and later, or when
		// any reflective step fails. Only a successful `isTetheringOn` call on an earlier release
		// can return true.
		boolean bluetoothTethering = true;

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	bluetoothTethering =  false;
	        }
	        else{
	        	try {
	        		Class<?> serviceManager = Class
	        				.forName("android.os.ServiceManager");
	        		Method getService = serviceManager.getMethod("getService",
	        				String.class);

	        		// The raw "bluetooth" service binder is fetched from the hidden ServiceManager
	        		// and wrapped with `IBluetooth.Stub.asInterface`, so the hidden interface
	        		// methods can be called.
	        		IBinder binder = (IBinder) getService.invoke(null, "bluetooth");

	        		Class<?> bluetoothCls = Class.forName("android.bluetooth.IBluetooth");
	        		Class<?> stubCls = Class
	        				.forName("android.bluetooth.IBluetooth$Stub");
	        		Method asInterface = stubCls.getMethod("asInterface",
	        				IBinder.class);
	        		Object interfaceObj = asInterface.invoke(null,
	        				binder);

	        		Method isTetheringOn = bluetoothCls.getMethod("isTetheringOn");

	        		bluetoothTethering = (Boolean)isTetheringOn.invoke(interfaceObj);

				} catch (Exception e) {
					bluetoothTethering = false;
					e.printStackTrace();
				}
	        }


		}else{
			bluetoothTethering = false;
		}

		return bluetoothTethering;
	}

    public static void setBluetoothTethering(boolean enable) {
    	try {
    		// Acts only on Ice Cream Sandwich up to, but not including, Jelly Bean; on other
    		// releases the call does nothing. Failures are printed and swallowed.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
    				Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    			Class<?> serviceManager = Class
    					.forName("android.os.ServiceManager");
    			Method getService = serviceManager.getMethod("getService",
    					String.class);
    			IBinder binder = (IBinder) getService.invoke(null, "bluetooth");
    			Class<?> bluetoothCls = Class.forName("android.bluetooth.IBluetooth");
    			Class<?> stubCls = Class
    					.forName("android.bluetooth.IBluetooth$Stub");
    			Method asInterface = stubCls.getMethod("asInterface",
    					IBinder.class);
    			Object interfaceObj = asInterface.invoke(null,
    					binder);
    			Method setBluetoothTethering = bluetoothCls.getMethod("setBluetoothTethering", boolean.class);
    			setBluetoothTethering.invoke(interfaceObj, enable);
    		}

    	} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static boolean isGpsEnabled(Context context)  {
    	boolean gpsEnabled = false;
    	try{
    		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing location service or any exception reports the GPS provider as disabled.
            if (manager == null) {
            	gpsEnabled = false;
            }else
            	gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	}catch (Exception e) {

			e.printStackTrace();
		}
    	return gpsEnabled;
    }

    public static boolean isNetworkLocationEnabled(Context context)  {
    	boolean networkLocationEnabled = false;
    	try{
    		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The same fallback applies here: no service or an exception reports the network
            // provider as disabled.
            if (manager == null) {
            	networkLocationEnabled = false;
            }else
            	networkLocationEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    	}catch (Exception e) {
    		e.printStackTrace();
    	}


    	return networkLocationEnabled;
    }

    public static boolean isDevelopmentSettingsEnabled(Context context){
    	boolean devSettingsEnabled = false;

    	int value = SecurityInfo.ERROR;
    	try {
    		// From Jelly Bean MR1 on, the flag is read from global settings; on earlier releases
    		// it comes from secure settings.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
    		} else {
    			value = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED);
    		}

		} catch (SettingNotFoundException e) {
			value = SecurityInfo.ERROR;
			e.printStackTrace();
		}

    	// Only 1 counts as enabled. A value of 0, an unset setting (`SecurityInfo.ERROR`) or any
    	// other value all return false.
    	if(value == 1){
    		devSettingsEnabled = true;
    	}else if(value == 0){
    		devSettingsEnabled = false;
    	}

    	return devSettingsEnabled;
    }

    public static int getAdbStatus(Context context) {
    	// USB debugging status
    	int adbStatus =  SecurityInfo.ERROR;

    	try {
    		// The same split as above decides between global and secure settings for the
    		// USB-debugging flag.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			adbStatus = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED);
        	} else {
        		adbStatus = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED);
        	}
		} catch (SettingNotFoundException e) {
			adbStatus = SecurityInfo.ERROR;
			e.printStackTrace();
		}

    	// The raw values 1 and 0 are mapped to `SecurityInfo.ON` and `SecurityInfo.OFF`. A missing
    	// setting yields `SecurityInfo.ERROR`, and any other raw value is returned unchanged.
    	if(adbStatus == 1){
    		adbStatus = SecurityInfo.ON;
    	}else if(adbStatus == 0){
    		adbStatus = SecurityInfo.OFF;
    	}

    	return adbStatus;
    }

    public static boolean isRoaming(Context context){
    	boolean isRoaming = false;
    	ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	NetworkInfo activeNetwork =
                cm.getActiveNetworkInfo();
    	// With no active network the device is reported as not roaming.
    	if(activeNetwork != null){
        	isRoaming =  activeNetwork.isRoaming();
    	}

    	return isRoaming;
    }
    /**
     * Looks up a method declared directly on the instance's runtime class, not an inherited one,
     * matching the exact parameter types, and calls it with `args`. A failed lookup or invocation
     * is printed and gives null, so callers must handle a null result.
     */
    private static Object invokeMethod(Object instance, String methodName,
            Object args[], Class<?>... parameterTypes) {
        Method method = null;
        Object result = null;

        try {
            method = instance.getClass().getDeclaredMethod(methodName, parameterTypes);
        } catch (Exception e) {
        	e.printStackTrace();
        	method = null;
        }

        if(method != null){
	        try {
                result = method.invoke(instance, args);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }

        return result;
    }
}
