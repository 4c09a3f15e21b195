/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts named with the shared action prefix. Every
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * is* queries can read progress from any ContextWrapper without a service instance. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE then work on, so a LOAD or
 * setCurrentPlaylist call must come first. Cancellation arrives through onStartCommand on the main
 * thread, which flags and stops the running loader or expander before the queued CANCEL intent
 * reaches the worker.
 */
package teldedor.radiovietnam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast6568_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by the static accessors; written by LOAD, EXPAND
     * and setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces these helpers while onStartCommand and
     * onDestroy, on the main thread, read them to cancel.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and the
     * error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on CANCEL and never cleared, so later LOAD or EXPAND requests handled by the same
     * instance take their cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast method depends on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast6568_PlaylistManager() {
        super("Podcast6568_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a stored copy is accepted
     * whatever its age. The action string equals getActionPrefix() plus "action.LOAD", which
     * onHandleIntent matches.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("teldedor.radiovietnam.Podcast6568.PlaylistManager.action.LOAD", null, context, Podcast6568_PlaylistManager.class);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the stored playlist through a fresh loader kept in storage so a cancel can reach it,
     * and returns null on cancel, loader failure, staleness or I/O error, setting the status for
     * the stale, missing and unreadable cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage == null) {
            return playlist;
        }
        try {
            // The clock is read before loading so the time the load takes is not added to the
            // measured age.
            long timeNow = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.isCancelled() || storage.hasFailed()) {
                return playlist;
            }
            // The age limit applies only when maxAgeMillis is positive: with a one-day limit of
            // 86,400,000 ms, a file stamped 25 hours earlier has age 90,000,000 and is reported
            // STALE; a timestamp ahead of the clock gives a negative age and is also STALE.
            long ageMillis = timeNow - storage.timestamp;
            if (maxAgeMillis > 0) {
                if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent publishes the playlist in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot. valueOf
        // throws if the stored text is not a PlaylistStatus constant name.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // Returns UNKNOWN when no status has been stored yet.
        return status;
    }

    public static String getActionPrefix() {
        return "teldedor.radiovietnam.Podcast6568.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
     * storage; otherwise storage holds a loader wrapping the playlist while it writes, and the
     * outcome is broadcast as PLAYLIST_SAVED or as an error carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlistToSave);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is persisted on every change, not only at the end, so callers of readStatus see
     * intermediate states such as LOADING, EXPANDING and SAVING.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so the value is stored before the next step runs; the file
     * name matches the one readStatus opens.
     */
    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Call only after setStatus, because the STATUS extra carries the current status name;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step the worker recorded,
     * even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
       PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //cancel unfinished tasks; an ongoing save is not interrupted
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME");
                // Without the extra the limit defaults to one day; createLoadIntent always
                // supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked after loading returns, so a cancel during the load
                // replaces any result, even a loaded playlist, with CANCELLED_LOADING.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load leaves the
                        // previous playlist in place.
                        currentPlaylist = playlist;
                        loadIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
                        loadIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING; a loader that failed without throwing leaves LOADING.
                    loadIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS", status.name());
                    loadIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist that an earlier LOAD, EXPAND or
                // setCurrentPlaylist left in the shared field.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // Each of these four extras names a string-array resource; the arrays are passed
                // together, in this order, to addTracks.
                int filesResId = intent.getIntExtra("teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // The flag is read only for a filename that is not empty; a null filename still
                // reads it, and savePlaylist then rejects the null with ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before building so onStartCommand or
                        // onDestroy can cancel it mid-build.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] track_types = res.getStringArray(trackTypesResId);
                            // Metadata other than id and title is copied from the source playlist
                            // onto the expander before tracks are added.
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.author = playlistToExpand.author;
                            expander.link = playlistToExpand.link;
                            playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // A cancel during addTracks or build wins over a built playlist, which is then
                // discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The built playlist replaces the shared one, so a following SAVE writes
                        // the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so listeners hear of the expansion
                    // before the save result.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist is read at this moment; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent still goes to super after stopSelf, which queues it; its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
