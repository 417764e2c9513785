/*
 * Static helpers for theme lookups. Some resolve attributes through a Context's theme; others
 * build a derived theme with a style applied and read text colours from it, with fallbacks.
 */
package com.brabevik.jhopechickenbecky;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
final class ThemeUtils
{
    private ThemeUtils() {}

    /** The resource id that a theme attribute points at, or 0. */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference attribute is not followed, so data holds the
        // referenced resource id itself. The result is 0 when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * References are followed to the final value; if the attribute is missing, data keeps the
     * TypedValue's initial 0, which is a transparent colour.
     */
    static int getAttrColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The context's theme with a style laid over it. */
    static Resources.Theme getStyledTheme(Context context, int styleId)
    {
        // The copy is a new theme, so applyStyle with force true overrides its attributes while
        // the context's own theme stays unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme)
    {
        // A fixed colour is used when the theme defines no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int defaultColor)
    {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor)
    {
        // The TypedArray must be recycled, and the finally returns it even if getColor throws.
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
