package com.bratebex.applock.lock.helper.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.bratebex.applock.lock.helper.permission.compat.VersionUtils;

/** The permission to draw over other apps. */
public class FloatWindowChecker {

    private static final FloatWindowChecker INSTANCE = new FloatWindowChecker();

    public static FloatWindowChecker getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(Context context) {
        if (!VersionUtils.needsOverlayPermission()) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /** Opens the system screen where the user grants the overlay permission to this app. */
    public void requestPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
