/*
 * Tracks whether any activity of the application is started and tells registered listeners when
 * that foreground state changes, delaying only the change to background. onApplicationCreate must
 * be called first: it stores the Application and registers the lifecycle callback, which feeds
 * each start and stop into a set of started activities. Whether that set is empty goes to a
 * debounced state. The debounced state reports going to foreground at once, but waits 30 seconds
 * before reporting background, and drops the wait if an activity starts again meanwhile.
 */
package com.raltatro.athome.weatherstation.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppState {
    private static final String TAG = "AppState";

    /**
     * Single shared instance, created eagerly when the class loads; the constructor is private, so
     * getInstance is the only way to reach it.
     */
    private static final AppState INSTANCE = new AppState();


    public static AppState getInstance() {
        return INSTANCE;
    }

    private Application mApplication;
    /**
     * Holds the activities between onActivityStarted and onActivityStopped; a plain HashSet,
     * changed only from lifecycle callbacks, which Android delivers on the main thread.
     */
    private final Set<Activity> mForegroundActivities = new HashSet<Activity>();
    /**
     * Backed by a ConcurrentHashMap so a listener can add or remove listeners while onStateChange
     * is iterating, without a ConcurrentModificationException.
     */
    private final Set<ForegroundStateListener> mListeners = Collections.newSetFromMap(new ConcurrentHashMap<ForegroundStateListener, Boolean>());
    private final DebouncedState mForegroundState = new DebouncedState() {
        @Override
        protected void onStateChange(boolean state) {
            Log.d(TAG, "App Foreground:" + state);
            for (ForegroundStateListener listener : mListeners) {
                listener.onForegroundState(mApplication, state);
            }
        }

        @Override
        protected int getDelayInSeconds() {
            // Thirty seconds: if every activity stops and one starts again within this window, as
            // during a configuration change, listeners hear nothing at all.
            return 30;
        }
    };


    private AppState() {
    }

    public void onApplicationCreate(Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(mLifeCycleCallback);
    }

    /**
     * Reads the debounced value, so it stays true for up to 30 seconds after the last activity
     * stops, and is false before any activity has started.
     */
    public boolean isForeGround() {
        return mForegroundState.getState();
    }

    public void addForegroundStateListener(ForegroundStateListener listener) {
        mListeners.add(listener);
    }

    public void removeForegroundListener(ForegroundStateListener listener) {
        mListeners.remove(listener);
    }

    private void activityStarted(Activity activity) {
        mForegroundActivities.add(activity);
        // Adding an activity already in the set changes nothing, and setState ignores a repeated
        // value, so only the first start after an empty set has any effect.
        mForegroundState.setState(!mForegroundActivities.isEmpty());
    }

    private void activityStopped(Activity activity) {
        mForegroundActivities.remove(activity);
        // Removing the last activity makes the raw state false, which schedules the delayed
        // background report instead of sending it.
        mForegroundState.setState(!mForegroundActivities.isEmpty());
    }

    private final Application.ActivityLifecycleCallbacks mLifeCycleCallback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            AppState.this.activityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            AppState.this.activityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Separates the raw value, which setState changes at once, from the published value. A pending
     * change to false is a main-looper message with what 0. The published value is volatile so
     * getState can read it from any thread.
     */
    private static abstract class DebouncedState implements Handler.Callback {
        private final Handler mHandler;
        private boolean mRawState;
        private volatile boolean mDebouncedState;

        public DebouncedState() {
            // Bound to the main looper, so delayed updates and therefore onStateChange run on the
            // main thread whichever thread creates this object.
            mHandler = new Handler(Looper.getMainLooper(), this);
        }

        public void setState(boolean state) {
            if (mRawState == state) {
                return;
            }
            mRawState = state;
            // Every real change drops a pending delayed update. Example: raw goes false (timer
            // set), then true within 30s; the timer is removed and, as the published value is
            // still true, the method returns without notifying anyone.
            mHandler.removeMessages(0);
            if (mDebouncedState == mRawState)
                return;

            // Changes from off to on needs to be propagated directly
            if (mRawState) {
                // Publishes immediately, which also covers a raw true arriving while the published
                // value is false.
                updateDebounceState();
            } else {
                // int multiplication before widening: 30 gives 30000 ms.
                final long delay = getDelayInSeconds() * 1000;
                mHandler.sendEmptyMessageDelayed(0, delay);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // The message's what is not checked; setState only ever sends what 0.
            updateDebounceState();
            return true;
        }

        private void updateDebounceState() {
            // abort, in case the state reverted in the meanwhile.
            if (mDebouncedState == mRawState) {
                return;
            }
            // onStateChange is reached only when the published value actually flips, so listeners
            // never receive the same value twice in a row.
            mDebouncedState = mRawState;
            onStateChange(mDebouncedState);
        }

        public boolean getState() {
            return mDebouncedState;
        }

        protected abstract int getDelayInSeconds();

        protected abstract void onStateChange(boolean newState);
    }

    public interface ForegroundStateListener {
        void onForegroundState(Application application, boolean state);
    }
}
