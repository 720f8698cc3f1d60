/*
 * Holds one process-wide AndroidDeferredManager that callers such as AppGridAdapter use through
 * getTaskRunner to run background work.
 */
package com.bratebex.applock.multiapp.ui.common;

import android.os.Handler;
import android.os.Looper;

import org.jdeferred.android.AndroidDeferredManager;

public class AsyncTasks {
	private static final AndroidDeferredManager taskRunner = new AndroidDeferredManager();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static AndroidDeferredManager getTaskRunner() {
		return taskRunner;
	}
}
