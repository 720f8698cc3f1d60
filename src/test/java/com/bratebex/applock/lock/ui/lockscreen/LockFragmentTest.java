/*
 * Drives LockFragment inside SmartFragmentActivity through its keypad and PatternView. Set mode
 * (action 1) takes an entry, a confirm step and a matching second entry, then stores the lock type
 * and a key not holding the plain digits, and goes on according to start_from. Check mode (action
 * 2) unlocks on the stored key and opens MainActivity only for this app's own package. The last
 * test walks the forgot-password path through the security question dialog into set mode.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.lock.core.util.AppLocker;
import com.bratebex.applock.lock.ui.widget.PatternView;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.preference.PreferenceHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SmartFragmentActivity open(int action, int type, String pkg, int startFrom) {
        // Extras go to LockSetupTest.open as name/value pairs; get() yields the built activity.
        return LockSetupTest.open(LockFragment.class, "extra_action", action, "extra_type", type,
                "extra_package", pkg, "extra_start_from", startFrom).get();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Presses each character's key ("K" is OK) on the keypad. */
    private void type(SmartFragmentActivity a, String keys) {
        // Keys are found by their text in the second child of the lock view; 'K' stands for the OK
        // key and any other char for its own label.
        for (char c : keys.toCharArray()) {
            ArrayList<View> found = new ArrayList<>();
            ((ViewGroup) a.findViewById(R.id.lock_lockview)).getChildAt(1).findViewsWithText(found, c == 'K' ? "OK" : "" + c, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
    }

    /** The entered password as the lock screen shows it. */
    private String shown(SmartFragmentActivity a) {
        // The first child of the lock view shows what has been typed so far.
        return ((TextView) ((ViewGroup) a.findViewById(R.id.lock_lockview)).getChildAt(0)).getText().toString();
    }

    /** Drags over the cells of the 3x3 pattern in order. */
    private void draw(SmartFragmentActivity a, int... cells) {
        PatternView view = (PatternView) a.findViewById(R.id.patternView);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell index to grid: the column is cell % 3 and the row is cell / 3, each at the
            // middle of its third, so cell 5 on a 300-pixel-wide view gets x = 2.5 * 300 / 3 =
            // 250.
            float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3;
            float y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == cells.length - 1) {
                // Lifting after the last cell ends the gesture so the pattern is taken.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private void footer(SmartFragmentActivity a, int res) {
        assertEquals(app.getString(res), ((TextView) a.findViewById(R.id.lock_tv_footer)).getText().toString());
    }

    private void toast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setPasswordStoresItAndGoesOnByStartFrom() {
        // For each start_from value, 1 goes on to the security question screen, 2 starts nothing
        // and 3 opens MainActivity.
        for (int startFrom = 1; startFrom <= 3; startFrom++) {
            SmartFragmentActivity a = open(1, 2, null, startFrom);
            type(a, "K");
            toast(R.string.lock_password_empty);
            type(a, "4711");
            // The footer button accepts the first entry; the matching second entry is taken
            // without pressing OK.
            a.findViewById(R.id.lock_footer_button).performClick();
            type(a, "4711");
            // The default holds the digits, so a missing key fails as well as one stored in plain
            // text.
            assertFalse(PreferenceHelper.getString(app, "lock_key", "4711").contains("4711"));
            assertEquals(2, PreferenceHelper.getInt(app, "lock_type", 0));
            assertTrue(a.isFinishing());
            Intent intent = next();
            if (startFrom == 1) {
                assertEquals(SecurityQuestionFragment.class.getName(), intent.getStringExtra("extra_fragment_class_name"));
            } else if (startFrom == 2) {
                assertNull(intent);
            } else {
                assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            }
        }
    }

    @Test
    public void passwordIsCutAtEightDigitsAndAMismatchStoresNothing() {
        SmartFragmentActivity a = open(1, 2, null, 1);
        type(a, "1234567890");
        // Input stops at eight digits, so the ninth and tenth presses are dropped.
        assertEquals("12345678", shown(a));
        a.findViewById(R.id.lock_footer_button).performClick();
        // Eight digits that differ only in the last one end the confirm step with a mismatch,
        // clear the field and store nothing.
        type(a, "12345670");
        footer(a, R.string.lock_password_change_not_match);
        assertEquals("", shown(a));
        assertEquals("", PreferenceHelper.getString(app, "lock_key", ""));
        assertFalse(a.isFinishing());
    }

    @Test
    public void setPatternNeedsTheSameCellsTwice() {
        SmartFragmentActivity a = open(1, 1, null, 2);
        draw(a, 0, 1, 2, 5);
        footer(a, R.string.lock_pattern_change_confirm);
        draw(a, 0, 4, 8);
        footer(a, R.string.lock_pattern_change_not_match);
        assertEquals("", PreferenceHelper.getString(app, "lock_key", ""));
        // Redrawing the first pattern, 0-1-2-5, completes the confirm step.
        draw(a, 0, 1, 2, 5);
        assertFalse(PreferenceHelper.getString(app, "lock_key", "0125").contains("0125"));
        assertEquals(1, PreferenceHelper.getInt(app, "lock_type", 0));
        assertTrue(a.isFinishing());
        // Check mode for another package unlocks with the same cells, so the stored pattern works.
        SmartFragmentActivity check = open(2, 0, "com.example.bank", 1);
        draw(check, 0, 1, 2, 5);
        assertTrue(check.isFinishing());
    }

    @Test
    public void rightPasswordUnlocksWrongOneIsClearedOnConfirm() {
        PreferenceHelper.putString(app, "lock_key", "2580");
        SmartFragmentActivity own = open(2, 0, app.getPackageName(), 1);
        // Opening check mode replaces a key stored as plain digits with a form that no longer
        // holds them.
        assertFalse(PreferenceHelper.getString(app, "lock_key", "").contains("2580"));
        type(own, "2580");
        assertTrue(own.isFinishing());
        // Unlocking this app's own package leads on to MainActivity.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        SmartFragmentActivity a = open(2, 0, "com.example.chat", 1);
        type(a, "1111");
        // The right entry below unlocks without OK, while a wrong one waits for OK, which rejects
        // and clears it.
        assertFalse(a.isFinishing());
        type(a, "K");
        toast(R.string.lock_view_invalid_password);
        assertEquals("", shown(a));
        type(a, "2580");
        assertTrue(a.isFinishing());
        // Unlocking another app starts no activity, and AppLocker then returns true from
        // onForeground for that package.
        assertNull(next());
        assertTrue(AppLocker.onForeground("com.example.chat"));
    }

    @Test
    public void rightPatternUnlocksWrongOneDoesNot() {
        PreferenceHelper.putInt(app, "lock_type", 1);
        PreferenceHelper.putString(app, "lock_key", "3452");
        SmartFragmentActivity a = open(2, 0, "com.example.bank", 1);
        draw(a, 3, 4, 5);
        assertFalse(a.isFinishing());
        // The full sequence 3-4-5-2 matches key 3452 and unlocks.
        draw(a, 3, 4, 5, 2);
        assertTrue(a.isFinishing());
        assertTrue(AppLocker.onForeground("com.example.bank"));
    }

    @Test
    public void forgotPasswordChecksTheAnswerThenOpensSetMode() {
        // Without a stored security question, the more button stays hidden.
        assertEquals(View.INVISIBLE, open(2, 2, app.getPackageName(), 1).findViewById(R.id.more).getVisibility());
        PreferenceHelper.putString(app, "security_question_question", "Pet?");
        PreferenceHelper.putString(app, "security_question_answer", "Rex");
        SmartFragmentActivity a = open(2, 2, app.getPackageName(), 1);
        // The first entry of the more popup opens the question dialog, which appears once the main
        // looper runs.
        a.findViewById(R.id.more).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pet?", ((TextView) dialog.findViewById(R.id.question)).getText().toString());
        EditText answer = (EditText) dialog.findViewById(R.id.answer);
        View ok = dialog.findViewById(R.id.btn_right);
        ok.performClick();
        toast(R.string.lock_security_question_answer_empty);
        answer.setText("rex");
        ok.performClick();
        // The answer check is case-sensitive, so rex is refused for Rex.
        toast(R.string.lock_security_question_answer_incorrect);
        assertFalse(a.isFinishing());
        answer.setText("Rex");
        ok.performClick();
        Intent intent = next();
        // The right answer reopens the screen in set mode (action 1) for the same type, with
        // start_from 3 so it ends in MainActivity.
        assertEquals(1, intent.getIntExtra("extra_action", 0));
        assertEquals(2, intent.getIntExtra("extra_type", 0));
        assertEquals(3, intent.getIntExtra("extra_start_from", 0));
        assertTrue(a.isFinishing());
    }
}
