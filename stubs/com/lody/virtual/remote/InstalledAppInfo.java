/*
 * Stand-in for the app-virtualization engine's record of an installed app (the engine can't be
 * had here): its package, its apk and the users it is installed for.
 */
package com.lody.virtual.remote;

import java.util.Arrays;

public class InstalledAppInfo {

    public final String packageName;
    public final String apkPath;
    private final int[] users;

    public InstalledAppInfo(String packageName, String apkPath, int[] users) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.users = users.clone();
        Arrays.sort(this.users);
    }

    /** The user ids the app is installed for, in ascending order. */
    public int[] getInstalledUsers() {
        return users.clone();
    }
}
