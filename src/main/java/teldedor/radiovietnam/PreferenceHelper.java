/*
 * Fills in the app's settings defaults when the settings screen is created.
 */
package teldedor.radiovietnam;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Sets up the settings screen.
 */
final class PreferenceHelper {
    private PreferenceHelper() {
    }

    /**
     * Writes the settings' default values into the shared preferences, so that readers such as
     * PodcastPreferences.getDefaultPlayMode see them before anything is changed.
     */
    static void setUp(PreferenceFragmentCompat fragment) {
        // With readAgain false, defaults are applied only once, and values that are already stored
        // are never overwritten.
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
