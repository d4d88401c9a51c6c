/*
 * Turns parsed ViewProperty lists into view settings, in passes. applyAttributes sets a view's own
 * attributes and returns its key. applyProperties then fills the LayoutParams made by
 * createLayoutParams, resolving sibling anchors through the key-to-id map built so far. For
 * ConstraintLayout children, applyConstraints adds connections and guidelines to a ConstraintSet
 * instead. bindFields finally copies the built views into annotated fields. Values that fail to
 * convert are reported through AttributeErrors and skipped.
 */
package net.vallara.ads.common.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies view properties. Sizes are in dp (text sizes in sp), colors are "#RRGGBB" or "#AARRGGBB",
 * and other views are named by the value of their "key" property ("parent" is the ConstraintLayout).
 */
class PropertyApplier {

    // In the order of the RelativeLayout verbs, LEFT_OF (0) to CENTER_VERTICAL (15)
    private static final List<String> RELATIVE_RULES = Arrays.asList(
            "layout_toLeftOf", "layout_toRightOf", "layout_above", "layout_below", "layout_alignBaseline",
            "layout_alignLeft", "layout_alignTop", "layout_alignRight", "layout_alignBottom",
            "layout_alignParentLeft", "layout_alignParentTop", "layout_alignParentRight", "layout_alignParentBottom",
            "layout_centerInParent", "layout_centerHorizontal", "layout_centerVertical");

    /**
     * SIDES and SIDE_IDS are parallel: a side's index in SIDES picks its ConstraintSet constant,
     * e.g. "Top" at index 2 gives ConstraintSet.TOP, so the two lists must stay in the same order.
     */
    private static final List<String> SIDES = Arrays.asList("Left", "Right", "Top", "Bottom", "Baseline", "Start", "End");
    private static final int[] SIDE_IDS = {ConstraintSet.LEFT, ConstraintSet.RIGHT, ConstraintSet.TOP, ConstraintSet.BOTTOM,
            ConstraintSet.BASELINE, ConstraintSet.START, ConstraintSet.END};
    /**
     * Group 1 is the child's own side and group 2 the target's, e.g.
     * "layout_constraintTop_toBottomOf" joins the child's TOP to the target's BOTTOM.
     */
    private static final Pattern CONNECTION = Pattern.compile(
            "layout_constraint(Left|Right|Top|Bottom|Baseline|Start|End)_to(Left|Right|Top|Bottom|Baseline|Start|End)Of");

    /**
     * The names toGravity accepts; a value may join several with "|".
     */
    private static final HashMap<String, Integer> GRAVITIES = new HashMap<>();

    static {
        GRAVITIES.put("left", Gravity.LEFT);
        GRAVITIES.put("right", Gravity.RIGHT);
        GRAVITIES.put("top", Gravity.TOP);
        GRAVITIES.put("bottom", Gravity.BOTTOM);
        GRAVITIES.put("start", Gravity.START);
        GRAVITIES.put("end", Gravity.END);
        GRAVITIES.put("center", Gravity.CENTER);
        GRAVITIES.put("center_vertical", Gravity.CENTER_VERTICAL);
        GRAVITIES.put("center_horizontal", Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Picks the params class of the parent so that the instanceof checks in applyProperties find
     * margins, weight, gravity or rules. Every result starts as wrap_content in both directions,
     * and an unknown parent still gets margins.
     */
    static ViewGroup.LayoutParams createLayoutParams(ViewGroup parent) {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (parent instanceof ConstraintLayout) {
            return new ConstraintLayout.LayoutParams(wrap, wrap);
        } else if (parent instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(wrap, wrap);
        } else if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(wrap, wrap);
        } else if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(wrap, wrap);
        } else {
            return new ViewGroup.MarginLayoutParams(wrap, wrap);
        }
    }

