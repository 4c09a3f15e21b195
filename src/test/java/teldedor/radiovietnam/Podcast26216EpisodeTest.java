/*
 * Runs the whole inherited episode screen contract against family 26216, supplying only the four
 * hooks that name its list, episode and manager classes and its title.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.app.Service;

/** Family 26216's episode screen under the episode screen contract. */
public class Podcast26216EpisodeTest extends EpisodeScreenContract {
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

    /**
     * openList() walks the main screen's entries until one equals this string, so it must match
     * that entry's text exactly.
     */
    @Override
    protected int titleRes() {
        return R.string.Podcast26216_activity_title;
    }
}
