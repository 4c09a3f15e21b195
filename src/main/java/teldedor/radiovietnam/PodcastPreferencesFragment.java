/*
 * Shows the preferences from podcast_prefs and keeps each list preference's summary equal to its
 * chosen entry. The change listener is registered on the default shared preferences in onResume
 * and removed in onPause, so summaries update live only while the fragment is resumed.
 */
package teldedor.radiovietnam;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(R.xml.podcast_prefs);

        PreferenceHelper.setUp(this);

        // onResume dereferences this field, so the XML must define a ListPreference under this
        // key.
        this.playModePreference = (ListPreference) this.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (null != prefs) prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the play-mode summary on each resume, because changes made while the fragment
        // was paused were not heard. getEntry is null if the stored value matches no entry.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (null != prefs) prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = this.findPreference(key);
        // Keys of non-list preferences are ignored, and so are keys missing from this screen,
        // since findPreference then gives null.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    private ListPreference playModePreference;
}
