/*
 * Turns theme attributes into resource ids and ARGB colours, and builds control colours from a
 * theme colour by changing only its alpha byte. getThemeColor reads a theme's primary text colour,
 * and getTintColor and getSecondaryColor turn it into the active and inactive variants.
 */
package com.miritix.alainmoloto;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours for the player controls, read from the app theme and the toolbar's theme.
 */
public class ThemeUtils {

    /**
     * The resource an attribute of the context's theme points at, or 0 when the theme has none.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is set when the attribute
        // ends at a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The foreground colour of the given theme: the colour its text and icons are drawn in.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId,
                new int[]{android.R.attr.textColorPrimary});
        // White is the default when the theme defines no textColorPrimary.
        int color = a.getColor(0, 0xffffffff);
        // The colour is read before recycle hands the array back to the framework.
        a.recycle();
        return color;
    }

    /**
     * The colour of an active control drawn in the theme colour: the same colour, fully opaque.
     */
    public static int getTintColor(int themeColor) {
        return themeColor | 0xff000000;
    }

    /**
     * The colour of an inactive control: the theme colour at half its opacity, or the fallback
     * when the theme gives no colour.
     */
    public static int getSecondaryColor(int themeColor, int fallback) {
        if (0 == themeColor) {
            return fallback;
        }
        // Example: 0xff336699 keeps its RGB 0x336699 and gets alpha 0x80, giving 0x80336699.
        return (themeColor & 0x00ffffff) | 0x80000000;
    }

    /**
     * A colour attribute of the context's theme, or 0 when the theme has none.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // An attribute that resolves to a resource is looked up through the resources. An
            // inline colour value arrives in data instead.
            return value.resourceId != 0
                    ? context.getResources().getColor(value.resourceId) : value.data;
        }
        return 0;
    }
}
