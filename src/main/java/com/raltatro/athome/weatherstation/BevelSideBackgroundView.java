/*
 * Draws the view's background drawable clipped to a four-sided shape whose left edge slants,
 * instead of letting View paint it as a full rectangle. The overridden setters capture the
 * drawable, onSizeChanged sizes it and rebuilds the path, and onDraw paints it inside that path.
 */
package com.raltatro.athome.weatherstation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class BevelSideBackgroundView extends View {

    Path mPath = new Path();
    Paint mPaint = new Paint();
    Resources mRes = getResources();
    /**
     * Set by the super constructor, which hands the background declared in the layout to
     * setBackgroundDrawable below; an initializer would run after it and reset it.
     */
    Drawable mBackground;

    public BevelSideBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundBounds();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Force rendering in software for devices before kitkat.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Clears only View's own background, so the standard rectangular background pass draws
        // nothing; mBackground keeps the drawable for the clipped draw in onDraw.
        super.setBackgroundDrawable(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setBackgroundBounds();
        mPath.reset();
        mPath.moveTo(0,0);
        mPath.lineTo(w,0);
        mPath.lineTo(w,h);
        // The bottom-left corner sits a third of the height in from the left edge: w=300, h=90
        // gives corners (0,0), (300,0), (300,90) and (30,90).
        mPath.lineTo(h/3,h);
        mPath.close();
    }

    @Override
    public void setBackgroundResource(int resid) {
        setBackgroundDrawable(mRes.getDrawable(resid));
    }

    @Override
    public void setBackgroundDrawable(Drawable bg) {
        mBackground = bg;
        setBackgroundBounds();
        invalidate();
    }

    private void setBackgroundBounds() {
        if (mBackground != null) {
            mBackground.setBounds(0,0,getMeasuredWidth(),getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(mPath);
        if (mBackground!=null)
            mBackground.draw(canvas);
        canvas.restore();
    }
}
