/*
 * Shows one day's detailed forecast as four period blocks, with labels for the previous and next
 * day, and lets the user move through seven days by dragging or flinging vertically or by tapping
 * a label. The day shown is held in mForecastsDayIndex, and each period index is derived from it
 * as day * NUM_FORECAST + slot. Data comes from the ForecastDataProvider singleton: onCreateView
 * registers this fragment as its listener and registers a connectivity receiver, and onDestroyView
 * removes both. Touch handling runs in three steps: onDown records label sizes, onScroll moves the
 * views with the finger, and onFling or the ACTION_UP branch of onTouch decides between changing
 * the day and snapping back.
 */
package com.raltatro.athome.weatherstation.forecasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.raltatro.athome.weatherstation.R;

/**
 * Acts as the provider's change listener, refreshing the four block updaters, and as the click
 * listener for the day labels.
 */
public class WeatherForecastDetailFragment extends Fragment implements IForecastDataProvider.ForecastDataChangedListener, View.OnClickListener {
    public final static String FRAGMENT_TAG = "ForecastsDetails";

    private static final String TAG = "WeatherForecastDetailFragment";

    private static final boolean MOVE_CURRENT_FORECAST_ON_DRAG = true;

    /**
     * Four forecast periods per day and seven days, so valid day indices are 0 to 6 and period
     * indices are 0 to 27.
     */
    private static final int NUM_FORECAST = 4;
    private static final int NUM_DAY_FORECAST = 7;

    protected static final String ARG_DAY_INDEX = "day_index";

    private static final String KEY_FORECASTS_DAY_INDEX = "forecasts_day_index";

    private ViewAnimator mDetailsAnimator;
    private ViewAnimator mYesterdayAnimator;
    private ViewAnimator mTomorrowAnimator;
    /**
     * Kept within 0 to NUM_DAY_FORECAST - 1 by canChangeForecastDay, and saved under
     * KEY_FORECASTS_DAY_INDEX so the same day comes back after recreation.
     */
    private int mForecastsDayIndex;
    /**
     * Replaced on every getDetailView call, so the entries always belong to the blocks of the most
     * recently built day view.
     */
    private ForecastViewsUpdater[] mForecastViewsUpdaters = new ForecastViewsUpdater[NUM_FORECAST];

    /**
     * Duration in milliseconds of a transition that starts from rest; drags shorten it in
     * proportion to the distance already covered.
     */
    private static final long LONG_ANIM_TIME = 500;

