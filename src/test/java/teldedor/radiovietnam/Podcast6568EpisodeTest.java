/*
 * Runs the episode screen contract on family 6568, giving only the four hooks that name its
 * classes and title.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.app.Service;

/** Family 6568's episode screen under the episode screen contract. */
public class Podcast6568EpisodeTest extends EpisodeScreenContract {
    @Override
    protected Class<? extends Activity> listClass() {
        return Podcast6568.class;
    }

    @Override
    protected Class<? extends Activity> episodeClass() {
        return Podcast6568_Episode.class;
    }

    @Override
    protected Class<? extends Service> managerClass() {
        return Podcast6568_PlaylistManager.class;
    }

    /**
     * openList() finds the family's main screen entry by this string, so it must equal the entry's
     * text.
     */
    @Override
    protected int titleRes() {
        return R.string.Podcast6568_activity_title;
    }
}
