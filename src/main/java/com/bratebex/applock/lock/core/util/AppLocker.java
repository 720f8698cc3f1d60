package com.bratebex.applock.lock.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The locked apps, stored so that the list survives restarts.
 */
public class AppLocker {

    private static final String PREFS = "locked_apps";
    private static final String KEY = "packages";

    /** The app unlocked last; it stays open until another app comes to the front. */
    private static String unlockedPackage;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Set<String> getLockedApps(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY, new HashSet<String>()));
    }

    public static boolean isLocked(Context context, String packageName) {
        return getLockedApps(context).contains(packageName);
    }

    public static void addLockedApp(Context context, String packageName) {
        Set<String> apps = getLockedApps(context);
        apps.add(packageName);
        prefs(context).edit().putStringSet(KEY, apps).apply();
    }

    public static void removeLockedApp(Context context, String packageName) {
        Set<String> apps = getLockedApps(context);
        apps.remove(packageName);
        prefs(context).edit().putStringSet(KEY, apps).apply();
    }

    /** After a correct unlock: packageName stays open until another app comes to the front. */
    public static synchronized void markUnlocked(Context context, String packageName) {
        unlockedPackage = packageName;
    }

    /** Called by MonitorService for each app that comes to the front: another app ends the mark. */
    public static synchronized boolean onForeground(String packageName) {
        if (unlockedPackage != null && !unlockedPackage.equals(packageName)) {
            unlockedPackage = null;
        }
        return packageName.equals(unlockedPackage);
    }
}
