/*
 * Builds a bare container in code. On a first start it instantiates the fragment class named in
 * the intent by reflection and attaches it synchronously; after a restore it reuses the fragment
 * the manager recreated. Either way the fragment gets onShow, and it handles back presses first.
 */
package com.bratebex.applock.main.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.fragment.BaseFragment;

/**
 * Hosts the BaseFragment named by the extra "extra_fragment_class_name"; the fragment reads its
 * own extras from getIntent().
 */
public class SmartFragmentActivity extends AppCompatActivity {

    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);

        if (savedInstanceState != null) {
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            String className = getIntent().getStringExtra("extra_fragment_class_name");
            try {
                // newInstance needs a public no-argument constructor; a missing or unknown name,
                // or a class that is not a BaseFragment, ends the activity.
                fragment = (BaseFragment) Class.forName(className).newInstance();
            } catch (Exception e) {
                finish();
                return;
            }
            // commitNow attaches the fragment before onShow runs below.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitNow();
        }
        if (fragment != null) {
            fragment.onShow();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
