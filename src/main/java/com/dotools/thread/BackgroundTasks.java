package com.dotools.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundTasks {
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	public static void runInBackground(Runnable task) {
		sExecutor.execute(task);
	}

	public static void runOnMainThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	/** Runs on the main thread after the work now in hand. */
	public static void runLater(Runnable task) {
		runOnMainThread(task);
	}
}
