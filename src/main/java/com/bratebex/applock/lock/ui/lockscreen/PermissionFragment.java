/*
 * Guides the user through granting overlay and usage-access permissions and moves on once both are
 * present. onShow and onResume hide the prompt and button for each permission already granted.
 * onResume first tries navigateIfGranted, which, with both permissions granted, opens key creation
 * or an unlock of this app and finishes. The settings screens are separate activities, so a grant
 * is noticed in onResume when the user returns.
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
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.lock.helper.permission.FloatWindowChecker;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.util.CommonUtils;

public class PermissionFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "PermissionFragment";
    private Activity activity;
    private Context appContext;
    private TextView usageStatsText;
    private TextView overlayText;
    private Button usageStatsButton;
    private Button overlayButton;

    private void bindViews(View parent) {
        usageStatsText = (TextView) parent.findViewById(R.id.usage_stats_text);
        overlayText = (TextView) parent.findViewById(R.id.overlay_text);
        usageStatsButton = (Button) parent.findViewById(R.id.usage_stats_btn);
        overlayButton = (Button) parent.findViewById(R.id.overlay_btn);

        usageStatsButton.setOnClickListener(this);
        overlayButton.setOnClickListener(this);
    }

    /**
     * Views are only ever set to GONE here. Nothing makes them visible again, so they start from
     * the layout's state each time the view is inflated.
     */
    private void refreshVisibility() {
        boolean hasOverlay = FloatWindowChecker.getInstance().hasPermission(appContext);
        if (hasOverlay) {
            overlayText.setVisibility(View.GONE);
            overlayButton.setVisibility(View.GONE);
        }

        boolean hasUsageStats = CommonUtils.hasUsageStatsPermission(appContext);
        if (hasUsageStats) {
            usageStatsButton.setVisibility(View.GONE);
            usageStatsText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false and does nothing while either permission is missing. With both granted and an
     * empty "lock_key", LockTypeFragment opens with startFrom 1, so the security question follows
     * key creation. With a key, LockFragment opens with action 2 and this app's package, so a
     * successful unlock takes the own-package branch and opens MainActivity.
     */
    private boolean navigateIfGranted() {
        if (!FloatWindowChecker.getInstance().hasPermission(appContext)
                || !CommonUtils.hasUsageStatsPermission(appContext)) {
            return false;
        }

        String key = PreferenceHelper.getString(appContext, "lock_key", "");
        if (TextUtils.isEmpty(key)) {
            Intent intent = new Intent(appContext, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name", LockTypeFragment.class.getName());
            intent.putExtra("extra_start_from", 1);
            startActivity(intent);
        } else {
            Intent intent = new Intent(appContext, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name", LockFragment.class.getName());
            intent.putExtra("extra_action", 2);
            intent.putExtra("extra_package", activity.getPackageName());
            startActivity(intent);
        }

        // The transition override comes after finish so the slide applies to this screen closing.
        activity.finish();
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        return true;
    }

    @Override
    public void onShow() {
        super.onShow();

        if (!viewCreated) {
            return;
        }

        refreshVisibility();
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
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // When the permission is already granted the tap does nothing; the screen itself
            // updates in onResume after returning from settings.
            case R.id.usage_stats_btn: {
                final boolean hasUsageStats = CommonUtils.hasUsageStatsPermission(appContext);
                if (!hasUsageStats) {
                    startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                    return;
                }
                break;
            }
            case R.id.overlay_btn: {
                final boolean hasOverlay = FloatWindowChecker.getInstance().hasPermission(appContext);
                if (!hasOverlay) {
                    FloatWindowChecker.getInstance().requestPermission(appContext);
                    return;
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
        View view = inflater.inflate(R.layout.fragment_permission, container, false);

        bindViews(view);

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
    public void onResume() {
        super.onResume();

        // Navigation is tried first; the visibility update only runs when the screen stays.
        // onCreateView has already bound the views by the time onResume runs.
        if (navigateIfGranted()) {
            return;
        }

        refreshVisibility();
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
