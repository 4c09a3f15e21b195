/*
 * Runs the list screen contract on family 26217, whose only difference from the defaults is the
 * names of its sound flags.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.app.Service;

/** Family 26217's list screen under the list screen contract. */
public class Podcast26217Test extends ListScreenContract {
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

    /**
     * These are the declared boolean field names on the list class that enable() sets. They must
     * match exactly, because getDeclaredField looks them up by name.
     */
    @Override
    protected String[] soundFlags() {
        return new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"};
    }
}
