/*
 * Collects lists of running apps, installed packages, running services and running processes from
 * ActivityManager and PackageManager, turning each into a small value object filled here and read
 * through getters. getRunningApps gathers package names from process records and looks each up
 * with the same detail flags as getInstalledApps, so both routes pass through addApp and build the
 * same kind of AppInfo row. userAppsOnly drops apps and services by FLAG_SYSTEM, but processes by
 * uid below FIRST_APPLICATION_UID. The single instance holds no state; every call queries the
 * system afresh.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the running apps, services, processes and the installed apps for the support logs. Every
 * String a getter hands back is non-null, so the log writers can print it as is.
 */
public class AppPackage {
    /**
     * Makes PackageManager fill the receiver, service, provider and requested-permission arrays
     * that addApp joins into text; without these flags those arrays come back null and the joined
     * fields empty.
     */
    private static final int DETAIL_FLAGS = PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
            | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS;

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
     */
    private static AppPackage instance;

    public static synchronized AppPackage getInstance() {
        if (instance == null) {
            instance = new AppPackage();
        }
        return instance;
    }

    /** The packages of the running processes; userAppsOnly leaves system apps out. */
    public List<AppInfo> getRunningApps(Context context, boolean userAppsOnly) {
        // A package listed by several processes is kept once, in first-seen order.
        Set<String> packages = new LinkedHashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager(context).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        packages.add(pkg);
                    }
                } else {
                    // With no package list, the process name is tried as a package name; if no
                    // package has that name, the lookup below throws and it is dropped.
                    packages.add(process.processName);
                }
            }
        }
        PackageManager pm = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (String pkg : packages) {
            try {
                // Each name is looked up separately, so one missing package skips only its own
                // row.
                addApp(apps, pm, pm.getPackageInfo(pkg, DETAIL_FLAGS), userAppsOnly);
            } catch (PackageManager.NameNotFoundException e) {
                // a process without a package of its own (e.g. a system daemon)
            }
        }
        return apps;
    }

    public List<AppInfo> getInstalledApps(Context context, boolean userAppsOnly) {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (PackageInfo info : pm.getInstalledPackages(DETAIL_FLAGS)) {
            addApp(apps, pm, info, userAppsOnly);
        }
        return apps;
    }

    public List<ServiceInfo> getRunningServices(Context context, boolean userAppsOnly) {
        ActivityManager am = activityManager(context);
        PackageManager pm = context.getPackageManager();
        List<ServiceInfo> services = new ArrayList<ServiceInfo>();
        // A limit of Integer.MAX_VALUE asks for every running service the system will report.
        List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(Integer.MAX_VALUE);
        if (running == null) {
            return services;
        }
        for (ActivityManager.RunningServiceInfo rs : running) {
            ServiceInfo s = new ServiceInfo();
            String pkg = rs.service.getPackageName();
            try {
                // A service whose package can't be found is still listed with an empty path; the
                // system-app filter applies only when this lookup succeeds.
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                if (userAppsOnly && isSystem(ai)) {
                    continue;
                }
                s.packagePath = text(ai.sourceDir);
            } catch (PackageManager.NameNotFoundException e) {
                s.packagePath = "";
            }
            // activeSince and elapsedRealtime use the same since-boot clock; the difference is
            // clamped at 0 and cut to whole seconds, so 125000 ms gives 125, which
            // formatElapsedTime shows as 02:05.
            long seconds = Math.max(0, SystemClock.elapsedRealtime() - rs.activeSince) / 1000;
            s.runningPeriod = DateUtils.formatElapsedTime(seconds);
            // One memory query per service, against the pid of the process hosting it.
            s.memoryUsed = memoryKb(am, rs.pid);
            s.serviceName = rs.service.getClassName();
            s.processName = text(rs.process);
            services.add(s);
        }
        return services;
    }

    public List<ProcessInfo> getRunningProcesses(Context context, boolean userAppsOnly) {
        ActivityManager am = activityManager(context);
        List<ProcessInfo> result = new ArrayList<ProcessInfo>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return result;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Uids below FIRST_APPLICATION_UID belong to the system, so user-only mode skips them.
            if (userAppsOnly && process.uid < android.os.Process.FIRST_APPLICATION_UID) {
                continue;
            }
            ProcessInfo p = new ProcessInfo();
            p.processName = text(process.processName);
            p.pid = process.pid;
            p.uid = process.uid;
            p.memorySize = memoryKb(am, process.pid);
            result.add(p);
        }
        return result;
    }

    private static ActivityManager activityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static int memoryKb(ActivityManager am, int pid) {
        Debug.MemoryInfo[] info = am.getProcessMemoryInfo(new int[] { pid });
        // One pid is asked for, so the first entry is its result; total PSS is in KB, and a null
        // or empty answer gives 0.
        return info != null && info.length > 0 && info[0] != null ? info[0].getTotalPss() : 0;
    }

    private static boolean isSystem(ApplicationInfo ai) {
        return ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static void addApp(List<AppInfo> apps, PackageManager pm, PackageInfo info, boolean userAppsOnly) {
        ApplicationInfo ai = info.applicationInfo;
        // A package with no ApplicationInfo counts as non-system and is kept even in user-only
        // mode.
        if (userAppsOnly && isSystem(ai)) {
            return;
        }
        AppInfo app = new AppInfo();
        app.packageName = info.packageName;
        // The label is the app's display name; without ApplicationInfo the package name is used.
        app.programName = ai != null ? text(String.valueOf(ai.loadLabel(pm))) : info.packageName;
        app.versionName = text(info.versionName);
        // The integer versionCode is stored as decimal text, e.g. 42 becomes "42".
        app.versionCode = String.valueOf(info.versionCode);
        app.packagePath = ai != null ? text(ai.sourceDir) : "";
        // File.length is in bytes and 0 for a missing file; integer division floors, so 5000 bytes
        // reports 4 KB.
        app.apkSize = app.packagePath.length() > 0 ? new File(app.packagePath).length() / 1024 : 0;
        app.isSystem = String.valueOf(isSystem(ai));
        app.receivers = join(info.receivers);
        app.services = join(info.services);
        app.providers = join(info.providers);
        app.permissions = join(info.requestedPermissions);
        apps.add(app);
    }

    /**
     * Joins the component class names; a null array, as left when PackageManager reports none,
     * gives "".
     */
    private static String join(ComponentInfo[] components) {
        if (components == null) {
            return "";
        }
        String[] names = new String[components.length];
        for (int i = 0; i < components.length; i++) {
            names[i] = components[i].name;
        }
        return join(names);
    }

    private static String join(String[] names) {
        StringBuilder sb = new StringBuilder();
        if (names != null) {
            for (String name : names) {
                // The separator goes before every name but the first, so a, b, c becomes "a, b,
                // c".
                sb.append(sb.length() > 0 ? ", " : "").append(name);
            }
        }
        return sb.toString();
    }

    /**
     * Turns null into "" so the value objects hand out non-null strings.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * One package's row; its private fields are set only by addApp in the outer class.
     */
    public static class AppInfo {
        private String programName, packageName, versionName, versionCode, packagePath, isSystem;
        private String receivers, services, providers, permissions;
        private long apkSize;

        public String getProgramName() { return programName; }
        public String getPackageName() { return packageName; }
        public String getVersionName() { return versionName; }
        public String getVersionCode() { return versionCode; }
        /** In KB. */
        public long getApkSize() { return apkSize; }
        public String getPackagePath() { return packagePath; }
        public String getIsSystem() { return isSystem; }
        public String getReceivers() { return receivers; }
        public String getServices() { return services; }
        public String getProviders() { return providers; }
        public String getPermissions() { return permissions; }
    }

    /**
     * One running service's row, filled by getRunningServices.
     */
    public static class ServiceInfo {
        private String runningPeriod, serviceName, processName, packagePath;
        private int memoryUsed;

        public String getRunningPeriod() { return runningPeriod; }
        /** Total PSS of the service's process, in KB. */
        public int getMemoryUsed() { return memoryUsed; }
        public String getServiceName() { return serviceName; }
        public String getProcessName() { return processName; }
        public String getPackagePath() { return packagePath; }
    }

    /**
     * One running process's row, filled by getRunningProcesses.
     */
    public static class ProcessInfo {
        private String processName;
        private int pid, uid, memorySize;

        public String getProcessName() { return processName; }
        public int getPid() { return pid; }
        public int getUid() { return uid; }
        /** Total PSS in KB. */
        public int getMemorySize() { return memorySize; }
    }
}
