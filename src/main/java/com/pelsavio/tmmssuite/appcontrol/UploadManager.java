/*
 * Compares the installed apps with the inventory saved after the last successful upload and sends
 * the changes, on a background thread, as JSON arrays named by bucket. The current inventory
 * becomes the new base only when the upload succeeds, so a failed upload is repeated next time.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uploads the app inventory: the apps added, updated and removed since the last upload (all
 * installed apps when forced), then keeps the inventory as the base of the next one.
 */
public class UploadManager {
    private static final String LOG_TAG = LogTagUtil.getTag(UploadManager.class);
    /**
     * Index i names the list diff.get(i); index 0, the whole current inventory, is saved after a
     * successful upload and is sent only when forced.
     */
    private static final String[] BUCKETS = {"installed", "added", "updated", "removed"};

    /** In the background; skipped while roaming unless forced. */
    public static void startAppInventoryUpload(final Context context, final boolean force, boolean isRoaming) {
        if (isRoaming && !force) {
            Log.d(LOG_TAG, "roaming, app inventory not uploaded");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadAppInventory(context, force);
            }
        }).start();
    }

    static boolean uploadAppInventory(Context context, boolean force) {
        AppInventory inventory = new AppInventory(context);
        ArrayList<HashMap<String, AppRecord>> diff = inventory.diffInventories();
        // With no current inventory there is nothing to compare or save, and this is reported as a
        // failed upload.
        if (diff.get(0) == null) {
            return false;
        }
        try {
            JSONObject data = new JSONObject();
            boolean changed = false;
            // A forced upload starts at 0 and so also sends every installed app; otherwise only
            // the added, updated and removed apps are sent.
            for (int i = force ? 0 : 1; i < BUCKETS.length; i++) {
                JSONArray apps = new JSONArray();
                for (AppRecord app : diff.get(i).values()) {
                    apps.put(new JSONObject().put("package", app.packageName).put("name", app.appName)
                            .put("version", app.versionName).put("category", app.category).put("blocked", app.status));
                }
                data.put(BUCKETS[i], apps);
                changed |= apps.length() > 0;
            }
            // Nothing to send counts as success, and the saved base is left as it was.
            if (!changed) {
                return true;
            }
            if (NetworkJobManager.getInstance(context).upload("app_inventory", "", data)) {
                inventory.saveInventory(diff.get(0));
                return true;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "app inventory not uploaded: " + e);
        }
        return false;
    }
}
