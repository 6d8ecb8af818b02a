/*
 * Static helpers resolve theme attributes through a context's theme, following references, and
 * return either a colour int or a resource id. The toolbar icon colours are read from a context
 * that getThemedContext has wrapped in the toolbar theme.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme, and the colours of the toolbar theme that
 * the playback controls take.
 */
public class ThemeUtils {

    /** The colour a theme attribute holds or points to. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour given as a resource is loaded through ContextCompat, which for a colour state
        // list gives its default colour. A literal colour sits directly in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /** The resource a theme attribute points to, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute. Even when it is
        // found, resourceId is 0 for a literal value, so 0 can mean either case.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of active icons and text on a themed toolbar. */
    public static int getIconColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of inactive icons on a themed toolbar, or the active colour when it sets none. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        // Checked first so that a theme without textColorSecondary falls back to the active colour
        // rather than reading an unresolved value.
        if (!themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return activeColor;
        }
        return getAttrColor(themed, android.R.attr.textColorSecondary);
    }
}
