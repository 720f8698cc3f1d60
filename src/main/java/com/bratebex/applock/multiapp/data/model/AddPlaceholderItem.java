/*
 * Fills the grid slot that adds a new clone, with a fixed name and icon taken from the app-wide
 * context. It answers every status query with a constant, and the only state it keeps is the ready
 * flag.
 */
package com.bratebex.applock.multiapp.data.model;

import android.graphics.drawable.Drawable;

import com.bratebex.applock.InitApp;
import com.bratebex.applock.R;

/**
 * The "add" cell of the grid: clicking it opens the app picker. It is never loading, paid or
 * out of trial.
 */
public class AddPlaceholderItem implements AppItem {

    private boolean ready;

    @Override
    public String getName() {
        // The name and the icon are read from resources on every call.
        return InitApp.getContext().getString(R.string.multi_app_add);
    }

    /**
     * Renaming is ignored, so the name is always the string resource.
     */
    @Override
    public void setName(String name) {
    }

    @Override
    public String getPackageName() {
        // With no package, AppModel.keyOf gives null for this item, so no per-app state is ever
        // stored for it.
        return null;
    }

    @Override
    public Drawable getIcon() {
        return InitApp.getContext().getResources().getDrawable(R.drawable.ic_add);
    }

    @Override
    public boolean isLoading() {
        return false;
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
        return false;
    }

    @Override
    public boolean isTrialEnded() {
        return false;
    }

    @Override
    public boolean needsOptimize() {
        return false;
    }

    /**
     * No install time is kept, so there is no trial to track.
     */
    @Override
    public void setInstallTime(long time) {
    }
}
