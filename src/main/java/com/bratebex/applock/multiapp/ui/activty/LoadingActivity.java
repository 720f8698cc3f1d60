/*
 * Opens a splash screen for a cloned app and passes the actual launch to the VirtualCore engine.
 * start() packs the package and user into the intent, and onCreate fills in the icon and label
 * when the host's package manager knows the package. The launch is then posted to the UI thread,
 * and the activity finishes whether the launch succeeds or not.
 */
package com.bratebex.applock.multiapp.ui.activty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.util.CommonUtils;
import com.lody.virtual.client.core.VirtualCore;

/**
 * Shows the app's icon and name while the engine launches that package for the user, then
 * finishes.
 */
public class LoadingActivity extends Activity {

    public static void start(Context context, String packageName, int userId) {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.putExtra("extra_package", packageName);
        intent.putExtra("extra_user_id", userId);
        // The caller's context may not be an activity, and such a context can only start an
        // activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        final String packageName = getIntent().getStringExtra("extra_package");
        // A missing extra means user 0.
        final int userId = getIntent().getIntExtra("extra_user_id", 0);

        // When the package isn't installed on the host, this is null, and the layout keeps its
        // default icon and text.
        ApplicationInfo info = CommonUtils.getAppInfo(this, packageName);
        if (info != null) {
            PackageManager pm = getPackageManager();
            ((ImageView) findViewById(R.id.loading_icon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) findViewById(R.id.loading_name)).setText(info.loadLabel(pm));
        }

        // Posting lets onCreate return before the blocking launch call runs, so the screen gets a
        // chance to draw first.
        getWindow().getDecorView().post(() -> {
            // On failure the user sees a short toast, and the activity still closes.
            if (!VirtualCore.get().launchApp(packageName, userId)) {
                CommonUtils.showShortToastRes(this, R.string.common_failed);
            }
            finish();
        });
    }
}
