/*
 * Stand-in for the Samsung Knox SDK (see README): one container of the in-memory device, with its
 * policies. The static members manage the device's containers; ids start at 100.
 */
package com.sec.enterprise.knox;

import android.app.ActivityThread;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceAccountPolicy;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EnterpriseContainerManager {
    private static final Map<Integer, EnterpriseContainerManager> containers = new LinkedHashMap<Integer, EnterpriseContainerManager>();
    private static int nextId = 100;

    private final int containerId;
    private boolean locked;
    /** Installed package name to its APK path. */
    private final Map<String, String> packages = new LinkedHashMap<String, String>();
    private final Set<String> disabledPackages = new LinkedHashSet<String>();
    private final ContainerRestrictionPolicy restrictionPolicy = new ContainerRestrictionPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final ContainerPasswordPolicy passwordPolicy = new ContainerPasswordPolicy();
    private final DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
    private final ContainerApplicationPolicy containerApplicationPolicy = new ContainerApplicationPolicy(this);
    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy(this);

    private EnterpriseContainerManager(int containerId) {
        this.containerId = containerId;
    }

    public static synchronized EnterpriseContainerManager find(int containerId) {
        return containers.get(containerId);
    }

    /** Creates a container and returns its id. */
    public static synchronized int create() {
        EnterpriseContainerManager container = new EnterpriseContainerManager(nextId++);
        containers.put(container.containerId, container);
        return container.containerId;
    }

    /** False when no container has this id. */
    public static synchronized boolean remove(int containerId) {
        return containers.remove(containerId) != null;
    }

    /** Creates a container and reports 1001 with its id to the callback. */
    public static boolean createContainer(EnterpriseContainerCallback callback) {
        Bundle result = new Bundle();
        result.putInt("containerid", create());
        callback.updateStatus(1001, result);
        return true;
    }

    /** Removes the container and reports 1003; false when there is no such container. */
    public static boolean removeContainer(int containerId, EnterpriseContainerCallback callback) {
        if (!remove(containerId)) {
            return false;
        }
        Bundle result = new Bundle();
        result.putInt("containerid", containerId);
        callback.updateStatus(1003, result);
        return true;
    }

    public static synchronized boolean doesContainerExists(int containerId) {
        return containers.containsKey(containerId);
    }

    public boolean lock() {
        locked = true;
        return true;
    }

    public boolean unlock() {
        locked = false;
        return true;
    }

    public ContainerRestrictionPolicy getContainerRestrictionPolicy() {
        return restrictionPolicy;
    }

    public BrowserPolicy getBrowserPolicy() {
        return browserPolicy;
    }

    public ContainerPasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return deviceAccountPolicy;
    }

    public ContainerApplicationPolicy getContainerApplicationPolicy() {
        return containerApplicationPolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    /**
     * Installs the APK into this container under the package name its manifest gives; false when the
     * file is no readable package.
     */
    public synchronized boolean install(String apkPath) {
        PackageInfo info = ActivityThread.currentApplication().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return false;
        }
        packages.put(info.packageName, apkPath);
        return true;
    }

    public synchronized String[] getInstalledPackages() {
        return packages.keySet().toArray(new String[0]);
    }

    public synchronized boolean isInstalled(String packageName) {
        return packages.containsKey(packageName);
    }

    public synchronized boolean isEnabled(String packageName) {
        return packages.containsKey(packageName) && !disabledPackages.contains(packageName);
    }

    /** Enables or disables an installed package; false when it is not installed here. */
    public synchronized boolean setEnabled(String packageName, boolean enabled) {
        if (!packages.containsKey(packageName)) {
            return false;
        }
        if (enabled) {
            disabledPackages.remove(packageName);
        } else {
            disabledPackages.add(packageName);
        }
        return true;
    }
}
