/*
 * Serves a grid cell for an app cloned into another user. Label, icon and package come from the
 * shared AppModel. The name, paid flag and trial are stored through AppModel's static helpers
 * under the "package#user" key. The flags pending, needsOptimize and ready live only in this
 * object.
 */
package com.bratebex.applock.multiapp.data.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A clone of an app in a user other than 0; its state is stored under its package and user.
 */
public class AppCloneItem implements AppItem {

    private final Context context;
    public final AppModel appInfo;
    /**
     * Together with the package, this selects the stored key, so each user's clone has its own
     * name, payment and trial.
     */
    public final int userId;
    /**
     * This flag is what isLoading() reports; AppModel reports needsOptimize there instead.
     */
    public boolean pending;
    public boolean needsOptimize;
    private boolean ready;

    public AppCloneItem(Context context, AppModel appInfo, int userId) {
        this.context = context;
        this.appInfo = appInfo;
        this.userId = userId;
    }

    /**
     * For package p in user 10 the key is "p#10".
     */
    private String key() {
        return AppModel.key(appInfo.packageName, userId);
    }

    @Override
    public String getName() {
        // Until the user renames the clone, this falls back to the app's label.
        return AppModel.getName(context, key(), appInfo.label);
    }

    @Override
    public void setName(String name) {
        AppModel.setName(context, key(), name);
    }

    @Override
    public String getPackageName() {
        return appInfo.packageName;
    }

    @Override
    public Drawable getIcon() {
        return appInfo.getIcon();
    }

    @Override
    public boolean isLoading() {
        return pending;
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
        return AppModel.isPaid(context, key());
    }

    @Override
    public boolean isTrialEnded() {
        // The first call without a stored install time starts the trial at the current moment.
        return AppModel.isTrialEnded(context, key());
    }

    @Override
    public boolean needsOptimize() {
        return needsOptimize;
    }

    @Override
    public void setInstallTime(long time) {
        // Only the first stored time sticks, so a later call does not restart the trial.
        AppModel.setInstallTime(context, key(), time);
    }
}
