/*
 * Stand-in for the ad helper: ads are not rebuilt here. It keeps the calls the screens make and
 * shows no ad (getAdView answers null), blocks nothing (isLocked and handleBackPressed are false).
 */
package com.bratebex.applock.ad;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public class AppDataManager {

    private static final AppDataManager instance = new AppDataManager();

    public interface AdListener {
    }

    public static AppDataManager getInstance() {
        return instance;
    }

    public static void register(Activity activity) {
    }

    public static void unregister(Activity activity) {
    }

    public void setMode(int mode) {
    }

    public void attach(Activity activity) {
    }

    public void attach(Fragment fragment, View view) {
    }

    public void bind(Fragment fragment, View view) {
    }

    public void detach() {
    }

    public void release() {
    }

    public boolean isLocked() {
        return false;
    }

    public boolean handleBackPressed() {
        return false;
    }

    public void setAdCount(int count) {
    }

    public void setAdListener(AdListener listener) {
    }

    public View getAdView(int index, boolean large) {
        return null;
    }
}
