/*
 * Scans the installed packages on its own thread and passes each listable app to an
 * AppLoadListener. Filtering and label loading happen here, and every callback runs on this
 * thread. The run ends with exactly one onStateChanged call: 0 after the full scan, 1 on
 * cancellation, or 2 when an exception escapes.
 */
package com.bratebex.applock.multiapp.data.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bratebex.applock.multiapp.data.model.AppEntry;

import java.util.List;

/**
 * Loads the installed apps that can be listed and reports each one to its listener.
 */
public class AppLoaderThread extends Thread {

    private final Context context;
    private final AppLoadListener listener;

    public AppLoaderThread(Context context, AppLoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Apps the user installed, or system apps the user updated, that are enabled. */
    public static boolean isSupported(ApplicationInfo appInfo) {
        if (appInfo == null || !appInfo.enabled) {
            return false;
        }
        // A user-installed app has no FLAG_SYSTEM and passes. A preinstalled app the user has
        // updated has both flags and also passes. A preinstalled app that was never updated is
        // rejected.
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    @Override
    public void run() {
        // This is reported before the package query, so listeners can show progress even if the
        // query then fails.
        listener.onLoadStarted();
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> installed = pm.getInstalledApplications(0);
            for (ApplicationInfo appInfo : installed) {
                // Cancellation is checked before each app, so it takes effect between apps and
                // reports 1 instead of 0.
                if (listener.isCancelled()) {
                    listener.onStateChanged(1);
                    return;
                }
                if (!isSupported(appInfo)) {
                    continue;
                }
                AppEntry entry = new AppEntry(appInfo);
                // Apps whose label can't be loaded are skipped silently.
                if (entry.load(context)) {
                    listener.onAppLoaded(entry);
                }
            }
        } catch (Exception e) {
            // The try also covers the listener's own callbacks, so an exception thrown in
            // onAppLoaded ends the scan with state 2.
            listener.onStateChanged(2);
            return;
        }
        listener.onStateChanged(0);
    }

    /** State 0: all loaded, 1: cancelled, 2: failed. */
    public interface AppLoadListener {
        void onLoadStarted();

        void onAppLoaded(AppEntry entry);

        boolean isCancelled();

        void onStateChanged(int state);
    }
}