    /**
     * Maps block slot 0 to 3 to the id of the container that receives that slot's block inside the
     * day layout.
     */
    private static SparseIntArray detailsItemsId = new SparseIntArray();
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY is true only when connectivity is lost, so its negation means
            // a network is available and a refresh is worth asking for.
            boolean conn = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (conn) {
                ForecastDataProvider.getSingleton().requestUpdate(getActivity());
            }
        }
    };

    static {
        detailsItemsId.put(0, R.id.forecast_details_item1);
        detailsItemsId.put(1, R.id.forecast_details_item2);
        detailsItemsId.put(2, R.id.forecast_details_item3);
        detailsItemsId.put(3, R.id.forecast_details_item4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over fragment arguments, so a recreated fragment stays on the
        // day the user had moved to.
        if( savedInstanceState != null ) {
            mForecastsDayIndex = savedInstanceState.getInt(KEY_FORECASTS_DAY_INDEX);
        }
        else {
            Bundle args = getArguments();
            mForecastsDayIndex = (args != null && args.containsKey(ARG_DAY_INDEX)) ? args
                    .getInt(ARG_DAY_INDEX) : 0; // default day 0 (today)
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.weather_forecast_detail, container, false);
        ForecastDataProvider provider = ForecastDataProvider.getSingleton();
        // Matched by removeDataChangedListener in onDestroyView, so each created view adds exactly
        // one registration.
        provider.addDataChangedListener(this);
        //back one day
        mYesterdayAnimator = (ViewAnimator)v.findViewById(R.id.weather_yesterday_animator);
        // Returns an empty string on day 0, which leaves the label blank and not clickable.
        String yesterday = getPrevNextDay(false, provider, mForecastsDayIndex);
        mYesterdayAnimator.addView(getPrevNextView(inflater, container, yesterday));
        //next day
        mTomorrowAnimator = (ViewAnimator)v.findViewById(R.id.weather_tomorrow_animator);
        String tomorrow = getPrevNextDay(true, provider, mForecastsDayIndex);
        mTomorrowAnimator.addView(getPrevNextView(inflater, container, tomorrow));
        //details
        mDetailsAnimator = (ViewAnimator)v.findViewById(R.id.weather_detail_animator);
        // getDetailView also creates the four updaters that onForecastDataChanged relies on.
        mDetailsAnimator.addView(getDetailView(inflater, container, provider));
        // A swipe up moves to the next day and a swipe down to the previous one; the snap-back
        // callbacks pass the same signs so the animation starts on the side the view was dragged
        // to.
        mDetailsAnimator.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeUp(float fromY) {
                changeForecastDay(1, fromY);
            }

            @Override
            public void onSwipeDown(float fromY) {
                changeForecastDay(-1, fromY);
            }

            @Override
            public void onSnapBackUp(float fromY) {
                snapBackForecastDay(1, fromY);
            }

            @Override
            public void onSnapBackDown(float fromY) {
                snapBackForecastDay(-1, fromY);
            }
        });

        // listen on connectivity in order to update the forecast as soon as possible after reconnecting.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered against the activity, so onDestroyView must unregister it through the same
        // activity.
        getActivity().registerReceiver(mConnectivityReceiver, filter);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_FORECASTS_DAY_INDEX, mForecastsDayIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mConnectivityReceiver);
       ForecastDataProvider.getSingleton().removeDataChangedListener(this);
    }

    @Override
    public void onForecastDataChanged(IForecastDataProvider provider){
        for (int num = 0; num < NUM_FORECAST; num++)
            mForecastViewsUpdaters[num].update(provider);
    }

    /**
     * For example, from day 6 moving forward one day gives 7, which fails the < 7 test; from day 0
     * moving back gives -1, which fails the >= 0 test.
     */
    private boolean canChangeForecastDay(boolean goBack, int nbOfDays) {
        return (goBack && mForecastsDayIndex - nbOfDays >= 0) ||
            (!goBack && mForecastsDayIndex + nbOfDays < NUM_DAY_FORECAST);
    }

    private void changeForecastDay(int direction, float distanceRatio) {
        // The sign of direction picks the way to move and its magnitude is the number of days.
        boolean goBack = Integer.signum(direction) < 0;
        if (canChangeForecastDay(goBack, Math.abs(direction))) {
            mForecastsDayIndex += direction;
            ForecastDataProvider provider = ForecastDataProvider.getSingleton();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The fragment view's parent serves only as the parent for inflating layout
            // parameters.
            ViewGroup container = (ViewGroup)getView().getParent();
            // Only the remaining distance is animated: a drag ratio of 0.3 gives 500 * 0.7 = 350
            // ms, a tap passes 0 and gets the full 500 ms, and a ratio of 1 or more gives 0 ms.
            long animTime = (long)(LONG_ANIM_TIME * Math.max(1 - distanceRatio, 0));
            //change yesterday
            String yesterday = getPrevNextDay(false, provider, mForecastsDayIndex);
            // The old view is captured before the new one is added so it can be removed after
            // showNext, leaving the animator with a single child again.
            View previous = mYesterdayAnimator.getCurrentView();
            mYesterdayAnimator.addView(getPrevNextView(inflater, container, yesterday));
            // The current view is null only when the animator has no children; in that case the
            // new label is added without animation.
            if( previous!=null ) {
                // Cutting the previous animation's duration to zero makes an unfinished transition
                // from an earlier swipe end at once, so it does not overlap the new one.
                cancelAnimation(mYesterdayAnimator.getInAnimation());
                mYesterdayAnimator.setInAnimation(getInAnimation(goBack, distanceRatio, animTime));
                cancelAnimation(mYesterdayAnimator.getOutAnimation());
                mYesterdayAnimator.setOutAnimation(getOutAnimation(goBack, distanceRatio, animTime));
                mYesterdayAnimator.showNext();
                mYesterdayAnimator.removeView(previous);
            }
            //change tomorrow
            String tomorrow = getPrevNextDay(true, provider, mForecastsDayIndex);
            View next = mTomorrowAnimator.getCurrentView();
            mTomorrowAnimator.addView(getPrevNextView(inflater, container, tomorrow));
            if( next!=null ) {
                cancelAnimation(mTomorrowAnimator.getInAnimation());
                mTomorrowAnimator.setInAnimation(getInAnimation(goBack, distanceRatio, animTime));
                cancelAnimation(mTomorrowAnimator.getOutAnimation());
                mTomorrowAnimator.setOutAnimation(getOutAnimation(goBack, distanceRatio, animTime));
                mTomorrowAnimator.showNext();
                mTomorrowAnimator.removeView(next);
            }
            //change details
            previous = mDetailsAnimator.getCurrentView();
            mDetailsAnimator.addView(getDetailView(inflater, container, provider));
            cancelAnimation(mDetailsAnimator.getInAnimation());
            mDetailsAnimator.setInAnimation(getInAnimation(goBack, distanceRatio, animTime));
            cancelAnimation(mDetailsAnimator.getOutAnimation());
            mDetailsAnimator.setOutAnimation(getOutAnimation(goBack, distanceRatio, animTime));
            mDetailsAnimator.showNext();
            mDetailsAnimator.removeView(previous);
        }
    }

    private void snapBackForecastDay(int direction, float distanceRatio) {
        boolean goBack = Integer.signum(direction) < 0;
        // Time scales with the offset to undo: a ratio of 0.1 gives a 50 ms return.
        long animTime = (long)(LONG_ANIM_TIME * distanceRatio);
        // The labels are moved and snapped back only under the same index conditions that onScroll
        // used to move them.
        if( mForecastsDayIndex>0 ) {
            cancelAnimation(mYesterdayAnimator.getInAnimation());
            mYesterdayAnimator.setInAnimation(getSnapBackAnimation(goBack, distanceRatio, animTime));
            mYesterdayAnimator.showNext();
        }
        if( mForecastsDayIndex<NUM_DAY_FORECAST-1 ) {
            cancelAnimation(mTomorrowAnimator.getInAnimation());
            mTomorrowAnimator.setInAnimation(getSnapBackAnimation(goBack, distanceRatio, animTime));
            mTomorrowAnimator.showNext();
        }
        cancelAnimation(mDetailsAnimator.getInAnimation());
        mDetailsAnimator.setInAnimation(getSnapBackAnimation(goBack, distanceRatio, animTime));
        // With a single child, showNext displays that same child again, which plays the new in
        // animation on it.
        mDetailsAnimator.showNext();
    }

    private View getDetailView(LayoutInflater inflater, ViewGroup container, ForecastDataProvider provider) {
        View v_detail = inflater.inflate(R.layout.weather_forecast_detail_day, container, false);
        //date
        TextView dateView = (TextView)v_detail.findViewById(R.id.weather_today);
        // The date comes from the first period of the day that has one, for example periods 8 to
        // 10 for day 2.
        dateView.setText(getDateOfPeriod(provider, mForecastsDayIndex*NUM_FORECAST));
        // add one block of each forecast
        for (int num = 0; num < NUM_FORECAST; num++) {
            ViewGroup layout_block = (ViewGroup) inflater.inflate(R.layout.weather_forecast_detail_block, container, false);
            ViewGroup detail = (ViewGroup) v_detail.findViewById(detailsItemsId.get(num));
            detail.addView(layout_block);
            // and setup viewsupdater
            mForecastViewsUpdaters[num] = new ForecastViewsUpdater(getActivity(), mForecastsDayIndex*NUM_FORECAST+num, true, layout_block);
            mForecastViewsUpdaters[num].update(provider);
        }
        return v_detail;
    }

    /**
     * At either end of the seven-day range this returns an empty string; otherwise it returns the
     * date of the adjacent day's first periods, for example periods 16 to 18 for the day after day
     * 3.
     */
    private String getPrevNextDay(boolean next, ForecastDataProvider provider, int currentDay) {
        if( next )
            return  (currentDay+1<NUM_DAY_FORECAST) ? getDateOfPeriod(provider, (currentDay+1)*NUM_FORECAST) : "";
        else
            return  (currentDay-1>=0) ? getDateOfPeriod(provider, (currentDay-1)*NUM_FORECAST) : "";
    }

    private String getDateOfPeriod(ForecastDataProvider provider, int period) {
        String ret = "";
        // Checks at most NUM_FORECAST - 1 = 3 consecutive periods starting at period and stops at
        // the first non-empty date; the result is empty if all three are empty.
        for( int i=0; i<NUM_FORECAST-1; i++ ) {
            ret = provider.getDate(period+i, true);
            if( !ret.isEmpty() )
                break;
        }
        return ret;
    }

    private View getPrevNextView(LayoutInflater inflater, ViewGroup container, String day) {
        TextView dayForecast = (TextView)inflater.inflate(R.layout.weather_forecast_detail_prev_next, container, false);
        dayForecast.setText(day);
        dayForecast.setOnClickListener(this);
        // A blank label cannot be clicked, so taps cannot ask for a day outside the range;
        // changeForecastDay also checks the bounds itself.
        dayForecast.setClickable(day.length()>0);
        return dayForecast;
    }

    /**
     * Offsets are fractions of the parent height, with negative values above the rest position.
     * Going back, the new view enters from -(1 - ratio), for example -0.6 for a ratio of 0.4, so
     * it continues from where the drag left it; going forward it enters from below.
     */
    private Animation getInAnimation(boolean goBack, float distanceRatio, long animTime) {
        return goBack ?
                AnimationHelper.verticalSlideAnimation(-1+distanceRatio, 0, animTime) :
                AnimationHelper.verticalSlideAnimation(1-distanceRatio, 0, animTime);
    }

    /**
     * Going back, the old view leaves from ratio down to a full parent height below; going forward
     * it leaves from -ratio up to a full height above.
     */
    private Animation getOutAnimation(boolean goBack, float distanceRatio, long animTime) {
        return goBack ?
                AnimationHelper.verticalSlideAnimation(0+distanceRatio, 1, animTime) :
                AnimationHelper.verticalSlideAnimation(0-distanceRatio, -1, animTime);
    }

    /**
     * Going back comes from onSnapBackDown after a downward drag, so the view returns from +ratio
     * below rest to 0; the other case returns from above.
     */
    private Animation getSnapBackAnimation(boolean goBack, float distanceRatio, long animTime) {
        return goBack ?
                AnimationHelper.verticalSlideAnimation(+distanceRatio, 0, animTime) :
                AnimationHelper.verticalSlideAnimation(-distanceRatio, 0, animTime);
    }

    private void cancelAnimation(Animation anim) {
        // A null animation means none has been set yet, so there is nothing to end.
        if( anim!=null )
            anim.setDuration(0);
    }

    @Override
    public void onClick(View v) {
        // The labels are recognised by identity against each animator's current view, and a ratio
        // of 0 gives a full-length animation.
        if( v == mYesterdayAnimator.getCurrentView() ) {
            changeForecastDay(-1, 0);
        } else if ( v == mTomorrowAnimator.getCurrentView() ) {
            changeForecastDay(+1, 0);
        }
    }

    public static class AnimationHelper {
        /**
         * Moves only vertically, from y0 to y1 measured in parent heights, slowing down towards
         * the end.
         */
        public static Animation verticalSlideAnimation(float y0, float y1, long time) {
            TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, y0,
                TranslateAnimation.RELATIVE_TO_PARENT, y1);
            anim.setDuration(time);
            anim.setInterpolator(new DecelerateInterpolator());
            return anim;
        }
    }

    /**
     * The gesture detector sees every event first; onTouch makes its own decision only when the
     * detector did not consume an ACTION_UP that followed a drag. The four callbacks are empty by
     * default and are overridden by the fragment.
     */
    private class OnSwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context ctx){
            gestureDetector = new GestureDetector(ctx, new GestureListener());
        }

        /**
         * The distance threshold is in pixels and the velocity threshold in pixels per second, as
         * reported by GestureDetector.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        /**
         * isDragged is set by onScroll and cleared by onDown; ratio is label height over details
         * height, so labels move proportionally less; initialBottom is the label's bottom at
         * gesture start, used to restore it.
         */
        private boolean isDragged;
        private float ratio;
        private int initialBottom;

        public void onSwipeUp(float fromY) {}
        public void onSwipeDown(float fromY) {}
        public void onSnapBackUp(float fromY) {}
        public void onSnapBackDown(float fromY) {}

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consume = gestureDetector.onTouchEvent(event);
            // A fling that passed the thresholds has already changed the day and returned true, so
            // this branch handles only slower releases after a drag.
            if( !consume && event.getAction()==MotionEvent.ACTION_UP && isDragged ) {
                //if drag was on, we need to snap back say for the scroll effect to continue
                View currentView = mDetailsAnimator.getCurrentView();
                // The top offset left by onScroll is the drag distance, positive when dragged
                // down.
                int distanceY = currentView.getTop();
                // Positions are reset before the callbacks, because the animations start from the
                // offset given by the ratio rather than from the moved views.
                currentView.setTop(0);
                if( mForecastsDayIndex>0 ) {
                    View prevView = mYesterdayAnimator.getCurrentView();
                    prevView.setTop(0);
                    prevView.setBottom(initialBottom);
                }
                if( mForecastsDayIndex<NUM_DAY_FORECAST-1 ) {
                    View nextView = mTomorrowAnimator.getCurrentView();
                    nextView.setTop(0);
                    nextView.setBottom(initialBottom);
                }

                //call correct on swipe UP/DOWN
                int Y_amplitude = Math.abs(distanceY);
                // For example, a 300 px drag on a view whose bottom is at 1000 px gives a ratio of
                // 0.3 and, being over 100 px, changes the day; an 80 px drag snaps back instead.
                float Y_ratio = (float)(Y_amplitude) / currentView.getBottom();
                if( Y_amplitude>SWIPE_DISTANCE_THRESHOLD ) {
                    if( distanceY>0 ) onSwipeDown(Y_ratio);
                    else onSwipeUp(Y_ratio);
                } else {
                    if (distanceY > 0) onSnapBackDown(Y_ratio);
                    else onSnapBackUp(Y_ratio);
                }
                // The release is consumed here even when the detector did not handle it.
                consume = true;
            }
            return consume;
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener implements  GestureDetector.OnGestureListener{

            @Override
            public void onLongPress(MotionEvent e) {
            }
            @Override
            public void onShowPress(MotionEvent e) {
            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 is the down event, so these are the total offsets since the touch began, not
                // the step since the last scroll.
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Only mostly vertical drags in an allowed direction move the views: a downward or
                // zero diffY counts as going back, so a downward drag on day 0 is ignored.
                if (Math.abs(diffY) > Math.abs(diffX) &&
                    canChangeForecastDay(Integer.signum((int)diffY)>=0, 1)) {
                        mDetailsAnimator.getCurrentView().setTop((int) +diffY);
                        // Labels follow the drag scaled by ratio, and their bottom is moved along
                        // with the top so their height stays at initialBottom.
                        int diffYY = (int)(ratio*diffY);
                        if( mForecastsDayIndex>0 ) {
                            View prev = mYesterdayAnimator.getCurrentView();
                            prev.setTop(+diffYY);
                            prev.setBottom(+diffYY + initialBottom);
                        }
                        if( mForecastsDayIndex<NUM_DAY_FORECAST-1 ) {
                            View next = mTomorrowAnimator.getCurrentView();
                            next.setTop(+diffYY);
                            next.setBottom(+diffYY + initialBottom);
                        }
                    isDragged = true;
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                //save for snapback
                View current = mDetailsAnimator.getCurrentView();
                // Yesterday's label is blank on day 0, so the tomorrow label serves as the size
                // reference there.
                View target = mForecastsDayIndex==0 ? mTomorrowAnimator.getCurrentView() : mYesterdayAnimator.getCurrentView();
                ratio = (float)(target.getBottom() - target.getTop())/(current.getBottom() - current.getTop());
                initialBottom = target.getBottom();
                isDragged = false;
                // Returning true is needed for the detector to deliver the later scroll and fling
                // events of this gesture.
                return true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A fast vertical fling resets the moved views and changes the day at once, so
                // onTouch sees the event as consumed and skips its own decision.
                if (Math.abs(diffY) > Math.abs(diffX)) {
                    if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        View currentView = mDetailsAnimator.getCurrentView();
                        currentView.setTop(0);
                        if( mForecastsDayIndex>0 ) {
                            View prevView = mYesterdayAnimator.getCurrentView();
                            prevView.setTop(0);
                            prevView.setBottom(initialBottom);
                        }
                        if( mForecastsDayIndex<NUM_DAY_FORECAST-1 ) {
                            View nextView = mTomorrowAnimator.getCurrentView();
                            nextView.setTop(0);
                            nextView.setBottom(initialBottom);
                        }
                        float amplitude = Math.abs(diffY);
                        float distanceRatio = amplitude/currentView.getBottom();
                        if (diffY > 0) onSwipeDown(distanceRatio);
                        else onSwipeUp(distanceRatio);
                        result = true;
                    }
                }
                else if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    // A leftward horizontal fling acts like the back key; a rightward one is
                    // consumed but does nothing.
                    if (diffX < 0) {
                        //onSwipeLeft
                        getActivity().onBackPressed();
                    }
                    result = true;
                }
                return result;
            }
        }
    }
}
