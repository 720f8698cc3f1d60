/*
 * Inflates the about layout and wires the action bar's back button to finish the host activity
 * with a slide-out-to-the-right transition. It fills the version line from this package's
 * PackageInfo. viewCreated is set when the view exists and cleared when it is destroyed.
 */
package com.bratebex.applock.main.ui.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.widget.ActionBar;

/** The app's name and version name; the action bar's left button closes it. */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                // overridePendingTransition is meant to follow finish immediately, so the order of
                // these two calls matters.
                getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // If the lookup fails, the version text is shown with an empty name instead of failing the
        // screen.
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView versionView = (TextView) view.findViewById(R.id.version);
        versionView.setText(getString(R.string.about_version, versionName));

        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }
}
