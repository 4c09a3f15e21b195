package teldedor.radiovietnam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a playlist.
 */
public class AudioService extends Service {

    /** The player's state. The names travel as the STATE extra and are read back with valueOf. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Playlists the managers have read from their files, by id, so that a play request for a
     * playlist the service does not hold can find it. Filled and emptied on the managers' worker
     * threads.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

    /** A manager has read a fresh saved playlist: it is kept by its id. */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /** A manager has expanded this playlist into a new one with the same id: the old one is dropped. */
    static void onPlaylistExpanded(Playlist originalPlaylist) {
        if (originalPlaylist != null && originalPlaylist.id != null) {
            loadedPlaylists.remove(originalPlaylist.id);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
