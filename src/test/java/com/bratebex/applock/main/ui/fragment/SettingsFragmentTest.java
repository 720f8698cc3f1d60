/*
 * Checks the violation settings screen. It starts with the switch off and one attempt selected.
 * Turning the switch on and choosing the second spinner entry must store "violation_enabled" as
 * true and "violation_times" as 2 through PreferenceHelper, and a newly opened screen must show
 * those stored values.
 */
package com.bratebex.applock.main.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.Switch;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private SmartFragmentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", SettingsFragment.class.getName());
        return Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup().get();
    }

    @Test
    public void offByDefaultThenOnWithTwoAttemptsStoredAndShownOnReopen() {
        Context context = RuntimeEnvironment.getApplication();
        SmartFragmentActivity activity = open();
        Switch enabled = (Switch) activity.findViewById(R.id.violation_enabled);
        Spinner times = (Spinner) activity.findViewById(R.id.violation_times);
        assertFalse(enabled.isChecked());
        // Spinner entries are strings. Entry 1 is "2", which is stored as the int 2.
        assertEquals("1", times.getSelectedItem());

        enabled.performClick();
        times.setSelection(1);
        // The spinner's selection callback is posted to the main looper, so idle() runs it before
        // the preferences are read.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(PreferenceHelper.getBoolean(context, "violation_enabled", false));
        assertEquals(2, PreferenceHelper.getInt(context, "violation_times", 1));
        activity.finish();

        // A new activity is opened, so the checks below read values loaded from preferences, not
        // the views changed above.
        activity = open();
        assertTrue(((Switch) activity.findViewById(R.id.violation_enabled)).isChecked());
        assertEquals("2", ((Spinner) activity.findViewById(R.id.violation_times)).getSelectedItem());
    }
}
