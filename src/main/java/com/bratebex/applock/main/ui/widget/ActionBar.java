/*
 * Custom title bar that inflates its own layout with a left button, a title and a hidden edit box,
 * then sets them up from XML attributes. setEditMode swaps the title for the edit box and shows or
 * hides the soft keyboard, and setEditChangeListener lets callers watch what is typed there. The
 * left button and title are public, so owners can attach click handlers or change the text
 * directly.
 */
package com.bratebex.applock.main.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratebex.applock.R;

public class ActionBar extends LinearLayout {

    private Context context;
    public ImageButton leftButton;
    public TextView titleView;
    private EditText editText;
    private LinearLayout actionContainer;

    private int mode;

    public ActionBar(Context context) {
        super(context);
        setup(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
        mode = 0;
    }

    /**
     * Both constructors call this. Children are looked up only after inflate, because they exist
     * only once the layout is attached to this view. Without attrs, the title and button keep
     * whatever the layout defines.
     */
    private void setup(Context context, AttributeSet attrs) {
        this.context = context;

        inflate(context, R.layout.view_action_bar, this);

        leftButton = (ImageButton) this.findViewById(R.id.left);
        titleView = (TextView) this.findViewById(R.id.title);
        editText = (EditText) this.findViewById(R.id.edit_text);
        editText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        actionContainer = (LinearLayout) this.findViewById(R.id.action_container);

        if (attrs != null) {
            TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.action_bar);

            String title = a.getString(R.styleable.action_bar_titleText);
            if (title != null) {
                titleView.setText(title);
            }

            Drawable leftDrawable = a.getDrawable(R.styleable.action_bar_leftDrawable);
            if(leftDrawable!=null){
                leftButton.setImageDrawable(leftDrawable);
            }else{
                // Without a drawable, the button is made INVISIBLE rather than GONE so it still
                // takes space. Its width is also shrunk to the left margin dimension, so the title
                // lines up with the page content.
                leftButton.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams params = (LayoutParams) leftButton.getLayoutParams();
                params.width = (int) getResources().getDimension(R.dimen.activity_left_margin);
                leftButton.setLayoutParams(params);
                requestLayout();
            }

            // The TypedArray has to be recycled after reading so the shared attribute storage can
            // be reused.
            a.recycle();
        }
    }

    /**
     * This adds rather than replaces: each call registers one more watcher on the edit box, and
     * nothing here ever removes one.
     */
    public void setEditChangeListener(TextWatcher listener) {
        editText.addTextChangedListener(listener);
    }

    /**
     * The edit box and title are toggled as a pair, so after each call exactly one of them is
     * visible.
     */
    public void setEditMode(boolean isEditMode) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isEditMode) {
            editText.setVisibility(VISIBLE);
            titleView.setVisibility(GONE);
            editText.requestFocus();
            // Focus is requested first because the keyboard attaches to the focused view.
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        } else {
            editText.setVisibility(GONE);
            titleView.setVisibility(VISIBLE);
            editText.clearFocus();
            // Hiding uses the edit box's window token, so it only has an effect while the view is
            // attached to a window.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

}
