package com.fendanor.ghostsoundsoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Colours of themes, for the players to tint their controls with.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that an attribute of the context's theme names, 0 when it names none.
     */
    public static int getResourceId(Context context, int attr) {
        // The TypedArray is pooled, so it is recycled in finally even when the lookup throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The context's theme with the given theme laid over it.
     */
    public static Resources.Theme getThemeColors(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first, so attributes the overlay leaves unset still
        // resolve.
        theme.setTo(context.getTheme());
        // With force true, the overlay's values replace those already in the copy.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The colour of the theme's text, for controls that are on.
     */
    public static int getActiveColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The active colour faded by the theme's disabled alpha, for controls that are off.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // The unsigned shift gives an opaque colour's alpha as 255, not -1. With the 0.5
            // default for a theme without disabledAlpha, round(255 * 0.5) = 128.
            int alpha = Math.round((activeColor >>> 24) * values.getFloat(0, 0.5f));
            // Only the alpha byte changes; the red, green and blue bits are kept as they were.
            return (alpha << 24) | (activeColor & 0xFFFFFF);
        } finally {
            values.recycle();
        }
    }

    /**
     * The colour that an attribute of the context's theme gives, 0 when it gives none.
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
