/*
 * Hosts a LockView that either sets a new key or checks an unlock attempt, configured by
 * host-intent extras read in onAttach. LockFragmentListener turns the view's callbacks into
 * navigation. A successful unlock closes the screen, opens MainActivity or marks the target
 * package unlocked, then shows any pending violation record. Setting a key leads on according to
 * startFrom, while failed attempts are counted and, when enabled in preferences, produce one
 * stored violation with a capture per fragment instance. A local ACTION_DISMISS broadcast closes
 * the host activity; the receiver is registered in onAttach and unregistered in onDetach.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.lock.core.bean.ViolationRecord;
import com.bratebex.applock.lock.core.util.AppLocker;
import com.bratebex.applock.lock.helper.ViolationCapturer;
import com.bratebex.applock.lock.storage.ViolationStore;
import com.bratebex.applock.lock.ui.widget.LockView;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.main.ui.dialog.BaseDialog;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LockFragment extends BaseFragment {
    private static final String TAG = "LockFragment";
    private static final String ACTION_PREFIX = "com.bratebex.applock.lock.ui.lockscreen.LockFragment.";
    /**
     * Built from the class-specific prefix; any local broadcast with this action finishes the host
     * activity through dismissReceiver.
     */
    public static final String ACTION_DISMISS = ACTION_PREFIX + "action_dismiss";
    private Activity activity;
    private Context appContext;
    private LockView lockView;
    /**
     * Passed unchanged to LockView. In these files 1 is sent when a key is being set
     * (LockTypeFragment and the forgot-password path), and PermissionFragment sends 2 along with a
     * package.
     */
    private int action;
    private int type;
    private String packageName;
    /**
     * Where the flow began: 1 from first setup through PermissionFragment, 2 from IndexFragment, 3
     * from the forgot-password reset; onKeySet branches on it.
     */
    private int startFrom = 1;
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.finish();
        }
    };
    /**
     * Counts failures only within this fragment instance; violationSaved then stops any further
     * record after the first one.
     */
    private int violationCount = 0;
    private boolean violationSaved = false;

    private void bindLockView(View parent) {
        lockView = (LockView) parent.findViewById(R.id.lock_view);
        // Uses the fields set in onAttach. If the host had no intent, they keep Java defaults:
        // action 0, type 0 and a null packageName.
        lockView.setup(action, type, packageName, 2);
        lockView.setOnLockListener(new LockFragmentListener());
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!viewCreated) {
            return;
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();
        Intent intent = activity.getIntent();
        // With no intent, the extras keep their defaults and the dismiss receiver is not
        // registered.
        if (intent == null) {
            return;
        }
        action = intent.getIntExtra("extra_action", 1);
        type = intent.getIntExtra("extra_type", 0);
        packageName = intent.getStringExtra("extra_package");
        startFrom = intent.getIntExtra("extra_start_from", 1);
        IntentFilter filter = new IntentFilter(ACTION_DISMISS);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dismissReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock, container, false);
        bindLockView(view);

        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach. The anonymous receiver holds this fragment, and
        // through it the activity, so the broadcast manager must drop it here.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dismissReceiver);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class LockFragmentListener implements LockView.LockListener {

        @Override
        public void onUnlockSuccess() {
            activity.finish();

            if (appContext.getPackageName().equals(packageName)) {
                Intent intent = new Intent(appContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                AppLocker.markUnlocked(appContext, packageName);
            }

            // Show the pending violation record, if any, then clear it
            long id = PreferenceHelper.getLong(appContext, "violation_unread", -1L);
            // "violation_unread" holds the row id from the last recorded violation, with -1
            // meaning none pending.
            if (id != -1L) {
                ViolationRecord record = ViolationStore.query(appContext, id);
                if (record != null) {
                    // The record is written into a Parcel and sent as a byte array extra; marshall
                    // returns the bytes, so the parcel can be recycled before the activity starts.
                    Parcel parcel = Parcel.obtain();
                    record.writeTo(parcel);
                    parcel.setDataPosition(0);

                    Intent intent = new Intent(appContext, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", ViolationDetailsFragment.class.getName());
                    intent.putExtra("extra_data", parcel.marshall());
                    parcel.recycle();
                    startActivity(intent);
                }
                // Cleared even when the query returns null, so a missing row is not looked up
                // again on the next unlock.
                PreferenceHelper.putLong(appContext, "violation_unread", -1L);
            }
        }

        @Override
        public void onKeySet(String password) {
            // After the key is saved: startFrom 1 (first setup) leads to SecurityQuestionFragment
            // with 1 forwarded, and 3 (reset after answering the security question) leads to
            // MainActivity in a new task.
            activity.finish();

            if (startFrom == 1) {
                Intent intent = new Intent(activity, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", SecurityQuestionFragment.class.getName());
                intent.putExtra("extra_start_from", startFrom);
                startActivity(intent);
            } else if (startFrom == 3) {
                Intent intent = new Intent(appContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        @Override
        public void onUnlockFailed() {
            // After one record has been saved, further failures on this screen are ignored.
            if (violationSaved) {
                return;
            }

            boolean enabled = PreferenceHelper.getBoolean(appContext, "violation_enabled", false);
            if (!enabled) {
                return;
            }

            violationCount++;

            // Record the violation once the configured number of failed attempts is reached
            int times = PreferenceHelper.getInt(appContext, "violation_times", 1);
            // With "violation_times" set to 3, the third failure records; with the default of 1,
            // the first failure does.
            if (violationCount >= times) {
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                // The same path string is stored in the record and given to the capturer, so the
                // record points at the capture; the file name is the timestamp to the second.
                String path = String.format("%s%s", Environment.getExternalStorageDirectory().getPath() + "/lock/cache/", dateFormat.format(date));

                long id = ViolationStore.insert(appContext, date.getTime(), packageName, path);
                // The new id becomes the pending record that onUnlockSuccess shows after the next
                // successful unlock.
                PreferenceHelper.putLong(appContext, "violation_unread", id);

                new ViolationCapturer(appContext).capture(path);

                violationSaved = true;
            }
        }

        @Override
        public void onForgotPassword() {
            BaseDialog dialog = new BaseDialog(activity);
            dialog.setMessage(R.string.lock_security_question_title);

            View v = dialog.inflateContent(R.layout.dialog_forgot_password);

            TextView question = (TextView) v.findViewById(R.id.question);
            question.setText(PreferenceHelper.getString(appContext, "security_question_question", ""));

            final EditText answer = (EditText) v.findViewById(R.id.answer);

            dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String input = answer.getText().toString();
                    if (TextUtils.isEmpty(input)) {
                        CommonUtils.showShortToastRes(appContext, R.string.lock_security_question_answer_empty);
                        return;
                    }
                    if (!input.equals(PreferenceHelper.getString(appContext, "security_question_answer", ""))) {
                        CommonUtils.showShortToastRes(appContext, R.string.lock_security_question_answer_incorrect);
                        return;
                    }

                    Intent intent = new Intent(appContext, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", LockFragment.class.getName());
                    intent.putExtra("extra_action", 1);
                    intent.putExtra("extra_type", type);
                    intent.putExtra("extra_start_from", 3);
                    activity.startActivity(intent);

                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    activity.finish();

                    dialog.dismiss();
                }
            });
            // Skipped when the activity is finishing, since its window may already be going away.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }
}
