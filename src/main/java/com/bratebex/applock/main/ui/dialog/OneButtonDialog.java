/*
 * Shows a fixed message with a single visible button: the left button is hidden and the right
 * button dismisses the dialog.
 */
package com.bratebex.applock.main.ui.dialog;

import android.content.Context;
import android.view.View;

public class OneButtonDialog extends BaseDialog {

    public OneButtonDialog(Context context, int messageResId) {
        super(context);

        setMessage(messageResId);

        getLeftButton().setVisibility(View.GONE);
        getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
