package com.bratebex.applock.multiapp.data.model;

import android.graphics.drawable.Drawable;

/**
 * A cell of the multi-app grid: a cloned app (AppModel for user 0, AppCloneItem for another user)
 * or the "add" cell.
 */
public interface AppItem {

    String getName();

    void setName(String name);

    String getPackageName();

    Drawable getIcon();

    boolean isLoading();

    boolean isReady();

    void setReady(boolean ready);

    boolean isPaid();

    boolean isTrialEnded();

    boolean needsOptimize();

    void setInstallTime(long time);
}
