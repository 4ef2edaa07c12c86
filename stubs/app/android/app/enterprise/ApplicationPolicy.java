/*
 * Stand-in for the Samsung Knox SDK (see README): the 2.x application management of a container, over
 * the container's in-memory package list, with its package allow and block lists.
 */
package android.app.enterprise;

import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {
    private final EnterpriseContainerManager container;
    private final Set<String> blackList = new LinkedHashSet<String>();
    private final Set<String> whiteList = new LinkedHashSet<String>();
    private final Set<String> uninstallDisabled = new LinkedHashSet<String>();

    public ApplicationPolicy(EnterpriseContainerManager container) {
        this.container = container;
    }

    public boolean clearAppPackageNameFromList() {
        blackList.clear();
        whiteList.clear();
        return true;
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        blackList.add(packageName);
        return true;
    }

    public boolean addAppPackageNameToWhiteList(String packageName, boolean defaultBlackList) {
        whiteList.add(packageName);
        return true;
    }

    /** The installed packages whose enabled state is the given one. */
    public String[] getApplicationStateList(boolean state) {
        List<String> result = new ArrayList<String>();
        for (String pkg : container.getInstalledPackages()) {
            if (container.isEnabled(pkg) == state) {
                result.add(pkg);
            }
        }
        return result.toArray(new String[0]);
    }

    /** Sets the state of each installed package given; the ones set, or null when none was. */
    public String[] setApplicationStateList(String[] packageNames, boolean state) {
        List<String> changed = new ArrayList<String>();
        for (String pkg : packageNames) {
            if (container.setEnabled(pkg, state)) {
                changed.add(pkg);
            }
        }
        return changed.isEmpty() ? null : changed.toArray(new String[0]);
    }

    public boolean isApplicationInstalled(String packageName) {
        return container.isInstalled(packageName);
    }

    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        return container.install(apkPath);
    }

    public boolean setApplicationUninstallationDisabled(String packageName) {
        return uninstallDisabled.add(packageName);
    }
}
