package com.raltatro.athome.weatherstation.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public class UiThread {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    public static Handler getHandler() {
        return sHandler;
    }

    public static void runLater(Runnable task) {
        sHandler.post(task);
    }

    public static void runDelayed(long delayMs, Runnable task) {
        sHandler.postDelayed(task, delayMs);
    }

    public static void removeTask(Runnable task) {
        sHandler.removeCallbacks(task);
    }
}
