/*
 * Builds a lock screen that either checks an entered pattern or numeric password against a stored
 * key, or walks the user through setting a new one. The constructor inflates the layout and reads
 * the lock type and stored key from preferences. setup must then be called to build either a
 * PatternView or a PasswordView inside the container and to choose the change or check flow. Input
 * arrives through the inner PasswordListener and PatternListener, which share the action, step and
 * pendingKey fields with the outer methods, and results go to an optional LockListener. Keys are
 * kept only as a salted PBKDF2 hash under the "lock_key" preference.
 */
package com.bratebex.applock.lock.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.applock.R;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.multiapp.data.model.AppEntry;
import com.bratebex.applock.lock.ui.lockscreen.LockFragment;
import com.bratebex.applock.util.CommonUtils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A LinearLayout that is its own click listener for the footer button and the more button.
 */
public class LockView extends LinearLayout implements View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = "LockView";

    private Context context;
    /**
     * May stay null; every place that calls it checks for null first.
     */
    private LockListener listener;

    private TextView titleView;
    private TextView footerView;
    private ImageView appIconView;
    private ViewGroup container;
    private Button footerButton;
    private ImageView moreButton;

    /**
     * Set by setup; it decides whether confirm and pattern events verify the key or change it.
     */
    private int action = 2;// 1-change 2-check

    private int lockType = 1;// 1-pattern 2-password

    /**
     * Moves to 2 only in advanceStep and back to 1 only in resetLock; in change mode it tells
     * whether input is the first entry or the confirmation.
     */
    private int step = 1;// 1-enter 2-confirm

    private int floatWindowMode = 2;// 1-float-window

    private String savedKey = "";// salt and hash of the passcode or pattern
    private String packageName = "";
    /**
     * After setup, only the view matching lockType is non-null, so code that touches one of them
     * must first switch on lockType.
     */
    private PatternView patternView;
    private PasswordView passwordView;
    private TextView messageView;
    private String pendingKey = "";// used to confirm a new key

    public LockView(Context context) {
        super(context);
        init(context, null);
    }

    public LockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Returns the change flow to its first step. Which view it touches depends on lockType, so
     * setup must already have built that view.
     */
    private void resetLock() {
        switch (lockType) {
            case 1:// pattern
                patternView.setInStealthMode(false);
                // The old pattern stays visible for 600 ms before clearing; onPatternStart cancels
                // this if the user starts drawing sooner.
                patternView.clearPatternDelayed(600L);
                titleView.setText(R.string.lock_pattern_change_tit);
                footerView.setText(R.string.lock_pattern_change_init);
                break;
            case 2:// password
                passwordView.clearPassword();
                limitPasswordLength();
                titleView.setText(R.string.lock_password_change_title);
                footerView.setText(R.string.lock_password_change_init);
                break;
        }

        // The footer button reappears only once there is input to take to the next step.
        footerButton.setVisibility(View.INVISIBLE);
        step = 1;
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(context, R.layout.activity_locker, this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        titleView = (TextView) findViewById(R.id.lock_tv_title);
        footerView = (TextView) findViewById(R.id.lock_tv_footer);
        appIconView = (ImageView) findViewById(R.id.lock_iv_app_icon);
        container = (ViewGroup) findViewById(R.id.lock_lockview);
        moreButton = (ImageView) findViewById(R.id.more);
        moreButton.setOnClickListener(this);
        footerButton = (Button) findViewById(R.id.lock_footer_button);
        footerButton.setOnClickListener(this);

        // The preference defaults are password type 2 and an empty key; setup may override
        // lockType but never reloads the key.
        lockType = PreferenceHelper.getInt(this.context,
                "lock_type",
                2);
        savedKey = PreferenceHelper.getString(this.context,
                "lock_key", "");
        // A key stored as it was typed, before keys were hashed, is replaced by its hash.
        if (!savedKey.isEmpty() && savedKey.indexOf(':') < 0) {
            savedKey = storeKey(savedKey);
        }
    }

    /**
     * Stores a random salt and the PBKDF2 hash of the key with it, "salt:hash" in Base64, and
     * returns what it stored. The key itself is never saved.
     */
    private String storeKey(String key) {
        // A fresh 16-byte salt is drawn for every stored key, so saving the same key twice gives
        // different stored strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // Base64 output never contains ':', so the first ':' in the stored string always separates
        // the salt from the hash.
        String stored = Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + hashKey(key, salt);
        PreferenceHelper.putString(context, "lock_key", stored);
        return stored;
    }

    private static String hashKey(String key, byte[] salt) {
        try {
            // 10000 iterations of PBKDF2 with HMAC-SHA1 give a 256-bit result, which is 32 bytes
            // and encodes to 44 Base64 characters.
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 10000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return Base64.encodeToString(factory.generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing algorithm becomes an unchecked exception, so storeKey and matchesSavedKey
            // do not handle it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * With no key stored, savedKey is "" and only an empty entry matches it.
     */
    private boolean matchesSavedKey(String key) {
        int sep = savedKey.indexOf(':');
        if (sep < 0) {
            return key.equals(savedKey);
        }
        // The hash is recomputed with the stored salt and the same parameters, so the same key
        // gives exactly the same Base64 string and a plain string comparison is enough.
        byte[] salt = Base64.decode(savedKey.substring(0, sep), Base64.NO_WRAP);
        return hashKey(key, salt).equals(savedKey.substring(sep + 1));
    }

    private void setMessage(String text) {
        messageView.setText(text);
    }

    /**
     * With noisy false a mismatch does nothing, so this can run on every keystroke. With noisy
     * true, as on confirm, a mismatch reports onUnlockFailed, empties the entry and shows a toast.
     */
    private void checkPassword(boolean noisy) {
        String password = passwordView.getPassword();
        if (matchesSavedKey(password)) {
            if (listener != null) {
                listener.onUnlockSuccess();
            }
        } else {
            if (noisy) {
                if (listener != null) {
                    listener.onUnlockFailed();
                }
                passwordView.clearPassword();
                limitPasswordLength();
                Toast.makeText(context, R.string.lock_view_invalid_password,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves the first entry as pendingKey and moves to the confirmation step. An empty entry
     * leaves step at 1: silently for a pattern, with a toast for a password.
     */
    private void advanceStep() {
        switch (lockType) {
            case 1:// pattern
                pendingKey = patternView.getPatternString();
                if (pendingKey.length() == 0)
                    return;
                footerView.setText(R.string.lock_pattern_change_confirm);
                patternView.clearPattern();
                break;
            case 2:// password
                pendingKey = passwordView.getPassword();
                if (pendingKey.length() == 0) {
                    Toast.makeText(context, R.string.lock_password_empty,
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    passwordView.setPassword("");
                    limitPasswordLength();
                    footerView.setText(R.string.lock_password_change_confirm);
                }
                break;
        }
        footerButton.setVisibility(View.VISIBLE);
        footerButton.setText(R.string.lock_view_btn_reset);
        // Tag 1 makes onClick treat the footer button as reset rather than next.
        footerButton.setTag(1);

        step = 2;
    }

    /**
     * A mismatch clears the entry but stays on step 2, so the next entry is again compared with
     * the same pendingKey.
     */
    private void finishPasswordChange() {
        String newKey = passwordView.getPassword();
        if (!newKey.equals(pendingKey)) {
            passwordView.clearPassword();
            limitPasswordLength();
            footerView.setText(R.string.lock_password_change_not_match);
            return;
        }

        // The lock type and the new hash are written only after a match; the listener receives the
        // plain key.
        PreferenceHelper.putInt(context, "lock_type",
                2);
        storeKey(newKey);
        Toast.makeText(context, R.string.lock_password_change_saved,
                Toast.LENGTH_SHORT).show();

        if (listener != null) {
            listener.onKeySet(newKey);
        }
    }

    /**
     * On a mismatch the pattern is shown as wrong and step stays 2; onPatternStart resets the
     * display mode on the next attempt.
     */
    private void finishPatternChange() {
        String newKey = patternView.getPatternString();
        if (!newKey.equals(pendingKey)) {
            footerView.setText(R.string.lock_pattern_change_not_match);
            patternView
                    .setDisplayMode(PatternView.DisplayMode.Wrong);

            return;
        }

        PreferenceHelper.putInt(context, "lock_type",
                1);
        storeKey(newKey);
        Toast.makeText(context, R.string.lock_pattern_change_saved,
                Toast.LENGTH_SHORT).show();

        if (listener != null) {
            listener.onKeySet(newKey);
        }
    }

    /**
     * Trims the entry to its first 8 characters and mirrors it into messageView; for example
     * "123456789" becomes "12345678". At exactly 8 characters the same string is set again.
     */
    private void limitPasswordLength() {
        String password = passwordView.getPassword();

        if (password.length() >= 8) {
            passwordView.setPassword(password.substring(0, 8));
        }

        // messageView is created only by the password branch of setup, so this needs the password
        // layout.
        setMessage(passwordView.getPassword());
    }

    private void checkPattern() {
        String pattern = patternView.getPatternString();
        if (matchesSavedKey(pattern)) {
            if (listener != null) {
                listener.onUnlockSuccess();
            }
        } else {
            if (listener != null) {
                listener.onUnlockFailed();
            }
        }
    }

    /**
     * A lockType of 0 keeps the type read from preferences in init. The container is emptied and
     * rebuilt on each call, so calling this again swaps the input view.
     */
    public void setup(int action, int lockType, String packageName,
                      int floatWindowMode) {

        this.action = action;
        this.packageName = packageName;
        if (lockType != 0) {
            this.lockType = lockType;
        }
        this.floatWindowMode = floatWindowMode;
        // The more button, which opens the forgot-password menu, is hidden in float-window mode or
        // when no security answer is stored; nothing here shows it again.
        if (this.floatWindowMode == 1) {
            moreButton.setVisibility(View.INVISIBLE);
        } else {
            // check if the security question answer is set or not.
            String answer = PreferenceHelper.getString(context,
                    "security_question_answer", "");
            if (TextUtils.isEmpty(answer)) {
                moreButton.setVisibility(View.INVISIBLE);
            }
        }

        switch (this.lockType) {
            case 1:// pattern

                container.removeAllViews();


                passwordView = null;
                // The pattern layout is inflated straight into the container, and the PatternView
                // is then found inside it by id.
                inflate(context, R.layout.view_lock_pattern, container);
                patternView = (PatternView) container
                        .findViewById(R.id.patternView);
                patternView.setOnPatternListener(new PatternListener());

                Drawable background = getResources().getDrawable(
                        R.drawable.passwordview_button_background);
                patternView.setBackgroundDrawable(background);
                patternView.setSize(3);
                patternView.setTactileFeedbackEnabled(true);
                patternView.setInStealthMode(false);
                patternView.setInErrorStealthMode(false);
                patternView.enableInput();
                patternView.setVisibility(View.VISIBLE);

                break;

            case 2:// password

                container.removeAllViews();

                patternView = null;
                // Both views are inflated without a parent and then added in order, so the message
                // line sits above the keypad.
                messageView = (TextView) inflate(context,
                        R.layout.view_lock_number_textview, null);
                container.addView(messageView);
                passwordView = (PasswordView) inflate(context,
                        R.layout.view_lock_number, null);
                container.addView(passwordView);
                passwordView.setListener(new PasswordListener());
                passwordView.setTactileFeedbackEnabled(true);
                passwordView.setSwitchButtons(false);
                passwordView.setVisibility(View.VISIBLE);

                break;
        }

        switch (this.action) {
            case 1:// change
                resetLock();
                break;
            case 2:// check
                // If the package's info cannot be found, the title, footer and icon keep their
                // layout defaults.
                ApplicationInfo ai = CommonUtils.getAppInfo(context,
                        this.packageName);
                if (ai != null) {
                    AppEntry appInfo = new AppEntry(ai);
                    appInfo.load(context);

                    titleView.setText(appInfo.label);
                    footerView.setVisibility(View.GONE);

                    Drawable icon = appInfo.loadIcon(context);
                    appIconView.setImageDrawable(icon);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.lock_footer_button:
                // The tag is 1 after advanceStep and 2 once onPasswordChanged offers the next
                // step; until one of them sets it, the button stays hidden.
                switch ((Integer) v.getTag()) {
                    case 1:// reset
                        resetLock();
                        break;
                    case 2:// next
                        advanceStep();
                        break;
                }
                break;
            case R.id.more:
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_lock_view, popup.getMenu());
                // Any item in the menu reports onForgotPassword and consumes the click.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (listener != null) {
                            listener.onForgotPassword();
                        }
                        return true;
                    }
                });
                popup.show();
                break;
        }
    }

    public void setOnLockListener(LockListener listener) {
        this.listener = listener;
    }

    public interface LockListener {
        /**
         * called when the entered password or pattern matches the saved key
         */
        void onUnlockSuccess();

        /**
         * called when the entered password or pattern does not match the saved key
         */
        void onUnlockFailed();

        /**
         * called when a new pattern or number password is set
         */
        void onKeySet(String password);

        /**
         * called when the user clicks the item of the "more" menu
         */
        void onForgotPassword();
    }

    /**
     * 数字样式监听
     *
     */
    private class PasswordListener implements PasswordView.PasswordViewListener {

        @Override
        public void onInputStart() {
            // In float-window mode, the first input ever sets the "float_window_valid" flag and
            // broadcasts LockFragment.ACTION_DISMISS inside the app. Because the flag persists,
            // later inputs send nothing.
            if (floatWindowMode == 1) {
                boolean opened = PreferenceHelper.getBoolean(
                        context, "float_window_valid",
                        false);
                if (!opened) {
                    PreferenceHelper.putBoolean(
                            context, "float_window_valid",
                            true);
                    Intent intent = new Intent(
                            LockFragment.ACTION_DISMISS);
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(intent);
                }
            }
        }
        @Override
        public void onBackspace() {
            limitPasswordLength();
        }

        @Override
        public void onClear() {
            limitPasswordLength();
        }

        @Override
        public void onConfirm() {
            // In check mode, confirm verifies the key with feedback; in change mode it advances or
            // finishes depending on step.
            if (2 == action) {
                checkPassword(true);
            } else if (step == 1) {
                advanceStep();
            } else {
                finishPasswordChange();
            }

        }
        @Override
        public void onCancel() {
            // NON-op
        }

        @Override
        public void onPasswordChanged(String password) {
            // An entry over 8 digits is cut to 8 and written back, so the view and messageView
            // agree.
            if (password.length() > 8) {
                password = password.substring(0, 8);
                passwordView.setPassword(password);
            }

            setMessage(password);

            switch (action) {
                case 1:// change
                    if (step == 1) {
                        if (password.length() > 0) {
                            footerButton.setVisibility(View.VISIBLE);
                            footerButton.setText(R.string.lock_view_btn_next);
                            footerButton.setTag(2);
                        }
                    } else {
                        // The confirmation is checked as soon as it is as long as the first entry;
                        // for example, with pendingKey "1234" the fourth digit triggers
                        // finishPasswordChange.
                        if (password.length() >= pendingKey.length()) {
                            finishPasswordChange();
                        }
                    }
                    break;
                case 2:// check
                    // The stored hash does not tell the key's length, so each entry is checked.
                    checkPassword(false);
                    break;
            }
        }

    }

    /**
     * 图形样式监听
     *
     */
    private class PatternListener implements PatternView.PatternViewListener {

        @Override
        public void onPatternCleared() {
            // NON-op
        }

        @Override
        public void onPatternCellAdded() {
            // NON-op
        }

        @Override
        public void onPatternDetected() {

            // Unlike the password path, a wrong pattern in check mode reports onUnlockFailed at
            // once.
            if (2 == action) {
                checkPattern();
            } else if (1 == action) {
                if (step == 1) {
                    advanceStep();
                } else {
                    finishPatternChange();
                }
            }
        }

        @Override
        public void onPatternStart() {
            if (floatWindowMode == 1) {
                boolean opened = PreferenceHelper.getBoolean(
                        context, "float_window_valid",
                        false);
                if (!opened) {
                    PreferenceHelper.putBoolean(
                            context, "float_window_valid",
                            true);
                    Intent intent = new Intent(
                            LockFragment.ACTION_DISMISS);
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(intent);
                }
            }

            // Stops the delayed clear scheduled by resetLock and drops the Wrong mode left by a
            // failed confirmation.
            patternView.cancelClearPattern();
            patternView
                    .setDisplayMode(PatternView.DisplayMode.Correct);
            if (1 == action) {
                // In change mode the footer shows its drawing prompt while the pattern is being
                // entered.
                footerView.setText(R.string.lock_pattern_change_head);
            }

        }
    }
}
