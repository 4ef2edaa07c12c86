/*
 * Stand-in for the Samsung Knox SDK (see README): a plain in-memory device that reports a Knox 2.x SDK.
 * Only the members the app calls. Containers and their policy values live in memory for the process.
 */
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {
    /** Ordinal 0 is no SDK, 1 to 5 are the 1.x releases, 6 and above the 2.x releases. */
    public enum SdkVersion {
        KNOX_ENTERPRISE_SDK_VERSION_NONE,
        KNOX_ENTERPRISE_SDK_VERSION_1_0,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_1,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_2,
        KNOX_ENTERPRISE_SDK_VERSION_1_1_0,
        KNOX_ENTERPRISE_SDK_VERSION_1_2_0,
        KNOX_ENTERPRISE_SDK_VERSION_2_0,
        KNOX_ENTERPRISE_SDK_VERSION_2_1
    }

    private static final EnterpriseKnoxManager INSTANCE = new EnterpriseKnoxManager();

    public static EnterpriseKnoxManager getInstance() {
        return INSTANCE;
    }

    public SdkVersion getVersion() {
        return SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_1;
    }

    /** Null when no container has this id. */
    public EnterpriseContainerManager getEnterpriseContainerManager(int containerId) {
        return EnterpriseContainerManager.find(containerId);
    }

    /** Null when no container has this id. */
    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        EnterpriseContainerManager container = EnterpriseContainerManager.find(containerId);
        return container == null ? null : new KnoxContainerManager(context, container);
    }
}
