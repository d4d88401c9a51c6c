/*
 * A text view subclass that adds nothing of its own: each constructor and the setText override
 * pass straight to the compat text view, so views extending it share one common base.
 */
package com.selvivo.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class BaseTextView extends AppCompatTextView{
    private static final CharSequence NO_TEXT = null;

    public BaseTextView(Context context) {
        super(context);
    }

    public BaseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
