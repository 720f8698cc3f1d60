/*
 * Robolectric tests that walk the lock setup screens hosted in SmartFragmentActivity: the
 * permission screen, the lock type picker and the security question. Each screen is opened by
 * naming its fragment class in the "extra_fragment_class_name" extra. Where a screen leads is read
 * from the next intent that the shadow application recorded as started. The permission test
 * changes the shadowed usage-stats app-op and the overlay permission between pause/resume cycles
 * to move the screen forward, and a stored "lock_key" preference sends it to the lock screen
 * instead.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Extras come as alternating key/value pairs. Integer values become int extras and every other
     * value is cast to String, so an odd count or a value of another type throws. setup() takes
     * the activity through create, start and resume before it is returned.
     */
    static ActivityController<SmartFragmentActivity> open(Class<?> fragment, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", fragment.getName());
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads the next started
     * screen once. If nothing was started, the null intent throws here.
     */
    static String nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("extra_fragment_class_name");
    }

    /**
     * Reads from the same queue as nextScreen, but returns the whole intent so that its action,
     * data and extras can be checked.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sets the shadowed AppOpsManager mode of the usage-stats op for this process's uid and
     * package. MODE_IGNORED leaves usage access missing and MODE_ALLOWED grants it.
     */
    private void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void permissionScreenPromptsOnlyMissingOnesAndMovesOnOnceGranted() {
        // Usage access starts denied, and overlay permission is not granted yet, so the overlay
        // button is expected to be shown.
        usageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<SmartFragmentActivity> c = open(PermissionFragment.class);
        SmartFragmentActivity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.overlay_btn).getVisibility());
        a.findViewById(R.id.usage_stats_btn).performClick();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", next().getAction());
        a.findViewById(R.id.overlay_btn).performClick();
        Intent overlay = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings intent must point at this package through a "package:" data URI.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // The permissions are checked again on resume. With only overlay granted, just its button
        // hides and the screen stays open because usage access is still missing.
        c.pause().resume();
        assertEquals(View.GONE, a.findViewById(R.id.overlay_btn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.usage_stats_btn).getVisibility());
        assertFalse(a.isFinishing());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Once both permissions are granted, resuming finishes the screen and moves on to lock
        // type selection.
        c.pause().resume();
        assertTrue(a.isFinishing());
        assertEquals(LockTypeFragment.class.getName(), nextScreen());

        // Both permissions are still granted from above. With a key stored, the permission screen
        // instead opens LockFragment for this app's own package with action 2.
        PreferenceHelper.putString(app, "lock_key", "1234");
        open(PermissionFragment.class);
        Intent lock = next();
        assertEquals(LockFragment.class.getName(), lock.getStringExtra("extra_fragment_class_name"));
        assertEquals(2, lock.getIntExtra("extra_action", 0));
        assertEquals(app.getPackageName(), lock.getStringExtra("extra_package"));
    }

    @Test
    public void lockTypeOpensSetModeForPatternAndPassword() {
        // Type 1 clicks ids[0] (pattern) and type 2 clicks ids[1] (password). Each click must open
        // LockFragment with action 1 and an "extra_type" equal to the loop's type.
        int[] ids = {R.id.pattern, R.id.password};
        for (int type = 1; type <= 2; type++) {
            // A fresh activity is built on each pass, and next() consumes each started intent, so
            // every pass checks only its own click.
            SmartFragmentActivity a = open(LockTypeFragment.class).get();
            a.findViewById(ids[type - 1]).performClick();
            Intent intent = next();
            assertEquals(LockFragment.class.getName(), intent.getStringExtra("extra_fragment_class_name"));
            assertEquals(1, intent.getIntExtra("extra_action", 0));
            assertEquals(type, intent.getIntExtra("extra_type", 0));
        }
    }

    @Test
    public void securityQuestionNeedsAnAnswerThenStoresItAndOpensMain() {
        SmartFragmentActivity a = open(SecurityQuestionFragment.class).get();
        Spinner spinner = (Spinner) a.findViewById(R.id.question);
        // More than one question is needed because position 1 is selected below.
        assertTrue(spinner.getAdapter().getCount() > 1);
        // Submitting with an empty answer only shows a toast. The stored answer stays at the ""
        // default.
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.lock_security_question_answer_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceHelper.getString(app, "security_question_answer", ""));

        // The stored question is the spinner's text at the selected position, not its index. After
        // a valid submit the screen starts MainActivity and finishes.
        spinner.setSelection(1);
        ((EditText) a.findViewById(R.id.answer)).setText("Rex");
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("Rex", PreferenceHelper.getString(app, "security_question_answer", ""));
        assertEquals(spinner.getItemAtPosition(1), PreferenceHelper.getString(app, "security_question_question", ""));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
