/*
 * Runs the episode screen contract on family 6569, giving only the four hooks that name its
 * classes and title.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.app.Service;

/** Family 6569's episode screen under the episode screen contract. */
public class Podcast6569EpisodeTest extends EpisodeScreenContract {
    @Override
    protected Class<? extends Activity> listClass() {
        return Podcast6569.class;
    }

    @Override
    protected Class<? extends Activity> episodeClass() {
        return Podcast6569_Episode.class;
    }

    @Override
    protected Class<? extends Service> managerClass() {
        return Podcast6569_PlaylistManager.class;
    }

    /**
     * openList() finds the family's main screen entry by this string, so it must equal the entry's
     * text.
     */
    @Override
    protected int titleRes() {
        return R.string.Podcast6569_activity_title;
    }
}
