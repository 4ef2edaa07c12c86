/*
 * Stand-in for the Samsung Knox SDK (see README): the 1.x application management of a container,
 * over the container's in-memory package list.
 */
package com.sec.enterprise.knox;

public class ContainerApplicationPolicy {
    private final EnterpriseContainerManager container;

    ContainerApplicationPolicy(EnterpriseContainerManager container) {
        this.container = container;
    }

    public String[] getPackages() {
        return container.getInstalledPackages();
    }

    public boolean setDisableApplication(String packageName) {
        return container.setEnabled(packageName, false);
    }

    public boolean setEnableApplication(String packageName) {
        return container.setEnabled(packageName, true);
    }

    /** Installs at once; the flags and the callback play no part here. */
    public boolean installPackage(String apkPath, int flags, EnterpriseContainerCallback callback) {
        return container.install(apkPath);
    }
}
