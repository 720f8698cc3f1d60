/*
 * Holds the server's status code for an update check and shows a short toast for it. Codes 200,
 * 102 and 101 each map to their own string, and any other value, including the -1 preset by
 * UpdateChecker, maps to the unknown-error string.
 */
package com.bratebex.applock.main.update.model;

import android.app.Activity;

import com.bratebex.applock.R;
import com.bratebex.applock.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResult {

    public int status;

    public void showStatusToast(Activity act) {
        int resId;
        switch (status) {
            case 200:
                resId = R.string.status_code_success;
                break;
            case 102:
                resId = R.string.status_code_connect_error;
                break;
            case 101:
                resId = R.string.status_code_data_disconnected;
                break;
            default:
                resId = R.string.status_code_unknown_error;
                break;
        }
        CommonUtils.showShortToastRes(
                act.getApplicationContext(),
                resId
        );
    }

    /**
     * Throws if status_code is missing or is not an int, in which case status keeps its previous
     * value.
     */
    public void parseJson(JSONObject root) throws JSONException {
        status = root.getInt("status_code");
    }
}
