/*
 * Decides whether the device is rooted by looking for a root-owned setuid su binary in each PATH
 * directory. detectRootStatus first reports a fixed list of manufacturer and model pairs as
 * unrooted, then calls hasSuBinary and maps any exception to undetermined.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.util.ShellCommandRunner;

import java.io.IOException;
import java.util.regex.Pattern;

public class RootDetector {
	private final static String TAG = "RootDetector";

	private static ShellCommandRunner executor = new ShellCommandRunner();
	
	public enum RootStatus {
		rooted, // device is rooted with SU binary
		unrooted, // device is not rooted without SU binary
		undetermined // failed to determine if the device was rooted
	};
	
	public static RootStatus detectRootStatus() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        Log.d(TAG, "Manufacture: " + manufacturer + ", Model: " + model);

        if ((manufacturer.equals("Pegatron") && model.equals("Getac Z710"))
                || (manufacturer.equals("samsung") && model.contains("ISW11SC"))
                || (manufacturer.equals("samsung") && model.contains("SC-02C"))) {
            // these models are reported as unrooted without running the check
            Log.d(TAG, "got compatibility issue device model, skip root checking.");
            return RootStatus.unrooted;
        }

		RootStatus ret = RootStatus.undetermined;
		
		try{
			if (hasSuBinary())
				ret = RootStatus.rooted;
			else
				ret = RootStatus.unrooted;
		}catch (Exception e) {
			e.printStackTrace();
			ret = RootStatus.undetermined;
		} 
		
		Log.d(TAG, "Root Status is : " + ret.name());
		return ret;
	}

	/**
	 * Runs "ls -l <dir>/su" through sh for each PATH entry, falling back to fixed system
	 * directories when PATH is unset, and returns true at the first matching listing; failed
	 * commands or null output move on to the next directory.
	 */
	public static boolean hasSuBinary() throws InterruptedException,
			IOException {
        Log.d(TAG, "foundSU enter");
		String path = System.getenv("PATH");
		if (path == null) {
			path = "/sbin:/system/sbin:/system/bin:/system/xbin";
		}
		Log.d(TAG, "PATH is : " + path);
		String[] dirs = path.split(":");
		for (String dir : dirs) {
			String suPath = dir + "/su";

			String cmd = "ls -l " + suPath;
			ShellCommandRunner.CommandResult cmdRet = executor.execute("sh", cmd);
			Log.d(TAG, "exec command[" + cmd + "] : " + cmdRet.toString());

			if (!cmdRet.isFailed() && cmdRet.output != null){
			    // a setuid su binary owned by root
			    if (Pattern.matches("^[-lps][-r][-w]s[-rwxs]{6}\\s+(\\d+\\s+){0,1}root\\s+root.+$", cmdRet.output)){
					Log.d(TAG, "find available su in : " + dir);
                    Log.d(TAG, "foundSU leave");
					return true;
			    }
			}
		}
        Log.d(TAG, "foundSU leave");
		return false;
	}
	
}
