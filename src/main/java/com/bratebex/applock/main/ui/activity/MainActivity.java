/*
 * Hosts two tabs, the lock index page and the multi-app page, switched by radio buttons into one
 * fragment container, and opens settings and about pages from the options menu. onCreate loads the
 * LockManager first. initServices then refreshes it and registers with AppDataManager, and
 * setupTabs builds the tabs and restores the last selected one from preferences. MonitorService is
 * started at the end of onCreate and again on every resume. selectTab is the single place that
 * changes currentTab, notifies the shown and hidden fragments, and saves the choice. onDestroy
 * releases the ad helper and lock manager and unregisters from AppDataManager.
 */
package com.bratebex.applock.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.bratebex.applock.R;
import com.bratebex.applock.ad.AppDataManager;
import com.bratebex.applock.lock.service.MonitorService;
import com.bratebex.applock.lock.ui.lockscreen.IndexFragment;
import com.bratebex.applock.main.ui.fragment.AboutFragment;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.main.ui.fragment.SettingsFragment;
import com.bratebex.applock.multiapp.ui.common.MultiAppFragment;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.util.LockManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.ArrayList;

import mutil.OnlineDialog;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    private Context context;

    private Menu menu;
    private FrameLayout fragmentContainer;

    /**
     * Shared instance: setupTabs configures and attaches it, onDestroy releases it, and its
     * isLocked state decides whether Back may leave the activity.
     */
    private AppDataManager adHelper = AppDataManager.getInstance();
    private LockManager lockManager;

    // 标签页内容
    private ArrayList<TabHolder> tabs = new ArrayList<>();
    /**
     * Index into tabs of the page on screen; it is -1 until the first selectTab, so that first
     * call is never skipped as a repeat.
     */
    private int currentTab = -1;
    /**
     * Runs after setContentView because it looks up the toolbar, radio buttons and container. The
     * index stored in each radio button's tag must equal that tab's position in tabs, because
     * selectTab uses the tag as a list index.
     */
    private void setupTabs() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TabHolder tab;

        tab = new TabHolder();
        tab.page = new IndexFragment();
        tab.radioButton = (RadioButton) findViewById(R.id.rb_tab_lock);
        tab.radioButton.setOnClickListener(tabClickListener);
        tab.radioButton.setTag(0);
        tab.title = tab.radioButton.getText().toString();
        tabs.add(0, tab);

        tab = new TabHolder();
        tab.page = new MultiAppFragment();
        tab.radioButton = (RadioButton) findViewById(R.id.rb_tab_multi);
        tab.radioButton.setOnClickListener(tabClickListener);
        tab.radioButton.setTag(1);
        tab.title = tab.radioButton.getText().toString();
        tabs.add(1, tab);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        // Restores the tab saved by selectTab. On first run the default is index 1, the multi-app
        // page.
        selectTab(PreferenceHelper.getInt(context, "last_page", 1));

        adHelper.setMode(6);
        adHelper.attach(this);
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }

            // The tag set in setupTabs is the tab index; views without such a tag are ignored.
            final Integer index = (Integer) v.getTag();
            if (index == null) {
                return;
            }

            selectTab(index);
        }
    };

    /**
     * Selecting the current tab again does nothing, so fragments are not re-shown or replaced.
     * Otherwise the loop calls onShow on the new page and onHide only on the previously current
     * page. It checks only the chosen radio button and sets the action bar title from that tab.
     * For example, going from 1 to 0 calls onShow on tab 0 and onHide on tab 1.
     */
    private void selectTab(int index) {
        if (currentTab == index) {
            return;
        }

        TabHolder tab;
        for (int i = 0; i < tabs.size(); ++ i) {
            tab = tabs.get(i);
            if (i == index) {
                tab.page.onShow();
                tab.radioButton.setChecked(true);
                getSupportActionBar().setTitle(tab.title);
            } else {
                if (i == currentTab) {
                    tab.page.onHide();
                }
                tab.radioButton.setChecked(false);
            }
        }

        // The container's fragment is swapped only after the pages have been notified. The new
        // index is then saved so the next launch reopens the same tab.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, tabs.get(index).page);
        ft.commit();

        currentTab = index;
        PreferenceHelper.putInt(context, "last_page", index);
    }

    // 友盟相关
    private void initServices() {
        // Any exception from the analytics setup, the lock refresh or the registration is
        // swallowed, so onCreate still goes on to setupTabs. lockManager must already exist here,
        // which onCreate ensures.
        try {
            MobclickAgent.setDebugMode(false);
            OnlineConfigAgent onlineConfigAgent = OnlineConfigAgent.getInstance();
            onlineConfigAgent.updateOnlineConfig(context);

            lockManager.refresh();

            AppDataManager.register(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Forwards results to the fragment of the current tab. If no tab is selected yet
            // (currentTab is -1), the lookup throws and the catch drops the result.
            BaseFragment current = tabs.get(currentTab).page;
            current.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
    }

    // 生命周期
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate, ahead of any layout or service setup.
        OnlineDialog.show(this, "https://share.example/dialog");

        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();
        setContentView(R.layout.activity_main);

        // Created and loaded here so that initServices can refresh it before the tabs are built.
        lockManager = new LockManager(this, true);
        lockManager.load();

        initServices();

        setupTabs();

        // Requested again in onResume, so the service start runs each time the activity returns to
        // the front.
        MonitorService.start(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        adHelper.release();
        lockManager.release();

        AppDataManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only key-up events are handled; any other action is consumed by returning true and has
        // no effect. Back leaves the activity with a slide-out animation only when the ad helper
        // is not locked. In either case the Back key is consumed.
        int action = event.getAction();
        if (action != KeyEvent.ACTION_UP) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!adHelper.isLocked()) {
                super.onBackPressed();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Both menu entries open SmartFragmentActivity with the target fragment's fully
            // qualified class name; About also logs an analytics event before starting it.
            case R.id.action_setting:
                Intent intent = new Intent(context, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", SettingsFragment.class.getName()); // fragment class name with package
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                return true;

            case R.id.action_about:
                MobclickAgent.onEvent(context, "hits_setting_about");
                intent = new Intent(this, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", AboutFragment.class.getName()); // fragment class name with package
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the latest menu reference each time the menu is prepared.
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        MonitorService.start(context);
    }

    /**
     * Per-tab record that pairs the fragment with its radio button and with the title shown in the
     * action bar when that tab is selected.
     */
    private class TabHolder {
        BaseFragment page;
        RadioButton radioButton;
        String title;
    }
}
