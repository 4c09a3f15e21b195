/*
 * Hosts the podcast settings screen. onCreate inflates the layout, puts a
 * PodcastPreferencesFragment into the podcast_pref_content container, and sets the toolbar up as
 * an action bar with an up button that finishes the activity. Lifecycle hooks report creation,
 * start and stop to Analytics and stop to AdLoader. The static getDefaultPlayMode reads the
 * DEFAULT_PLAY_MODE preference that the fragment edits.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Returns STREAM when there is no saved choice. The stored string must be a PlayMode constant
     * name, because valueOf throws IllegalArgumentException for any other value.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (null != prefs) {
            playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.onActivityCreate(this);

        this.setContentView(R.layout.podcast_preferences_layout);

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace swaps out any fragment already in the container, such as one restored along with
        // the activity, so only one settings fragment is shown.
        ft.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // If the layout has no toolbar view, the theme's own action bar is used, and that one may
        // be null, which the check below handles.
        if (null != this.toolbar) this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (null != actionBar) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes this screen instead of navigating to a declared parent, and the item is still
        // passed to super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Do nothing just yet in here unless something needs doing.
        // Leave the Fragment's onResume to muck about with its own bits and pieces
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.onActivityStart(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();

        // AdLoader is told about the stop as well, though this screen loads no ads itself.
        AdLoader.onActivityStop(this);

        Analytics.onActivityStop(this);
    }

    protected Toolbar toolbar;
}
