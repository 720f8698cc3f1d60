/*
 * Shows the apps installed inside the VirtualCore environment as a three-column grid, padded with
 * "add" placeholders, and lets the user launch, rename, shortcut, clone or remove them.
 * loadInstalledApps builds the item list off the UI thread and onAppsLoaded hands it to
 * AppGridAdapter. On the first load, InstallAppsTask reinstalls the packages flagged as needing
 * optimisation. A pick returned by the app list screen with request code 3 starts AddAppsTask,
 * which installs or clones the package and feeds new items into the grid. Request code 4 returns
 * from the payment screen and launches the paid item. The mAddAppsTask and mInstallAppsTask fields
 * let only one task of each kind run at a time.
 */
package com.bratebex.applock.multiapp.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.os.VUserManager;
import com.lody.virtual.remote.InstallResult;
import com.lody.virtual.remote.InstalledAppInfo;
import com.umeng.analytics.MobclickAgent;
import com.bratebex.applock.R;
import com.bratebex.applock.ad.AppDataManager;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.config.AppConfig;
import com.bratebex.applock.main.ui.activity.SmartFragmentActivity;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.main.ui.fragment.PayDetailFragment;
import com.bratebex.applock.multiapp.data.cache.InstalledAppCache;
import com.bratebex.applock.multiapp.data.model.AddPlaceholderItem;
import com.bratebex.applock.multiapp.data.model.AppCloneItem;
import com.bratebex.applock.multiapp.data.model.AppInfoLite;
import com.bratebex.applock.multiapp.data.model.AppItem;
import com.bratebex.applock.multiapp.data.model.AppModel;
import com.bratebex.applock.multiapp.ui.activty.LoadingActivity;
import com.bratebex.applock.util.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class MultiAppFragment extends BaseFragment implements View.OnClickListener
{
    private static final String TAG = "MultiAppFragment";

    /**
     * Application context taken in onAttach, used for toasts, resources and the package manager;
     * dialogs and activity starts go through mActivity instead.
     */
    private Context mContext;
    private Activity mActivity;

    /**
     * Shared AppDataManager instance; it supplies the ad view shown in the add dialog and is bound
     * in onCreateView and released in onDestroyView.
     */
    private AppDataManager mAdHelper = AppDataManager.getInstance();
    /**
     * Cleared by the first onAppsLoaded so the reinstall pass over items needing optimisation runs
     * only once per fragment instance.
     */
    private boolean mFirstLoad = true;

    private RecyclerView mRecyclerView;
    private AppGridAdapter mAdapter;

    /**
     * Non-null only while an add task is running; onActivityResult checks it to avoid starting a
     * second one, and onAddFinished resets it.
     */
    private AddAppsTask mAddAppsTask = null;
    private InstallAppsTask mInstallAppsTask = null;

    /**
     * Wires the grid, its adapter and listeners, and the add button; it must run before any load,
     * because onAppsLoaded and addToGrid use mAdapter and mRecyclerView.
     */
    private void setupViews(View v)
    {
        mRecyclerView = (RecyclerView) v.findViewById(R.id.home_launcher);
        mRecyclerView.setHasFixedSize(true);

        // Three columns, matching the nine-cell minimum that onAppsLoaded pads to, which gives
        // three full rows.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        mAdapter = new AppGridAdapter(mContext);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(new GridDividerDecoration(mContext, R.dimen.desktop_divider));

        // Tap handler: items that are not ready either hit the paywall or are launched, and taps
        // on ready items do nothing here.
        mAdapter.setClickListener((position, app) -> {
            if (!app.isReady()) {
                // The paywall applies only when the user lacks the super_vip preference, the item
                // is unpaid and its trial has ended.
                if (!PreferenceHelper.getBoolean(mContext, "super_vip", false)
                        && !app.isPaid() && app.isTrialEnded()) {

                    // Default price, replaced by the payable_one_app config string when it is set;
                    // a string that does not parse leaves 19.9 in place because the exception is
                    // swallowed.
                    double price = 19.9;
                    try {
                        String p = AppConfig.getString(mContext, "payable_one_app");
                        if (!TextUtils.isEmpty(p)) {
                            price = Double.valueOf(p);
                        }
                    } catch (Exception e) {
                    }

                    new AlertDialog.Builder(mActivity)
                            .setMessage(String.format("支付 %s 元享永久使用，同时激活更多高级功能！",
                                    CommonUtils.formatDecimal(price)))
                            .setPositiveButton("立即支付", (dialog, which) -> {
                                // Opens the payment screen with request code 4 and passes the grid
                                // position, which onActivityResult uses to find the item again
                                // after a successful payment.
                                Intent intent = new Intent(mContext, SmartFragmentActivity.class);
                                intent.putExtra("extra_fragment_class_name", PayDetailFragment.class.getName());
                                intent.putExtra("extra_app_name", app.getName());
                                intent.putExtra("extra_app_pos", position);
                                intent.putExtra("extra_app_key", AppModel.keyOf(app));
                                mActivity.startActivityForResult(intent, 4);
                                mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("package", app.getPackageName());
                                MobclickAgent.onEvent(mContext, "hits_pay_for_trial_ends", map);
                            })
                            .show();

                    // Logged when the paywall dialog is shown, separately from the event logged
                    // when the user chooses to pay.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("package", app.getPackageName());
                    MobclickAgent.onEvent(mContext, "trial_ends", map);
                } else {
                    // Rebinds the cell before launching, so any state change launchApp makes to
                    // the item is redrawn.
                    mAdapter.notifyItemChanged(position);
                    launchApp(app);
                }
            }
        });

        // Long-press menu for items that are not ready; placeholders get no menu because they have
        // no app behind them.
        mAdapter.setLongClickListener((anchor, position, app) -> {
            if (!app.isReady()) {
                if (app instanceof AddPlaceholderItem) {
                    return;
                }

                PopupMenu popupMenu = new PopupMenu(mActivity, anchor);
                popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        // Rename prompts with the current name prefilled; an empty entry shows a
                        // toast and keeps the old name.
                        case R.id.change_name: {
                            View customLayout = LayoutInflater.from(mContext).inflate(R.layout.create_shortcut, null);
                            EditText nameTxt = (EditText) customLayout.findViewById(R.id.name);
                            nameTxt.setText(app.getName());

                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.multi_app_change_name_title)
                                    .setView(customLayout)
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                        String name = nameTxt.getText().toString();
                                        if (TextUtils.isEmpty(name)) {
                                            CommonUtils.showShortToastRes(mContext, R.string.multi_app_name_is_empty);
                                        } else {
                                            renameApp(app, name);
                                        }
                                    }).setNegativeButton(android.R.string.no, null).show();
                            return true;
                        }
                        // Shortcut creation is a paid feature, so unpaid users without super_vip
                        // get the same payment flow as the trial paywall, with request code 4.
                        case R.id.create_shortcut: {
                            if (!PreferenceHelper.getBoolean(mContext, "super_vip", false)
                                    && !app.isPaid()) {
                                new AlertDialog.Builder(mActivity)
                                        .setMessage("付费版本才支持此功能！")
                                        .setPositiveButton("立即支付", (dialog, which) -> {
                                            Intent intent = new Intent(mContext, SmartFragmentActivity.class);
                                            intent.putExtra("extra_fragment_class_name", PayDetailFragment.class.getName());
                                            intent.putExtra("extra_app_name", app.getName());
                                            intent.putExtra("extra_app_pos", position);
                                            intent.putExtra("extra_app_key", AppModel.keyOf(app));
                                            mActivity.startActivityForResult(intent, 4);
                                            mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("package", app.getPackageName());
                                            MobclickAgent.onEvent(mContext, "hits_pay_for_create_shortcut", map);
                                        })
                                        .show();

                                // Logged whenever the shortcut paywall is shown, before the user
                                // decides; returning true consumes the menu click.
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("package", app.getPackageName());
                                MobclickAgent.onEvent(mContext, "create_shortcut", map);

                                return true;
                            }

                            // Paid path: asks for the shortcut label, prefilled with the app name,
                            // and rejects an empty label.
                            View customLayout = LayoutInflater.from(mContext).inflate(R.layout.create_shortcut, null);
                            EditText nameTxt = (EditText) customLayout.findViewById(R.id.name);
                            nameTxt.setText(app.getName());
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.multi_app_create_shortcut_title)
                                    .setView(customLayout)
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                        String name = nameTxt.getText().toString();
                                        if (TextUtils.isEmpty(name)) {
                                            CommonUtils.showShortToastRes(mContext, R.string.multi_app_name_is_empty);
                                        } else {
                                            createShortcut(app, name);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                            return true;
                        }
                        // Delete asks for confirmation and then uninstalls the package from the
                        // virtual user the item belongs to.
                        case R.id.delete_app: {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.multi_app_delete_app_title)
                                    .setMessage(mContext.getString(R.string.multi_app_delete_app_content, app.getName()))
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                        try {
                                            // The cell is removed before the uninstall call, so it
                                            // is gone from the grid even if the uninstall throws;
                                            // every throwable is only printed.
                                            mAdapter.removeItem(app);
                                            // A main-app item lives in virtual user 0, while a
                                            // clone carries its own userId; any item that is not
                                            // an AppModel is assumed to be an AppCloneItem.
                                            if (app instanceof AppModel) {
                                                VirtualCore.get().uninstallPackageAsUser(((AppModel) app).packageName, 0);
                                            } else {
                                                AppCloneItem clone = (AppCloneItem) app;
                                                VirtualCore.get().uninstallPackageAsUser(clone.appInfo.packageName, clone.userId);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                            return true;
                        }
                    }
                    return false;
                });
                popupMenu.show();
            }
        });

        v.findViewById(R.id.btn_add).setOnClickListener(this);
    }

    /**
     * Runs an optional preOpt of the package in the background, holds the item's loading state for
     * at least 1.5 seconds, and then updates the item flags and redraws its cell.
     */
    private void optimizeThenRefresh(final AppItem app, final String packageName, final boolean force) {
        AsyncTasks.getTaskRunner()
                .when(() -> {
                    long start = System.currentTimeMillis();
                    // Only main installs pass force as true; clones reuse the already optimised
                    // package, so for them this step is only the timed wait.
                    if (force) {
                        try {
                            VirtualCore.get().preOpt(packageName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Keep the loading state for at least 1.5 seconds
                    long cost = System.currentTimeMillis() - start;
                    // If preOpt took 400 ms, the task sleeps another 1100 ms; if it took 2000 ms,
                    // there is no sleep.
                    if (cost < 1500L) {
                        try {
                            Thread.sleep(1500L - cost);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .done((DoneCallback<Void>) v -> {
                    // For a main app, the optimisation flag is cleared and the item is marked
                    // pending; launchApp clears pending again when it starts the app.
                    if (app instanceof AppModel) {
                        AppModel model = (AppModel) app;
                        model.needsOptimize = false;
                        model.pending = true;
                    } else if (app instanceof AppCloneItem) {
                        AppCloneItem clone = (AppCloneItem) app;
                        clone.pending = false;
                        clone.needsOptimize = true;
                    }

                    refreshItem(app);
                });
    }

    /**
     * Reloads the whole list: results go to onAppsLoaded, and failures are only printed by
     * onLoadError.
     */
    private void loadAppList() {
        loadInstalledApps()
                .done((DoneCallback<List<AppItem>>) this::onAppsLoaded)
                .fail((FailCallback<Throwable>) this::onLoadError);
    }

    @Override
    public void onShow() {
        super.onShow();

        // viewCreated and visible come from BaseFragment; this guard keeps a show that happens
        // before onCreateView from touching the adapter, and onCreateView calls onShow itself once
        // the view exists.
        if (viewCreated) {
            reloadApps();
        }
    }

    /**
     * Dispatches on item type: main apps start in virtual user 0, clones in their own user, and a
     * placeholder opens the app picker with request code 3, like the add button. Failures are only
     * printed.
     */
    public void launchApp(final AppItem app) {
        try {
            if (app instanceof AppModel) {
                AppModel appModel = (AppModel) app;
                // Clears the pending mark that optimizeThenRefresh sets on main apps.
                appModel.pending = false;
                LoadingActivity.start(mContext, appModel.packageName, 0);
            } else if (app instanceof AppCloneItem) {
                AppCloneItem ca = (AppCloneItem) app;
                ca.needsOptimize = false;
                LoadingActivity.start(mContext, ca.appInfo.packageName, ca.userId);
            } else if (app instanceof AddPlaceholderItem) {
                Intent intent = new Intent(mContext, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", AppListFragment.class.getName());
                mActivity.startActivityForResult(intent, 3);
                mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Renaming only changes the in-memory item name and redraws its cell; nothing here writes the
     * name anywhere else.
     */
    public void renameApp(final AppItem app, String newName) {
        app.setName(newName);
        CommonUtils.showShortToastRes(mContext, R.string.common_success);
        refreshItem(app);
    }

    public void onLoadError(Throwable throwable) {
        throwable.printStackTrace();
    }

    /**
     * Receives the list built by loadInstalledApps and changes it in place: with 4 apps, 5
     * placeholders are appended to reach 9 cells; with 9 or more, none are added.
     */
    public void onAppsLoaded(List<AppItem> data) {
        // Fill the grid with placeholders up to 9 cells
        while (data.size() < 9) {
            data.add(new AddPlaceholderItem());
        }

        mAdapter.setItems(data);

        // One-time pass on first load: every item still flagged as needing optimisation is queued
        // for reinstall.
        if (mFirstLoad) {
            mFirstLoad = false;

            // Deduplicates by package name, because a main app and its clones share one package.
            // For example, an app flagged in user 0 and in user 2 is queued once.
            ArrayList<AppItem> installList = new ArrayList<>();
            HashSet<String> sentPkg = new HashSet<>();
            for (AppItem item : data) {
                if (item.needsOptimize()) {
                    if (!sentPkg.contains(item.getPackageName())) {
                        installList.add(item);
                        sentPkg.add(item.getPackageName());
                    }
                }
            }

            // Starts the reinstall only when there is something to do and no earlier task is still
            // running; the thread pool executor lets it run next to other AsyncTasks.
            if (installList.size() > 0 && mInstallAppsTask == null) {
                mInstallAppsTask = new InstallAppsTask(installList);
                mInstallAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Reinstalls host-installed packages into the virtual environment, runs preOpt on each
     * success, and shows a progress dialog until the list is reloaded.
     */
    private class InstallAppsTask extends AsyncTask<Integer, Integer, Integer>
    {

        private ArrayList<AppItem> mApps = null;
        private int mCount = 0;
        private String mCurrentLabel = "";
        private ProgressDialog mProgressDialog = null;
        private boolean mCancelled = false;
        private boolean mFailed = false;

        /**
         * Markers placed in the first slot of each progress array; start and run are both 1, and
         * mEndStep is the value returned from the background work.
         */
        private final int mStartStep = 1;
        private final int mRunStep = 1;
        private final int mEndStep = 2;

        public InstallAppsTask(ArrayList<AppItem> apps) {
            super();
            mApps = apps;
        }

        /**
         * Background work for each queued item: reads the host ApplicationInfo and label,
         * publishes progress, installs from the APK path, and runs preOpt on success. Any failure
         * sets mFailed and moves on to the next item.
         */
        protected Integer installApps(Integer... params) {
            int size = mApps.size();
            for (int index = 0; index < mApps.size(); index++) {
                final AppItem appitem = mApps.get(index);
                ApplicationInfo appInfo;

                try {
                    // The package is looked up on the host device; if it has been removed there,
                    // this throws, the item is skipped and the result is marked failed.
                    appInfo = mContext.getPackageManager().getApplicationInfo(appitem.getPackageName(), 0);

                    CharSequence label =
                            appInfo.loadLabel(mContext.getPackageManager());
                    if (label != null) {
                        mCurrentLabel = label.toString();
                    } else {
                        mCurrentLabel = appitem.getName();
                    }

                    // Published before each install as {1, index, size}, so the dialog shows the
                    // label of the app currently being installed.
                    publishProgress(new Integer[]{mStartStep, index, size});
                    String srcDir;
                    // Prefers publicSourceDir and falls back to sourceDir when it is null.
                    if (appInfo.publicSourceDir != null) {
                        srcDir = appInfo.publicSourceDir;
                    } else {
                        srcDir = appInfo.sourceDir;
                    }
                    InstallResult res = VirtualCore.get().installPackage(srcDir, 4);
                    if (res.isSuccess) {
                        VirtualCore.get().preOpt(res.packageName);
                    } else {
                        mFailed = true;
                    }
                } catch (Exception e) {
                    mFailed = true;
                    continue;
                }
            }
            // The final update is {1, size, size}, which shows 100 percent once the loop ends.
            publishProgress(new Integer[]{mRunStep, size, size});
            return mEndStep;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mActivity);
            // The dialog is always created but shown only while the activity is alive, which
            // avoids showing a window for a finishing activity.
            if (!mActivity.isFinishing()) {
                mProgressDialog.show();
            }
        }

        /**
         * Runs after the background work: dismisses the dialog, frees the task slot, shows one
         * toast for the whole batch and reloads the grid.
         */
        protected void onInstallFinished(Integer result) {
            super.onPostExecute(result);
            try {
                // The dismiss is guarded because the dialog may never have been shown or its
                // window may already be gone; a failure is only logged.
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "Failed to dismiss mProgressDialog: " + e.getMessage());
            }
            mInstallAppsTask = null;
            // A single failed item makes the whole batch report failure.
            CommonUtils.showShortToast(mContext, mContext.getString(mFailed ? R.string.common_failed : R.string.multi_app_updated));
            loadAppList();
        }

        protected void onInstallProgress(Integer... values) {
            super.onProgressUpdate(values);
            // Since mStartStep and mRunStep are both 1, this check accepts the per-item updates as
            // well as the final one.
            if (values[0] == mRunStep) {
                // Integer percent: item index 1 of 4 gives 25, and the final {1, 4, 4} gives 100.
                // The size is never zero here, because the task is only started with a non-empty
                // list.
                mProgressDialog.setProgress(values[1] * 100 / values[2]);
                mProgressDialog.setMessage(mContext.getString(R.string.multi_app_updating, mCurrentLabel));
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onInstallFinished(result);
        }

        @Override
        protected Integer doInBackground(Integer[] params) {
            return installApps(params);
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            onInstallProgress(values);
        }
    }

    /**
     * Puts a newly added item into the first placeholder cell so the grid keeps its size; with no
     * placeholder left, it appends the item and scrolls to it.
     */
    public void addToGrid(AppItem item) {
        boolean added = false;

        List<AppItem> list = mAdapter.getItems();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof AddPlaceholderItem) {
                mAdapter.setItemAt(i, item);
                added = true;
                break;
            }
        }

        if (!added) {
            mAdapter.addItem(item);
            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    /**
     * Asks VirtualCore to emit a launcher shortcut whose title is the label the user entered and
     * whose icon is rescaled, then reports success or failure with a toast.
     */
    public void createShortcut(AppItem app, final String label) {
        VirtualCore.OnEmitShortcutListener listener = new VirtualCore.OnEmitShortcutListener() {
            @Override
            public Bitmap getIcon(Bitmap originIcon) {
                try {
                    // Scales the icon to the platform launcher icon size; if that fails for any
                    // reason, the original icon is used.
                    int sz = (int) getResources().getDimension(android.R.dimen.app_icon_size);
                    return Bitmap.createScaledBitmap(originIcon, sz, sz, false);
                } catch (Exception e) {
                    return originIcon;
                }
            }

            @Override
            public String getName(String originName) {
                return label;
            }
        };

        // Stays false for anything other than a main app or a clone, so such items get the failure
        // toast.
        boolean success = false;
        if (app instanceof AppModel) {
            success = VirtualCore.get().createShortcut(0, ((AppModel) app).packageName, listener);
        } else if (app instanceof AppCloneItem) {
            AppCloneItem ca = (AppCloneItem) app;
            success = VirtualCore.get().createShortcut(ca.userId, ca.appInfo.packageName, listener);
        }

        if (success) {
            CommonUtils.showShortToastRes(mContext, R.string.common_success);
        } else {
            CommonUtils.showShortToastRes(mContext, R.string.common_failed);
        }
    }

    /**
     * Public entry used by onShow; it performs a full reload rather than a partial update.
     */
    public void reloadApps() {
        loadAppList();
    }

    public void refreshItem(AppItem app) {
        mAdapter.refreshItem(app);
    }

    /**
     * Result of checking a pick against VirtualCore: installed is true when the package already
     * exists there, and userId is the user chosen for the new clone (0 otherwise).
     */
    private class AppInstallState
    {
        int userId;
        boolean installed;
    }

    /**
     * Builds the grid list off the UI thread from the packages VirtualCore reports for user 0. The
     * result holds a main item for each launchable package installed in user 0, followed by a
     * clone item for each other user holding it.
     */
    public Promise<List<AppItem>, Throwable, Void> loadInstalledApps() {
        return AsyncTasks.getTaskRunner()
                .when(() -> {
                    List<InstalledAppInfo> infoList = VirtualCore.get().getInstalledApps(0);
                    List<AppItem> list = new ArrayList<>();

                    for (InstalledAppInfo info : infoList) {
                        // Packages with nothing to launch are left out completely, including their
                        // clones.
                        if (!VirtualCore.get().isPackageLaunchable(info.packageName)) {
                            continue;
                        }

                        AppModel appModel = new AppModel(mContext, info);
                        // The main item is added only if user 0 still has the package; a package
                        // kept only in other users appears only as clones, though appModel is
                        // still built for them.
                        if (VirtualCore.get().isAppInstalledAsUser(0, info.packageName)) {
                            list.add(appModel);
                        }

                        // User 0 is skipped here because it is represented by the main item above.
                        for (int userId : info.getInstalledUsers()) {
                            if (userId != 0) {
                                list.add(new AppCloneItem(mContext, appModel, userId));
                            }
                        }
                    }

                    return list;
                });
    }

    /**
     * Add App
     */
    private class AddAppsTask extends AsyncTask<Integer, Integer, Integer>
    {

        private ArrayList<AppInfoLite> mLiteApps = null;
        private int mCount = 0;
        private String mCurrentLabel = "";
        private InstallProgressDialog mDialog = null;
        private boolean mCancelled = false;

        /**
         * Same marker scheme as InstallAppsTask: start and run are both 1.
         */
        private final int mStartStep = 1;
        private final int mRunStep = 1;
        private final int mEndStep = 2;

        public AddAppsTask(ArrayList<AppInfoLite> apps) {
            super();
            mLiteApps = apps;
        }

        /**
         * Background work for each picked app: installs it fresh or clones it into a free virtual
         * user, adds it to the grid on the UI thread, and starts the timed optimise-and-refresh
         * step. On any failure it shows a toast and continues.
         */
        protected Integer addApps(Integer... params) {
            int size = mLiteApps.size();
            for (int index = 0; index < mLiteApps.size(); index++) {
                final AppInfoLite lite = mLiteApps.get(index);
                ApplicationInfo appInfo;

                try {
                    appInfo = mContext.getPackageManager().getApplicationInfo(lite.packageName, 0);
                    CharSequence label =
                            appInfo.loadLabel(mContext.getPackageManager());
                    if (label != null) {
                        mCurrentLabel = label.toString();
                    } else {
                        mCurrentLabel = lite.label;
                    }

                    publishProgress(new Integer[]{mStartStep, index, size});

                    // Defaults to not installed and userId 0, which is used when the package is
                    // new to VirtualCore.
                    AppInstallState state = new AppInstallState();

                    // A non-null result means the package is already inside the virtual
                    // environment, so this pick becomes a clone instead of a second install.
                    InstalledAppInfo installedAppInfo = VirtualCore.get().getInstalledAppInfo(lite.packageName, 0);
                    if (installedAppInfo != null) {
                        state.installed = true;
                        int[] userIds = installedAppInfo.getInstalledUsers();

                        // Find the first unused user id
                        int newUserId = userIds.length;
                        // Treats the user ids as ascending and returns the first gap. For example,
                        // users {0, 1, 3} give 2 and users {0, 1, 2} give 3. If user 0 was
                        // removed, {1, 2} give 0.
                        for (int userId = 0; userId < userIds.length; userId++) {
                            if (userIds[userId] != userId) {
                                newUserId = userId;
                                break;
                            }
                        }

                        state.userId = newUserId;

                        // The virtual user is created only if it does not exist yet; its name is
                        // "multi " plus the id plus one, so user 2 is named "multi 3".
                        if (VUserManager.get().getUserInfo(newUserId) == null) {
                            String name = "multi " + (newUserId + 1);

                            if (VUserManager.get().createUser(name, 2) == null) {
                                throw new IllegalStateException();
                            }
                        }

                        // Installs the existing package for the chosen user; a false result goes
                        // to the failure toast through the catch below.
                        if (!VirtualCore.get().installPackageAsUser(newUserId, lite.packageName)) {
                            throw new IllegalStateException();
                        }
                    } else {
                        // A package new to VirtualCore is installed from its source path, with one
                        // flag value for 64-bit apps and another for the rest.
                        int flags = 72;
                        if (lite.is64Bit) {
                            flags = 104;
                        }
                        InstallResult res = VirtualCore.get().installPackage(lite.sourceDir, flags);
                        if (!res.isSuccess) {
                            throw new IllegalStateException();
                        }
                    }

                    // The model is taken from InstalledAppCache after the install, so it reflects
                    // the package just installed or cloned.
                    final AppModel app = InstalledAppCache.getInstance().getApp(lite.packageName);

                    // A fresh install, or a gap found at user 0, produces a main item; any other
                    // user id produces a clone.
                    if (!state.installed || state.userId == 0) {
                        app.needsOptimize = true;
                        mActivity.runOnUiThread(() -> addToGrid(app));

                        // force is true, so preOpt runs for main installs; the item then leaves
                        // ready state and gets its install time.
                        optimizeThenRefresh(app, lite.packageName, true);
                        app.setReady(false);
                        app.setInstallTime(System.currentTimeMillis());
                        // The dialog remembers the item so the open action after the done state
                        // can launch it.
                        mActivity.runOnUiThread(() -> mDialog.setItem(app));
                    } else {
                        final AppCloneItem ca = new AppCloneItem(mContext, app, state.userId);
                        // Clones start pending, and optimizeThenRefresh clears that once its wait
                        // ends.
                        ca.pending = true;
                        mActivity.runOnUiThread(() -> addToGrid(ca));

                        optimizeThenRefresh(ca, lite.packageName, false);
                        ca.setReady(false);
                        ca.setInstallTime(System.currentTimeMillis());
                        mActivity.runOnUiThread(() -> mDialog.setItem(ca));
                    }
                } catch (Exception e) {
                    mActivity.runOnUiThread(() -> CommonUtils.showShortToastRes(mContext, R.string.common_failed));
                    continue;
                }
            }
            publishProgress(new Integer[]{mRunStep, size, size});
            return mEndStep;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new InstallProgressDialog(mActivity);
            // The add dialog carries an ad view from the shared AppDataManager.
            mDialog.setAdView(mAdHelper.getAdView(0, true));
            if (!mActivity.isFinishing()) {
                mDialog.show();
            }
        }

        /**
         * Switches the dialog to its done state with an open action that launches the last item
         * set, frees the task slot, and reloads the grid from VirtualCore.
         */
        protected void onAddFinished(Integer result) {
            super.onPostExecute(result);
            try {
                mDialog.setListener(new InstallProgressDialog.InstallListener() {
                    @Override
                    public void onOpen(AppItem appItem) {
                        launchApp(appItem);
                    }
                });
                mDialog.showDoneState();
            } catch (Exception e) {
                // Failures in the done-state switch are only logged, so the task slot is still
                // freed and the list still reloads.
                Log.w(TAG, "Failed to dismiss mProgressDialog: " + e.getMessage());
            }
            mAddAppsTask = null;
            loadAppList();
        }

        /**
         * Same progress handling as onInstallProgress: with one picked app, the updates give 0 and
         * then 100 percent.
         */
        protected void onAddProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == mRunStep) {
                mDialog.setProgress(values[1] * 100 / values[2]);
                mDialog.setMessage(mContext.getString(R.string.add_app_installing_tips, mCurrentLabel));
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onAddFinished(result);
        }

        @Override
        protected Integer doInBackground(Integer[] params) {
            return addApps(params);
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            onAddProgress(values);
        }
    }

    /**
     * Results from the app picker (3) and the payment screen (4), both started through
     * mActivity.startActivityForResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    final AppInfoLite lite = data.getParcelableExtra("extra_data");

                    // Only one add task runs at a time; a pick made while one is running is not
                    // queued, but the installed event below is still logged.
                    if (mAddAppsTask == null) {
                        ArrayList<AppInfoLite> items = new ArrayList<>();
                        items.add(lite);

                        mAddAppsTask = new AddAppsTask(items);
                        mAddAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put("package", lite.packageName);
                    MobclickAgent.onEvent(mContext, "installed", map);
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    // -1 marks a result without a position; the position indexes the adapter's
                    // current item list.
                    int position = data.getIntExtra("extra_app_pos", -1);
                    if (position != -1) {
                        AppItem item = mAdapter.getItems().get(position);
                        // Payment makes the item ready and launches it directly, bypassing the tap
                        // handler, which only acts on items that are not ready.
                        item.setReady(true);
                        launchApp(item);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("package", item.getPackageName());
                        MobclickAgent.onEvent(mContext, "paid", map);
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        // Keeps the application context for long-lived uses, while the activity itself is kept for
        // dialogs and activity starts.
        this.mContext = activity.getApplicationContext();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // The add button opens the same picker as a placeholder cell, using request code 3, so
        // both paths end in onActivityResult.
        if (view.getId() == R.id.btn_add) {
            Intent intent = new Intent(mContext, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name", AppListFragment.class.getName());
            mActivity.startActivityForResult(intent, 3);
            mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_index, container, false);

        setupViews(view);

        mAdHelper.setAdCount(8);
        mAdHelper.setAdListener(new AppDataManager.AdListener() {
        });
        mAdHelper.bind(this, view);

        // This must be set before calling onShow, because onShow reloads only when viewCreated is
        // true.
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
        mAdHelper.release();
        // Cleared so onShow stops reloading into a grid whose view no longer exists.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onHide() {
        super.onHide();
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
