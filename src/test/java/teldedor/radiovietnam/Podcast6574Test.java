/*
 * Runs the list screen contract on family 6574. It overrides the playlist accessor and gives the
 * family's own names for its sound and share flags.
 */
package teldedor.radiovietnam;

import android.app.Activity;
import android.app.Service;

/** Family 6574's list screen under the list screen contract. */
public class Podcast6574Test extends ListScreenContract {
    @Override
    protected Class<? extends Activity> listClass() {
        return Podcast6574.class;
    }

    @Override
    protected Class<? extends Activity> episodeClass() {
        return Podcast6574_Episode.class;
    }

    @Override
    protected Class<? extends Service> managerClass() {
        return Podcast6574_PlaylistManager.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Podcast6574_activity_title;
    }

    /**
     * Calls getLoadedPlaylist directly instead of the default's reflective getCurrentPlaylist, so
     * uri() and folder changes reach the right object.
     */
    @Override
    protected Playlist managerPlaylist() {
        return Podcast6574_PlaylistManager.getLoadedPlaylist();
    }

    /**
     * These are boolean fields declared on the list class, looked up by exact name when enable()
     * sets them.
     */
    @Override
    protected String[] soundFlags() {
        return new String[] {"canSetRingtone", "canSetNotification", "canSetAlarm"};
    }

    /**
     * This is the one flag that guards sharing on this family's list. enable() sets it by field
     * name.
     */
    @Override
    protected String shareFlag() {
        return "canShare";
    }
}