    /**
     * Applies the view's own attributes (the properties not starting with "layout_").
     *
     * @param view       The view
     * @param properties The view's properties
     * @return The view's key, or null
     */
    static String applyAttributes(View view, List<ViewProperty> properties) {
        // Stays null without a "key" property; with several, the last one wins.
        String key = null;

        for (ViewProperty property : properties) {
            String name = property.getName();
            Object value = property.getValue();

            // Layout properties depend on the parent and are left to applyProperties and
            // applyConstraints.
            if (name.startsWith("layout_")) {
                continue;
            } else if (name.equals("key")) {
                // String.valueOf turns a numeric key like 3 into "3".
                key = String.valueOf(value);
            } else if (name.equals("background") && String.valueOf(value).startsWith("#")) {
                Integer color = toColor(property);
                if (color != null) {
                    view.setBackgroundColor(color);
                }
            } else if (name.equals("background")) {
                Drawable image = loadImage(view, property);
                if (image != null) {
                    view.setBackgroundDrawable(image);
                }
            } else if (name.equals("padding")) {
                // One dp value pads all four sides, e.g. 8 pads every edge by 8dp in pixels.
                Integer padding = toDimension(view, property);
                if (padding != null) {
                    view.setPadding(padding, padding, padding, padding);
                }
            } else if (name.equals("orientation") && view instanceof LinearLayout) {
                Integer orientation = toOrientation(property);
                if (orientation != null) {
                    ((LinearLayout) view).setOrientation(orientation);
                }
            } else if (name.equals("orientation") && view instanceof Guideline) {
                // Read by applyConstraints.
            } else if (name.equals("gravity") && view instanceof LinearLayout) {
                Integer gravity = toGravity(property);
                if (gravity != null) {
                    ((LinearLayout) view).setGravity(gravity);
                }
            } else if (name.equals("gravity") && view instanceof TextView) {
                Integer gravity = toGravity(property);
                if (gravity != null) {
                    ((TextView) view).setGravity(gravity);
                }
            } else if (name.equals("text") && view instanceof TextView) {
                ((TextView) view).setText(String.valueOf(value));
            } else if (name.equals("textSize") && view instanceof TextView) {
                // Any Number is accepted and passed as sp; a string such as "14" is logged as the
                // wrong type.
                Float size = toNumber(property);
                if (size != null) {
                    ((TextView) view).setTextSize(size);
                }
            } else if (name.equals("textColor") && view instanceof TextView) {
                Integer color = toColor(property);
                if (color != null) {
                    ((TextView) view).setTextColor(color);
                }
            } else if (name.equals("maxLines") && view instanceof TextView) {
                // Fractions are truncated, e.g. 2.7 becomes 2 lines.
                Float lines = toNumber(property);
                if (lines != null) {
                    ((TextView) view).setMaxLines(lines.intValue());
                }
            } else if (name.equals("font") && view instanceof TextView) {
                Typeface font = loadFont(view, property);
                if (font != null) {
                    ((TextView) view).setTypeface(font);
                }
            } else if (name.equals("src") && view instanceof ImageView) {
                Drawable image = loadImage(view, property);
                if (image != null) {
                    ((ImageView) view).setImageDrawable(image);
                }
            } else if (name.equals("scaleType") && view instanceof ImageView) {
                ImageView.ScaleType scaleType = toScaleType(property);
                if (scaleType != null) {
                    ((ImageView) view).setScaleType(scaleType);
                }
            } else {
                // Unknown names, and known ones on an unsuitable view such as "text" on an
                // ImageView, are logged and otherwise ignored.
                AttributeErrors.logUnsupported(view, property);
            }
        }

        return key;
    }

