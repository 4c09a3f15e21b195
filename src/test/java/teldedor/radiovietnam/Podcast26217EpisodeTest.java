/*
 * Runs the episode screen contract on family 26217 and adds two checks. In one, the play mode
 * preference turns play into a download. In the other, the foreground notification still leads to
 * a working screen after the manager's playlist has been cleared.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import org.junit.Test;

/** Family 26217's episode screen under the episode screen contract. */
public class Podcast26217EpisodeTest extends EpisodeScreenContract {
    @Override
    protected Class<? extends Activity> listClass() {
        return Podcast26217.class;
    }

    @Override
    protected Class<? extends Activity> episodeClass() {
        return Podcast26217_Episode.class;
    }

    @Override
    protected Class<? extends Service> managerClass() {
        return Podcast26217_PlaylistManager.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Podcast26217_activity_title;
    }

    /** In download mode play downloads the episode, then the list's play intent plays the stored file. */
    @Test
    public void playInDownloadModeQueuesTheDownloadInsteadOfPlaying() throws Exception {
        // commit() writes the preference before the episode screen opens. DEFAULT_PLAY_MODE is the
        // same key PodcastPreferences reads.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = openEpisode(BONUS);
        click(episode, R.id.play);
        // storedFile() is a real file only after the cache holds an item for the BONUS uri and the
        // download has finished.
        assertTrue(storedFile(uri(BONUS)).isFile());
        assertFalse(player.isPlaying());
    }

    /** With no playlist left in the manager, the notification's screen shows the service's list. */
    @Test
    public void notificationWithoutTheManagersListShowsTheServicesTrack() throws Exception {
        // Pressing play on the list starts the service's track, which gives the player a
        // foreground notification.
        click(openList(), R.id.play);
        // The cast makes null the one argument to setCurrentPlaylist, rather than a null varargs
        // array.
        staticMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
        // The notification's contentIntent is a PendingIntent. Its saved intent is the screen the
        // notification would open.
        Intent back = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        // open() builds whichever activity that intent names.
        Activity episode = open(back);
        assertEquals(rowTitles()[EPISODE], text(episode, R.id.title_text));
        assertTrue(shown(episode, R.id.pause));
    }
}
