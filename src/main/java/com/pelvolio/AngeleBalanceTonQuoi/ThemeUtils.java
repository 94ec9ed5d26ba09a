/*
 * Static helpers: the first three resolve theme attributes through a Context, and the two
 * getIconColor overloads compute colours from ARGB ints. The one-argument form's result is the
 * kind of value the two-argument form takes as iconColor.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme and picks icon colours that stand out on a background.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getColorAttribute(Context context, int attr) {
        // Reads from the context's current theme; an unset attribute gives TRANSPARENT, which is
        // 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, Color.TRANSPARENT);
        // The colour is read before recycle, because the TypedArray must not be used once it has
        // been returned.
        values.recycle();
        return color;
    }

    /**
     * The resource an attribute of the theme points at, or 0 when it points at none.
     */
    public static int getResourceAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false keeps a reference unresolved, so data holds the resource id rather than
        // what it points to; an inline value such as a literal colour gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The android:background colour of a theme or style.
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        // Reads the attribute from the given style resource itself, not from the context's current
        // theme.
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.background});
        int color = values.getColor(0, Color.TRANSPARENT);
        values.recycle();
        return color;
    }

    /**
     * Nearly opaque white on a dark background, nearly opaque black on a light one.
     */
    public static int getIconColor(int backgroundColor) {
        // Weighted brightness in 0..1, with alpha ignored; e.g. pure blue gives 0.114 and gets the
        // white icon, while pure yellow gives 0.886 and gets the black icon.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        // An alpha of 0xDF is 223 of 255, about 87 percent opaque.
        return luminance < 0.5 ? 0xDFFFFFFF : 0xDF000000;
    }

    /**
     * The icon colour halfway to the background, for controls that are off.
     */
    public static int getIconColor(int backgroundColor, int iconColor) {
        // Each RGB channel is averaged with integer division while the icon's alpha is kept; white
        // (255) over black (0) gives 127 per channel.
        return Color.argb(Color.alpha(iconColor),
                (Color.red(iconColor) + Color.red(backgroundColor)) / 2,
                (Color.green(iconColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(iconColor) + Color.blue(backgroundColor)) / 2);
    }
}
