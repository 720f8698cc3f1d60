package com.bratebex.applock.multiapp.data.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bratebex.applock.multiapp.data.model.AppEntry;

import java.util.List;

/**
 * Loads the installed apps that can be listed, reporting each to the listener; the listener's
 * isCancelled stops it. Ends with onStateChanged: 0 done, 1 cancelled, 2 failed.
 */
public class AppLoaderThread extends Thread {

    public interface AppLoadListener {
        void onLoadStarted();

        void onAppLoaded(AppEntry entry);

        boolean isCancelled();

        void onStateChanged(int state);
    }

    private final Context context;
    private final AppLoadListener listener;

    public AppLoaderThread(Context context, AppLoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** An enabled app; run() also asks for a launcher entry. */
    public static boolean isSupported(ApplicationInfo info) {
        return info != null && info.enabled;
    }

    @Override
    public void run() {
        listener.onLoadStarted();
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            for (ApplicationInfo info : apps) {
                if (listener.isCancelled()) {
                    listener.onStateChanged(1);
                    return;
                }
                if (isSupported(info) && pm.getLaunchIntentForPackage(info.packageName) != null) {
                    AppEntry entry = new AppEntry(info);
                    if (entry.load(context)) {
                        listener.onAppLoaded(entry);
                    }
                }
            }
            listener.onStateChanged(0);
        } catch (Exception e) {
            listener.onStateChanged(2);
        }
    }
}
