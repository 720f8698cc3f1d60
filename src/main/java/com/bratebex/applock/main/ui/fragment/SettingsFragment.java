/*
 * Keeps the intruder-record settings in shared preferences and shows them in the settings screen.
 * onCreateView loads each stored value into its control before it attaches that control's
 * listener. After that, every user change is written straight back through PreferenceHelper. The
 * back button closes the host activity with a slide-out animation.
 */
package com.bratebex.applock.main.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.widget.ActionBar;
import com.bratebex.applock.preference.PreferenceHelper;

/**
 * The intruder-record settings that LockFragment reads: "violation_enabled" (off by default) and
 * "violation_times", the failed attempts before a record (1 by default; the spinner's position + 1).
 */
public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() comes first so that the transition set on the next line applies to this
                // activity's exit.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        Switch enabled = (Switch) view.findViewById(R.id.violation_enabled);
        // Nothing is stored until the switch is first toggled, so the default false decides the
        // initial state.
        enabled.setChecked(PreferenceHelper.getBoolean(getActivity(), "violation_enabled", false));
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.putBoolean(buttonView.getContext(), "violation_enabled", isChecked);
            }
        });

        Spinner times = (Spinner) view.findViewById(R.id.violation_times);
        // A stored count of 3 selects position 2, and a missing key selects position 0. If the
        // listener fires for this restored position, it writes back the same value.
        times.setSelection(PreferenceHelper.getInt(getActivity(), "violation_times", 1) - 1);
        times.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is stored as 1, so the count is never 0.
                PreferenceHelper.putInt(parent.getContext(), "violation_times", position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The flag is set only after the view and every listener are wired.
        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before the base class tears down the view.
        viewCreated = false;
        super.onDestroyView();
    }
}
