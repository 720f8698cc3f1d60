/*
 * Ties one activity to DownloadService and UpdateChecker for an app update. The bound service
 * proxy, the current download entry and the notification title and intent are shared between
 * main-thread code and the client callbacks, which arrive on the download thread. Anything that
 * touches the UI is posted to the main-looper handler. load() must have connected the service
 * before a download can start, and release() unregisters the client only when a download was
 * started.
 */
package com.bratebex.applock.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.bratebex.applock.R;
import com.bratebex.applock.main.update.check.UpdateChecker;
import com.bratebex.applock.main.update.model.UpdateResult;
import com.bratebex.applock.main.update.model.VersionInfo;
import com.bratebex.applock.service.DownloadClient;
import com.bratebex.applock.service.DownloadEntry;
import com.bratebex.applock.service.DownloadService;
import com.bratebex.applock.service.IDownloadService;

import java.io.File;

/**
 * Runs the update check for an activity: load() binds DownloadService, refresh() asks the update
 * server, offers a newer version, downloads it through the service and offers to install it;
 * release() unbinds. quiet: a check that finds nothing or fails shows nothing.
 */
public class LockManager {

    private final Activity activity;
    private final Context context;
    private final boolean quiet;
    /**
     * Checker results and download callbacks are posted through this handler so dialogs and toasts
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once the bind completes; null before that, after a disconnect and after release().
     */
    private IDownloadService service;
    /**
     * Set by download() and kept so release() can unregister the client from the same entry.
     */
    private DownloadEntry entry;
    private String notificationTitle;
    private PendingIntent notificationIntent;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IDownloadService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Called on the download thread. The notification is turned on when the task is started: it is
     * then running in the service and has posted nothing yet, however soon it ends.
     */
    private final DownloadClient client = new DownloadClient.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onStateChanged(DownloadEntry entry) {
            // Only status 2 turns the notification on, using the title and intent that download()
            // saved.
            if (entry.status == 2) {
                try {
                    service.setNotification(entry, true, notificationTitle, notificationIntent);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onProgress(DownloadEntry entry) {
        }

        @Override
        public void onFinished(final DownloadEntry entry, int errorCode) {
            // 200 posts the install offer and 103 shows nothing; any other code posts the failure
            // toast.
            if (errorCode == 200) {
                handler.post(() -> offerInstall(entry));
            } else if (errorCode != 103) {
                handler.post(() -> CommonUtils.showShortToastRes(context, R.string.update_download_failed));
            }
        }
    };

    public LockManager(Activity activity, boolean quiet) {
        this.activity = activity;
        // Toasts, package lookups and the PendingIntent use the application context; dialogs and
        // strings use the activity itself.
        this.context = activity.getApplicationContext();
        this.quiet = quiet;
    }

    public void load() {
        DownloadService.startAndBind(activity, connection);
    }

    public void refresh() {
        new UpdateChecker(context, new UpdateChecker.UpdateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(UpdateResult result, int mode, VersionInfo info) {
                handler.post(() -> showResult(result, mode, info));
            }
        }).start();
    }

    public void release() {
        try {
            // Both must be set, and entry exists only after download(). A failing remote call is
            // swallowed so unbinding still happens.
            if (service != null && entry != null) {
                service.unregisterClient(entry, client);
            }
        } catch (Exception e) {
        }
        DownloadService.unbindAndStop(activity, connection);
        // Cleared here because onServiceDisconnected is not called for an unbind the client asks
        // for.
        service = null;
    }

    private void showResult(UpdateResult result, int mode, VersionInfo info) {
        // The activity may have finished by the time the posted result runs; no dialog is shown
        // then.
        if (activity.isFinishing()) {
            return;
        }
        // A download is offered only in mode 1 with a higher versionCode: with 42 installed, info
        // 43 shows the dialog while info 42 falls to the toast branch.
        if (mode == 1 && info.versionCode > currentVersionCode()) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.update_title, info.getVersionName()))
                    .setMessage(info.description)
                    .setPositiveButton(R.string.update_download, (dialog, which) -> download(info))
                    .setNegativeButton(R.string.update_later, null)
                    .show();
        } else if (!quiet) {
            result.showStatusToast(activity);
        }
    }

    private int currentVersionCode() {
        try {
            // Returning 0 on any failure makes every positive versionCode count as newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private void download(VersionInfo info) {
        entry = info.toDownloadEntry();
        // Title and intent are saved before startDownload so the client callback can read them on
        // the download thread.
        notificationTitle = activity.getString(R.string.update_notification_title, info.getVersionName());
        // Request code 0 and the same intent give the same PendingIntent on each call; tapping the
        // notification reopens this activity's class.
        notificationIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, activity.getClass()), PendingIntent.FLAG_IMMUTABLE);
        try {
            service.startDownload(entry, client);
        } catch (Exception e) {
            // Shown directly, since this runs from the dialog button on the main thread.
            CommonUtils.showShortToastRes(context, R.string.update_download_failed);
        }
    }

    private void offerInstall(DownloadEntry done) {
        if (activity.isFinishing()) {
            return;
        }
        final File apk = new File(done.path);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_install_title)
                .setMessage(R.string.update_install_message)
                .setPositiveButton(R.string.update_install, (dialog, which) -> {
                    // NEW_TASK lets the package installer open in a task of its own.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }
}
