/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that LOAD and EXPAND replace and EXPAND and
 * SAVE read. Each request moves the status through setStatus, which also commits it to private
 * preferences for readStatus and the is* helpers. Each request ends with a local broadcast:
 * loaded, not loaded, expanded, saved or error. CANCEL is handled in onStartCommand on the main
 * thread, where it marks the current loader and expander cancelled and stops the service;
 * onHandleIntent checks those marks after the work returns. EXPAND only works after a successful
 * LOAD or setLoadedPlaylist in the same process.
 */
package teldedor.radiovietnam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static teldedor.radiovietnam.PlaylistStatus.*;

/**
 * IntentService that loads, expands and saves one shared playlist, handling one intent at a time
 * on its worker thread. Each status change is also written to private preferences, so other
 * components can read it through readStatus without binding.
 */
public class Podcast6574_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. A cancel set on one thread must be seen by the
     * other.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created by EXPAND and kept after it ends, so a later LOAD on the same instance still checks
     * whether this expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. onDestroy compares it with SAVING, and the error
     * and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Only assigned in onCreate, which runs before any intent is handled, so it is never null
     * while a request is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This is static so the playlist outlives the service instance, which stops once its queue is
     * empty. LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Podcast6574_PlaylistManager() {
        super("Podcast6574_PlaylistManager");
        // Only the field is set here, not the preference, so readStatus still returns the value
        // the last instance committed until this one handles a request.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 accepts a saved playlist of any age. Without this extra, onHandleIntent falls
     * back to one day.
     */
    static Intent loadIntent(Context context, String filename) {

        // Naming this class makes the intent explicit, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast6574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	/*
	 * Returns null if there was an error, if loading was cancelled, or if the saved playlist is older than maxAgeMillisecs
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Leaves the status at the caller's LOADING when the loader reports cancelled or failed.
        // Otherwise it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
        this.playlistLoader = new Playlist.PlaylistLoader();

        long now, age;
        // Stays null on every path except a fresh load. The caller takes null to mean not loaded,
        // unless a cancel is also flagged.
        Playlist playlist = null;

        if (null != this.playlistLoader) {
            try {
                // The clock is read before load, so time spent loading does not add to the age.
                now = System.currentTimeMillis();
                // Any FileNotFoundException thrown from here on gives NOT_FOUND, and any other
                // IOException gives ERROR_LOADING.
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    // Nothing usable was loaded.
                } else {
                    // The loader's timestamp is subtracted from the clock read taken before the
                    // load.
                    age = now - this.playlistLoader.timestamp;

                    // Example: with a one-day limit of 86400000, a file modified 25 hours ago has
                    // an age of 90000000, so it is STALE and null is returned. A negative age is
                    // also STALE unless maxAgeMillisecs is 0 or less.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before the caller stores it in
                        // loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // The caller then sends PLAYLIST_NOT_LOADED with status NOT_FOUND, unless a cancel
                // was flagged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever written. valueOf throws if the stored text is not the
     * name of a PlaylistStatus constant, so renaming a constant breaks old stored values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // This is the answer when the preferences are missing or hold no status.
        PlaylistStatus status = UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                // The default here is never used, because contains was checked first.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE uses, without going through LOAD and
     * without a broadcast.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast6574_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
        // with no playlist id.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from LOAD with one wrapping the playlist to save, so a
            // CANCEL that arrives during the save marks this loader.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (null == this.playlistLoader) return;

            try {
                this.playlistLoader.save(this, filename);
                // SAVED is written before the broadcast, so receivers that call readStatus see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * broadcastError reads this field, so the status must be set before any error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference, so the two differ only while
        // writeStatusPreference runs.
        this.status = status;

        // Store the status in a preference value so an Activity can quickly
        // check the state without having to bind to the PlaylistManager
        this.writeStatusPreference(PREF_KEY_STATUS, status);
    }

    /**
     * The saved broadcast carries the filename only, with no status or playlist id.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPreference(String key, PlaylistStatus status) {
        // The status is stored under the same private preferences name that readStatus reads.
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (null != editor) {
                // The constant name is stored, which readStatus turns back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlist id is left out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra is always present. It is CANCELLED_*, ERROR_* or SAVING... only by what
        // the caller set just before.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a LOAD, an EXPAND or setLoadedPlaylist has stored a playlist in this
     * process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Each of these helpers reads the preference afresh, so they reflect whatever status the
     * service last committed, even after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well.
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set in onCreate so it exists before any onHandleIntent call.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any long-running tasks that may be running
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading and expanding are cancelled here.
        if (this.status != PlaylistStatus.SAVING) {    // Never cancel a SAVING operation
            // The loader is marked through its state field, and only while it is running or
            // pending.
            if (null != this.playlistLoader && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, including during SAVING.
        if (null != this.playlistExpander && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (null == intent) return;

        String filename;
        long maxAgeMillisecs;
        Playlist playlist;

        // Intents with any other action fall through all branches and change nothing.
        final String action = intent.getAction();

        // Worked path: a file saved two hours ago with the one-day default gives FRESH, stores the
        // playlist in loadedPlaylist and sends PLAYLIST_LOADED with its id.
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so readers see activity at once.
            this.setStatus(LOADING);

            // A missing extra is null and takes the error branch below.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist saved more than one day ago counts as stale.
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

            if (null == filename || "".equals(filename)) {
                this.setStatus(ERROR_LOADING);
                // A null filename is left out of the error broadcast, and an empty one is sent as
                // it is.
                this.broadcastError(filename, null);
            } else {
                playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation takes precedence: if the flag or either worker is cancelled,
                // CANCELLED_LOADING is reported even if a playlist was read.
                if (true == this.cancelled
                        || ((null != this.playlistLoader && this.playlistLoader.isCancelled()))
                        || ((null != this.playlistExpander && this.playlistExpander.isCancelled()))) {
                    // In this branch loadedPlaylist keeps its earlier value, even when this load
                    // read a playlist.
                    this.setStatus(CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (null == playlist) {
                    // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It is still LOADING when the loader failed without throwing
                    // and was not cancelled.
                    final Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                    this.broadcastManager.sendBroadcast(playlistNotLoaded);
                } else {
                    if (null != playlist) {
                        final Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save the playlist in our static field
                        loadedPlaylist = playlist;

                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(playlistLoaded);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Builds a new playlist from loadedPlaylist plus tracks taken from four string-array
            // resources.
            this.setStatus(EXPANDING);
            playlist = null;
            // A snapshot is taken, so this request works on one playlist even if setLoadedPlaylist
            // replaces the field meanwhile.
            Playlist originalPlaylist = loadedPlaylist;

            if (null != originalPlaylist) {
                // The id is kept apart so the error broadcasts below can name the original
                // playlist.
                final String originalPlaylistId = originalPlaylist.id;
                Resources res;

                // All four resource ids must be supplied. A missing extra becomes 0, and
                // getStringArray throws for an id it cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expansion. A null filename does not,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this request started is caught here, before any
                // resources are read.
                if (this.cancelled) {
                    this.setStatus(CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylist.id);
                } else if (null == originalPlaylist || null == (res = this.getResources())) {
                    // no-op, will be caught by the if block below
                } else {
                    // The expander starts from the original's id and title, so the expanded
                    // playlist keeps that id.
                    this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                    if (null != this.playlistExpander) {
                        // The four arrays are handed to addTracks in the order files, titles,
                        // descriptions and track types.
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the original's id, name, details, options,
                        // extras and properties; only tracks are added.
                        this.playlistExpander.description = originalPlaylist.description;
                        this.playlistExpander.link = originalPlaylist.link;
                        this.playlistExpander.author = originalPlaylist.author;
                        this.playlistExpander.imageUrl = originalPlaylist.imageUrl;
                        playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel that arrived during addTracks is reported here, and the expanded
                // playlist is thrown away.
                if ((null != this.playlistExpander && this.playlistExpander.isCancelled())) {
                    this.setStatus(CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                } else if (null == playlist) {
                    // This is reached when the resources were unavailable or build gave null.
                    this.setStatus(ERROR_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                } else {
                    this.setStatus(EXPANDED);

                    // AudioService gets the original playlist, before loadedPlaylist is replaced
                    // by the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    // The expanded broadcast carries only the playlist id.
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (null != playlist) {
                        // Save the playlist in our static field
                        loadedPlaylist = playlist;

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs at once on this thread, so the status moves from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        // filename can be null here, when saveAfter was requested without a
                        // filename extra.
                        this.savePlaylist(playlist, filename);
                    }
                }
            } else {
                // Expanding needs a playlist from an earlier LOAD.
                this.setStatus(ERROR_EXPANDING);
                // Neither filename nor playlist id is known here, so the broadcast carries only
                // the status.
                this.broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is written before savePlaylist checks its inputs, and savePlaylist writes it
            // again when they are valid.
            this.setStatus(SAVING);
            // A missing extra is null, so savePlaylist reports ERROR_SAVING.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever LOAD or EXPAND last stored; a null playlist gives ERROR_SAVING.
            this.savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so CANCEL can
        // reach a task that is still running. stopSelf without a start id stops the service, so
        // queued intents that have not started are dropped.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set first, so even a request whose loader or expander does not exist yet sees
                // the cancel when it checks the flag.
                this.cancelled = true;

                if (null != this.playlistLoader) {
                    // This marks whichever loader was made last. It may belong to a finished
                    // request, in which case the next LOAD replaces it.
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != this.playlistExpander) {
                    this.playlistExpander.cancel();
                }

                // The service does not stop until onHandleIntent returns, so the running request
                // still finishes and sends its broadcast.
                this.stopSelf();
            }
        }

        // CANCEL is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions start with this prefix.
     */
    static final String ACTION_PREFIX = "teldedor.radiovietnam.Podcast6574.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";  // Expand an existing playlist
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a different prefix from actions, so senders must take the keys from these
     * constants rather than build them.
     */
    private static final String EXTRA_PREFIX = "teldedor.radiovietnam.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * The private preferences file that holds the status, shared by writeStatusPreference and
     * readStatus.
     */
    private static final String PREFS_NAME = "teldedor.radiovietnam.Podcast6574.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
}
