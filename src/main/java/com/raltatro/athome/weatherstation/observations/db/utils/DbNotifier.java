/*
 * Keeps the listeners for one table and, when asked, posts a single shared task through UiThread
 * that calls each listener with the table's name.
 */
package com.raltatro.athome.weatherstation.observations.db.utils;

import com.raltatro.athome.weatherstation.utils.UiThread;

import java.util.ArrayList;
import java.util.List;

public class DbNotifier {

    private final List<DbChangeListener> mListeners = new ArrayList<DbChangeListener>();
    private final String mTableName;

    /**
     * One Runnable instance is reused, so the same object reaches both UiThread calls in
     * scheduleNotify. Listeners must not add or remove themselves inside onTableChanged, since the
     * ArrayList is iterated directly.
     */
    private final Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            for (DbChangeListener listener : mListeners) {
                listener.onTableChanged(mTableName);
            }
        }
    };

    public DbNotifier(String tableName) {
        mTableName = tableName;
    }

    /**
     * A listener already in the list, by equals, is not added again, so it is called once per
     * notification.
     */
    public void addListener(DbChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(DbChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The pending task is removed before it is posted again, so several calls made before it runs
     * lead to one notification rather than one per call.
     */
    public void scheduleNotify() {
        UiThread.removeTask(mNotifyRunnable);
        UiThread.runLater(mNotifyRunnable);
    }

    public interface DbChangeListener {
        void onTableChanged(String tableName);
    }
}
