/*
 * Seeds four fake packages into Robolectric's package manager and checks MainActivity's app list:
 * which apps appear and in what order, and that a package broadcast reloads it. It also checks
 * what tapping a row does depending on usage access, overlay permission and a stored lock key.
 * Rows are rebuilt from the adapter for every check, so the assertions read what the adapter would
 * show rather than the views on screen.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.lock.core.util.AppLocker;
import com.bratebex.applock.lock.service.MonitorService;
import com.bratebex.applock.preference.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() {
        install("com.example.notes", "Notes", 0);
        install("com.whatsapp", "WhatsApp", 0);
        install("com.example.maps", "Maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        // Of these four, the plain system app is left out, as is this app itself, while the
        // updated system app is listed, so three rows appear.
        install("com.example.core", "Core", ApplicationInfo.FLAG_SYSTEM);
    }

    /** Opens MainActivity on its Lock tab and waits for the loader thread to list the three apps. */
    private ListView openList() throws InterruptedException {
        PreferenceHelper.putInt(app, "last_page", 0);
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(android.R.id.list);
        // Polls up to 100 times at 20 ms, about two seconds, idling the main looper so the
        // loader's results reach the adapter; the list is returned even if fewer than three rows
        // arrived.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return list;
    }

    private View row(ListView list, int pos) {
        // A null convertView makes the adapter build a fresh row on each call.
        return list.getAdapter().getView(pos, null, list);
    }

    private int stateIcon(ListView list, int pos) {
        // The state icon is compared by the drawable resource it was created from.
        return shadowOf(((ImageView) row(list, pos).findViewById(R.id.state)).getDrawable()).getCreatedFromResId();
    }

    private void tap(ListView list, int pos) {
        list.performItemClick(row(list, pos), pos, list.getAdapter().getItemId(pos));
        // Idling runs the work the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsAppsWithHotFirstAndNotItselfOrPlainSystemApps() throws Exception {
        ListView list = openList();
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("WhatsApp", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        // WhatsApp comes first and carries the hot badge; the other two have no badge.
        assertEquals(View.VISIBLE, first.findViewById(R.id.hot).getVisibility());
        assertNotNull(((ImageView) first.findViewById(R.id.app_icon)).getDrawable());
        String rest = ((TextView) row(list, 1).findViewById(R.id.app_name)).getText() + ","
                + ((TextView) row(list, 2).findViewById(R.id.app_name)).getText();
        // The order of the other two rows is not fixed, so either is accepted.
        assertTrue(rest, rest.equals("Notes,Maps") || rest.equals("Maps,Notes"));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.hot).getVisibility());
        install("com.example.cam", "Cam", 0);
        // A PACKAGE_CHANGED broadcast for the new package makes the list reload to four rows.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.cam")));
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void withoutUsageAccessTapAsksForItAndLocksNothing() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The ignored usage-stats mode means no usage access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        ListView list = openList();
        tap(list, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppLocker.getLockedApps(app).isEmpty());
        // The tap only shows the dialog: nothing is locked and the row keeps the unlocked icon.
        assertEquals(R.drawable.app_unlocked, stateIcon(list, 0));
    }

    @Test
    public void tapLocksAndKeepsGuardRunningThenTapUnlocks() throws Exception {
        // Overlay permission and a stored key let a tap lock directly.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.putString(app, "lock_key", "1234");
        ListView list = openList();
        // Each call removes one started service, so the empty loop drains the queue until it
        // returns null.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services MainActivity started
        }
        tap(list, 0);
        assertEquals(R.drawable.app_locked, stateIcon(list, 0));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
        // Locking starts MonitorService, stops no service and opens no screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A fresh activity still shows the lock, so the lock outlasts the activity that set it.
        list = openList();
        assertEquals(R.drawable.app_locked, stateIcon(list, 0));
        assertTrue(AppLocker.isLocked(app, "com.whatsapp"));
        tap(list, 0);
        assertEquals(R.drawable.app_unlocked, stateIcon(list, 0));
        assertFalse(AppLocker.isLocked(app, "com.whatsapp"));
    }

    @Test
    public void firstLockOpensPermissionScreenThenLockType() throws Exception {
        ListView list = openList();
        tap(list, 1);
        // With no overlay permission and no key, the first lock tap opens the permission screen.
        assertEquals(PermissionFragment.class.getName(), LockSetupTest.nextScreen());

        ShadowSettings.setCanDrawOverlays(true);
        list = openList();
        // With overlays allowed, the next screen after reopening the list is the lock-type
        // chooser.
        assertEquals(LockTypeFragment.class.getName(), LockSetupTest.nextScreen());
    }
}
