/*
 * Base loader that runs a subclass query on a background thread, turns each cursor row into an
 * item and keeps the last list. While started it listens to a DbNotifier, so any table change
 * calls onContentChanged and reloads. A change while stopped is flagged and picked up on the next
 * start. Subclasses supply doQuery and convertRow.
 */
package com.raltatro.athome.weatherstation.observations.appapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

import com.raltatro.athome.weatherstation.observations.db.utils.DbNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DbListLoader<T> extends AsyncTaskLoader<List<T>> {

    private final SQLiteOpenHelper mOpenHelper;
    private final DbNotifier mNotifier;
    /**
     * Cached result; null until the first load and again after reset.
     */
    private List<T> mLastResult;

    private final DbNotifier.DbChangeListener mDbListener = new DbNotifier.DbChangeListener() {

        @Override
        public void onTableChanged(String tableName) {
            onContentChanged();
        }
    };

    public DbListLoader(Context context, SQLiteOpenHelper openHelper, DbNotifier notifier) {
        super(context);
        mOpenHelper = openHelper;
        mNotifier = notifier;
    }

    @Override
    public final List<T> loadInBackground() {
        List<T> list;
        // A null cursor yields an empty list; rows for which convertRow returns null are dropped.
        Cursor c = doQuery(mOpenHelper.getWritableDatabase());
        if (c == null) {
            list = Collections.emptyList();
        } else {
            list = new ArrayList<T>(c.getCount());
            while (c.moveToNext()) {
                T t = convertRow(c);
                if (t != null) {
                    list.add(t);
                }
            }
            c.close();
        }
        return list;
    }

    @Override
    public final void deliverResult(List<T> list) {
        // Results that arrive after reset are discarded; while stopped, the list is cached but not
        // delivered.
        if (isReset()) {
            return;
        }

        mLastResult = list;

        if (isStarted()) {
            super.deliverResult(list);
        }
    }

    @Override
    protected void onStartLoading() {
        register();
        if (mLastResult != null) {
            deliverResult(mLastResult);
        }
        // Reloads if a table changed while stopped or nothing is cached yet; the cached list is
        // delivered first, so the UI has data in the meantime.
        if (takeContentChanged() || mLastResult == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }

    @Override
    public final void onCanceled(List<T> data) {

    }

    @Override
    protected void onReset() {
        super.onReset();
        unregister();
        onStopLoading();
        mLastResult = null;
    }

    private void register() {
        mNotifier.addListener(mDbListener);
    }

    private void unregister() {
        mNotifier.removeListener(mDbListener);
    }

    protected abstract Cursor doQuery(SQLiteDatabase db);

    protected abstract T convertRow(Cursor cursor);
}
