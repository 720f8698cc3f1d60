package com.bratebex.applock.multiapp.data.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bratebex.applock.lock.core.util.AppLocker;

/**
 * An installed app in a list: the lock list and the multi-app picker.
 */
public class AppEntry {

    public final ApplicationInfo appInfo;
    public final long id;
    public String label;
    /** A popular app, listed first and shown with the "hot" mark. */
    public boolean pinned;
    /** The app is locked. */
    public boolean enabled;

    public AppEntry(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
        this.id = appInfo.packageName.hashCode();
    }

    /** Loads the label and the lock state; false for an app that can't be listed. */
    public boolean load(Context context) {
        PackageManager pm = context.getPackageManager();
        CharSequence text = appInfo.loadLabel(pm);
        if (text == null) {
            return false;
        }
        label = text.toString();
        enabled = AppLocker.isLocked(context, appInfo.packageName);
        return true;
    }

    public Drawable loadIcon(Context context) {
        return appInfo.loadIcon(context.getPackageManager());
    }
}
