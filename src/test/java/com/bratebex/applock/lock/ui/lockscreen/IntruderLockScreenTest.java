/*
 * Drives the password lock screen through keypad clicks and checks the intruder feature. Wrong
 * entries store a ViolationRecord with a front-camera photo once the preset attempt count is
 * reached, but only when the feature is on. The next right unlock then opens that record once. The
 * record id is read from the violation_unread preference, where -1 means none is pending.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.lock.core.bean.ViolationRecord;
import com.bratebex.applock.lock.storage.ViolationStore;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntruderLockScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // the lock screen the monitor opens for a locked app
    private Activity lockScreen(boolean enabled, int times) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera must be registered for the photo file to be written.
        ShadowCamera.addCameraInfo(0, info);
        // The right password for every test here is 1234.
        PreferenceHelper.putString(context, "lock_key", "1234");
        PreferenceHelper.putBoolean(context, "violation_enabled", enabled);
        PreferenceHelper.putInt(context, "violation_times", times);
        Intent intent = new Intent(context, SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", LockFragment.class.getName())
                .putExtra("extra_action", 2)
                .putExtra("extra_package", "com.example.mail");
        // setup() takes the activity through create, start and resume so the keypad is laid out
        // and clickable.
        return Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup().get();
    }

    // PasswordView's keys are tagged by digit, its confirm key by -2
    private static void enter(Activity activity, String digits) {
        View keypad = activity.getWindow().getDecorView();
        for (char c : digits.toCharArray()) {
            // Subtracting '0' turns the char into its digit ('7' becomes 7), which boxes to the
            // Integer the key is tagged with.
            keypad.findViewWithTag(c - '0').performClick();
        }
        keypad.findViewWithTag(-2).performClick();
    }

    private long unread() {
        return PreferenceHelper.getLong(context, "violation_unread", -1L);
    }

    @Test
    public void wrongUnlocksStoreOneRecordAfterTheSetAttemptsOnlyWhenEnabled() {
        Activity lock = lockScreen(false, 2);
        enter(lock, "9");
        enter(lock, "9");
        // With the feature off, two wrong entries with two attempts set leave nothing pending.
        assertEquals(-1L, unread());

        lock = lockScreen(true, 2);
        enter(lock, "9999");
        // With the feature on and two attempts set, the first wrong entry stores nothing and the
        // second stores one record.
        assertEquals(-1L, unread());
        enter(lock, "9999");
        ViolationRecord record = ViolationStore.query(context, unread());
        assertEquals("com.example.mail", record.packageName);
        // The photo lies under lock/cache on external storage and exists as a file.
        assertTrue(record.path.startsWith(Environment.getExternalStorageDirectory() + "/lock/cache/"));
        assertTrue(new File(record.path).isFile());
        enter(lock, "9");
        // A third wrong entry after the record adds no further row.
        assertNull(ViolationStore.query(context, record.id + 1));
    }

    @Test
    public void nextRightUnlockShowsTheRecordOnce() {
        Activity lock = lockScreen(true, 1);
        enter(lock, "9");
        enter(lock, "1234");
        // With one attempt set, one wrong entry stores a record; the right unlock then clears the
        // pending id and launches the record screen.
        assertEquals(-1L, unread());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next = app.getNextStartedActivity();
        Activity details = Robolectric.buildActivity(SmartFragmentActivity.class, next).setup().get();
        assertEquals("App: com.example.mail", ((TextView) details.findViewById(R.id.app_name)).getText().toString());

        enter(lockScreen(true, 1), "1234");
        // A second right unlock launches nothing, so the record is shown only once.
        assertNull(app.getNextStartedActivity());
    }
}
