/*
 * Lets one caller drive either Knox SDK generation through the same calls. KnoxPolicyHandler
 * creates and removes containers through it and takes results through the two callback interfaces.
 */
package com.pelsavio.tmmssuite.knox;

import android.content.ComponentName;
import android.content.Context;

/**
 * Container operations of one Knox SDK generation (Knox1X, Knox2X). List arguments are ";"-separated
 * and must not be null. createContainer reports its id through the callback on 1.x and returns it on 2.x.
 */
public interface KnoxAdapter {
    /**
     * The caller counts a returned id as a created container only when it is above 0; otherwise it
     * waits for the callback, which gives -1 on failure or cancel.
     */
    int createContainer(Context context, ContainerCreateCallback callback, int pwLen, int level);

    /**
     * The callback says whether the container is gone; KnoxPolicyHandler then resets its saved id
     * to -1.
     */
    void removeContainer(Context context, int containerId, ContainerRemoveCallback callback);

    void applyCameraAndShareListPolicy(Context context, int containerId, boolean isCameraAllowed, boolean isShareAllowed);

    void applyBrowserPolicy(Context context, int containerId, boolean isAutoFillSettingEnabled,
            boolean isCookiesSettingEnabled, boolean isForceFraudWarning, boolean isJavaScriptEnabled,
            boolean isPopupsEnabled, boolean enableProxy, String proxyHost, String proxyPort);

    /**
     * Each value is applied to the container given by containerId, which the caller takes from
     * KnoxManager's saved id.
     */
    void applyPasswordPolicy(ComponentName admin, Context context, int containerId, boolean isPassVisible, int pwLen,
            int attempts, int diffLen, int lockMins, int pwHis, int pwAge, int level, int days);

    void applyDeviceAccountPolicy(ComponentName admin, Context context, int containerId, String whiteList, String blackList);

    void applyApplicationPolicy(ComponentName admin, Context context, int containerId, boolean isBlackMode,
            String whiteAppsList, String blackAppsList, String appsList);

    /**
     * Reports on the given container only, not on the device outside it.
     */
    boolean isApplicationInstalled(Context context, int containerId, String packageName, String applicationName);

    boolean installApplication(Context context, int containerId, String apk, String pkg);

    void resetPassword(Context context, int containerId);

    void lockContainer(Context context, int containerId);

    void unlockContainer(Context context, int containerId);
}
