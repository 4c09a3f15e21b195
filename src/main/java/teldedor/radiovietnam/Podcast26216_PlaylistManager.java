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

/**
 * Intents are handled one at a time on a single worker thread. The status is also written to
 * shared preferences so the static queries can read it without an instance.
 */
public class Podcast26216_PlaylistManager extends IntentService {
	/**loads, expands and saves playlists using separate non-UI thread and broadcasts Intents to any interested Activities*/
	
	private static final String PREFIX = "teldedor.radiovietnam.Podcast26216.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
	 * use these constants rather than building keys from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "teldedor.radiovietnam.PlaylistManager.";
	
	static final String ACTION_M3U_PLAYLIST_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_M3U_PLAYLIST_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_M3U_PLAYLIST_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_M3U_PLAYLIST_CANCEL_OPERATION = PREFIX + "action.CANCEL";
	
	static final String BROADCAST_NEW_M3U_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NEW_M3U_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_NEW_M3U_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_NEW_M3U_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_LOAD_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_LOAD_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_EXPANSION_FILES_RES_IDS = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_EXPANSION_TITLES_RES_IDS = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_EXPANSION_DESCRIPTIONS_RES_IDS =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_EXPANSION_TRACK_TYPES_RES_IDS =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to long.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day in milliseconds
		
	/**
	 * Static so the playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Held in a field so cancellation from the main thread can reach the running loader or saver.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander; 
    /**
     * Set only by a cancel intent and never cleared, so it stays true for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    
    static Intent createLoadIntent(final Context context, final String filename) {
    	/** Create an intent for loading an m3u playlist file.
    	 *  @param context the context
    	 *  @param filename the filename of the playlist
    	 *  @return the intent */
    	final Intent intent = new Intent(ACTION_M3U_PLAYLIST_LOAD, null, context,
    		Podcast26216_PlaylistManager.class);
    	intent.putExtra(EXTRA_LOAD_FILENAME, filename);
    	// a max age of 0 means the loaded playlist is never stale
    	intent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled or fails without
     * an exception, the status the caller set is kept and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	/** Try loading the playlist
    	 *  @param filename the filename
    	 *  @param maxAge the maximum acceptable age of the playlist
    	 *  @return returns the loaded playlist or null if it could not be loaded
    	 */
    	
