/*
 * Draws a set of drawables, each moving and resizing between a start rectangle and an end
 * rectangle according to one progress value. Callers register drawables by integer key with add,
 * give each one its two rectangles with setPositionsAndSizes, then drive the motion with
 * setProgress, which stores the fraction and requests a redraw. onDraw interpolates every edge of
 * each pair and draws in ascending key order, so higher keys paint on top.
 */
package com.raltatro.athome.weatherstation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/*
 * A view that renders rectangle shapes that morph into each other
 * as the animation progresses.
 */
public class SquareMorphView extends View {
    private final static boolean DBG = false;
    private final static String TAG = "SquareMorphView";

    static long sAnimationStartTime;
    static long sAnimationEndTime;
    /**
     * Shared by all instances and incremented once per onDraw.
     */
    static int sFrameNumber;

    /**
     * The three arrays stay keyed alike: add and reset change all of them together, and onDraw
     * reads them at the same position.
     */
    SparseArray<Drawable> mDrawables = new SparseArray<Drawable>();
    SparseArray<Rect> mRects1 = new SparseArray<Rect> ();
    SparseArray<Rect> mRects2 = new SparseArray<Rect> ();

    float mProgress;
    int mWidth = 0;
    int mHeight = 0;

    final Interpolator mInterpolator = new DecelerateInterpolator(1f);
    final int mAnimationDuration = 400;
    boolean mFirstAnimation = true;

    public SquareMorphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWidth() != mWidth || getHeight() != mHeight) {
                    mWidth = getWidth();
                    mHeight = getHeight();
                }
            }
        });
    }

    private void init(AttributeSet set) {
        TypedArray a = getContext().obtainStyledAttributes(set, R.styleable.Shape);
        a.recycle();
    }

    public void reset() {
        mDrawables.clear();
        mRects1.clear();
        mRects2.clear();
    }

    /**
     * Both rectangles start empty, so a drawable added without setPositionsAndSizes draws with
     * zero size. A repeated key replaces the earlier entries.
     */
    public void add(int i, Drawable drawable) {
        mDrawables.append(i, drawable);
        mRects1.append(i, new Rect(0, 0, 0, 0));
        mRects2.append(i, new Rect(0, 0, 0, 0));
    }

    /**
     * add must be called with this key first; for an unknown key get returns null and set fails.
     */
    public void setPositionsAndSizes(int i, Rect rect1, Rect rect2) {
        mRects1.get(i).set(rect1);
        mRects2.get(i).set(rect2);
    }

    private static int getVal(int v1, int v2, float progress) {
        // Linear interpolation rounded half up: from 10 to 20 at progress 0.25 gives 10 + 2.5 +
        // 0.5 = 13.
        return (int)(v1 + (v2 - v1)*progress + .5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mDrawables.size(); ++i) {
            Drawable d = mDrawables.valueAt(i);
            Rect r1 = mRects1.valueAt(i);
            Rect r2 = mRects2.valueAt(i);

            d.setBounds(
                    getVal(r1.left, r2.left, mProgress),
                    getVal(r1.top, r2.top, mProgress),
                    getVal(r1.right, r2.right, mProgress),
                    getVal(r1.bottom, r2.bottom, mProgress));
            d.draw(canvas);
        }

        sFrameNumber++;
    }

    /**
     * 0 shows the first rectangles and 1 the second; values outside that range extrapolate past
     * them.
     */
    public void setProgress(float p) {
        mProgress = p;
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }
}
