/*
 * Stand-in for the Samsung Knox SDK (see README): the 2.x container management of the in-memory
 * device. It knows the configuration type "knox-b2b" and those that are added.
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BrowserPolicy;
import android.content.Context;

import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.HashMap;
import java.util.Map;

public class KnoxContainerManager {
    private static final Map<String, KnoxConfigurationType> types = new HashMap<String, KnoxConfigurationType>();

    static {
        types.put("knox-b2b", new KnoxConfigurationType("knox-b2b"));
    }

    private final EnterpriseContainerManager container;

    public KnoxContainerManager(Context context, EnterpriseContainerManager container) {
        this.container = container;
    }

    /** Null when no such type is known. */
    public static synchronized KnoxConfigurationType getConfigurationTypeByName(String name) {
        return types.get(name);
    }

    public static synchronized boolean addConfigurationType(Context context, KnoxConfigurationType type) {
        types.put(type.getName(), type);
        return true;
    }

    /** The new container's id, or -1 when the configuration type is unknown. */
    public static int createContainer(String typeName) {
        if (getConfigurationTypeByName(typeName) == null) {
            return -1;
        }
        return EnterpriseContainerManager.create();
    }

    /** 0 when removed, -1 when there is no such container. */
    public static int removeContainer(int containerId) {
        return EnterpriseContainerManager.remove(containerId) ? 0 : -1;
    }

    public BrowserPolicy getBrowserPolicy() {
        return container.getBrowserPolicy();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return container.getApplicationPolicy();
    }
}
