package com.raltatro.athome.weatherstation.utils;

import android.os.SystemClock;

/**
 * Valid for a given time after each makeValid(), invalid before the first one.
 */
public class TimeoutState {

    private final long mTimeoutMs;
    private long mValidUntil = -1;

    public TimeoutState(long timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    public void makeValid() {
        mValidUntil = SystemClock.elapsedRealtime() + mTimeoutMs;
    }

    public boolean isValid() {
        return mValidUntil >= 0 && SystemClock.elapsedRealtime() <= mValidUntil;
    }
}
