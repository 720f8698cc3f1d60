/*
 * Opens AboutFragment inside SmartFragmentActivity and checks the app name, the version line and
 * the action bar title. It also checks that the action bar's left button finishes the host
 * activity.
 */
package com.bratebex.applock.main;

import android.content.Intent;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.main.ui.fragment.AboutFragment;
import com.bratebex.applock.main.ui.widget.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void showsNameAndVersionAndLeftButtonCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", AboutFragment.class.getName());
        SmartFragmentActivity activity = Robolectric.buildActivity(SmartFragmentActivity.class, intent)
                .setup().get();

        assertEquals("App Lock", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        ActionBar bar = (ActionBar) activity.findViewById(R.id.action_bar);
        // ActionBar exposes its title view and left button as fields, which the test reads
        // directly.
        assertEquals("About", bar.titleView.getText().toString());

        // The left button closes the whole host activity, not just the fragment.
        bar.leftButton.performClick();
        assertTrue(activity.isFinishing());
    }
}
