/*
 * Runs the episode screen contract on family _1606938725_8c8c47c466, giving only the four hooks
 * that name its classes and title string.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.app.Service;

/** Family _1606938725_8c8c47c466's episode screen under the episode screen contract. */
public class Podcast_1606938725_8c8c47c466EpisodeTest extends EpisodeScreenContract {
    @Override
    protected Class<? extends Activity> listClass() {
        return Podcast_1606938725_8c8c47c466.class;
    }

    @Override
    protected Class<? extends Activity> episodeClass() {
        return Podcast_1606938725_8c8c47c466_Episode.class;
    }

    @Override
    protected Class<? extends Service> managerClass() {
        return Podcast_1606938725_8c8c47c466_PlaylistManager.class;
    }

    /**
     * openList() finds the family's main screen entry by this string, so it must equal the entry's
     * text.
     */
    @Override
    protected int titleRes() {
        return R.string.Podcast_1606938725_8c8c47c466_activity_title;
    }
}
