/*
 * Provides a styled dialog with a message line, a container for extra content views, and left and
 * right buttons that subclasses configure. Touches outside the dialog and the default cancel path
 * do not close it. Instead, its own key listener dismisses it when Back is released. By default
 * the left button dismisses the dialog, and both show and dismiss swallow any exception the
 * platform throws.
 */
package com.bratebex.applock.main.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratebex.applock.R;

public class BaseDialog extends Dialog implements DialogInterface.OnKeyListener {

    private static final String TAG = "BaseDialog";

    public final Context context;

    private TextView messageView;
    public LinearLayout contentView;
    public Button leftButton;
    public Button rightButton;

    public BaseDialog(Context context) {
        super(context, R.style.BaseDialog);
        this.context = context;

        // The layout must be set before the findViewById calls below, which read from it.
        setContentView(R.layout.dialog_base);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);

        messageView = (TextView) findViewById(R.id.message);
        contentView = (LinearLayout) findViewById(R.id.content);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);

        getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Views are appended to the content container in call order, after any views added earlier.
     */
    public View addContentView(View view) {
        contentView.addView(view);
        return view;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public void setMessage(int messageResId) {
        messageView.setText(messageResId);
    }

    /**
     * Inflated with a null parent, so the layout's root layout params are not applied; the view is
     * then appended through addContentView.
     */
    public View inflateContent(int layoutResID) {
        View view = getLayoutInflater().inflate(layoutResID, null);
        return addContentView(view);
    }

    public Button getLeftButton() {
        return leftButton;
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Key-down and any other non-up action returns true, which consumes the event so default
        // handling never sees it. A released Back key dismisses the dialog; other released keys
        // return false and pass through.
        int action = event.getAction();
        if (action != KeyEvent.ACTION_UP) {
            return true;
        }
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
}
