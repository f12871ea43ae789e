/*
 * Scroll view that reports single taps anywhere inside it to registered listeners without taking
 * over touch handling. Every touch event passes through a gesture detector before normal dispatch.
 * On a single tap-up, the detector's listener notifies each registered listener, in the order
 * added, with this view.
 */
package com.raltatro.athome.weatherstation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class TapDetectScrollView extends ScrollView {
    /**
     * Initialized as a field so it already exists when each constructor body builds the detector
     * from it.
     */
    private GestureDetector.SimpleOnGestureListener mTapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            Log.d("TAP", "Tap detected at " + ev.getX() + "|" + ev.getY());

            for (OnTapAnywhereListener handler : mListeners) {
                handler.onTapAnywhere(TapDetectScrollView.this);
            }

            // Returning true marks the tap as handled for the detector only; dispatchTouchEvent
            // ignores the detector's result, so children still get the event.
            return true;
        }
    };

    private final GestureDetector mTapDetector;

    final List<OnTapAnywhereListener> mListeners = new ArrayList<OnTapAnywhereListener>();

    public TapDetectScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTapDetector = new GestureDetector(context, mTapListener);
    }

    public TapDetectScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTapDetector = new GestureDetector(context, mTapListener);
    }

    public TapDetectScrollView(Context context) {
        super(context);
        mTapDetector = new GestureDetector(context, mTapListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Feed the tap detector, then let the event continue to the children as usual
        mTapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void addOnTapAnywhereListener(OnTapAnywhereListener listener) {
        // A listener already registered, by equals, is not added again, so each one is notified at
        // most once per tap.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeOnTapAnywhereListener(OnTapAnywhereListener listener) {
        mListeners.remove(listener);
    }

    public interface OnTapAnywhereListener {
        public void onTapAnywhere(TapDetectScrollView tappedView);
    }
}
