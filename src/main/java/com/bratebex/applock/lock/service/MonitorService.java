package com.bratebex.applock.lock.service;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bratebex.applock.lock.core.util.AppLocker;
import com.bratebex.applock.lock.ui.lockscreen.LockFragment;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;

/**
 * Guards the locked apps: while it runs it reads the usage events and opens the lock screen when
 * a locked app that is not marked unlocked comes to the front.
 */
public class MonitorService extends Service {

    private static final long POLL_INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastQueryTime;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, MonitorService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastQueryTime = System.currentTimeMillis();
        handler.postDelayed(poll, POLL_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Reads the events since the last poll; each app that came to the front is checked in order. */
    private void checkForeground() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(lastQueryTime, now);
        lastQueryTime = now;
        if (events == null) {
            return;
        }
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                onForeground(event.getPackageName());
            }
        }
    }

    private void onForeground(String packageName) {
        // This app's own screens (the lock screen among them) neither open the lock nor end an
        // unlock.
        if (packageName == null || packageName.equals(getPackageName())) {
            return;
        }
        if (AppLocker.onForeground(packageName) || !AppLocker.isLocked(this, packageName)) {
            return;
        }
        Intent intent = new Intent(this, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", LockFragment.class.getName());
        intent.putExtra("extra_action", 2);
        intent.putExtra("extra_package", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
