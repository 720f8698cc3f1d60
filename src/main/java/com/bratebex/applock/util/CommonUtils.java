/*
 * Static helpers used across the app. They show toasts, hash strings, check usage-stats access,
 * look up packages, format numbers, make a HEAD request for Last-Modified, and read, write or sync
 * serialized files. Most of them catch failures and return null, -1 or nothing instead of
 * throwing.
 */
package com.bratebex.applock.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class CommonUtils {

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastRes(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so %032x pads the value back to the full 32 hex
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing, for example when the uid and package
        // don't match.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        // MODE_DEFAULT and MODE_IGNORED both count as not granted here.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static ApplicationInfo getAppInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that isn't installed gives null.
            return null;
        }
    }

    /** At most two decimals, none that are trailing zeros: 19.9 stays "19.9". */
    public static String formatDecimal(double value) {
        // 20.0 becomes "20" and 3.14159 becomes "3.14". Ties round half-even, DecimalFormat's
        // default.
        return new DecimalFormat("0.##").format(value);
    }

    /** The server's Last-Modified for url, -1 when it is unknown. */
    public static long fetchLastModified(Context context, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // HEAD fetches only the headers, not the body.
            conn.setRequestMethod("HEAD");
            long lastModified = conn.getLastModified();
            // HttpURLConnection reports 0 when the header is absent, and that case maps to -1 as
            // well.
            return lastModified == 0 ? -1 : lastModified;
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static Object readObject(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            // A missing file, a corrupt stream or an unknown class all give null.
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeObject(String path, Object object) {
        // The parent folders are created first, so a path in a new directory can be written.
        new File(path).getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            // Write failures are dropped silently, so callers can't tell a partial file from a
            // good one.
            out.writeObject(object);
        } catch (Exception e) {
        }
    }

    public static void syncFile(String path) {
        // Append mode opens the file without truncating it, and sync() forces its data to storage.
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.getFD().sync();
        } catch (Exception e) {
        }
    }
}
