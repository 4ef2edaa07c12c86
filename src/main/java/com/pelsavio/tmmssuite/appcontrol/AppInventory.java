/*
 * Builds an inventory of installed packages keyed by package name, stores it as a serialized
 * snapshot in the app's private files, and compares a fresh scan with the stored one to find
 * added, changed and removed apps. A separate path rescans packages, replaces the blocked-app
 * table in AppControlDatabase with the ones FullAppAnalyser reports as blocked, and can then open
 * the block screen. Both scans load AppControlPolicy again on each call to decide whether system
 * apps take part. Loading converts a LegacyInventory object when the stored object is not an
 * InventorySnapshot.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no scan results between calls; each public method reads the installed packages and the
 * policy again.
 */
public class AppInventory {
    private Context context = null;
    String knoxWorkspaceExisted = "KNOX_WORKSPACE_EXISTED";
    String knoxContainerId = "KNOX_CONTAINER_ID";
    private final SharedPreferences policyPrefs;
    private static final String LOG_TAG = "AppInventory";

    public AppInventory(Context context) {
        this.context = context;
        policyPrefs = this.context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
    }

    /**
     * Check if the provided package is a system app.
     *
     * @param pInfo PackageInfo
     * @return true if is system app; otherwise, false.
     */
    public boolean isSystemApp(PackageInfo pInfo) {
        // Tests the FLAG_SYSTEM bit of the flags, so any flags value with that bit set gives true
        // whatever other bits are present.
        return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Check if the provided package is an updated system app.
     *
     * @param pInfo PackageInfo
     * @return true if is updated system app; otherwise, false.
     */
    public boolean isUpdatedSystemApp(PackageInfo pInfo) {
        return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * Check if the provided package is a user app.
     *
     * @param pInfo PackageInfo
     * @return true if is user app; otherwise, false.
     */
    public boolean isUserApp(PackageInfo pInfo) {
        // An app with either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP set is not a user app.
        return !isSystemApp(pInfo) && !isUpdatedSystemApp(pInfo);
    }

    /**
     * Collect the inventories of current installed apps.
     */
    private HashMap<String, AppRecord> collectInstalledApps() {
        if (context == null) {
            Log.w(LOG_TAG, "context is empty, so return");
            return null;
        }

        HashMap<String, AppRecord> pkgNamesMap = new HashMap<String, AppRecord>();

        PackageManager pm = context.getPackageManager();
        // Permissions and signing data are requested so that each PackageInfo passed to
        // FullAppAnalyser carries them.
        List<PackageInfo> appList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS
                | PackageManager.GET_SIGNATURES);

        AppControlPolicy appControlPolicy = AppControlPolicy.load(context);
        Log.w(LOG_TAG, "-> app control policy, blocking system app: "
                + appControlPolicy.blockSystemApp + ", enabled: " + appControlPolicy.enabled);

        for (PackageInfo pi : appList) {
            Log.d(LOG_TAG, "-> app name: " + pi.packageName + ", flag: "
                    + pi.applicationInfo.flags + ", system flag: " + isSystemApp(pi)
                    + ", updated flag: " + isUpdatedSystemApp(pi));
            // All packages are recorded only when the policy both blocks system apps and is
            // enabled; otherwise only packages passing isUserApp are kept. For example, with the
            // policy enabled but blockSystemApp false, a package with FLAG_UPDATED_SYSTEM_APP set
            // is skipped.
            if (appControlPolicy.blockSystemApp && appControlPolicy.enabled) {
                FullAppAnalyser analyser = new FullAppAnalyser(pi, context);
                AppRecord app = analyser.buildRecord();
                app.category = AppCategoryHelper.resolveCategory(analyser.getAppInfo(), context, false);
                // The package name is the key that diffInventories matches against the saved
                // inventory.
                pkgNamesMap.put(pi.packageName, app);

            } else {// only user app are handled
                if (isUserApp(pi)) {
                    FullAppAnalyser analyser = new FullAppAnalyser(pi, context);
                    AppRecord app = analyser.buildRecord();
                    app.category = AppCategoryHelper.resolveCategory(analyser.getAppInfo(), context, false);
                    pkgNamesMap.put(pi.packageName, app);
                }
            }
        }
        // Returns an empty map when no package qualifies; null comes back only when the context is
        // null.
        return pkgNamesMap;
    }

    public void refreshAndShowBlockScreen(boolean showBlockScreen) {
        // The blocked table is rebuilt before the optional launch, so the screen opens after the
        // table reflects this scan.
        refreshBlockedApps();

        if (showBlockScreen) {
            showBlockActivity(context);
        }
    }

    public void refreshBlockedApps() {
        if (context == null) {
            Log.w(LOG_TAG, "context is empty, so return");
            return;
        }

        AppControlPolicy appControlPolicy = AppControlPolicy.load(context);

        // The category helper is initialised before any analyser is built in the loop below.
        AppCategoryHelper.init(context.getApplicationContext());
        // All rows are cleared first, so afterwards the table holds only apps found blocked in
        // this scan, and an app that is no longer blocked drops out.
        AppControlDatabase.getInstance(context.getApplicationContext()).deleteAllBlockedApps();
        List<PackageInfo> appList = context.getPackageManager().getInstalledPackages(
                PackageManager.GET_PERMISSIONS);
        for (PackageInfo pi : appList) {
            ApplicationInfo appInfo = pi.applicationInfo;
            // Unlike collectInstalledApps, this checks only blockSystemApp and ignores enabled,
            // and it tests FLAG_SYSTEM alone, so an app with only FLAG_UPDATED_SYSTEM_APP set is
            // still analysed.
            if (appControlPolicy.blockSystemApp || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                FullAppAnalyser analyser = new FullAppAnalyser(pi, context);
                if (analyser.isBlocked()) {
                    AppRecord appRecord = analyser.buildRecord();

                    // A null record is skipped, so that package gets no row.
                    if (null != appRecord) {
                        AppControlDatabase.getInstance(context).addBlockedApp(
                                appRecord.packageName, appRecord.appName);
                        Log.d(LOG_TAG, "blockedApp list put packageName:  " + appRecord.packageName);
                    }
                }

            }
        }
    }

    private void showBlockActivity(Context context) {

        Intent intent = new Intent(context, AppBlockActivity.class);
        // NEW_TASK lets the activity start from a context that is not an Activity; CLEAR_TOP and
        // EXCLUDE_FROM_RECENTS control how it sits in the task stack and keep it out of the
        // recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);

    }

    /**
     * Save current inventory into App data folder, which can't be seen by users.
     *
     * @param pkgMap Inventories of current installed apps.
     */
    public void saveInventory(HashMap<String, AppRecord> pkgMap) {

        if (context == null) {
            Log.w(LOG_TAG, "context is empty, so return");
            return;
        }

        // The map is wrapped in InventorySnapshot because loadSavedInventory casts the stored
        // object to that type.
        InventorySnapshot dataObj = new InventorySnapshot(pkgMap);
        FileOutputStream fileOS = null;
        ObjectOutputStream objOS = null;
        try {
            // MODE_PRIVATE replaces the whole file on each save; the name must match the one
            // loadSavedInventory opens.
            fileOS = context.openFileOutput("APP_INVENTORY_MAP", Context.MODE_PRIVATE);
            objOS = new ObjectOutputStream(fileOS);
            objOS.writeObject(dataObj);
            fileOS.flush();
        } catch (FileNotFoundException e) {
            // Failures are only printed, so the caller cannot tell whether the snapshot was
            // written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objOS != null) {
                try {
                    objOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOS != null) {
                try {
                    fileOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Load saved inventories from App data folder.
     *
     * @return Inventories that loaded from App data folder.
     */
    private HashMap<String, AppRecord> loadSavedInventory() {
        if (context == null) {
            Log.w(LOG_TAG, "context is empty, so return");
            return null;
        }

        InventorySnapshot snapShot = null;
        // This empty map is returned when the file is missing or unreadable, so on a first run
        // diffInventories puts every current app in the added bucket.
        HashMap<String, AppRecord> inventories = new HashMap<String, AppRecord>();
        HashMap<String, AppRecord> migrationInventory = null;
        FileInputStream fileIS = null;
        ObjectInputStream objIS = null;
        Object tmp = null;
        try {
            fileIS = context.openFileInput("APP_INVENTORY_MAP");
            objIS = new ObjectInputStream(fileIS);
            tmp = objIS.readObject();
            // A ClassCastException here means an object was read but is not a snapshot; tmp still
            // holds it and is handed to the legacy conversion.
            snapShot = (InventorySnapshot) tmp;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            // The saved file holds the legacy format, convert it
            migrationInventory = convertFromLegacy(tmp);
        } finally {
            if (objIS != null) {
                try {
                    objIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (null != snapShot) {
            inventories = snapShot.getRecords();
        }

        // A converted legacy map replaces the default empty map.
        if (null != migrationInventory) {
            inventories = migrationInventory;
        }

        return inventories;
    }

    private HashMap<String, AppRecord> convertFromLegacy(Object tmpObj) {
        HashMap<String, AppRecord> results = new HashMap<String, AppRecord>();
        LegacyInventory migrationObj = null;
        try {
            // If the object is not a LegacyInventory either, or holds no entries, the exception is
            // caught below and an empty map is returned.
            migrationObj = (LegacyInventory) tmpObj;

            for (Map.Entry<String, AppEntryRecord> entry : migrationObj.getEntries().entrySet()) {
                String key = entry.getKey();
                AppEntryRecord tmpEntry = entry.getValue();
                // Each field is copied one by one into a new AppRecord, and the key from the
                // legacy map is kept unchanged.
                AppRecord tmpApp = new AppRecord();
                tmpApp.appName = tmpEntry.appName;
                tmpApp.packageName = tmpEntry.packageName;
                tmpApp.versionName = tmpEntry.versionName;
                tmpApp.permissions = tmpEntry.permissions;
                tmpApp.signature = tmpEntry.signature;
                tmpApp.category = tmpEntry.category;
                tmpApp.status = tmpEntry.status;
                results.put(key, tmpApp);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "error in the generate migration list function");
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Retrieve current installed app inventories and compare with previous one. Only newly added
     * apps will be stored in the "add" bucket.
     *
     * @return A list holding the current inventory map, followed by the added, updated and
     * removed records.
     */
    public ArrayList<HashMap<String, AppRecord>> diffInventories() {
        HashMap<String, AppRecord> currentPkgMap = collectInstalledApps();
        // The saved map is read as stored; nothing here writes the current scan back, so
        // saveInventory must be called for it to become the baseline of the next diff.
        HashMap<String, AppRecord> oldPkgMap = loadSavedInventory();

        ArrayList<HashMap<String, AppRecord>> resultList = new ArrayList<HashMap<String, AppRecord>>();

        HashMap<String, AppRecord> newPkgs = new HashMap<String, AppRecord>();
        HashMap<String, AppRecord> updatedPkgs = new HashMap<String, AppRecord>();
        HashMap<String, AppRecord> removedPkgs = new HashMap<String, AppRecord>();

        // Both maps are null only when the context is null; then the three buckets stay empty and
        // index 0 of the result holds null.
        if (null != currentPkgMap && null != oldPkgMap) {
            for (Map.Entry<String, AppRecord> entry : currentPkgMap.entrySet()) {
                String packageName = entry.getKey();
                AppRecord app = entry.getValue();

                if (!oldPkgMap.containsKey(packageName)) {// add record
                    newPkgs.put(packageName, app);
                    Log.d(LOG_TAG, "-> add record: " + packageName);
                } else {// update record
                    // containsValue searches every value of the old map using AppRecord equality,
                    // so an app counts as updated only when no equal record exists anywhere in the
                    // saved inventory.
                    if (!oldPkgMap.containsValue(app)) {// need to update
                        updatedPkgs.put(packageName, app);
                        Log.d(LOG_TAG, "-> update record: " + packageName);
                    }
                }
            }

            for (Map.Entry<String, AppRecord> entry : oldPkgMap.entrySet()) {
                String packageName = entry.getKey();
                AppRecord app = entry.getValue();
                // Any saved package missing from the current scan is treated as removed, including
                // one that the policy excluded this time, such as a system app after
                // blockSystemApp is turned off.
                if (!currentPkgMap.containsKey(packageName)) {// delete record
                    removedPkgs.put(packageName, app);
                    Log.d(LOG_TAG, "-> delete record: " + packageName);
                }
            }
        }

        // The order is fixed: index 0 the current map, 1 added, 2 updated, 3 removed; callers read
        // the buckets by position.
        resultList.add(currentPkgMap);
        resultList.add(newPkgs);
        resultList.add(updatedPkgs);
        resultList.add(removedPkgs);

        return resultList;
    }

}
