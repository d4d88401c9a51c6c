/*
 * Applies a custom typeface and an optional fixed size for compound drawables, both read from XML
 * attributes once at construction. The font file name wins over the font resource, which is used
 * if the file lookup fails. The top drawable, captured after resizing, then drives an exact height
 * in onMeasure.
 */
package com.selvivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.selvivo.R;
import com.selvivo.util.FontUtils;

public class TypefacedTextView extends BaseTextView {
    private Drawable topDrawable;

    public TypefacedTextView(Context context) {
        this(context, null);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        // Passing the theme's textViewStyle keeps default text view styling when no explicit style
        // is given.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped in the layout editor preview, so no fonts are loaded there and topDrawable stays
        // null.
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.TypefacedTextView);
            int typefaceId = a.getResourceId(R.styleable.TypefacedTextView_typeface,
                    R.font.roboto_regular);
            String typefaceFileName = a.getString(R.styleable.TypefacedTextView_typefaceFileName);
            int fontStyle = a.getInt(R.styleable.TypefacedTextView_font_style, Typeface.NORMAL);
            // A default of -1 means drawables are resized only when both width and height are set
            // to positive sizes.
            int width = a.getDimensionPixelSize(R.styleable.TypefacedTextView_drawable_width, -1);
            int height = a.getDimensionPixelSize(R.styleable.TypefacedTextView_drawable_height, -1);
            a.recycle();

            Typeface typeface = null;
            if (!TextUtils.isEmpty(typefaceFileName)) {
                typeface = FontUtils.getTypefaceByFileName(typefaceFileName);
            }

            if (typeface == null) {
                // Only roboto_black is swapped on older platforms; other resource ids pass through
                // unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && typefaceId == R.font.roboto_black) {
                    // Below Lollipop roboto_black falls back to roboto_medium
                    typefaceId = R.font.roboto_medium;
                }
                typeface = FontUtils.getTypeface(FontUtils.Font.fromResId(typefaceId), fontStyle);
            }
            // If neither lookup returns a typeface, the inherited one is left in place.
            if (typeface != null) {
                setTypeface(typeface);
            }

            if (width > 0 && height > 0) {
                Drawable[] currentDrawables = getCompoundDrawables();
                for (Drawable drawable : currentDrawables) {
                    if (drawable != null) {
                        // The left and top corners are kept and only the size changes, so bounds
                        // (0,0,48,48) with 24 by 24 become (0,0,24,24).
                        Rect bounds = new Rect(drawable.getBounds());
                        bounds.set(bounds.left, bounds.top, bounds.left + width, bounds.top + height);
                        drawable.setBounds(bounds);
                    }
                }

                // Setting the drawables again makes the view take their new bounds, since this
                // call uses the bounds already on each drawable.
                setCompoundDrawables(currentDrawables[0], currentDrawables[1], currentDrawables[2], currentDrawables[3]);
            }

            // Read once here, so top drawables changed later through setters are not reflected in
            // onMeasure.
            topDrawable = getCompoundDrawables()[1];
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (topDrawable != null) {
            // Exact height: top drawable, one line of text, paddings and drawable padding
            float textHeight = getLineSpacingMultiplier() * getTextSize();
            // For a 24px drawable, 14px text at multiplier 1, 8px top and bottom padding and 4px
            // drawable padding, the height is fixed at 58px, truncated toward zero.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (topDrawable.getBounds().bottom - topDrawable.getBounds().top + textHeight +
                    getPaddingTop() + getPaddingBottom() + getCompoundDrawablePadding()), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Does nothing for an empty name or a failed lookup, so the current typeface stays.
     */
    public void setTypefaceFileName(String typefaceFileName) {
        if (!TextUtils.isEmpty(typefaceFileName)) {
            Typeface typeface = FontUtils.getTypefaceByFileName(typefaceFileName);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}
