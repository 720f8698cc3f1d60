/*
 * Tests the app's custom ActionBar widget and its dialogs, built directly on a plain Activity.
 * ActionBar reads its title and left drawable from XML attributes, which here come from
 * Robolectric's attribute set builder. The dialogs are shown and their buttons clicked to check
 * that they dismiss.
 */
package com.bratebex.applock.main;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.dialog.BaseDialog;
import com.bratebex.applock.main.ui.dialog.OneButtonDialog;
import com.bratebex.applock.main.ui.widget.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit creates a new test-class instance for each test, so every test gets its own freshly
     * set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void actionBarShowsTitleAndDrawableAndSwapsInEditMode() {
        // Attribute values are given as strings. The drawable is a resource reference that the
        // widget must resolve into the left button's image.
        ActionBar bar = new ActionBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleText, "Title")
                .addAttribute(R.attr.leftDrawable, "@drawable/ic_back")
                .build());
        activity.setContentView(bar);
        assertEquals("Title", bar.titleView.getText().toString());
        assertEquals(View.VISIBLE, bar.leftButton.getVisibility());
        assertNotNull(bar.leftButton.getDrawable());

        // Edit mode sets the title to GONE, and leaving it makes the title visible again.
        bar.setEditMode(true);
        assertEquals(View.GONE, bar.titleView.getVisibility());
        bar.setEditMode(false);
        assertEquals(View.VISIBLE, bar.titleView.getVisibility());
    }

    @Test
    public void actionBarWithoutDrawableKeepsMarginWidth() {
        // With no left drawable the button is INVISIBLE rather than GONE, so it still occupies
        // layout space. Its width must equal the left margin dimension, truncated to int.
        ActionBar bar = new ActionBar(activity, Robolectric.buildAttributeSet().build());
        assertEquals(View.INVISIBLE, bar.leftButton.getVisibility());
        int margin = (int) activity.getResources().getDimension(R.dimen.activity_left_margin);
        assertEquals(margin, ((LinearLayout.LayoutParams) bar.leftButton.getLayoutParams()).width);
    }

    @Test
    public void dialogsShowMessageAndButtonsDismiss() {
        // The message is set from a string resource id, and BaseDialog's left button dismisses it.
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setMessage(R.string.app_name);
        dialog.show();
        assertEquals("App Lock", ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.getLeftButton().performClick();
        assertFalse(dialog.isShowing());

        // The message id is passed to the constructor. The left button is GONE, and only the right
        // button dismisses this dialog.
        OneButtonDialog one = new OneButtonDialog(activity, R.string.app_name);
        one.show();
        assertEquals(View.GONE, one.getLeftButton().getVisibility());
        assertTrue(one.isShowing());
        one.getRightButton().performClick();
        assertFalse(one.isShowing());
    }
}
