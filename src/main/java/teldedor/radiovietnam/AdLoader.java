/*
 * Gives the screens one set of static ad calls. The banner call clears and hides its layout, and
 * the interstitial call runs the wrapped task on the caller's thread before it returns.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it shows no ad, and never holds
 * back what it wraps (an activity launch behind an interstitial goes ahead at once).
 */
final class AdLoader {
    private AdLoader() {
    }

    /** Leaves the ad area empty and out of the way. */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
        // A screen without an ad area passes null, and then nothing is done.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Runs the task at once: there is no interstitial to show first. */
    static void showInterstitialThen(Activity activity, Runnable task) {
        // A null task is skipped, so callers need not check for it.
        if (task != null) {
            task.run();
        }
    }

    /** Forgets any interstitial shown before; there is none. */
    static void reset() {
    }

    static void onActivityStop(Activity activity) {
    }
}
