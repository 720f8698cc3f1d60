/*
 * Builds a four-row keypad in code: 1-3, 4-6, 7-9, then backspace, 0 and confirm. Each button
 * carries its key value as its tag, so one onClick handles them all. Digits append to the password
 * string, backspace drops its last character, a long press on backspace empties it, and confirm
 * only notifies. The listener hears of each event after the string has changed, while setPassword
 * and clearPassword change it silently.
 */
package com.bratebex.applock.lock.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bratebex.applock.R;

/**
 * Numeric keypad: digits 1-9 and 0, backspace (a long press clears) and confirm. It keeps the
 * entered password and tells its listener about each change.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Negative tags keep the two action keys apart from the digit keys, whose tags are 0-9.
     */
    private static final int KEY_BACKSPACE = -1;
    private static final int KEY_CONFIRM = -2;

    private String password = "";
    private PasswordViewListener listener;
    private boolean tactileFeedbackEnabled;
    private Button backspaceButton;
    private Button confirmButton;
    private LinearLayout lastRow;

    public PasswordView(Context context) {
        super(context);
        init(context);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = addRow(context);
            for (int col = 1; col <= 3; col++) {
                // The label and the tag are the digit itself: row 1, column 2 gives 1*3+2 = 5.
                addKey(context, line, String.valueOf(row * 3 + col), row * 3 + col);
            }
        }
        lastRow = addRow(context);
        backspaceButton = addKey(context, lastRow, context.getString(R.string.lock_password_btn_backspace), KEY_BACKSPACE);
        // Only backspace gets a long-press listener, so onLongClick always means clear.
        backspaceButton.setOnLongClickListener(this);
        addKey(context, lastRow, "0", 0);
        confirmButton = addKey(context, lastRow, context.getString(R.string.lock_password_btn_confirm), KEY_CONFIRM);
    }

    private LinearLayout addRow(Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(HORIZONTAL);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return line;
    }

    private Button addKey(Context context, LinearLayout line, String text, int key) {
        Button button = new Button(context);
        button.setText(text);
        button.setTag(key);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.passwordview_button_background);
        button.setOnClickListener(this);
        // A width of zero with weight 1 splits each row into equal columns.
        line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public String getPassword() {
        return password;
    }

    /** Sets the password without telling the listener. */
    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public void clearPassword() {
        password = "";
    }

    public void setListener(PasswordViewListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    /** true puts confirm at the bottom left and backspace at the bottom right. */
    public void setSwitchButtons(boolean switched) {
        // Removing both buttons and re-adding them at the two ends keeps 0 in the middle whichever
        // order is asked for, and repeated calls leave the same result.
        lastRow.removeView(backspaceButton);
        lastRow.removeView(confirmButton);
        lastRow.addView(switched ? confirmButton : backspaceButton, 0);
        lastRow.addView(switched ? backspaceButton : confirmButton);
    }

    @Override
    public void onClick(View v) {
        if (tactileFeedbackEnabled) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // addKey always stores an int key as the tag, so this unboxing holds for every button
        // built here.
        int key = (Integer) v.getTag();
        if (key == KEY_BACKSPACE) {
            // Backspace on an empty password still calls onBackspace.
            if (password.length() > 0) {
                password = password.substring(0, password.length() - 1);
            }
            if (listener != null) {
                listener.onBackspace();
            }
        } else if (key == KEY_CONFIRM) {
            if (listener != null) {
                listener.onConfirm();
            }
        } else {
            // onInputStart fires only for the first digit of an entry; the check runs before the
            // digit is appended.
            if (password.length() == 0 && listener != null) {
                listener.onInputStart();
            }
            // Concatenation appends the digit's decimal text, so pressing 4 then 0 gives "40".
            password = password + key;
            if (listener != null) {
                listener.onPasswordChanged(password);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        password = "";
        if (listener != null) {
            listener.onClear();
        }
        // Returning true consumes the long press, so an ordinary click is not delivered as well.
        return true;
    }

    public interface PasswordViewListener {
        void onInputStart();

        void onBackspace();

        void onClear();

        void onConfirm();

        void onCancel();

        void onPasswordChanged(String password);
    }
}
