/*
 * Lets the user pick an installed app and returns it to the hosting activity as the result. In
 * onAttach it creates an AppListManager, registers a Handler with it and creates the adapter, so
 * these exist before the view is built. The list is reloaded from the manager each time the
 * fragment is shown and its view exists, and also when the manager posts a reload message. Tapping
 * a row packs the app's package name, APK path and label into an AppInfoLite, sets it as the
 * activity's OK result under "extra_data" and finishes. onDestroy unregisters the handler and
 * releases the manager.
 */
package com.bratebex.applock.multiapp.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.ad.AppDataManager;
import com.bratebex.applock.main.ui.fragment.BaseFragment;
import com.bratebex.applock.main.ui.widget.ActionBar;
import com.bratebex.applock.multiapp.data.cache.AppListManager;
import com.bratebex.applock.multiapp.data.model.AppEntry;
import com.bratebex.applock.multiapp.data.model.AppInfoLite;

import java.util.ArrayList;

public class AppListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Activity activity;
	private Context context;

	private static final String TAG = "AppListFragment";

	private AppListManager appListManager = null;
	private AppListAdapter adapter = null;
	private ListView listView = null;
	private AppDataManager adHelper = AppDataManager.getInstance();

	final MessageHandler messageHandler = new MessageHandler();

	/**
	 * Receives messages from the AppListManager: what 1 is passed on to dispatchMessage, and what
	 * 2 cancels loading in progress.
	 */
	class MessageHandler extends Handler {

		public MessageHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					AppListFragment.this.dispatchMessage(msg);
				}
				break;

				case 2:
					if (appListManager != null) {
						appListManager.cancelLoading();
					}
					break;
			}
		}
	}

	/**
	 * Only arg1 value 2 triggers a reload; every other value is ignored.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.arg1) {
			case 2:
				reloadApps();
				break;

			default:
				break;
		}
	}

	private void setupViews(View rootView) {
		ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.action_bar);
		// 返回按钮
		actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
				// Plays a slide-to-the-right transition when leaving.
				activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		listView = (ListView) rootView.findViewById(android.R.id.list);
		TextView emptyView = (TextView) rootView.findViewById(R.id.list_empty_view);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		// The adapter must already exist here; onAttach creates it before the view is created.
		listView.setAdapter(adapter);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Skips reloading while there is no view; onCreateView calls onShow itself once the view
		// is ready.
		if (viewCreated) {
			reloadApps();
		}
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	/**
	 * The adapter does not notify on setRecords, so the explicit notify is what makes the list
	 * redraw.
	 */
	public void reloadApps() {
		if (appListManager != null) {
			ArrayList<AppEntry> records = appListManager.getApps();
			adapter.setRecords(records);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back handling is delegated entirely to AppDataManager, whose return value decides
		// whether the press is consumed.
		return adHelper.handleBackPressed();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The application context is used for the manager and the adapter; the activity is still
		// kept for finishing and setting the result.
		this.context = activity.getApplicationContext();
		appListManager = new AppListManager(context);
		appListManager.addListener(messageHandler, 1);
		adapter = new AppListAdapter(context);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_user_app_list, container, false);
		setupViews(rootView);
		adHelper.attach(this, rootView);
		// The flag is set before onShow is called, so the reload inside onShow actually runs.
		viewCreated = true;
		if (visible) {
			onShow();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (appListManager != null) {
			// The handler is unregistered before release, so the manager posts no more messages to
			// it.
			appListManager.removeListener(messageHandler);
			appListManager.release();
		}
		adHelper.detach();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppEntry entry = adapter.getRecord(position);
		if (entry == null) {
			return;
		}
		// Prefers publicSourceDir as the APK path and uses sourceDir only when the public one is
		// null.
		String srcApkFile = entry.appInfo.publicSourceDir != null ? entry.appInfo.publicSourceDir : entry.appInfo.sourceDir;
		String packageName = entry.appInfo.packageName;
		AppInfoLite lite = new AppInfoLite(packageName, srcApkFile, true);
		lite.label = entry.label;

		Intent data = new Intent();
		data.putExtra("extra_data", lite);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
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
