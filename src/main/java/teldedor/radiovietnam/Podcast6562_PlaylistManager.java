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

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a job already running. Status is also
 * persisted so other components can read it through the static helpers.
 */
public class Podcast6562_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "teldedor.radiovietnam.Podcast6562.PlaylistManager.";
	private static final String EXTRA_PREFIX = "teldedor.radiovietnam.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance. A later EXPAND or SAVE reads it even
	 * after the service has stopped and been recreated.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	public Podcast6562_PlaylistManager() {
		super("Podcast6562_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		// A maximum age of 0 means the loaded playlist is never treated as stale
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Podcast6562_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent falls back to a one-day threshold.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing or unreadable, or when the loader reports
	 * cancellation or failure. On cancel or failure without an exception the status is left as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long ageThresholdMS) {
		Playlist playlist = null;
		PlaylistStatus plStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the loading time does not count towards the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: saved 25 hours ago with a threshold of 86,400,000 ms gives an age
					// of 90,000,000, so it is stale. A negative age, with the timestamp ahead of
					// now, is stale too.
					long age = now - loader.timestamp;
					// There was no exception, the playlist was loaded
					// See if the playlist is fresh
					if (ageThresholdMS > 0L && (age < 0L || age > ageThresholdMS)) {
						// The playlist is stale
						setStatus(PlaylistStatus.STALE);
						// Returns null before getPlaylist, so the status never becomes FRESH and
						// AudioService is not told.
						return playlist;
					}
					// The playlist is not stale, so we can use it
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// DO nothing playlist will be null
				plStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				// DO nothing playlist will be null
				plStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from a catch block; every other path has already returned.
			setStatus(plStatus);
		}
		return playlist;
	}
	
	/**
	 * Get the last persisted PlaylistStatus
	 * @param ctx the context, e.g. a service or an activity
	 * @return the status of the playlist manager. If there is no status persisted UNKNOWN is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// A stored name that matches no PlaylistStatus constant makes valueOf throw.
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one used in persistStatus.
		SharedPreferences persistedState = ctx.getSharedPreferences("teldedor.radiovietnam.Podcast6562.PlaylistManager", MODE_PRIVATE);
		if (persistedState != null && persistedState.contains(STATUS)) {
			plStatus = PlaylistStatus.valueOf(persistedState.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return plStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename writes nothing, sets ERROR_SAVING and broadcasts
	 * an error. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		PlaylistStatus plStatus = PlaylistStatus.ERROR_SAVING;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it. onDestroy leaves a loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// There was no exception, the playlist was saved
				setStatus(PlaylistStatus.SAVED);
				// Let anyone who is interested know the playlist was saved
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(plStatus);
		// There was an error saving the playlist
		// Let anyone who is interested know about it
		broadcastError(filename, null);
	}

	/**
	 * The field and the persisted copy change together. broadcastError reads the field, so set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus plStatus) {
		status = plStatus;
		persistStatus(STATUS, plStatus);
	}
	
	private void broadcastSaved(String filename) {
		Intent playListIntent = new Intent();
		playListIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playListIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playListIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playListIntent);
	}
	
	/**
	 * Persist a key value pair
	 */
	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("teldedor.radiovietnam.Podcast6562.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent playListIntent = new Intent();
		playListIntent.setAction(BROADCAST_ERROR);
		playListIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playListIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playListIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playListIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(playListIntent);
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @param ctx the context, e.g. a service or an activity
	 * @return true if the last persisted status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param ctx the context, e.g. a service or an activity
	 * @return true if the last persisted status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus persistedStatus = readStatus(ctx);
		return (persistedStatus == PlaylistStatus.LOADING) || (persistedStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param ctx the context, e.g. a service or an activity
	 * @return true if the last persisted status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus persistedStatus = readStatus(ctx);
		return (persistedStatus == PlaylistStatus.SAVING) || (persistedStatus == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through broadcaster, which is assigned only here.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}



	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is not interrupted; any other pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		Playlist playlist = null;
		String filename = null;
        Resources resources = null;

        if (ACTION_LOAD.equals(action)) {
	    	// Persisted first so isLoadingOrExpanding reports true for the whole load.
	    	setStatus(PlaylistStatus.LOADING);
        	filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A missing extra means one day; an explicit 0 disables the freshness check.
        	final long ageThresholdMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        	// Do we have a filename?
        	if (filename != null && !"".equals(filename)) {
        		// We have a filename, lets load it
        		playlist = loadPlaylist(filename, ageThresholdMS);
        		// Checked after loading because a CANCEL can arrive on the main thread while the
        		// load runs.
        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
        			// The loader has been cancelled, which means we have no playlist
        			// Indicate that no playlist was loaded and broadcast the filename so we know which one failed to load
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
        		} else {
        			if (playlist != null) {
        				if (playlist != null) {
    						// We have our playlist, lets tell anyone who is interested
    						Intent playListIntent = new Intent();
    						playListIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    						playListIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// Set before broadcasting so receivers calling getCurrentPlaylist get
    						// the new playlist.
    						currentPlaylist = playlist;
    						playListIntent.putExtra(EXTRA_FILENAME, filename);
    						playListIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcaster.sendBroadcast(playListIntent);
        				}
        			} else {
        				// The playlist was not loaded
        				// Let anyone who is interested know
        				Intent playListIntent = new Intent();
        				playListIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				playListIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Carries the reason for the failure, such as STALE, NOT_FOUND or
        				// ERROR_LOADING.
        				playListIntent.putExtra(EXTRA_STATUS, status.name());
        				playListIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcaster.sendBroadcast(playListIntent);
        			}
        		}
        	} else {
        		// We need a filename
        		// Let anyone who is interested know about the error
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	}
        	return;
        }
        
        if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
        	// Expansion starts from the current playlist, which a prior LOAD or setCurrentPlaylist
        	// must have set.
        	Playlist oldPlaylist = currentPlaylist;
        	if (oldPlaylist == null) {
        		// There is no playlist to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String oldPlaylistId = oldPlaylist.id;
        	// All four array ids must be supplied. 0 is never a valid resource id, so
        	// getStringArray would throw.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = false;
        	// Only an empty filename turns saving off. With a null filename the flag is still
        	// read, and savePlaylist then reports ERROR_SAVING.
        	if (!"".equals(filename)) {
        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	}
        	if (cancelled) {
        		// The expander has been cancelled, which means we have no playlist
        		// Indicate that no playlist was expanded and broadcast the old playlist id
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
        		playlist = null;
        	} else {
        	    resources = getResources();
        		if (resources != null) {
        			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
        			if (expander != null) {
        				String[] filenames = resources.getStringArray(filesResId);
            			String[] titles = resources.getStringArray(titlesResId);
            			String[] descriptions = resources.getStringArray(descriptionsResId);
            			String[] trackTypes = resources.getStringArray(trackTypesResId);
            	        // The expander is built with only the id and title, so the rest of the
            	        // metadata is copied over here.
            	        expander.description = oldPlaylist.description;
            			expander.link = oldPlaylist.link;
            			expander.author = oldPlaylist.author;
            			expander.imageUrl = oldPlaylist.imageUrl;
						playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            		}
        		}
        	}
        	
    		// Checked after expand because a CANCEL can arrive while it runs. A cancel wins over a
    		// non-null result.
    		if (expander != null && (expander.isCancelled())) {
	        	// The expander has been cancelled, which means we have no playlist
	        	// Indicate that no playlist was expanded and broadcast the old playlist id
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
	        	
	        } else if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService gets the old playlist, before currentPlaylist is replaced below.
        		AudioService.onPlaylistExpanded(oldPlaylist);
        	    if (playlist != null) {
    				// We have expanded the old playlist
    				// Let anyone who is interested know
    				Intent playListIntent = new Intent();
    				playListIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				playListIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Receivers and any following SAVE see the expanded playlist.
    				currentPlaylist = playlist;
    				playListIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcaster.sendBroadcast(playListIntent);
        	    }
    	    	// Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
    	    	// SAVED or ERROR_SAVING.
    	    	if (saveAfterExpanding) {
    	    		// Save the newly expanded playlist
    	    		savePlaylist(playlist, filename);
    	    	}
        	} else {
        		// There was an error expanding the playlist
        		// Let anyone who is interested know about it
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, oldPlaylistId);
        	}
        	return;
        }
        
        if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Whatever is current at this moment is saved. If that is null, savePlaylist reports
        	// ERROR_SAVING.
        	playlist = currentPlaylist;
        	filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        	return;
        }
        
        if (ACTION_CANCEL.equals(action)) {
        	// Do nothing, the ACTION_CANCEL is handled in onStartCommand
        	return;
        }
		
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind queued work.
		if (intent != null) {
        	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// The playlist loading has been cancelled, lets let the loader know
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	stopSelf();
	        }
		}
		// CANCEL is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
