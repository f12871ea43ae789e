package com.raltatro.athome.weatherstation.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

import java.util.Locale;

/**
 * A needle-less ToggleButton that changes display upon toggle. Like
 * ToggleButton, you can specify the text for both states. Also, you can
 * set to make it not display any text on its face.
 * 
 */
public class OnOffCheckBox extends CompoundButton {


    public OnOffCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        syncTextState();
    }

    public OnOffCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public OnOffCheckBox(Context context) {
        this(context, null);
    }

    /**
     * Whether to display text on the switch or display nothing.
     */
    private boolean mIsTextVisible = true;

    /** The text to be displayed in ON position. */
    private CharSequence mTextOn = "ON";

    /** The text to be displayed in OFF position. */
    private CharSequence mTextOff = "OFF";

    /** The text color to be displayed in ON position. */
    private int mTextColorOn = 0xFFFFFFFF;

    /** The text color to be displayed in OFF position. */
    private int mTextColorOff = 0x55FFFFFF;

    /**
     * Syncs switch text state with the on/off state and the option for text
     * visibility.
     */
    private void syncTextState() {
        if (mIsTextVisible) {
            boolean on = isChecked();
            if (on && (mTextOn != null)) {
                setText(mTextOn);
            } else {
                if (!on && (mTextOff != null)) {
                    setText(mTextOff);
                }
            }
        } else {
            setText("");
        }
    }

    /**
     * Turn on/off switch image to ON/OFF position and sync text state.
     * 
     * @param on Whether the button is in ON position
     */
    @Override
    public void setChecked(boolean on) {
        super.setChecked(on);
        syncTextState();
    }

    /**
     * Set the visibility of the text. Set it to true to show the text. Set it
     * to false and the switch will display nothing but the switch image.
     * 
     * @param isTextVisible The option for the visibility of the switch text
     */
    public void setIsTextVisible(boolean isTextVisible) {
        mIsTextVisible = isTextVisible;
        syncTextState();
    }

    /**
     * Set the displayed text for ON.
     * 
     * @param textOn The text to display in ON position
     */
    public void setTextOn(CharSequence textOn) {
        mTextOn = textOn.toString().toUpperCase(Locale.getDefault());
        syncTextState();
    }

    /**
     * Set the displayed text for ON.
     * 
     * @param resId The resource id for the text to display in ON position
     */
    public void setTextOn(int resId) {
        setTextOn(getContext().getString(resId));
        syncTextState();
    }

    /**
     * Set the text color for enabled state.
     * 
     * @param color Color in integer
     */
    public void setTextColorOn(int color) {
        mTextColorOn = color;
    }

    /**
     * Set the displayed text for OFF.
     * 
     * @param textOff The text to display in OFF position
     */
    public void setTextOff(CharSequence textOff) {
        mTextOff = textOff.toString().toUpperCase(Locale.getDefault());
        syncTextState();
    }

    /**
     * Set the displayed text for OFF.
     * 
     * @param resId The resource id for the text to display in OFF position
     */
    public void setTextOff(int resId) {
        setTextOff(getContext().getString(resId));
        syncTextState();
    }

    /**
     * Set the text color for disabled state.
     * 
     * @param color Color in integer
     */
    public void setTextColorOff(int color) {
        mTextColorOff = color;
    }
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setTextColor(isChecked()?mTextColorOn:mTextColorOff);
    }
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(OnOffCheckBox.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(OnOffCheckBox.class.getName());
    }
}
