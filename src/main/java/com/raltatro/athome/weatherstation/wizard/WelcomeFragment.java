/*
 * Animated welcome screen. On each resume the night sky image fades toward transparent over 4 s,
 * the two welcome texts fade in the first time, and the connect button appears after 3 s. The sky
 * alpha and whether the texts and button have been shown are saved in the instance state and
 * restored in onCreateView, so a rotation carries on rather than replaying. Tapping the button
 * fades the texts out and moves to the next wizard step 900 ms later.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.weatherstation.R;

public class WelcomeFragment extends WizardFragment {

    private static final String TAG = "WelcomeFragment";

    private View mImageNightSky;
    /**
     * Starts at 1, fully visible. onPause copies in the image's live alpha, so a fade cut short
     * resumes from where it stopped.
     */
    private float mNightSkyAlpha = 1;
    private View mTextWelcome;
    private View mTextRaltatroWeather;
    private View mButtonConnect;
    private boolean mWelcomeDisplayed = false;
    private boolean mButtonsDisplayed = false;
    private Handler mHandler = new Handler();

    /**
     * With false the texts start at 0 and 2000 ms and the button shows after 3000 ms. True makes
     * the welcome text start at 0 and shows the button after 10 ms.
     */
    private static final boolean FASTER_WELCOME_ANIMATION_FOR_TEST = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        if (savedInstanceState != null) {
            mNightSkyAlpha = savedInstanceState.getFloat("mNightSkyAlpha", mNightSkyAlpha);
            mButtonsDisplayed = savedInstanceState.getBoolean("mButtonsDisplayed", mButtonsDisplayed);
            mWelcomeDisplayed = savedInstanceState.getBoolean("mWelcomeDisplayed", mWelcomeDisplayed);
        }

        View view = inflater.inflate(R.layout.fragment_wizard_welcome, null);
        mImageNightSky = view.findViewById(R.id.image_night_sky);
        mTextWelcome = view.findViewById(R.id.text_welcome);
        mTextRaltatroWeather = view.findViewById(R.id.text_raltatro_weather);

        mButtonConnect = view.findViewById(R.id.button_connect_your_station);
        mButtonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so a second tap does not post a second step change.
                mButtonConnect.setEnabled(false);
                // The first text fades over 300 ms and the second starts 150 ms later, so both are
                // gone by 450 ms, well before the 900 ms step change.
                mTextWelcome.animate().alpha(0.0f).setDuration(300).setStartDelay(0);
                mTextRaltatroWeather.animate().alpha(0.0f).setDuration(300).setStartDelay(150);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Skips the step change if the fragment has left its activity during the
                        // delay.
                        if (getActivity() != null) {
                            mButtonConnect.setEnabled(false);
                            goToNextStep();
                        }
                    }
                } , 900);
            }
        });
        // Stays hidden until onResume shows it, unless it had already been shown before a
        // recreation.
        mButtonConnect.setVisibility(mButtonsDisplayed ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putFloat("mNightSkyAlpha", mNightSkyAlpha);
        outState.putBoolean("mWelcomeDisplayed", mWelcomeDisplayed);
        outState.putBoolean("mButtonsDisplayed", mButtonsDisplayed);
    }

    @Override
    public void onResume() {
        super.onResume();

        mImageNightSky.setAlpha(mNightSkyAlpha);
        // Alpha 0 means the fade is finished. Otherwise the animation always takes 4000 ms from
        // the restored value, so a fade resumed from 0.5 runs half as fast as a fresh one.
        if (mNightSkyAlpha != 0) {
            mImageNightSky.animate().alpha(0).setDuration(4000).start();
        }

        if (mWelcomeDisplayed) {
            mTextRaltatroWeather.setAlpha(1);
            mTextWelcome.setAlpha(1);
        } else {
            mTextRaltatroWeather.setAlpha(0);
            // The brand text fades in over the first second. The welcome text starts at 2 s and is
            // fully in at 3 s, when the button appears.
            mTextRaltatroWeather.animate().alpha(1).setDuration(1000).setStartDelay(FASTER_WELCOME_ANIMATION_FOR_TEST ? 0 : 0).start();
            mTextWelcome.setAlpha(0);
            mTextWelcome.animate().alpha(1).setDuration(1000).setStartDelay(FASTER_WELCOME_ANIMATION_FOR_TEST ? 0 : 2000).start();
            // Set when the fades start, so a pause during them restores both texts fully opaque.
            mWelcomeDisplayed = true;
        }

        if (!mButtonsDisplayed) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mButtonConnect.setVisibility(View.VISIBLE);
                    mButtonsDisplayed = true;
                }
            } , FASTER_WELCOME_ANIMATION_FOR_TEST ? 10 : 3000);
        } else {
            mButtonConnect.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reads the live value mid-animation, and onSaveInstanceState stores whatever was copied
        // here.
        mNightSkyAlpha = mImageNightSky.getAlpha();
    }

}
