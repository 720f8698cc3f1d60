/*
 * Launches IndexActivity the way the launcher would and follows the single intent it starts.
 * Without a stored lock key that intent leads to MainActivity. With one, it leads to LockFragment
 * for the app's own package. The screen reached is then built from that intent and made visible,
 * so its view tree can be walked for text.
 */
package com.bratebex.applock.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.lock.ui.lockscreen.LockFragment;
import com.bratebex.applock.main.ui.activity.IndexActivity;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.preference.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher, IndexActivity, as a user would, and prints what the screen it
 * reaches shows (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Only MainActivity is told apart by class name. Any other target is built as
     * SmartFragmentActivity from the same intent. The intent itself is returned so the tests can
     * check its component and extras.
     */
    private Intent launch() {
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Intent next = shadowOf(index).getNextStartedActivity();
        Class<? extends Activity> screenClass = next.getComponent().getClassName().equals(
                MainActivity.class.getName()) ? MainActivity.class : SmartFragmentActivity.class;
        // visible() attaches the window, so the decor view holds the laid-out content that
        // collectTexts walks.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().visible().get();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        // The title falls back to "" when the screen is not an AppCompatActivity or has no support
        // action bar.
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : "";
        // Both target activities are read as AppCompatActivity hosting a fragment in
        // fragment_container, and that fragment's simple name is printed.
        System.out.println("Screen: " + screen.getClass().getSimpleName()
                + " " + ((AppCompatActivity) screen).getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container).getClass().getSimpleName()
                + "\nTitle: " + title + "\nTexts:" + texts);
        return next;
    }

    /**
     * Walks the tree depth first. The visibility check comes before recursion, so an invisible or
     * gone view hides its whole subtree. Empty texts are skipped, and each text is appended on its
     * own line indented by two spaces.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void withoutKeyOpensMainScreen() {
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withKeyOpensLockScreenForOwnPackage() {
        // Any stored "lock_key" makes the launch go to the lock screen. Action 2 and the package
        // extra match what PermissionFragment sends when a key exists.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "lock_key", "1234");
        Intent next = launch();
        assertEquals(LockFragment.class.getName(), next.getStringExtra("extra_fragment_class_name"));
        assertEquals(2, next.getIntExtra("extra_action", 0));
        assertEquals("com.bratebex.applock", next.getStringExtra("extra_package"));
    }
}
