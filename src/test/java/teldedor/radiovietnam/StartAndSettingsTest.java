/*
 * Checks the app's entry and its settings screen. The manifest must resolve exactly one launcher
 * activity, the first class in activity_000_classes, and that activity's toolbar must show the app
 * name. The play mode preference must start at STREAM, show its label as summary, store DOWNLOAD
 * when set and read back through getDefaultPlayMode. The home item must finish the settings
 * screen.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Runs without the stub host or harness. Each test builds its screens straight from the
 * application.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {

    @Test
    public void launcherOpensTheMainScreenWithItsTitle() throws Exception {
        // Restricting the query to the app's own package keeps other launcher activities out of
        // the count.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        // The first entry of the activity_000_classes array must name the launcher activity.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)[0], name);

        // The class is loaded from the resolved name, so the check covers what the manifest
        // declares.
        Activity main = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle().toString());
    }

    @Test
    public void settingsShowStoreAndReadBackThePlayMode() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences screen = controller.get();
        // Robolectric starts each test with empty preferences, so this is the value used when
        // nothing is stored.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // The fragment is found by its container id in the settings layout.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the label of the current value, here the stream label.
        assertEquals(screen.getString(R.string.play_mode_stream), playMode.getSummary().toString());

        // The preference stores the enum's name, which getDefaultPlayMode maps back to PlayMode.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals(screen.getString(R.string.play_mode_download), playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // A RoboMenuItem with the home id stands for the toolbar's up arrow.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
