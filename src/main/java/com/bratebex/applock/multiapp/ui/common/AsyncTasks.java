package com.bratebex.applock.multiapp.ui.common;

import android.os.Handler;
import android.os.Looper;

import org.a.a.a_2;

public class AsyncTasks {
	/**
	 * A single runner instance is shared by every caller of getTaskRunner.
	 */
	private static final a_2 taskRunner = new a_2();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static a_2 getTaskRunner() {
		return taskRunner;
	}
}
