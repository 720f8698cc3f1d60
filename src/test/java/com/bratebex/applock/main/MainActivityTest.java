/*
 * Tests MainActivity's tab bar, options menu and back key. The first test shows that the selected
 * tab outlives the activity: a second instance opens on the last chosen tab. The second test
 * checks that the menu items start SmartFragmentActivity hosting the Settings or About fragment,
 * and that back finishes the activity.
 */
package com.bratebex.applock.main;

import android.content.Intent;
import android.view.KeyEvent;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.main.ui.fragment.AboutFragment;
import com.bratebex.applock.main.ui.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSetTitleAndLastTabIsShownAtNextStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With nothing stored, the activity opens on the Multi tab, and the chosen tab's name
        // becomes the support action bar title.
        assertEquals("Multi", activity.getSupportActionBar().getTitle());

        activity.findViewById(R.id.rb_tab_lock).performClick();
        assertEquals("Lock", activity.getSupportActionBar().getTitle());
        // The first instance is fully destroyed before the second is built, so the Lock title seen
        // next must come from state stored outside the instance.
        controller.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Lock", again.getSupportActionBar().getTitle());
    }

    @Test
    public void menuOpensSettingsAndAboutAndBackLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // clickMenuItem delivers the item to the options-menu handler. The started intents are
        // then taken from the activity's shadow in order.
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsFragment.class.getName(), next.getStringExtra("extra_fragment_class_name"));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutFragment.class.getName(), next.getStringExtra("extra_fragment_class_name"));

        // Back is delivered as a key-up event rather than through onBackPressed, so the activity's
        // onKeyUp handling is what must finish it.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
