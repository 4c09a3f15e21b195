/*
 * Reads values from the current theme and from the package manager on every call; nothing is
 * cached. Screens are identified by their position in the manifest's activity list, and a position
 * outside that list falls back to the app's label.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/**
 * The app's name, colours and screens as the screens ask for them.
 */
final class AppUtils {
    private AppUtils() {
    }

    /** The theme's primary colour. */
    static int getThemeColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        // Returns -1 when the theme has no colorPrimary.
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** The app's name, as the launcher shows it. */
    static String getAppName(Context context, int themeColor) {
        // The themeColor argument takes no part in the result; only the application label is
        // loaded.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The position of a screen among the activities the manifest declares, or -1. */
    static int getThemeId(Context context, String className) {
        ActivityInfo[] activities = getActivities(context);
        // Compares fully qualified class names as the package manager reports them, and the first
        // match wins.
        for (int i = 0; i < activities.length; i++) {
            if (activities[i].name.equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen at that position, or the app's name when there is none. */
    static String getThemeName(Context context, int themeId) {
        ActivityInfo[] activities = getActivities(context);
        // This check also catches the -1 that getThemeId returns for an unknown class, so that
        // value yields the app's name.
        if (themeId < 0 || themeId >= activities.length) {
            return getAppName(context, -1);
        }
        return activities[themeId].loadLabel(context.getPackageManager()).toString();
    }

    private static ActivityInfo[] getActivities(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // Callers loop over the result, so a missing list becomes an empty array instead of
            // null.
            return activities != null ? activities : new ActivityInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }
}