    /**
     * Applies the layout properties ("layout_..."), which depend on the parent and may name sibling views.
     *
     * @param view       The view
     * @param properties The view's properties
     * @param parent     The parent view group
     * @param nameToId   The keys of the views built so far, to their ids
     */
    static void applyProperties(View view, List<ViewProperty> properties, ViewGroup parent, HashMap<String, Integer> nameToId) {
        // The view must already carry layout params, e.g. from createLayoutParams; they are
        // changed in place and set back at the end.
        ViewGroup.LayoutParams params = view.getLayoutParams();

        for (ViewProperty property : properties) {
            String name = property.getName();
            Object value = property.getValue();
            // A name's index in RELATIVE_RULES is the matching RelativeLayout verb, e.g.
            // "layout_below" at 3 is RelativeLayout.BELOW; other names give -1.
            int rule = RELATIVE_RULES.indexOf(name);

            // Constraint names are handled by applyConstraints only under a ConstraintLayout;
            // under other parents they fall through to the unsupported branch.
            if (!name.startsWith("layout_") || (name.startsWith("layout_constraint") && parent instanceof ConstraintLayout)) {
                continue;
            } else if (name.equals("layout_width")) {
                // Accepts "match_parent", "wrap_content" or a dp number.
                Integer width = toSize(view, property);
                if (width != null) {
                    params.width = width;
                }
            } else if (name.equals("layout_height")) {
                Integer height = toSize(view, property);
                if (height != null) {
                    params.height = height;
                }
            } else if (name.matches("layout_margin(Left|Top|Right|Bottom)?") && params instanceof ViewGroup.MarginLayoutParams) {
                Integer margin = toDimension(view, property);
                if (margin != null) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    boolean all = name.equals("layout_margin");
                    if (all || name.equals("layout_marginLeft")) {
                        marginParams.leftMargin = margin;
                    }
                    if (all || name.equals("layout_marginTop")) {
                        marginParams.topMargin = margin;
                    }
                    if (all || name.equals("layout_marginRight")) {
                        marginParams.rightMargin = margin;
                    }
                    if (all || name.equals("layout_marginBottom")) {
                        marginParams.bottomMargin = margin;
                    }
                }
            } else if (name.equals("layout_weight") && params instanceof LinearLayout.LayoutParams) {
                Float weight = toNumber(property);
                if (weight != null) {
                    ((LinearLayout.LayoutParams) params).weight = weight;
                }
            } else if (name.equals("layout_gravity") && params instanceof LinearLayout.LayoutParams) {
                // layout_gravity works under LinearLayout and FrameLayout params; under any other
                // params it is unsupported.
                Integer gravity = toGravity(property);
                if (gravity != null) {
                    ((LinearLayout.LayoutParams) params).gravity = gravity;
                }
            } else if (name.equals("layout_gravity") && params instanceof FrameLayout.LayoutParams) {
                Integer gravity = toGravity(property);
                if (gravity != null) {
                    ((FrameLayout.LayoutParams) params).gravity = gravity;
                }
            } else if (rule >= 0 && params instanceof RelativeLayout.LayoutParams) {
                // true for the parent rules, a view's key for the others
                if (value instanceof Boolean) {
                    // false adds nothing; addRule with no anchor sets the verb to
                    // RelativeLayout.TRUE.
                    if ((Boolean) value) {
                        ((RelativeLayout.LayoutParams) params).addRule(rule);
                    }
                } else {
                    // Only views built so far are in nameToId, so an anchor must come earlier in
                    // the layout; an unknown or later key is logged.
                    Integer anchor = nameToId.get(String.valueOf(value));
                    if (anchor != null) {
                        ((RelativeLayout.LayoutParams) params).addRule(rule, anchor);
                    } else {
                        AttributeErrors.logInvalidValue(property);
                    }
                }
            } else {
                AttributeErrors.logUnsupported(view, property);
            }
        }