    	loader = new Playlist.PlaylistLoader();
    	Playlist loadedPlaylist = null;
    	if(null != loader) {
	    	try {
				// get current time in milliseconds
				final long currentTime = System.currentTimeMillis();
				
				// try loading the playlist
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// calculate age of the playlist = approximate current time - date
					final long playlistAge = currentTime - loader.timestamp;
					// maxAge <= 0 accepts any age. Otherwise a future timestamp (negative age) is
					// stale. Example: maxAge 86,400,000 with an age of 90,000,000 (25 hours) gives
					// STALE and null.
					if(maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller sets currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return loadedPlaylist;
    }
    
    /**
     * Returns UNKNOWN if no status has been stored. saveStatus stores enum name() values, which
     * valueOf maps back.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	/** Get the status of the PlaylistManager.  This is remembered between instantiations
    	 *  in a shared preference.
    	 *  @param contextWrapper the context wrapper */
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences preferences =
    		contextWrapper.getSharedPreferences("teldedor.radiovietnam.Podcast26216.PlaylistManager", MODE_PRIVATE);
    	if(null != preferences) {
    		if(preferences.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(preferences.getString(
    				"STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    public static String getActionPrefix()
    {
    	return PREFIX;
    }
    
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
    	currentPlaylist = newCurrentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without an id. On success it sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	/** Save the playlist file, broadcast that it has been saved
    	 *  @param playlist the playlist
    	 *  @param filename the filename of the playlist  */
    	if(null == playlist || null == filename || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field, so a cancel or onDestroy during the write acts on this
	    	// saver.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if(null == loader) {
	    		return;
	    	}
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	}
    }
    
    /**
     * The in-memory field feeds the broadcasts; the preference feeds the static status queries.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	/** Set the status of the PlaylistManager.  This is remembered between instantiations
    	 *  in a shared preference.  Syntactic sugar for saveStatus.
    	 *  @param newStatus new status */
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
    	/** broadcast that the playlist with a given filename has been saved
    	 *  @param filename the filename */
    	final Intent intent = new Intent();
		intent.setAction(BROADCAST_NEW_M3U_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_LOAD_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String keyPlaylistStatus, final PlaylistStatus newStatus) {
    	/** set the status for a given preference key 
    	 *  @param keyPlaylistStatus the key
    	 *  @param newStatus the status */
    	final SharedPreferences preferences =
				getSharedPreferences("teldedor.radiovietnam.Podcast26216.PlaylistManager", MODE_PRIVATE);
			if(null != preferences) {
				final SharedPreferences.Editor editor = preferences.edit();
				if(null != editor) {
					editor.putString(keyPlaylistStatus, newStatus.name());
    				// commit writes synchronously, so the status is stored before the next step.
    				// It is called only from onHandleIntent on the worker thread.
    				editor.commit();
				}
			}
    }
    
    /**
     * Receivers tell the kind of failure from the status extra, so setStatus must run before this.
     */
    private void broadcastError(final String filename, final String id) {
    	/** broadcast an error
    	 * @param filename the filename
    	 * @param id the playlist id */
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if(null != filename) {
			intent.putExtra(EXTRA_LOAD_FILENAME, filename);
		}
		if(null != id) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	/** Get the current playlist from the the PlaylistManager class regardless of this instant
    	 *  of it.
    	 *  @return the current playlist */
    	return currentPlaylist;
    }
    
    /**
     * Nothing resets the stored status when the service stops, so a value such as LOADING stays
     * until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	/** Determine whether the PlaylistManager is presently expanding the current playlist.
    	 *  @param contextWrapper a ContextWrapper
    	 *  @return true if playlist is expanding
    	 */
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	/** Determine whether the PlaylistManager is either loading or expanding
    	 *  the current playlist.
    	 *  @param contextWrapper a ContextWrapper
    	 *  @return true if it is either loading or expanding
    	 */
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	/** Determine whether the PlaylistManager is either saving or expanding
    	 *  the current playlist.
    	 *  @param contextWrapper a ContextWrapper
    	 *  @return true if it is either saving or expanding
    	 */
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	public Podcast26216_PlaylistManager() {
		// Name of the worker thread.
		super("Podcast26216_PlaylistManager");
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before any intent is handled, because every broadcast goes through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left running so the file write can finish; only loading or saving
    	// loaders outside SAVING are cancelled.
    	if(status != PlaylistStatus.SAVING) {
	    	if(null != loader) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
    	}
    	if(null != expander) {
    		if(expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
    	/** parse the intent  and perform the operation of the intent.
    	 *  Switch between loading, expanding, saving and cancelling based on the intent.
    	 *  @param intent the intent */
    	if(null != intent) {
	    	final String action = intent.getAction();
	    	if(ACTION_M3U_PLAYLIST_LOAD.equals(action)) {
	    		// LOADING is stored before the filename is checked, so isLoadingOrExpanding
	    		// reports busy at once.
	    		setStatus(PlaylistStatus.LOADING);
	    		final String loadFileName = intent
	    			.getStringExtra(EXTRA_LOAD_FILENAME);
	    		// An absent extra means one day. createLoadIntent always passes 0, so playlists
	    		// loaded through it are never stale.
	    		final long maxAge = intent.getLongExtra(
	    			EXTRA_LOAD_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		if(null == loadFileName || "".equals(loadFileName)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(loadFileName, null);
	    		} else {
	    			final Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAge);
	    			// report a cancel if loading or expanding has been cancelled
	    			if(cancelled || (null != loader && loader.isCancelled())
	    					|| (null != this.expander && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(loadFileName, null);
	    			} else {
		    			if(null != loadedPlaylist) {
			    			if( null != loadedPlaylist) {
				    			
				    			final Intent broadcastIntent = new Intent();
					    		broadcastIntent.setAction(BROADCAST_NEW_M3U_PLAYLIST_LOADED);
					    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// Set the current playlist -- new loaded playlist
					    		currentPlaylist = loadedPlaylist;
					    		broadcastIntent.putExtra(
					    			EXTRA_LOAD_FILENAME, loadFileName);
					    		broadcastIntent.putExtra(
					    			EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					    		broadcastManager.sendBroadcast(broadcastIntent);
				    		}
			    		} else {
				    		final Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_NEW_M3U_PLAYLIST_NOT_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Here the status is STALE, or LOADING when the loader was cancelled
				    		// or failed without an exception.
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
				    		broadcastIntent.putExtra(EXTRA_LOAD_FILENAME, loadFileName);
				    		broadcastManager.sendBroadcast(broadcastIntent);
			    		}
		    		}
	    		}
	    	} else if(ACTION_M3U_PLAYLIST_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		final Playlist playlist = Podcast26216_PlaylistManager.currentPlaylist;
	    		if(null != playlist) {
		    		final String id = playlist.id;
		    		Playlist expandedPlaylist = null;
		    		// An absent extra gives 0, which getStringArray rejects with
		    		// Resources.NotFoundException.
		    		final int filesResId = intent.getIntExtra(EXTRA_EXPANSION_FILES_RES_IDS, 0);
		    		final int titlesResId = intent.getIntExtra(EXTRA_EXPANSION_TITLES_RES_IDS, 0);
		    		final int descriptionsResId =
		    			intent.getIntExtra(EXTRA_EXPANSION_DESCRIPTIONS_RES_IDS, 0);
		    		final int trackTypesResId =
		    			intent.getIntExtra(EXTRA_EXPANSION_TRACK_TYPES_RES_IDS, 0);
		    		final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
		    		boolean save = false;
		    		// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
		    		if(!"".equals(filename)) {
		    			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		}
		    		// exit if cancelled while starting an expansion
		    		if(cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				expandedPlaylist = null;
		    		} else if(null == playlist) {
		    			expandedPlaylist = null;
		    		} else {
		    			final Resources resources = getResources();
		    			if(null != resources) {
			    			// build a new expanded Playlist from the string array resources
			    			expander = new Playlist.PlaylistExpander(
			    				playlist.id, playlist.title);
			    			if(null != expander) {
			    				final String[] fileArray = resources.getStringArray(filesResId);
					    		final String[] titleArray = resources.getStringArray(titlesResId);
					    		final String[] descriptionArray = resources.getStringArray(descriptionsResId);
					    		final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
				    			// The expanded playlist keeps the metadata of the playlist it was
				    			// built from.
				    			expander.author = playlist.author;
				    			expander.description = playlist.description;
				    			expander.link = playlist.link;
				    			expander.imageUrl = playlist.imageUrl;
				    			
				    			expandedPlaylist = expander.addTracks(fileArray, titleArray,
				    				descriptionArray, trackTypeArray).build();
			    			}
		    			}
		    		}
		    		// the expander has been cancelled while it was expanding
		    		if(null != expander && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, id);
		    		} else if(null != expandedPlaylist) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(playlist);
	    				if( null != expandedPlaylist) {
				    		// Set the current playlist -- the expanded playlist
				    		final Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_NEW_M3U_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Set before sending so receivers see the expanded playlist.
				    		currentPlaylist = expandedPlaylist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
	    				}
		    			// Runs after the expanded broadcast, so SAVED or ERROR_SAVING then
		    			// replaces EXPANDED.
		    			if(save) {
		    				// broadcasts an error if failed to save
		    		    	savePlaylist(expandedPlaylist, filename);
		    		    }
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, id);
		    		}
	    		} else {
	    			// No playlist has been loaded, so the error carries no id.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	    	} else if(ACTION_M3U_PLAYLIST_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
    	    	savePlaylist(Podcast26216_PlaylistManager.currentPlaylist,
    	    		intent.getStringExtra(EXTRA_LOAD_FILENAME));
    	    } else if(ACTION_M3U_PLAYLIST_CANCEL_OPERATION.equals(action)) {
	    		// cancelling is handled in onStartCommand
	    	}
    	}
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches work already running in
     * onHandleIntent instead of waiting behind it in the queue.
     */
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)  {
    	if(null != intent
    			&& ACTION_M3U_PLAYLIST_CANCEL_OPERATION.equals(intent.getAction())) {
	    	cancelled = true;
	    	// stop the loader
	    	if(null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	// stop the expander
	    	if(null != expander) {
				expander.cancel();
			}
    		// The cancel intent is still passed to super and queued, and onHandleIntent ignores
    		// it.
    		stopSelf();	
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
