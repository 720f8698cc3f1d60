/*
 * A full-screen, non-cancelable dialog that shows an app's icon and a message while it is
 * installing. It then switches to a done state with two buttons. "Done" just closes it, and "Open"
 * first passes the current item to the InstallListener. The back key still closes it, because the
 * key listener handles back itself. show and dismiss discard any exception from the framework, so
 * callers never see a failure from them.
 */
package com.bratebex.applock.multiapp.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.multiapp.data.model.AppItem;

public class InstallProgressDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

	private FrameLayout adContainer;
	private TextView messageView;
	private ImageView iconView;
	private View installingView;
	private View doneView;
	public final Context context;
	private static final String TAG = "InstallProgressDialog";
	private AppItem item;
	private InstallListener listener;

	public InstallProgressDialog(Context context) {
		super(context, R.style.BaseDialog);
		this.context = context;
		setContentView(R.layout.dialog_install_progress);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnKeyListener(this);
		adContainer = (FrameLayout) findViewById(R.id.ad_native);
		messageView = (TextView) findViewById(R.id.message);
		iconView = (ImageView) findViewById(R.id.app_icon);
		installingView = findViewById(R.id.installing);
		doneView = findViewById(R.id.install_done);
		findViewById(R.id.btn_done).setOnClickListener(this);
		findViewById(R.id.btn_open).setOnClickListener(this);
		// Every new dialog starts in the installing state until showDoneState is called.
		installingView.setVisibility(View.VISIBLE);
		doneView.setVisibility(View.GONE);
	}

	public void showDoneState() {
		installingView.setVisibility(View.GONE);
		doneView.setVisibility(View.VISIBLE);
	}

	public void setProgress(int progress) {
	}
	public void setAdView(View view) {
		// A null view is ignored and leaves the current ad in place; otherwise it replaces
		// whatever the container held.
		if (view != null) {
			adContainer.removeAllViews();
			adContainer.addView(view);
		}
	}

	public void setItem(AppItem item) {
		this.item = item;
		// Requires a non-null item; a null icon leaves the layout's default image in place.
		Drawable icon = this.item.getIcon();
		if (icon != null) {
			iconView.setImageDrawable(icon);
		}
	}

	public void setListener(InstallListener listener) {
		this.listener = listener;
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	@Override
	public void dismiss() {
		// Any exception from the framework dismiss is swallowed, so dismissing twice or after the
		// window is gone fails silently.
		try {
			super.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.btn_done: {
				dismiss();
			}
			break;
			case R.id.btn_open: {
				if (listener != null) {
					// The listener is called before dismissing, so it receives the item that was
					// set with setItem, which may be null if setItem was never called.
					listener.onOpen(item);
				}
				dismiss();
			}
			break;
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Every key event that is not a key-up is consumed, so other keys are only handled by the
		// dialog when released.
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return true;
		}
		// Closes the dialog on back even though setCancelable(false) is set, because this key
		// listener handles back itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {
		}
	}

	public interface InstallListener {
		void onOpen(AppItem item);
	}

}