        // Setting the mutated params back requests a new layout, which changing their fields alone
        // does not.
        view.setLayoutParams(params);
    }

    /**
     * Adds a ConstraintLayout child's constraints ("layout_constraint...") to the set.
     * A Guideline child is created in the set, which adds it to the layout.
     *
     * @param child      The child view, null if its widget was not found
     * @param parent     The ConstraintLayout
     * @param set        The constraint set being built
     * @param properties The child's properties
     * @param nameToId   The keys of the views, to their ids
     */
    static void applyConstraints(View child, ViewGroup parent, ConstraintSet set, List<ViewProperty> properties, HashMap<String, Integer> nameToId) {
        if (child == null) {
            return;
        }

        // Every constraint below is keyed by this view id in the set.
        int id = child.getId();

        for (ViewProperty property : properties) {
            String name = property.getName();
            Object value = property.getValue();
            Matcher connection = CONNECTION.matcher(name);

            // Checked before the prefix test, since "orientation" has no layout_constraint prefix.
            // LinearLayout's VERTICAL maps to ConstraintSet.VERTICAL and anything else to
            // HORIZONTAL.
            if (name.equals("orientation") && child instanceof Guideline) {
                Integer orientation = toOrientation(property);
                if (orientation != null) {
                    set.create(id, orientation == LinearLayout.VERTICAL ? ConstraintSet.VERTICAL : ConstraintSet.HORIZONTAL);
                }
            } else if (!name.startsWith("layout_constraint")) {
                continue;
            } else if (connection.matches()) {
                // "parent" means the ConstraintLayout itself; any other value must be the key of a
                // built view, and an unknown one is logged.
                Integer target = "parent".equals(value) ? Integer.valueOf(ConstraintSet.PARENT_ID) : nameToId.get(String.valueOf(value));
                if (target == null) {
                    AttributeErrors.logInvalidValue(property);
                } else {
                    try {
                        // E.g. "layout_constraintStart_toEndOf" with value "icon" calls
                        // connect(id, START, icon's id, END).
                        set.connect(id, SIDE_IDS[SIDES.indexOf(connection.group(1))], target, SIDE_IDS[SIDES.indexOf(connection.group(2))]);
                    } catch (IllegalArgumentException e) {
                        // Sides that don't join, e.g. Left to Top.
                        AttributeErrors.logUnsupported(child, property);
                    }
                }
            } else if (name.equals("layout_constraintGuide_begin") && child instanceof Guideline) {
                // Begin and end offsets are dp converted to pixels; percent is a raw fraction,
                // e.g. 0.5 for the middle.
                Integer begin = toDimension(child, property);
                if (begin != null) {
                    set.setGuidelineBegin(id, begin);
                }
            } else if (name.equals("layout_constraintGuide_end") && child instanceof Guideline) {
                Integer end = toDimension(child, property);
                if (end != null) {
                    set.setGuidelineEnd(id, end);
                }
            } else if (name.equals("layout_constraintGuide_percent") && child instanceof Guideline) {
                Float percent = toNumber(property);
                if (percent != null) {
                    set.setGuidelinePercent(id, percent);
                }
            } else {
                // Other constraint names, and guide names on a view that is not a Guideline, are
                // logged as unsupported.
                AttributeErrors.logUnsupported(child, property);
            }
        }
    }

    /**
     * Sets each field annotated with FieldBinding to the view of that key (the field's name if the key is empty).
     *
     * @param holder   The object whose fields are set
     * @param root     The root view
     * @param nameToId The keys of the views, to their ids
     */
    static void bindFields(Object holder, View root, HashMap<String, Integer> nameToId) {
        // getDeclaredFields lists the holder class's own fields, private ones included but not
        // inherited ones, hence setAccessible below.
        for (Field field : holder.getClass().getDeclaredFields()) {
            FieldBinding binding = field.getAnnotation(FieldBinding.class);
            if (binding == null) {
                continue;
            }

            // E.g. a field titleView with an empty annotation value binds the view keyed
            // "titleView".
            String key = TextUtils.isEmpty(binding.value()) ? field.getName() : binding.value();
            Integer id = nameToId.get(key);
            View view = id == null ? null : root.findViewById(id);

            // isInstance is false for null, so a missing key, a missing view or a view of the
            // wrong type leaves the field as it was.
            if (field.getType().isInstance(view)) {
                try {
                    field.setAccessible(true);
                    field.set(holder, view);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any Number becomes a float, e.g. 12 gives 12.0; other types, strings included, are logged
     * and give null.
     */
    private static Float toNumber(ViewProperty property) {
        if (property.getValue() instanceof Number) {
            return ((Number) property.getValue()).floatValue();
        }
        AttributeErrors.logInvalidType(property);
        return null;
    }

    /**
     * Converts dp to pixels with the display density and rounds, e.g. 8dp at density 2.0 gives 16,
     * and 1.3dp at 1.5 gives 1.95, rounded to 2.
     */
    private static Integer toDimension(View view, ViewProperty property) {
        Float dp = toNumber(property);
        return dp == null ? null : Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, view.getResources().getDisplayMetrics()));
    }

    /**
     * The two keywords map to the LayoutParams constants; anything else must be a dp number.
     */
    private static Integer toSize(View view, ViewProperty property) {
        if ("match_parent".equals(property.getValue())) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else if ("wrap_content".equals(property.getValue())) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            return toDimension(view, property);
        }
    }

    /**
     * Color.parseColor takes "#RRGGBB", "#AARRGGBB" and a few color names; a number such as 5
     * becomes "5" and is rejected.
     */
    private static Integer toColor(ViewProperty property) {
        try {
            return Color.parseColor(String.valueOf(property.getValue()));
        } catch (IllegalArgumentException e) {
            AttributeErrors.logInvalidValue(property);
            return null;
        }
    }

    /**
     * Parts are split on "|", trimmed and OR-ed together, e.g. "center_vertical | end" gives
     * CENTER_VERTICAL|END. One unknown part, or an empty value, rejects the whole value.
     */
    private static Integer toGravity(ViewProperty property) {
        int gravity = Gravity.NO_GRAVITY;
        for (String part : String.valueOf(property.getValue()).split("\\|")) {
            Integer value = GRAVITIES.get(part.trim());
            if (value == null) {
                AttributeErrors.logInvalidValue(property);
                return null;
            }
            gravity |= value;
        }
        return gravity;
    }

    /**
     * Only the exact lowercase words are accepted.
     */
    private static Integer toOrientation(ViewProperty property) {
        if ("horizontal".equals(property.getValue())) {
            return LinearLayout.HORIZONTAL;
        } else if ("vertical".equals(property.getValue())) {
            return LinearLayout.VERTICAL;
        }
        AttributeErrors.logInvalidValue(property);
        return null;
    }

    private static ImageView.ScaleType toScaleType(ViewProperty property) {
        // "centerCrop" is CENTER_CROP
        String name = String.valueOf(property.getValue()).replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.US);
        // E.g. "fitXY" becomes "FIT_XY" and "matrix" becomes "MATRIX"; a name with no such
        // constant is logged and gives null.
        try {
            return ImageView.ScaleType.valueOf(name);
        } catch (IllegalArgumentException e) {
            AttributeErrors.logInvalidValue(property);
            return null;
        }
    }

    private static Drawable loadImage(View view, ViewProperty property) {
        // The resource may open to null; that, and data that decodeStream can't turn into a
        // bitmap, both end as "Image not found".
        InputStream in = property.getResource().open(view.getContext());
        Bitmap bitmap = null;

        if (in != null) {
            bitmap = BitmapFactory.decodeStream(in);
            try {
                // The stream is closed once decoded; a failed close is only printed.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bitmap == null) {
            AttributeErrors.logInvalidValueWith(property, "Image not found");
            return null;
        }
        return new BitmapDrawable(view.getResources(), bitmap);
    }

    private static Typeface loadFont(View view, ViewProperty property) {
        ResourceLocator font = property.getResource();

        try {
            // An ASSETS resource is read from the app's assets by path, and any other source is
            // treated as a file path. Typeface throws RuntimeException for a missing font, which
            // is logged and gives null.
            if (font.getSource() == ResourceLocator.ResourceSource.ASSETS) {
                return Typeface.createFromAsset(view.getContext().getAssets(), font.getPath());
            } else {
                return Typeface.createFromFile(font.getPath());
            }
        } catch (RuntimeException e) {
            AttributeErrors.logFontNotFound(property);
            return null;
        }
    }
}
