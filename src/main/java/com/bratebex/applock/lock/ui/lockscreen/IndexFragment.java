/*
 * Shows the installed apps from an AppListManager and turns each app's lock on or off when it is
 * tapped. After each refresh, if any app is locked but setup is incomplete, it sends the user to
 * the setup screen that is missing. onAttach builds the manager and the adapter and registers the
 * handler. Manager messages reach handleMessage, and a message with arg1 2 reloads the list
 * through refreshAppList, which onShow also runs once the view exists. The manager lives until
 * onDestroy, while the ad helper is attached and detached together with the view.
 */
package com.bratebex.applock.lock.ui.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.applock.R;
import com.bratebex.applock.multiapp.data.model.AppEntry;
import com.bratebex.applock.multiapp.data.cache.AppListManager;
import com.bratebex.applock.lock.core.util.AppLocker;
import com.bratebex.applock.lock.helper.permission.FloatWindowChecker;
import com.bratebex.applock.lock.helper.permission.compat.VersionUtils;
import com.bratebex.applock.lock.service.MonitorService;
import com.bratebex.applock.main.ui.activity.AppListAdapter;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.ad.AppDataManager;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.util.CommonUtils;

import java.util.ArrayList;

public class IndexFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "IndexFragment";
    private Activity activity;
    private Context appContext;
    private AppListManager appListManager = null;
    private AppListAdapter adapter = null;
    private ListView listView = null;
    /**
     * Shared instance; it is attached to the inflated view in onCreateView and detached again in
     * onDestroyView.
     */
    private AppDataManager adHelper = AppDataManager.getInstance();

    final IndexHandler handler = new IndexHandler();

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment, so the manager's notifications are handled on that thread.
     */
    class IndexHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Case 1 matches the value passed to addListener in onAttach; case 2 asks the manager
            // to stop loading; any other what value is ignored.
            switch (msg.what) {
                case 1:
                    handleListMessage(msg);
                    break;
                case 2: {
                    if (appListManager != null) {
                        appListManager.cancelLoading();
                    }

                    break;
                }
            }
        }

    }

    private void handleListMessage(Message msg) {
        // Only arg1 2 reloads the list; every other arg1 is dropped.
        switch (msg.arg1) {
            case 2:
                refreshAppList();
                break;
            default:
                break;
        }
    }

    private void bindViews(View view) {
        // The adapter set here is the one made in onAttach, which the fragment lifecycle runs
        // before onCreateView; the empty view appears whenever the adapter has no rows.
        listView = (ListView) view.findViewById(android.R.id.list);
        TextView emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onShow() {
        super.onShow();
        // onShow can arrive before the view exists; onCreateView calls onShow again after setting
        // viewCreated, so the refresh still happens.
        if (!viewCreated) {
            return;
        }
        refreshAppList();
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    /**
     * Replaces the adapter rows with the manager's current list and, if at least one entry is
     * enabled, checks that locking can work. With one locked app, on a version that needs overlay
     * permission and without it, PermissionFragment opens and the key check is skipped. With the
     * permission but an empty "lock_key", LockTypeFragment opens instead. Before onAttach it does
     * nothing.
     */
    public void refreshAppList() {
        if (appListManager == null) {
            return;
        }

        ArrayList<AppEntry> appList = appListManager.getApps();
        adapter.setAppList(appList);
        adapter.notifyDataSetChanged();

        // The scan stops at the first enabled entry; an empty list leaves this false, so no setup
        // screen is opened.
        boolean hasChecked = false;
        for (AppEntry info : appList) {
            if (info.enabled) {
                hasChecked = true;
                break;
            }
        }

        if (hasChecked) {
            // Overlay permission is checked first, and the early return means the key check only
            // runs once that permission is present.
            if (VersionUtils.needsOverlayPermission() && !FloatWindowChecker.getInstance().hasPermission(appContext)) {
                Intent intent = new Intent(appContext, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", PermissionFragment.class.getName());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                return;
            }

            String key = PreferenceHelper.getString(appContext, "lock_key", "");
            if (TextUtils.isEmpty(key)) {
                Intent intent = new Intent(appContext, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", LockTypeFragment.class.getName());
                // startFrom 2 matches neither branch in LockFragment.onKeySet, so after the
                // password is saved the lock screen just closes.
                intent.putExtra("extra_start_from", 2);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                return;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();
        // Built once per attach; onDestroy removes the handler and releases the manager.
        appListManager = new AppListManager(appContext);
        appListManager.addListener(handler, 1);
        adapter = new AppListAdapter(appContext);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lock_index, container, false);

        bindViews(v);

        adHelper.setMode(8);
        // detach in onDestroyView pairs with this call, so the helper never outlives the view it
        // was given.
        adHelper.attach(this, v);

        // Set before calling onShow so that onShow's viewCreated guard lets the refresh through.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return v;
    }

    @Override
    public void onDestroy() {
        // Released with the fragment, not its view, since onAttach made the manager once for both.
        if (appListManager != null) {
            appListManager.removeListener(handler);
            appListManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        adHelper.detach();
        viewCreated = false;

        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position without an entry is ignored.
        AppEntry info = adapter.getAppInfo(position);
        if (info == null) return;
        // Without usage access the tap does not toggle anything. The dialog offers to open the
        // system usage-access settings and lays a full-screen guidance toast over them.
        if (!CommonUtils.hasUsageStatsPermission(appContext)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.lock_permission_request_title)
                    .setMessage(R.string.lock_permission_request_usage_access)
                    .setPositiveButton(R.string.lock_permission_request_btn_permit, (dialog, which) -> {
                        startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                        Toast toast = new Toast(appContext);
                        toast.setGravity(Gravity.FILL, 0, 0);
                        View toastView = LayoutInflater.from(appContext).inflate(R.layout.toast_usage_stat, null);
                        toast.setView(toastView);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.show();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return;
        }
        // The adapter's entry is flipped in place and then saved through AppLocker. refreshAppList
        // rebuilds the rows from the manager and may redirect to a setup screen.
        info.enabled = !info.enabled;
        if (info.enabled) {
            AppLocker.addLockedApp(appContext, info.appInfo.packageName);
        } else {
            AppLocker.removeLockedApp(appContext, info.appInfo.packageName);
        }
        refreshAppList();
        // The monitor service is started after every toggle, so a newly locked app is guarded.
        MonitorService.start(appContext.getApplicationContext());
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
