/*
 * Runs the list screen contract on family 6562 with just the four naming hooks.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.app.Service;

/** Family 6562's list screen under the list screen contract. */
public class Podcast6562Test extends ListScreenContract {
    /**
     * Every other hook keeps its default, since the defaults are written from family 6562's code.
     */
    @Override
    protected Class<? extends Activity> listClass() {
        return Podcast6562.class;
    }

    @Override
    protected Class<? extends Activity> episodeClass() {
        return Podcast6562_Episode.class;
    }

    @Override
    protected Class<? extends Service> managerClass() {
        return Podcast6562_PlaylistManager.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Podcast6562_activity_title;
    }
}
