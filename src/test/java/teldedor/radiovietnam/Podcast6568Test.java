/*
 * Runs the list screen contract on family 6568, which differs from the defaults only in its sound
 * flag names.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.app.Service;

/** Family 6568's list screen under the list screen contract. */
public class Podcast6568Test extends ListScreenContract {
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

    @Override
    protected int titleRes() {
        return R.string.Podcast6568_activity_title;
    }

    /**
     * These are field names on the list class that enable() sets to true through reflection. A
     * misspelled name fails with NoSuchFieldException.
     */
    @Override
    protected String[] soundFlags() {
        return new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"};
    }
}
