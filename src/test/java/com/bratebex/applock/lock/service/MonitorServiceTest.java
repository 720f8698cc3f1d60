/*
 * Feeds foreground events into Robolectric's usage-stats shadow, lets MonitorService run on the
 * main looper, and reads lock launches from the started-activity queue. The scenario covers five
 * cases: unlocked apps and this app staying open, a locked app opening the lock screen, an unlock
 * lasting while the app stays in front, another app ending that unlock, and no launches once the
 * service is destroyed.
 */
package com.bratebex.applock.lock.service;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import com.bratebex.applock.lock.core.util.AppLocker;
import com.bratebex.applock.lock.ui.lockscreen.LockFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Brings each package to the front in turn and lets the service poll. */
    private void front(String... packages) throws InterruptedException {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Timestamps rise by one millisecond per package so the events keep their given order.
        long t = System.currentTimeMillis();
        for (String p : packages) {
            shadowOf(usm).addEvent(p, t++, UsageEvents.Event.MOVE_TO_FOREGROUND);
        }
        Thread.sleep(packages.length + 5); // the service reads events up to the real clock
        // One second of looper time lets the service's main-looper work run.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String lockedPackage() {
        // Each call takes the intent off the queue, so a later call sees only newer launches; null
        // means no lock screen opened.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(LockFragment.class.getName(), intent.getStringExtra("extra_fragment_class_name"));
        assertEquals(2, intent.getIntExtra("extra_action", 0));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.getStringExtra("extra_package");
    }

    @Test
    public void lockedAppInFrontOpensLockUntilUnlockedAndAnotherAppEndsTheUnlock() throws Exception {
        AppLocker.addLockedApp(app, "com.example.chat");
        AppLocker.addLockedApp(app, "com.example.bank");
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create();

        // Neither an unlocked app nor this app in front starts the lock screen.
        front("com.example.notes", app.getPackageName());
        assertNull(lockedPackage());
        front("com.example.chat");
        assertEquals("com.example.chat", lockedPackage());

        // the lock screen is this app; after the right unlock the app stays open
        front(app.getPackageName());
        AppLocker.markUnlocked(app, "com.example.chat");
        // After markUnlocked, chat coming to the front again, twice, opens nothing.
        front("com.example.chat", "com.example.chat");
        assertNull(lockedPackage());

        front("com.example.bank");
        assertEquals("com.example.bank", lockedPackage());
        // Another app in front between ends chat's unlock, so chat is locked again.
        front("com.example.notes", "com.example.chat");
        assertEquals("com.example.chat", lockedPackage());

        service.destroy();
        // Once destroyed, the service no longer reacts even to a locked app.
        front("com.example.bank");
        assertNull(lockedPackage());
    }
}
