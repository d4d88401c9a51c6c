/*
 * Builds a TypefacedTextView with a top drawable, 40px text and 1.5 line spacing. It measures the
 * view and checks that the measured height covers the top compound padding (which includes the
 * drawable), the first line's bottom and the bottom padding.
 */
package com.selvivo.view;

import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypefacedTextViewTest {

    @Test
    public void topDrawableViewIsTallEnoughForItsLineWithWideSpacing() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawableTop, "@drawable/flashlight_quickswitch_exist")
                .addAttribute(android.R.attr.textSize, "40px")
                .addAttribute(android.R.attr.lineSpacingMultiplier, "1.5")
                .addAttribute(android.R.attr.text, "Torch")
                .build();
        TypefacedTextView view = new TypefacedTextView(RuntimeEnvironment.getApplication(), attrs);
        // The width is limited to 500 and the height is left unspecified, so the view chooses its
        // own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // For example, a top compound padding of 120, a line bottom of 60 and a bottom padding of
        // 0 need a height of at least 180.
        int needed = view.getCompoundPaddingTop() + view.getLayout().getLineBottom(0) + view.getCompoundPaddingBottom();
        assertTrue(view.getMeasuredHeight() + " < " + needed, view.getMeasuredHeight() >= needed);
    }
}
