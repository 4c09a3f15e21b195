/*
 * Turns screen lifecycle calls and named events into info lines in the Android log, one line per
 * call, each starting with a word that names the kind of call.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: each event is written to
 * the log (tag "Analytics") and goes nowhere else.
 */
final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        // String concatenation turns null parts into "null", so an event with a missing label is
        // still logged.
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    static void logEvent(String category, String action, String detail) {
        Log.i(TAG, "log " + category + " / " + action + " / " + detail);
    }

    static void onActivityCreate(Activity activity) {
        // Only the simple class name is logged, so two screens with the same simple name in
        // different packages give the same line.
        Log.i(TAG, "create " + activity.getClass().getSimpleName());
    }

    static void onActivityStart(Activity activity, String title) {
        Log.i(TAG, "start " + activity.getClass().getSimpleName() + " / " + title);
    }

    static void onActivityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
