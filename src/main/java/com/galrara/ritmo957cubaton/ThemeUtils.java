package com.galrara.ritmo957cubaton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the colours of the app's themes.
 */
public final class ThemeUtils {
    /**
     * The order fixes the indexes: 0 is the text colour and 1 the accent, as getTextColor and
     * getAccentColor read them.
     */
    private static final int[] STYLE_ATTRS = { android.R.attr.textColorPrimary, android.R.attr.colorAccent };

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so resourceId is the final resource, not an attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The text and accent colours of a style; recycle is left to the garbage collector. */
    public static TypedArray getStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, STYLE_ATTRS);
    }

    /** The style's primary text colour, -1 when it sets none. */
    public static int getTextColor(TypedArray style) {
        return style.getColor(0, -1);
    }

    public static int getAccentColor(TypedArray style, int defaultColor) {
        return style.getColor(1, defaultColor);
    }
}
