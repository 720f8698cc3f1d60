/*
 * Stand-in for the app-virtualization engine's install answer (the engine can't be had here):
 * whether an apk was installed and as which package.
 */
package com.lody.virtual.remote;

public class InstallResult {

    public boolean isSuccess;
    public String packageName;
}
