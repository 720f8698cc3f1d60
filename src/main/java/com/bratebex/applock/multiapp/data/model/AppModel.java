package com.bratebex.applock.multiapp.data.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bratebex.applock.R;
import com.bratebex.applock.preference.PreferenceHelper;
import com.lody.virtual.remote.InstalledAppInfo;

/**
 * A cloned app in user 0. The name given by the user, the install time and the paid state are
 * stored per package and user, so they outlive the items that the grid rebuilds on every show.
 */
public class AppModel implements AppItem {

    /** How long a clone may be opened without payment, from its install time. */
    public static final long TRIAL_PERIOD = 3 * 24 * 60 * 60 * 1000L;

    private final Context context;
    public final String packageName;
    public final String label;
    private final Drawable icon;
    public boolean needsOptimize;
    public boolean pending;
    private boolean ready;

    public AppModel(Context context, InstalledAppInfo info) {
        this.context = context;
        this.packageName = info.packageName;
        PackageManager pm = context.getPackageManager();
        String name = info.packageName;
        Drawable drawable = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(info.packageName, 0);
            name = ai.loadLabel(pm).toString();
            drawable = ai.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
        }
        this.label = name;
        this.icon = drawable != null ? drawable : context.getResources().getDrawable(R.drawable.icon_default);
    }

    /** The key under which the state of the app in that user is stored. */
    public static String key(String packageName, int userId) {
        return packageName + "#" + userId;
    }

    /** The stored key of a cloned app, null for the "add" cell. */
    public static String keyOf(AppItem item) {
        if (item instanceof AppModel) {
            return key(((AppModel) item).packageName, 0);
        } else if (item instanceof AppCloneItem) {
            AppCloneItem clone = (AppCloneItem) item;
            return key(clone.appInfo.packageName, clone.userId);
        }
        return null;
    }

    /** Stores the app under key as paid (after a payment). */
    public static void setPaid(Context context, String key) {
        PreferenceHelper.putBoolean(context, "multi_paid_" + key, true);
    }

    static String getName(Context context, String key, String label) {
        return PreferenceHelper.getString(context, "multi_name_" + key, label);
    }

    static void setName(Context context, String key, String name) {
        PreferenceHelper.putString(context, "multi_name_" + key, name);
    }

    static boolean isPaid(Context context, String key) {
        return PreferenceHelper.getBoolean(context, "multi_paid_" + key, false);
    }

    /** Keeps the time first stored, so an app deleted and added again does not start its trial over. */
    static void setInstallTime(Context context, String key, long time) {
        if (PreferenceHelper.getLong(context, "multi_install_time_" + key, 0) == 0) {
            PreferenceHelper.putLong(context, "multi_install_time_" + key, time);
        }
    }

    /** An app with no stored install time starts its trial now. */
    static boolean isTrialEnded(Context context, String key) {
        long now = System.currentTimeMillis();
        long time = PreferenceHelper.getLong(context, "multi_install_time_" + key, 0);
        if (time == 0) {
            setInstallTime(context, key, now);
            time = now;
        }
        return now - time >= TRIAL_PERIOD;
    }

    @Override
    public String getName() {
        return getName(context, key(packageName, 0), label);
    }

    @Override
    public void setName(String name) {
        setName(context, key(packageName, 0), name);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public boolean isLoading() {
        return needsOptimize;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public boolean isPaid() {
        return isPaid(context, key(packageName, 0));
    }

    @Override
    public boolean isTrialEnded() {
        return isTrialEnded(context, key(packageName, 0));
    }

    @Override
    public boolean needsOptimize() {
        return needsOptimize;
    }

    @Override
    public void setInstallTime(long time) {
        setInstallTime(context, key(packageName, 0), time);
    }
}
