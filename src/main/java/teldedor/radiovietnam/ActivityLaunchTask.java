/*
 * Holds an activity and an intent so that the launch can be handed on as a Runnable and run later,
 * for example by AdLoader.showInterstitialThen.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen when run, for example after an interstitial ad.
 */
final class ActivityLaunchTask implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityLaunchTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /** Starts the intent's activity from the given one. */
    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
