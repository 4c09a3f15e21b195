/*
 * Runs the list screen contract on family 26216 and adds two checks of its own. One check is the
 * message shown when an asset's metadata cannot be read. The other is the cache protection that a
 * downloaded file gets again each time the list comes back to the front.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.os.Environment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Family 26216's list screen under the list screen contract. */
public class Podcast26216Test extends ListScreenContract {
    @Override
    protected Class<? extends Activity> listClass() {
        return Podcast26216.class;
    }

    @Override
    protected Class<? extends Activity> episodeClass() {
        return Podcast26216_Episode.class;
    }

    @Override
    protected Class<? extends Service> managerClass() {
        return Podcast26216_PlaylistManager.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Podcast26216_activity_title;
    }

    /** An asset that cannot be opened is named by its title in the message. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedNamesTheTrack() throws Exception {
        Activity list = openList();
        // A folder the assets don't contain makes opening the ASSET row's file fail. The change
        // goes onto the manager's own playlist object, which managerPlaylist() reaches through
        // reflection.
        managerPlaylist().folder = "missing";
        pick(list, ASSET, TRACK_INFO);
        // The expected text fills the format string with the ASSET row's title, "Introduction" by
        // default.
        assertEquals(harness.app.getString(R.string.unable_to_get_track_metadata, rowTitles()[ASSET]),
                ShadowToast.getTextOfLatestToast());
    }

    /** Back on the list, a downloaded episode's file is kept while storage is there, and let go when it is not. */
    @Test
    public void downloadedEpisodeIsKeptOnlyWhileStorageIsThere() throws Exception {
        // The list checks the stored files in an AsyncTask: run it at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built directly rather than through openList(), so the test keeps the controller and can
        // drive the lifecycle by hand.
        ActivityController<Podcast26216> list = Robolectric.buildActivity(Podcast26216.class).setup();
        settle(list.get());
        pick(list.get(), BONUS, DOWNLOAD);
        // Taking the list to the background and back is what makes it check the stored files
        // again.
        list.pause().stop().restart().start().resume();
        settle(list.get());
        assertTrue(cache.getCacheItem(uri(BONUS)).isProtected);
        // With storage unmounted, the next return to the list has to drop the protection it set
        // before.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        list.pause().stop().restart().start().resume();
        settle(list.get());
        assertFalse(cache.getCacheItem(uri(BONUS)).isProtected);
    }
}
