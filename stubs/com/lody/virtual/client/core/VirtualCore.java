/*
 * Stand-in for the app-virtualization engine (the engine can't be had here). It runs no app
 * inside itself: it keeps in a file of the app which device app was installed (from its apk) for
 * which users, answers from that record, launches an app by starting the device's launch intent
 * of that package, and creates shortcuts through the launcher's install-shortcut broadcast.
 */
package com.lody.virtual.client.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bratebex.applock.InitApp;
import com.lody.virtual.os.VUserManager;
import com.lody.virtual.remote.InstallResult;
import com.lody.virtual.remote.InstalledAppInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VirtualCore {

    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String EXTRA_USER_ID = "extra_user_id";

    private static final VirtualCore instance = new VirtualCore();

    public interface OnEmitShortcutListener {
        Bitmap getIcon(Bitmap originIcon);

        String getName(String originName);
    }

    public static VirtualCore get() {
        return instance;
    }

    private Context context() {
        return InitApp.getContext();
    }

    private File file() {
        return new File(context().getFilesDir(), "virtual_apps.json");
    }

    /** package name -> {"apk": path, "users": [ids]} */
    private JSONObject read() {
        File f = file();
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void write(JSONObject apps) {
        File f = file();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(apps.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static InstalledAppInfo toInfo(String packageName, JSONObject app) {
        JSONArray users = app.optJSONArray("users");
        int[] ids = new int[users == null ? 0 : users.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = users.optInt(i);
        }
        return new InstalledAppInfo(packageName, app.optString("apk"), ids);
    }

    private static boolean hasUser(JSONObject app, int userId) {
        JSONArray users = app == null ? null : app.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.optInt(i) == userId) {
                return true;
            }
        }
        return false;
    }

    /** The app's record when it is installed for any user, else null; flags are not used. */
    public synchronized InstalledAppInfo getInstalledAppInfo(String packageName, int flags) {
        JSONObject app = read().optJSONObject(packageName);
        return app == null ? null : toInfo(packageName, app);
    }

    /** Every installed app, in the order they were first installed; flags are not used. */
    public synchronized List<InstalledAppInfo> getInstalledApps(int flags) {
        JSONObject apps = read();
        List<InstalledAppInfo> list = new ArrayList<>();
        for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
            String packageName = it.next();
            list.add(toInfo(packageName, apps.optJSONObject(packageName)));
        }
        return list;
    }

    /** True when the device has a launch intent for the package. */
    public boolean isPackageLaunchable(String packageName) {
        return context().getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public synchronized boolean isAppInstalledAsUser(int userId, String packageName) {
        return hasUser(read().optJSONObject(packageName), userId);
    }

    /**
     * Installs the apk for user 0: the package is read from the apk through the device's
     * PackageManager, or is the device app whose apk it is. Installing it again keeps its users.
     */
    public synchronized InstallResult installPackage(String apkPath, int flags) {
        InstallResult result = new InstallResult();
        String packageName = resolvePackage(apkPath);
        if (packageName == null) {
            return result;
        }
        try {
            JSONObject apps = read();
            JSONObject app = apps.optJSONObject(packageName);
            if (app == null) {
                app = new JSONObject().put("users", new JSONArray().put(0));
                apps.put(packageName, app);
            }
            app.put("apk", apkPath);
            write(apps);
        } catch (Exception e) {
            return result;
        }
        result.isSuccess = true;
        result.packageName = packageName;
        return result;
    }

    private String resolvePackage(String apkPath) {
        if (apkPath == null) {
            return null;
        }
        PackageManager pm = context().getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageArchiveInfo(apkPath, 0);
        } catch (Exception e) {
        }
        if (info != null) {
            return info.packageName;
        }
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (apkPath.equals(ai.sourceDir) || apkPath.equals(ai.publicSourceDir)) {
                return ai.packageName;
            }
        }
        return null;
    }

    /** Adds an installed package to an existing user. */
    public synchronized boolean installPackageAsUser(int userId, String packageName) {
        JSONObject apps = read();
        JSONObject app = apps.optJSONObject(packageName);
        if (app == null || VUserManager.get().getUserInfo(userId) == null) {
            return false;
        }
        if (!hasUser(app, userId)) {
            app.optJSONArray("users").put(userId);
            write(apps);
        }
        return true;
    }

    /** Removes the package from the user; a package left with no user is removed. */
    public synchronized boolean uninstallPackageAsUser(String packageName, int userId) {
        JSONObject apps = read();
        JSONObject app = apps.optJSONObject(packageName);
        if (!hasUser(app, userId)) {
            return false;
        }
        JSONArray users = app.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optInt(i) == userId) {
                users.remove(i);
                break;
            }
        }
        if (users.length() == 0) {
            apps.remove(packageName);
        }
        write(apps);
        return true;
    }

    /** The engine optimizes the app's code here; this stand-in only checks the app's apk. */
    public void preOpt(String packageName) throws IOException {
        InstalledAppInfo info = getInstalledAppInfo(packageName, 0);
        if (info == null) {
            throw new IOException("not installed: " + packageName);
        }
    }

    /** Starts the package's launch intent when the package is installed for the user. */
    public boolean launchApp(String packageName, int userId) {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null || !isAppInstalledAsUser(userId, packageName)) {
            return false;
        }
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(intent);
        return true;
    }

    /**
     * Asks the listener for the shortcut's name and icon and sends the launcher's install-shortcut
     * broadcast for the package's launch intent in that user.
     */
    public boolean createShortcut(int userId, String packageName, OnEmitShortcutListener listener) {
        Context context = context();
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(packageName);
        if (launch == null || !isAppInstalledAsUser(userId, packageName)) {
            return false;
        }
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        String name = ai.loadLabel(pm).toString();
        Bitmap icon = toBitmap(ai.loadIcon(pm));
        if (listener != null) {
            name = listener.getName(name);
            icon = listener.getIcon(icon);
        }
        launch.putExtra(EXTRA_USER_ID, userId);
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        context.sendBroadcast(shortcut);
        return true;
    }

    private static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }
}
