/*
 * Small helpers that resolve attributes against a Context's current theme, wrap a context in a
 * different theme, and read the primary text colour.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id or colour an attribute of the theme holds, or 0 when the theme lacks it. */
    static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resolveAttribute follows references, so resourceId is set when the attribute ends at a
        // resource. An inline value, such as a literal colour, has resourceId 0 and is held in
        // data.
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, for example white in a dark toolbar theme. */
    static int getTextColorPrimary(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Falls back to opaque black when the theme has no textColorPrimary. recycle returns the
        // array to a shared pool, so it has to come after the read.
        int color = values.getColor(0, 0xff000000);
        values.recycle();
        return color;
    }
}
