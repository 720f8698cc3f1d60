/*
 * Reads the app's name from the host intent, resolves the price from the online parameter, and
 * hands the name and amount to PayAgent.pay when the pay button is pressed. A false result only
 * shows a toast and leaves the screen open. A true result marks the app paid when extra_app_key is
 * present, then returns RESULT_OK with extra_app_pos (-1 when absent) and finishes.
 */
package com.bratebex.applock.main.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.config.AppConfig;
import com.bratebex.applock.main.ui.widget.ActionBar;
import com.bratebex.applock.multiapp.data.model.AppModel;
import com.bratebex.applock.util.CommonUtils;

import billing.PayAgent;

/**
 * Payment for one cloned app: shows extra_app_name and the price ("payable_one_app", else 19.9).
 * A paid answer stores the app (extra_app_key) as paid and returns RESULT_OK with extra_app_pos.
 */
public class PayDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_detail, container, false);
        final Activity activity = getActivity();
        final Intent intent = activity.getIntent();
        final String name = intent.getStringExtra("extra_app_name");

        // The fallback stays when the parameter is empty or Double.valueOf rejects it: "12.5"
        // gives 12.5, while "abc" throws and keeps 19.9.
        double price = 19.9;
        try {
            String p = AppConfig.getString(activity, "payable_one_app");
            if (!TextUtils.isEmpty(p)) {
                price = Double.valueOf(p);
            }
        } catch (Exception e) {
        }
        // The lambdas below need an effectively final copy, since price is reassigned above.
        final double amount = price;

        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(v -> {
            // Closing here sets no result, so the caller gets the default RESULT_CANCELED.
            activity.finish();
            activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        });
        ((TextView) view.findViewById(R.id.pay_app_name)).setText(name);
        ((TextView) view.findViewById(R.id.pay_price))
                .setText(getString(R.string.pay_price, CommonUtils.formatDecimal(price)));
        view.findViewById(R.id.btn_pay).setOnClickListener(v -> PayAgent.pay(activity, name, amount, paid -> {
            if (!paid) {
                CommonUtils.showShortToastRes(activity, R.string.pay_not_paid);
                return;
            }
            // The key and position are read from the intent only after the payment succeeds.
            String key = intent.getStringExtra("extra_app_key");
            if (key != null) {
                AppModel.setPaid(activity, key);
            }
            Intent data = new Intent();
            data.putExtra("extra_app_pos", intent.getIntExtra("extra_app_pos", -1));
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }));

        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }
}
