/*
 * Lets the user choose a pattern or password lock, then replaces itself with a LockFragment that
 * sets the key. The startFrom value read from the host intent in onAttach is forwarded unchanged,
 * so LockFragment.onKeySet later decides whether the security question or the main screen follows.
 * The action-bar back button just finishes with a reverse slide.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.main.ui.widget.ActionBar;

public class LockTypeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LockTypeFragment";
    private Activity activity;
    private Context appContext;
    /**
     * Stays 1 when the host intent or the extra is absent; IndexFragment sends 2 and
     * PermissionFragment sends 1.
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

        View password = parent.findViewById(R.id.password);
        password.setOnClickListener(this);

        View pattern = parent.findViewById(R.id.pattern);
        pattern.setOnClickListener(this);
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

        // The branches differ only in extra_type: 1 for pattern, 2 for password. This activity
        // finishes right after starting the lock screen, so going back from it does not return
        // here.
        switch (v.getId()) {
            case R.id.pattern: {
                Intent intent = new Intent(appContext, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", LockFragment.class.getName());
                intent.putExtra("extra_action", 1);
                intent.putExtra("extra_type", 1);
                intent.putExtra("extra_start_from", startFrom);
                activity.startActivity(intent);

                // Called right after startActivity so the slide applies to that transition.
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                activity.finish();
                break;
            }
            case R.id.password: {
                Intent intent = new Intent(appContext, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", LockFragment.class.getName());
                intent.putExtra("extra_action", 1);
                intent.putExtra("extra_type", 2);
                intent.putExtra("extra_start_from", startFrom);
                activity.startActivity(intent);

                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                activity.finish();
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
        View v = inflater.inflate(R.layout.fragment_setup, container, false);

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
