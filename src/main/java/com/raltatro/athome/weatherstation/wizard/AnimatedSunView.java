package com.raltatro.athome.weatherstation.wizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.raltatro.athome.weatherstation.R;

/**
 * An ImageView showing the UV icon, rotating endlessly around its center
 *
 */
public class AnimatedSunView extends ImageView {
    private final static String TAG = "AnimatedSunView";
    private static final boolean DBG = false;

    private int mWidth = 0;
    private int mHeight = -1;
    private Interpolator mInterpolator = new LinearInterpolator();

    public AnimatedSunView(Context context) {
        super(context);
        init();
    }

    public AnimatedSunView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedSunView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setImageResource(R.drawable.ic_uv);
    }

    // Start the animation only when the view as a height
    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int w = getWidth();
        int h = getHeight();

        // The rotation pivots on the view center, so a new animation is built when the width or
        // the height differs from the last layout and both are positive. The initial 0 and -1
        // differ from any first real size.
        if ((w != mWidth || h != mHeight) && w > 0 && h > 0) {
            // Cancel the running rotation so that only one with the current pivot is active.
            if (getAnimation() != null) {
                getAnimation().cancel();
            }
            // The pivot is half of each dimension: a 96x96 view turns around (48, 48).
            Animation iconAnimation = new RotateAnimation(
                    0, 360, w / 2f, h / 2f);
            iconAnimation.setDuration(2500);
            iconAnimation.setRepeatMode(Animation.RESTART);
            iconAnimation.setRepeatCount(Animation.INFINITE);
            iconAnimation.setInterpolator(mInterpolator);
            startAnimation(iconAnimation);
        }

        // Sizes are recorded on every layout, even when no animation was started.
        mWidth = w;
        mHeight= h;
    }

}
