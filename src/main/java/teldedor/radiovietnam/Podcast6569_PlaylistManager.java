/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, so load, expand and
 * save run on one worker thread, one intent at a time. Each step's status is kept in a volatile
 * field and also written to a private SharedPreferences file, so the static helpers can read it
 * from any component. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * expand and save then work from, and each outcome is announced by a local broadcast. A cancel
 * intent is caught in onStartCommand on the main thread, where it flags the running loader or
 * expander so the worker can stop early.
 */
package teldedor.radiovietnam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import teldedor.radiovietnam.Playlist.PlaylistExpander;
import teldedor.radiovietnam.Playlist.PlaylistLoader;
import teldedor.radiovietnam.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast6569_PlaylistManager extends IntentService {
	public Podcast6569_PlaylistManager() {
		// The name passed to IntentService is used for the worker thread that runs onHandleIntent.
		super("Podcast6569_PlaylistManager");
	}
	
	/**
	 * Action constants.
	 */
	private static final String
	ACTION_PREFIX = "teldedor.radiovietnam.Podcast6569.PlaylistManager.",
	
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
	
	BROADCAST_ = ACTION_PREFIX + "broadcast.",
	BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED",
	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED",
	BROADCAST_ERROR = BROADCAST_ + "ERROR",
	
	/**
	 * Extra string constants.
	 */
	EXTRA_PREFIX = "teldedor.radiovietnam.PlaylistManager.extra.",
	
	EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS", //long
	EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
	
	/**
	 * Name of the SharedPreferences file holding the status.
	 */
	PREFS_NAME = "teldedor.radiovietnam.Podcast6569.PlaylistManager";
	
	/**
	 * Default maximum playlist age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*3600*24;
	
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread; it holds the loader of the latest load or save.
   */
  private volatile PlaylistLoader 
  	loader;
  
  /**
   * Set by an expand request and read on the main thread to cancel it.
   */
  private volatile PlaylistExpander
  	expander;
  
  /**
   * Set only by a cancel intent; once set, a load in this instance reports CANCELLED_LOADING and
   * an expand does not start.
   */
  private volatile boolean
  	cancelled;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast put its
	 * name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus 
		status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance; a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist 
		currentPlaylist;
	
	private LocalBroadcastManager
		broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
	 * maxAge > 0; an intent without the extra gets the one-day default of 1000*3600*24 =
	 * 86,400,000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(
			ACTION_LOAD, 
			null, 
			context, 
			Podcast6569_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Always set the status before broadcasting, since the broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	/**
	 * Reads the playlist status from SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_NAME, 
			Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final String STATUS = "STATUS";
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(
					prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
  
  /**
   * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void putStatus(String key, PlaylistStatus status) {
  	final SharedPreferences prefs = getSharedPreferences(
  		PREFS_NAME,
  		Context.MODE_PRIVATE);
  	
  	if (prefs != null) {
  		final Editor e = prefs.edit();
  		if (e != null) {
  			e.putString(key, status.name());
  			e.commit();
  		}
  	}
  }
    
	/**
	 * These checks read the persisted status rather than the in-memory field, so they work without
	 * a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
  	return (Podcast6569_PlaylistManager.readStatus(contextWrapper) == 
  		PlaylistStatus.EXPANDING);
  }
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
  	final PlaylistStatus status = Podcast6569_PlaylistManager
  		.readStatus(contextWrapper);
  	
  	return 
  		status == PlaylistStatus.LOADING ||
  		status == PlaylistStatus.EXPANDING;
  }
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
  	final PlaylistStatus status = Podcast6569_PlaylistManager
  		.readStatus(contextWrapper);
  	
  	return 
  		status == PlaylistStatus.SAVING ||
  		status == PlaylistStatus.EXPANDING;
  }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Get the current playlist.
	 * @return the playlist or null if no playlist is available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that a later expand or save works on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(
			this);
	}

  @Override
  protected void onHandleIntent(Intent intent) {
  	// A null intent carries no action, so there is nothing to do.
  	if (intent == null) return;

  	final String action = intent.getAction();
  	if (ACTION_LOAD.equals(action)) {
  		// Load a playlist file into the system
  		// This results in a Playlist object
  		setStatus(PlaylistStatus.LOADING);
  		
  		final String filename = intent.getStringExtra(EXTRA_FILENAME);
  		final long maxAge = intent.getLongExtra(
  			EXTRA_MAX_AGE_MILLISECS, 
  			DEFAULT_MAX_AGE_MILLISECS);
  		
  		// A null filename is left out of the error broadcast, while an empty one is still added as
  		// an extra.
  		if (filename == null || "".equals(filename)) {
  			setStatus(PlaylistStatus.ERROR_LOADING);
  			broadcastError(filename, null);
  			
  			return;
  		}
  		
  		final Playlist p = loadPlaylist(filename, maxAge);
  		
  		// Cancellation is checked only after loadPlaylist returns; if any of the three flags is
  		// set, even a loaded playlist is discarded and currentPlaylist keeps its old value.
  		if (cancelled || (loader != null && loader.isCancelled()
  		) || (expander != null && expander.isCancelled())) {
  			setStatus(PlaylistStatus.CANCELLED_LOADING);
				
  			broadcastError(filename, null);
  		} else {
  			if (p != null) {
  				// Create appropriate intent
  				if (p != null) {
		  			final Intent bi = new Intent();
		  			bi.setAction(BROADCAST_PLAYLIST_LOADED);
		  			bi.addCategory(Intent.CATEGORY_DEFAULT);
		  			
		  			// Stored before the broadcast is sent, so receivers that call
		  			// getCurrentPlaylist get the new playlist.
		  			currentPlaylist = p;
		  			
		  			bi.putExtra(EXTRA_FILENAME, filename);
		  			bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
		  			
		  			broadcastManager.sendBroadcast(bi);
  				}
  			} else {
	  			final Intent bi = new Intent();
	  			bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	  			bi.addCategory(Intent.CATEGORY_DEFAULT);
	  			
	  			// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
	  			// ERROR_LOADING, or still LOADING when the loader reported failure without
	  			// throwing.
	  			bi.putExtra(EXTRA_STATUS, status.name());
	  			bi.putExtra(EXTRA_FILENAME, filename);
	  			
	  			broadcastManager.sendBroadcast(bi);
	  			
	  		} 	// broadcast
  		} 	// not cancelled
  	} else if (ACTION_EXPAND.equals(action)) {
  		// Does NOT load from disk.
  		
  		// Expand a playlist
  		// This adds additional files (expansions) to the Playlist object
  		setStatus(PlaylistStatus.EXPANDING);
  		
  		// Playlist to expand
  		Playlist toExpand = Podcast6569_PlaylistManager.currentPlaylist;
  		
  		if (toExpand == null) {
  			//We didn't load the playlist.
  			setStatus(PlaylistStatus.ERROR_EXPANDING);
  				
  			broadcastError(null, null);
  			
  			return;
  		}
  		
  		// The id is captured up front so that error broadcasts after expansion can still name the
  		// playlist.
  		final String playlistId = toExpand.id;
  		
  		final int filenamesArrayId = intent.getIntExtra(
  			EXTRA_FILES_RES_ID,
  				0);
  		final int titlesArrayId = intent.getIntExtra(
  			EXTRA_TITLES_RES_ID,
  				0);
  		final int descrArrayId = intent.getIntExtra(
  			EXTRA_DESCRIPTIONS_RES_ID,
  				0);
  		final int typesArrayId = intent.getIntExtra(
  			EXTRA_TRACK_TYPES_RES_ID,
  				0);
  		final String filename = intent.getStringExtra(EXTRA_FILENAME);
  		// Saving needs a non-empty filename and the flag set to true; a null filename passes this
  		// check because "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
  		final boolean save = (!"".equals(filename) && intent.getBooleanExtra(
  			EXTRA_SAVE_AFTER_EXPANDING, 
  			false));

  		Playlist result = null;
  		
  		if (!cancelled) {
  			if (toExpand != null) {
  				final Resources resources = getResources();
  				if (resources != null) {
	  				
		  			// The new expander gets the current playlist's id, title and metadata, then
		  			// takes tracks from the four resource string arrays, read in parallel; build()
		  			// returns the expanded playlist.
		  			expander = new PlaylistExpander(
		  				toExpand.id,
		  				toExpand.title);
		  			
		  			if (expander != null) {
		  				String
		  					files[] = resources
		  						.getStringArray(filenamesArrayId),
		  					titles[] = resources
		  						.getStringArray(titlesArrayId),
		  					descriptions[] = resources
		  						.getStringArray(descrArrayId),
		  					trackTypes[] = resources
		  						.getStringArray(typesArrayId);
	
		  				expander.author = toExpand.author;
		  				expander.link = toExpand.link;
		  				expander.description = toExpand.description;
		  				expander.imageUrl = toExpand.imageUrl;
		  				
		  				result = expander.addTracks(
		  					files, titles, descriptions, trackTypes).build();
		  			} 	// an expander was successfully created
  				}	// got the resources
  			}	// we have at least one playlist to work from
  		} else {
  			// cancelled before we started
  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  			
  			broadcastError(null, toExpand.id);
  		}
  		
  		// Checked after building, so a cancel that arrives during addTracks reports
  		// CANCELLED_EXPANDING with the id captured earlier, and no result is stored.
  		if (expander != null && expander.isCancelled()) {
  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
  			broadcastError(null, playlistId);
  		} else {
	  		if (result != null) {
	  			setStatus(PlaylistStatus.EXPANDED);
	  			
	  			// AudioService is notified before currentPlaylist is replaced and before the
	  			// expanded broadcast is sent.
	  			AudioService.onPlaylistExpanded(toExpand);
	  			
		  		// Create appropriate intent
	  			if (result != null) {
			  		final Intent expandedIntent = new Intent();
			  		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			  		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  		
			  		currentPlaylist = result;
			  		
			  		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			  		
			  		broadcastManager.sendBroadcast(expandedIntent);
	  			}
		  		
		  		// The save runs after the expanded broadcast, and savePlaylist sends its own saved
		  		// or error broadcast.
		  		if (save) {
		  			savePlaylist(result, filename);
		  		}
	  		} else {
	  			setStatus(PlaylistStatus.ERROR_EXPANDING);
	  			
	  			broadcastError(null, playlistId);
	  		}
  		} 	// not cancelled during processing
  	} else if (ACTION_SAVE.equals(action)) {
  		setStatus(PlaylistStatus.SAVING);
  		
  		final String filename = intent.getStringExtra(EXTRA_FILENAME);
  		
  		// savePlaylist handles a null playlist or filename by reporting ERROR_SAVING.
  		savePlaylist(currentPlaylist, filename);
  	} else if (ACTION_CANCEL.equals(action)) {
  		// Cancelling is handled in onStartCommand.
  	}
  }
  
  /**
   * Replaces loader with one that wraps the playlist, so a cancel or onDestroy during the save
   * targets this save; success gives SAVED and a saved broadcast, while an IOException gives
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the saved copy is
	 * fresh; otherwise it returns null and sets a status that explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
  	Playlist p = null;
  	
  	loader = new PlaylistLoader();
  	if (loader != null) {
			try {
				// now is taken before the load, so time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();
				
  			loader.load(this, filename);
  			
  			if (loader.isCancelled()) {
  				// Cancelled, no error
  				// p is null, no further work required
  			} else if (loader.hasFailed()) {
  				// 1 or more errors
  				// p is null, no further work required
  			} else {
  				final long age = now - loader.timestamp;
  				// Example: with maxAge 86,400,000 ms and a copy saved 90,000,000 ms ago, the age
  				// exceeds maxAge and the result is STALE with null; a timestamp in the future
  				// gives a negative age and is also STALE.
  				if (maxAge > 0 && (age < 0 || age > maxAge)) {
  					// Saved playlist is stale (negative age or older than maxAge)
  					setStatus(PlaylistStatus.STALE);
					} else {
    				p = loader.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				
    				// AudioService is notified on the worker thread.
    				AudioService.onPlaylistLoaded(p);
					}
  			}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
  	}
  	
		return p;
	}
	
	/**
	 * Always sends the current status; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		
		bi.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(bi);
	}
	
	private void broadcastSaved(String filename) {
		final Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		
		bi.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(bi);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may still be inside a load or expand, so the
		// flags are set directly on the live loader and expander.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// super still queues the cancel intent, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override		//From IntentService
  public void onDestroy() {
		// A loader that is running or pending is cancelled unless the status is SAVING, so a save
		// in progress is not cut short.
		if (status != PlaylistStatus.SAVING && loader != null && (
			loader.isRunning() || 
			loader.isPending())
		) {
			loader.state = LoaderState.CANCELLED;
		}
		
		if (expander != null && (
			expander.isRunning() || 
			expander.isPending())
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
