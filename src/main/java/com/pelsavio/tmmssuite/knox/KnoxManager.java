/*
 * Detects once, at class load, whether the EnterpriseKnoxManager SDK is present and reports a
 * nonzero version, caching the version string and a KnoxAdapter chosen by version ordinal for the
 * static getters to return. It also keeps a container id and a license flag in the KNOX_SHARE
 * preferences, and isContainerValid checks the stored id against the SDK, clearing the id when its
 * container can no longer be obtained.
 */
package com.pelsavio.tmmssuite.knox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseKnoxManager;

public class KnoxManager {
    private static final String TAG = "KnoxManager";
    
    /**
     * Stays at this default, with knoxAvailable false and knoxHandler null, when the class is
     * missing, the ordinal is 0, or any exception is thrown during static init.
     */
    static String version = "KNOX_ENTERPRISE_SDK_VERSION_NONE";
    static boolean knoxAvailable = false;
    static KnoxAdapter knoxHandler;
    
    // static initialization
    static {
        Log.d(TAG, "init static variables");
        try {
            // Probing by name first makes a missing SDK show up as ClassNotFoundException, logged
            // as a warning, before any SDK method is called.
            Class.forName("com.sec.enterprise.knox.EnterpriseKnoxManager");
            int ordinal = EnterpriseKnoxManager.getInstance().getVersion().ordinal();
            if (ordinal > 0) {
                version = String.valueOf(EnterpriseKnoxManager.getInstance().getVersion());
                knoxAvailable = true;
                // For example ordinal 3 selects Knox1X, while ordinal 6 or higher selects Knox2X.
                if (ordinal < 6) {
                    knoxHandler = new Knox1X();
                } else {
                    knoxHandler = new Knox2X();
                }
            }
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Cannot find KNOX class");
        } catch (Exception e) {
            Log.w(TAG, "Other errors");
        }
    }
    
    public static boolean isKnoxAvailable() {
        return knoxAvailable;
    }
    
    public static boolean isKnox2xOrAbove() {
        // Reads the version from the SDK on every call rather than from the values cached at class
        // load.
        return EnterpriseKnoxManager.getInstance().getVersion().ordinal() >= 6;
    }
    
    public static KnoxAdapter getKnoxHandler() {
        // Null when Knox was not detected at class load.
        return knoxHandler;
    }
        
    public static void saveContainerId(Context context, int containerId) {
        SharedPreferences manager = context.getSharedPreferences("KNOX_SHARE", 0);
        SharedPreferences.Editor editor = manager.edit();
        editor.putInt("CONTAINER_ID", containerId);
        editor.commit();
    }
    
    public static int getContainerId(Context context) {
        SharedPreferences manager = context.getSharedPreferences("KNOX_SHARE", 0);
        // -1 means no container id is stored, and isContainerValid treats it as invalid.
        return manager.getInt("CONTAINER_ID", -1);
    }
    
    public static boolean isContainerValid(Context context) {
        int containerId = getContainerId(context);
        if (containerId == -1) {
            return false;
        }
        // A null manager means the container cannot be obtained, so the stored id is reset to -1
        // and later calls return false without asking the SDK.
        if (EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(containerId) == null) {
            // remove container id from preference
            saveContainerId(context, -1);
            Log.w(TAG, "Knox is gone: " + containerId);
            return false;
        }
        return true;
    }
    
    public static void saveLicenseState(Context context, boolean state) {
        SharedPreferences manager = context.getSharedPreferences("KNOX_SHARE", 0);
        SharedPreferences.Editor editor = manager.edit();
        editor.putBoolean("LICENSE", state);
        editor.commit();
    }
    
    public static boolean getLicenseState(Context context) {
        SharedPreferences manager = context.getSharedPreferences("KNOX_SHARE", 0);
        // False until saveLicenseState has stored a value.
        return manager.getBoolean("LICENSE", false);
    }
}
