/*
 * Manages a native monitor executable kept in the app's files directory. createMonitorEnvironment
 * copies lib/libmonitor.so from beside the files directory into a file named "monitor" whenever
 * the stored last version differs from the current one. It also creates an empty "pid" file and
 * sets both files to mode 770, and startMonitor depends on that copy existing. startMonitor lists
 * processes by running ps through getAllProcesses and StreamGobbler, parses the rows with
 * parseProcessList, kills stale processes belonging to the app's own ps user, and then runs the
 * binary. killMonitor reads the pid file and sends kill -9 to the number it holds.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.version.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MonitorControl {

  private static final String TAG = LogTagUtil.getTag(MonitorControl.class);
  public static boolean monitorRunning = false;

  /**
   * Kills leftover sh, app_process and monitor processes that run as this
   * package's user, then starts the monitor binary from the files directory.
   */
  public static void startMonitor(Context mContext) {
    // The ps snapshot is taken before launching, so the new monitor itself can never be matched by
    // killOldProcesses.
    List<String> processes = getAllProcesses();
    killOldProcesses(mContext, parseProcessList(processes));
    
    Log.d(TAG, "start monitor");
    Process start = null;
    Log.d(TAG, "startMonitor");
    File f = new File(mContext.getFilesDir(), "monitor");
    // A missing binary is only logged; nothing is launched and no exception reaches the caller.
    if (!f.exists()) {
      Log.e(TAG, "monitor file could not be found when be started " + f.getAbsolutePath());
    } else {
        try { 
          String userId = getMyUserId();
          // The arguments are the binary path, this process's pid, the package name, the files
          // directory and, when known, the Android user id, e.g. "/data/data/pkg/files/monitor
          // 1234 pkg /data/data/pkg/files 0". Runtime.exec(String) splits on whitespace, so
          // neither the doubled space before the user id nor the trailing space when it is empty
          // adds an extra argument.
          String params = f.getAbsolutePath() + " " + android.os.Process.myPid() + " "
                      + mContext.getPackageName() + " " + mContext.getFilesDir() + " " +
                      (userId.isEmpty()?"":" " + userId);
          start = Runtime.getRuntime().exec(params);
          // Blocks this thread until the launched command exits; the process handle is then
          // destroyed in finally.
          start.waitFor();
        } catch (IOException e) { 
          e.printStackTrace(); 
        } catch (InterruptedException e) { 
          e.printStackTrace(); 
        } finally {
          if (start != null) { 
            start.destroy();
          }
        }
      }
  }

  /**
   * Returns the caller's Android user id as a string by calling the hidden UserHandle.myUserId
   * through reflection. It returns "" below API 17 or when any reflective step fails, and in that
   * case startMonitor omits the argument.
   */
  private static String getMyUserId() {
    int userId;
    String userID = "";
    if (Build.VERSION.SDK_INT >= 17) {
      try {
        Class clazz = Class.forName("android.os.UserHandle");
        Method method = clazz.getDeclaredMethod("myUserId");
        userId = (Integer) method.invoke(null);
        userID = String.valueOf(userId);
        Log.d(TAG, "monitor run as user " + userId);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    return userID;
  }

  /**
   * Stops the monitor by reading its pid from the "pid" file that createMonitorEnvironment
   * created; a missing or empty file returns without killing anything.
   */
  public static void killMonitor(Context mContext) {
    File f = new File(mContext.getFilesDir(), "pid");
    if (!f.exists()) {
      Log.e(TAG, "monitor pid could not be found when be killed " + f.getAbsolutePath());
      return;
    }
    InputStream is = null;
    Process process = null;
    try {
      is = mContext.openFileInput("pid");
      // A single read of up to 60 bytes takes the file content; a trailing newline is harmless
      // because exec splits the command on whitespace.
      byte[] bs = new byte[60];
      int read = is.read(bs);
      if (read <= 0) {
        Log.e(TAG, "monitor pid is empty, no monitor to kill");
        return;
      }
      String pid = new String(bs, 0, read);
      Log.d(TAG, "monitor pid is " + pid);
      // The text goes into the command unchanged, so the file must hold only the pid.
      process = Runtime.getRuntime().exec("kill -9 " + pid);
      process.waitFor();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (process != null) {
        process.destroy();
      }
    }
  }

  /**
   * Copies only once per app version: when the stored last version equals VersionInfo's name, the
   * method returns at once and skips the copy, the pid file and the chmod steps.
   */
  public static void createMonitorEnvironment(Context mContext) {
    Log.d(TAG, "createMonitorEnvironment");
    String versionName = VersionInfo.getVersionName(); 
    String previousVersion = RegisterSharedPreferencesHandler.getLastVersion(mContext);
    InputStream in = null;
    FileOutputStream fos = null;
    Process chmodCommand = null;
    Process chmodPidCommand = null;
    
    if (previousVersion.equals(versionName)) { // no need to copy monitor file
      return;
    }
    
    String dataDir = mContext.getFilesDir().getAbsolutePath();
    // The native library path is derived from the files directory's parent plus /lib, e.g.
    // /data/data/pkg/files gives /data/data/pkg/lib/libmonitor.so.
    String libPath = dataDir.substring(0, dataDir.lastIndexOf("/")) + "/lib/libmonitor.so";
    try {
      // An interrupt during the 2 second wait skips the copy but not the later steps, so an older
      // monitor file, if there is one, is kept and has its permissions set again.
      Thread.sleep(2000);
      byte[] buf = new byte[1024];
      in = new FileInputStream(libPath);
      // MODE_PRIVATE replaces any existing monitor file, so a failed copy leaves a partial file,
      // which the catch blocks below delete.
      fos = mContext.openFileOutput("monitor", Context.MODE_PRIVATE);
      int chunkSize;
      while ((chunkSize = in.read(buf)) != -1) {
        fos.write(buf, 0, chunkSize);
      }
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();
      mContext.deleteFile("monitor"); // no copy of this version: an older or partial file must not run
    } catch (IOException e1) {
      e1.printStackTrace();
      mContext.deleteFile("monitor");
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
        
    // Reached whether the copy succeeded or failed; only an existing file gets a pid file and
    // permissions.
    File monitor = new File(mContext.getFilesDir(), "monitor");
    if (!monitor.exists()) { 
      Log.e(TAG, "monitor file could not be created");
      return;
    }
    
    File pid = new File(mContext.getFilesDir(), "pid");
    try {
      // createNewFile leaves an existing pid file untouched; a failure here is only printed and
      // the chmod steps still run.
      pid.createNewFile();
    } catch (IOException e) { 
      e.printStackTrace();
    }
    
    try {
      // Mode 770 gives owner and group read, write and execute, which lets startMonitor execute
      // the copied binary; each chmod is awaited before the next starts.
      chmodCommand = Runtime.getRuntime().exec("chmod 770 " + monitor.getAbsolutePath());
      chmodCommand.waitFor();
      chmodPidCommand = Runtime.getRuntime().exec("chmod 770 " + pid.getAbsolutePath());
      chmodPidCommand.waitFor();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
        if (chmodCommand != null) {
          chmodCommand.destroy();
        }
        if (chmodPidCommand != null) {
            chmodPidCommand.destroy();
        }
    }
    
  }

  /**
   * Kills processes whose ps user equals the user running this package: those named exactly sh or
   * app_process, and those whose name starts with /data/data/com.pelsavio and ends with monitor,
   * compared in lower case. When the package is not found, trustedUser is null, no equals call
   * succeeds and nothing is killed.
   */
  private static void killOldProcesses(Context context, List<ProcessInfo> processes) {
    String trustedUser = findProcessUser(context.getPackageName(), processes);
    for (ProcessInfo pi : processes) {
      if (pi.name.toLowerCase().equals("sh") && pi.user.equals(trustedUser)) {
        android.os.Process.killProcess(Integer.parseInt(pi.pid));
        Log.d(TAG, "kill sh process: pid =" + pi.pid + ", name = " + pi.name);
      }

      if (pi.name.toLowerCase().equals("app_process") && pi.user.equals(trustedUser)) {
        android.os.Process.killProcess(Integer.parseInt(pi.pid));
        Log.d(TAG, "kill sh process: pid =" + pi.pid + ", name = " + pi.name);
      }
      if (pi.name.toLowerCase().startsWith("/data/data/com.pelsavio")
              && pi.name.toLowerCase().endsWith("monitor") && pi.user.equals(trustedUser)) {
        android.os.Process.killProcess(Integer.parseInt(pi.pid));
        Log.d(TAG, "kill old monitor process: pid =" + pi.pid + ", name = " + pi.name);
      }
    }
  }

  /**
   * Returns the user of the first process whose name exactly equals packageName, or null when none
   * does.
   */
  public static String findProcessUser(String packageName, List<ProcessInfo> processes) {
    String user = null;
    for (ProcessInfo pi : processes) {
      if (pi.name.equals(packageName)) {
        user = pi.user;
        break;
      }
    }
    return user;
  }

  public static List<ProcessInfo> parseProcessList(List<String> lines) {
    List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
    // Starts at index 1 to skip the ps header line.
    for (int i = 1; i < lines.size(); i++) {
      // Splitting on single spaces and then dropping empty tokens collapses runs of spaces, so "a
      // b" gives [a, b].
      String[] fields = lines.get(i).split(" ");
      List<String> field = new ArrayList<String>();
      for (String f : fields) {
        if (!f.isEmpty()) {
          field.add(f);
        }
      }
      // Only rows with exactly nine tokens are kept, and the ninth token is taken as the name; a
      // name containing a space, or a row in any other layout, is dropped.
      if (field.size() != 9) {
        // USER      PID   PPID  VSIZE  RSS     WCHAN    PC         NAME
        continue;
      }
      ProcessInfo pi = new ProcessInfo();
      pi.user = field.get(0);
      pi.pid  = field.get(1);
      pi.ppid = field.get(2);
      pi.name = field.get(8);
      processes.add(pi);
    }
    return processes;
  }

  // USER      PID   PPID  VSIZE  RSS     WCHAN    PC         NAME
  static class ProcessInfo {
    public String user;
    public String pid;
    public String ppid;
    public String name;

    public String toString() {
      return "user=" + user + " pid=" + pid + " ppid=" + ppid + " name=" + name;
    }
  }

  /**
   * Runs ps and returns its output lines with the header included. Standard error is drained and
   * discarded on its own thread, so the child cannot block on a full pipe. A nonzero exit is only
   * logged, and any exception yields whatever lines were gathered, possibly none.
   */
  public static List<String> getAllProcesses() {
    Process proc = null;
    List<String> processes = new ArrayList<String>();
    try {
      proc = Runtime.getRuntime().exec("ps");
      StreamGobbler err = new StreamGobbler(proc.getErrorStream());
      StreamGobbler out = new StreamGobbler(proc.getInputStream(), processes);
      err.start();
      out.start();
      int result = proc.waitFor();
      out.join(); // the list is complete only once the reader has reached the end of the output
      if (0 != result) {
        Log.e(TAG, "getAllProcess proc.waitFor() != 0");
      }
    } catch (Exception e) {
      Log.e(TAG, "getAllProcess failed", e);
    } finally {
      if (proc != null) {
        try {
          proc.destroy();
        } catch (Exception e) {
          Log.e(TAG, "getAllProcess failed", e);
        }
      }
    }
    return processes;
  }

  /**
   * Reads a process stream on its own thread so that Process.waitFor() does not
   * block on unconsumed output; lines are collected when an output list is given.
   */
  static class StreamGobbler extends Thread {
    InputStream stream;
    /**
     * When this is null, lines are read and discarded.
     */
    List<String> output;

    StreamGobbler(InputStream stream) {
      this.stream = stream;
    }

    StreamGobbler(InputStream stream, List<String> output) {
      this.stream = stream;
      this.output = output;
    }

    /**
     * Reads line by line until end of stream, appending each line to output when a list was given,
     * then closes the readers, which also closes the stream.
     */
    public void run() {
      InputStreamReader isr = new InputStreamReader(stream);
      BufferedReader br = new BufferedReader(isr);
      try {
        while (true) {
          String lineStr = br.readLine();
          if (lineStr == null) {
            break;
          }
          if (null != output) {
            output.add(lineStr);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          br.close();
          isr.close();
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
  }
}
