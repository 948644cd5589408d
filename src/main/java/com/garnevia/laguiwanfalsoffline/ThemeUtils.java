package com.garnevia.laguiwanfalsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A style's primary and secondary text colours, in that order. */
    public static TypedArray getStyleAttributes(Context context, int style) {
        return context.obtainStyledAttributes(style,
                new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
    }

    public static int getTextColor(TypedArray attributes) {
        return attributes.getColor(0, -1);
    }

    /** The style's secondary text colour; without one, the active colour at half its alpha. */
    public static int getInactiveColor(TypedArray attributes, int activeTint) {
        int halfAlpha = (((activeTint >>> 24) / 2) << 24) | (activeTint & 0x00FFFFFF);
        return attributes.getColor(1, halfAlpha);
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
