package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;

import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An app's category as "behaviour/content": behaviour is "system" or "user", content the category the
 * app declares ("game", "social", ... or "undefined"). Categories are kept in the app control
 * database and cached in memory.
 */
public class AppCategoryHelper {
    private static final String[] CONTENT = {"game", "audio", "video", "image", "social", "news", "maps",
            "productivity", "accessibility"};
    private static final Map<String, String> cache = new HashMap<String, String>();

    /** Loads the stored categories. */
    public static void init(Context context) {
        Cursor c = AppControlDatabase.getInstance(context).queryInstalledApps();
        if (c == null) {
            return;
        }
        try {
            synchronized (cache) {
                while (c.moveToNext()) {
                    cache.put(c.getString(0), c.getString(1) + "/" + c.getString(2));
                }
            }
        } finally {
            c.close();
        }
    }

    /** The stored category, or, when there is none or refresh is set, the app's own, then stored. */
    public static String resolveCategory(PackageInfo appInfo, Context context, boolean refresh) {
        synchronized (cache) {
            if (!refresh && cache.containsKey(appInfo.packageName)) {
                return cache.get(appInfo.packageName);
            }
        }
        ArrayList<String> categories = new ArrayList<String>();
        categories.add((appInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? "system" : "user");
        int content = Build.VERSION.SDK_INT >= 26 ? appInfo.applicationInfo.category : -1;
        categories.add(content >= 0 && content < CONTENT.length ? CONTENT[content] : "undefined");
        AppControlDatabase.getInstance(context.getApplicationContext()).upsertAppCategory(context, appInfo, categories);
        String category = categories.get(0) + "/" + categories.get(1);
        synchronized (cache) {
            cache.put(appInfo.packageName, category);
        }
        return category;
    }
}
