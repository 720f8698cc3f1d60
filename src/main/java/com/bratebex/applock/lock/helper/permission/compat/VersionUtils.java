package com.bratebex.applock.lock.helper.permission.compat;

import android.os.Build;

public class VersionUtils {

    /** Drawing over other apps needs the user's grant from Android 6.0. */
    public static boolean needsOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
