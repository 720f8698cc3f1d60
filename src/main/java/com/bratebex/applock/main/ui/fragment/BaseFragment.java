package com.bratebex.applock.main.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * A page shown by MainActivity's tabs or by SmartFragmentActivity. visible follows onShow/onHide;
 * viewCreated is kept by the subclasses, which replay onShow once their view exists.
 */
public class BaseFragment extends Fragment {

    protected boolean viewCreated = false;
    protected boolean visible = false;

    public void onShow() {
        visible = true;
    }

    public void onHide() {
        visible = false;
    }

    /** @return true when the fragment handled back itself. */
    public boolean onBackPressed() {
        return false;
    }
}
