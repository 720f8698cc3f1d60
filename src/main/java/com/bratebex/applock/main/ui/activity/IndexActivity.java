/*
 * Routes app launch to one of two screens, then finishes itself so it does not stay in the back
 * stack. If a non-empty "lock_key" preference is stored, it opens SmartFragmentActivity hosting
 * LockFragment for this app's own package. Otherwise it opens MainActivity directly. In both cases
 * the window is hidden first, so this routing screen is never drawn before the hand-off.
 */
package com.bratebex.applock.main.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bratebex.applock.R;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.lock.ui.lockscreen.LockFragment;
import com.umeng.analytics.MobclickAgent;

public class IndexActivity extends Activity {

    private static final String TAG = "IndexActivity";

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();

        String oldKey = PreferenceHelper.getString(context, "lock_key", "");
        // A non-empty stored key means a lock has been configured, so the lock screen is shown
        // before the main list.
        if (! TextUtils.isEmpty(oldKey)) { // lock key set, show lock screen
            setVisible(false);

            Intent intent = new Intent(this, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name", LockFragment.class.getName());
            intent.putExtra("extra_action", 2);
            intent.putExtra("extra_package", getPackageName());
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

            finish();
        } else { // show lock list activity
            setVisible(false);
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
