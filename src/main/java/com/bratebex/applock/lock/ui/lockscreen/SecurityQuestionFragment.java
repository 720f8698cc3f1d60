/*
 * Collects a question from a spinner and a typed answer, and stores both in preferences under the
 * keys that LockFragment's forgot-password dialog reads back. It is reached from
 * LockFragment.onKeySet when startFrom is 1. After saving it finishes and, for startFrom 1, opens
 * MainActivity in a new task.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.main.ui.widget.ActionBar;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.util.CommonUtils;

public class SecurityQuestionFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "SecurityQuestionFragment";
    private Activity activity;
    private Context appContext;
    private Spinner questionSpinner;
    private EditText answerInput;
    /**
     * Stays 1 when the host intent or the extra is absent.
     */
    private int startFrom = 1;

    private void bindViews(View parent) {
        ActionBar actionBar = (ActionBar) parent.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // getSelectedItem is later cast to String, so this spinner's adapter must hold String
        // items.
        questionSpinner = (Spinner) parent.findViewById(R.id.question);

        answerInput = (EditText) parent.findViewById(R.id.answer);

        View submitBtn = parent.findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(this);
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
        if (intent == null) {
            return;
        }
        startFrom = intent.getIntExtra("extra_start_from", 1);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_submit: {
                String answer = answerInput.getText().toString();
                // Only a zero-length answer is rejected, so spaces alone pass. The answer is
                // stored as typed and later compared exactly.
                if (TextUtils.isEmpty(answer)) {
                    CommonUtils.showShortToastRes(appContext, R.string.lock_security_question_answer_empty);
                    return;
                }
                String question = (String) questionSpinner.getSelectedItem();

                PreferenceHelper.putString(appContext, "security_question_question", question);
                PreferenceHelper.putString(appContext, "security_question_answer", answer);

                // The screen closes for every startFrom, but only startFrom 1 goes on to
                // MainActivity; any other value just returns to whatever is underneath.
                activity.finish();

                if (startFrom == 1) {
                    Intent intent = new Intent(appContext, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_security_question, container, false);

        bindViews(v);

        viewCreated = true;
        if (visible) {
            onShow();
        }
        return v;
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
