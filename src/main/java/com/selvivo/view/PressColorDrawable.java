/*
 * Shows one drawable in every state and tints it while pressed. Each state change checks for the
 * pressed flag, sets or clears a color filter, and then lets the state list pick its drawable.
 */
package com.selvivo.view;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class PressColorDrawable extends StateListDrawable {

    private int pressedColor = Color.LTGRAY;
    private boolean useCustomColor = false;

    public PressColorDrawable(Drawable pressedDrawable) {
        // The single wild-card entry matches any state set, so the same drawable is always shown
        // and only the color filter changes.
        addState(StateSet.WILD_CARD, pressedDrawable);
    }

    public PressColorDrawable(Drawable pressedDrawable, int customColor) {
        useCustomColor = true;
        this.pressedColor = customColor;
        addState(StateSet.WILD_CARD, pressedDrawable);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean isStatePressed = false;

        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                isStatePressed = true;
            }
        }

        if (isStatePressed) {
            if (useCustomColor) {
                // Multiplying by 0 and adding the custom color replaces each pixel's RGB with that
                // color, while alpha is kept.
                setColorFilter(new LightingColorFilter(0, pressedColor));
            } else {
                // Multiplying by light gray scales each channel by 0xCC/0xFF, so a white channel
                // of 255 becomes 204.
                setColorFilter(new LightingColorFilter(Color.LTGRAY, 0));
            }
        } else {
            clearColorFilter();
        }

        return super.onStateChange(states);
    }

}
