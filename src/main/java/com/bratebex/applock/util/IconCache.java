/*
 * Keeps each package's icon after its first successful load, so later calls for that package skip
 * AppEntry.loadIcon.
 */
package com.bratebex.applock.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bratebex.applock.multiapp.data.model.AppEntry;

import java.util.HashMap;

/** App icons, loaded once per package. */
public class IconCache {

    private final Context context;
    private final HashMap<String, Drawable> icons = new HashMap<>();

    public IconCache(Context context) {
        this.context = context;
    }

    public Drawable loadIcon(AppEntry entry) {
        String packageName = entry.appInfo.packageName;
        Drawable icon = icons.get(packageName);
        // Nulls are never stored, so a package whose icon fails to load is asked for again on
        // every call.
        if (icon == null) {
            icon = entry.loadIcon(context);
            if (icon != null) {
                icons.put(packageName, icon);
            }
        }
        return icon;
    }
}
