/*
 * Checks for an app update on a background-priority thread. It reads the installed version code,
 * posts it with the channel to the server's version-check endpoint, and reports the parsed outcome
 * through UpdateCallback. onStart is called first and onResult afterwards, both on this worker
 * thread, so any UI work in them has to be posted to the main thread. The server base URL comes
 * from the "boss_url" preference and falls back to UrlConfig.BOSS_URL.
 */
package com.bratebex.applock.main.update.check;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.text.TextUtils;

import com.bratebex.applock.ChannelConfig;
import com.bratebex.applock.UrlConfig;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.main.update.model.UpdateResult;
import com.bratebex.applock.main.update.model.VersionInfo;
import com.bratebex.applock.util.HttpClientFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateChecker extends Thread {

    private static final String TAG = "UpdateChecker";

    private final Context context;
    private final UpdateCallback callback;

    public UpdateChecker(Context context, UpdateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // With no callback there is no one to report to, so no request is made.
        if (callback == null) {
            return;
        }
        callback.onStart();

        UpdateResult result = new UpdateResult();
        // Starts at -1, so a response without a readable status_code leaves a value that
        // UpdateResult maps to the unknown-error message.
        result.status = -1;
        VersionInfo info = new VersionInfo();

        // 获取当前版本号

        int versionCode;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            // If the package lookup fails, the check still proceeds and sends version code 0.
            versionCode = 0;
        }

        // 整理参数，发送

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("channel", ChannelConfig.CHANNEL));
        params.add(new BasicNameValuePair("version_code", String.valueOf(versionCode)));

        String url = String.format("%s/oss/api/check_android_version/", PreferenceHelper.getString(context, "boss_url", UrlConfig.BOSS_URL));

        String response = HttpClientFactory.post(context, url, params);

        // 分析

        int mode = 0;
        // An empty or null response is reported as status 102 with mode 0 and an unfilled
        // VersionInfo.
        if (TextUtils.isEmpty(response)) {
            result.status = 102;
            callback.onResult(result, mode, info);
            return;
        }
        // A parse failure stops at the failing step but still reaches onResult with whatever was
        // filled in. For example, a valid status_code with no mode keeps mode 0 and skips
        // app_info. Only mode 1 reads app_info into VersionInfo.
        try {
            JSONObject node = new JSONObject(response);
            result.parseJson(node);
            mode = node.getInt("mode");
            if (mode == 1) {
                JSONObject appInfoNode = node.getJSONObject("app_info");
                info.parseJson(appInfoNode);
            }
        } catch (Exception e) {
        }

        callback.onResult(result, mode, info);
    }

    public interface UpdateCallback {
        void onStart();
        void onResult(UpdateResult result, int mode, VersionInfo info);
    }
}
