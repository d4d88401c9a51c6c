/*
 * Maps a config value to a transition style and forwards play calls to it; any value it does not
 * recognize yields the slide style.
 */
package net.vallara.ads.expressad.transition;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

public enum TransitionStyle {
    SwitchStyle1(new SlideTransition()),
    SwitchStyle2(new InstantTransition()),
    ;

    private static final TransitionStyle DEFAULT_STYLE = TransitionStyle.SwitchStyle1;
    /**
     * Caches the values array so that index lookups do not copy it each time.
     */
    private static TransitionStyle[] VALUES = TransitionStyle.values();
    private Transition transition;

    TransitionStyle(Transition transition) {
        this.transition = transition;
    }

    private static TransitionStyle getByIndex(int index) {
        return VALUES[index];
    }

    /**
     * Strings are matched by name, ignoring case, and then tried as an index in declaration order.
     * So "switchstyle2", "1" and 1 all give SwitchStyle2, while "5", -1 or a Long give the
     * default.
     */
    public static TransitionStyle fromValue(Object value) {
        if (value == null) {
            return DEFAULT_STYLE;
        }
        if (value instanceof String) {
            String str = (String) value;
            for (TransitionStyle transitionStyle : TransitionStyle.values()) {
                if (str.equalsIgnoreCase(transitionStyle.name())) {
                    return transitionStyle;
                }
            }

            // A non-numeric string throws NumberFormatException, and an out-of-range index throws
            // ArrayIndexOutOfBoundsException; both fall back to the default.
            try {
                return getByIndex(Integer.parseInt(str));
            } catch (Exception e) {
                return DEFAULT_STYLE;
            }
        }
        if (value instanceof Integer) {
            Integer integer = (Integer) value;
            try {
                return getByIndex(integer);
            } catch (Exception e) {
                return DEFAULT_STYLE;
            }
        }
        return DEFAULT_STYLE;
    }

    public void play(AcbExpressAdView container, View preView, View nextView, Runnable onFinished) {
        transition.play(container, preView, nextView, onFinished);
    }
}
