/*
 * Decides whether the device is rooted by searching each PATH directory for a root-owned `su`
 * binary, using `ls -l` output run through one shared `ShellCommandRunner`. `getStatus` wraps that
 * search, returns a three-way result and reports a fixed list of device models as unrooted without
 * checking them. `rooted` and `canSU` instead run `su id`; they differ only in whether a denied
 * request still counts.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.regex.Pattern;

public class RootDetector {

   private static final String TAG = "RootDetector";
   /**
    * Fallback search path used when the PATH environment variable is unset.
    */
   private static final String NORMAL_ENVIRONMENT_PATH = "/sbin:/system/sbin:/system/bin:/system/xbin";
   private static ShellCommandRunner shellExecutor = new ShellCommandRunner();
   public enum RootStatus {
       rooted,
       unrooted,
       undetermined
   }

   public static RootStatus getStatus() {
       RootStatus ret = RootStatus.undetermined;
       String manufacture = Build.MANUFACTURER;
       String model = Build.MODEL;
       Log.d(TAG, "Manufacture: " + manufacture + ", Model: " + model);

       // Skip root detection to prevent compatibility issue
       if (
               (
                manufacture.equals("Pegatron") && model.equals("Getac Z710")
               ) ||
               (
                manufacture.equals("samsung") && model.contains("ISW11SC")
               ) ||
               (
                manufacture.equals("samsung") && model.contains("SC-02C")
               )
           ) {
           Log.d(TAG, "got compatibility issue device model, skip root checking.");
           ret = RootStatus.unrooted;

       } else {
           try {

               if (foundSU())
               {
                   ret = RootStatus.rooted;
               }
               else
               {
                   ret = RootStatus.unrooted;
               }
           } catch (Exception e) {
               // An exception from the shell search gives `undetermined` rather than a yes-or-no
               // answer.
               ret = RootStatus.undetermined;
               e.printStackTrace();
           }
           Log.d(TAG, "Root Status is : " + ret.name());
       }

       return ret;
   }

   public static boolean foundSU() throws InterruptedException, IOException
   {
       boolean ret = false;
       Log.d(TAG, "foundAU enter");
       String path = System.getenv("PATH");
       if (path == null)
       {
           path = NORMAL_ENVIRONMENT_PATH;
       }
       Log.d(TAG, "PATH is : " + path);

       for (String dir : path.split(":"))
       {

           // Each PATH entry is listed separately. For example, a PATH of
           // "/system/bin:/system/xbin" runs `ls -l /system/bin/su`, then `ls -l /system/xbin/su`.
           String command = "ls -l " + dir + "/su";
           ShellCommandRunner.CommandResult result = shellExecutor.execute("sh", command);
           Log.d(TAG, "exec command[" + command + "] : " + result.toString());

           if (!result.isFailed() && result.output != null)
           {
               // The output must be root-owned with root as group. The first pattern requires the
               // setuid bit on the owner execute slot, for example "-rwsr-xr-x root root 380532
               // su". The second accepts a plain owner-executable file. An optional numeric field
               // before the owner allows listings that show a link count. The loop stops at the
               // first matching directory.
               if (Pattern.matches("^[-lps][-r][-w]s[-rwxs]{6}\\s+(\\d+\\s+){0,1}root\\s+root.+$", result.output) ||
            	       Pattern.matches("^[-lps][-r][-w][y]{0,1}x[-rwxs]{6}\\s+(\\d+\\s+){0,1}root\\s+root.+$", result.output))
               {
                   ret = true;
                   Log.d(TAG, "find available su in : " + dir);
                   break;
               }
           }
       }

       Log.d(TAG, "foundAU leave");
       return ret;
   }

   public static boolean rooted() throws InterruptedException, IOException
   {
       boolean ret = false;
       ShellCommandRunner.CommandResult result = shellExecutor.execute("su", "id");
       Log.d(TAG, "exec command[su id] : " + result.toString());
       // A denied result still counts as rooted, because it shows an `su` binary answered the
       // request.
       if (result.isSuccess() || result.isDenied()) {
           ret =  true;
       }
       return ret;
   }

   public static boolean canSU() throws InterruptedException, IOException
   {
       boolean ret = false;
       ShellCommandRunner.CommandResult result = shellExecutor.execute("su", "id");
       Log.d(TAG, "exec command[su id] : " + result.toString());
       // Unlike `rooted`, only a successful `su id` counts, so a denied request returns false.
       if (result.isSuccess()) {
           ret =  true;
       }
       return ret;
   }
}
