/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a saved playlist and stores it as the
 * static current playlist. EXPAND builds a larger playlist from that current one plus string-array
 * resources and replaces it. SAVE writes the current playlist to a file, and EXPAND can chain into
 * a save. Every status change goes both into a field and into private SharedPreferences, which the
 * static is* helpers read from any ContextWrapper. CANCEL is acted on in onStartCommand on the
 * main thread, by flagging the running loader or expander instead of waiting its turn in the
 * queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1606938725_8c8c47c466_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing in
	 * this class resets it, so later LOAD and EXPAND requests handled by this instance end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, whose name goes into broadcasts; other components read
	 * the persisted copy through getStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance: LOAD and EXPAND replace it, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and each save; volatile because onStartCommand and onDestroy cancel it
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each EXPAND request and cancelled from the main thread by CANCEL or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;


	public Podcast_1606938725_8c8c47c466_PlaylistManager() {
		super("Podcast_1606938725_8c8c47c466_PlaylistManager");
	}


	/**
	 * Sends a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age;
	 * without the extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Podcast_1606938725_8c8c47c466_PlaylistManager.class);
		intent.setAction(Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "action.LOAD");
		intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	static Playlist getCurrentPlaylist() {
		return Podcast_1606938725_8c8c47c466_PlaylistManager.currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast_1606938725_8c8c47c466_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * Reads the persisted status, so it works from any component without a reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Podcast_1606938725_8c8c47c466_PlaylistManager.getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Podcast_1606938725_8c8c47c466_PlaylistManager.getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Podcast_1606938725_8c8c47c466_PlaylistManager.getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	public static String getActionPrefix() {
		return "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.";
	}


	/**
	 * Returns UNKNOWN when nothing is stored yet; putStatus writes enum names, which valueOf maps
	 * back to constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preference file name is the action prefix without its trailing dot,
		// "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager". It must match the
		// name used in putStatus.
		String prefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);
		SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String storedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(storedStatus);
			}
		}

		return result;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Runs on the main thread as soon as the intent arrives, whereas onHandleIntent waits until
	 * earlier requests finish, so cancelling here reaches work already in progress. The CANCEL
	 * intent is still passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so a write in progress is not cut off; otherwise
		// it is cancelled if still pending or running.
		if (status != PlaylistStatus.SAVING && this.loader != null && (loader.isPending() || loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
				// sends 0.
				final long maxAgeMS = intent.getLongExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// A cancel can show up in the flag, the loader or the expander, and any of
					// them turns the outcome into CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist == null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, e.g. NOT_FOUND, STALE or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS", status.name());
							responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(responseIntent);
						} else {
							if (playlist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								Podcast_1606938725_8c8c47c466_PlaylistManager.setCurrentPlaylist(playlist);
								responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
								responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(responseIntent);
							}
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ((Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on whatever LOAD or an earlier EXPAND left as current; with none, the
				// request ends as ERROR_EXPANDING with no filename or id in the error.
				Playlist base = Podcast_1606938725_8c8c47c466_PlaylistManager.getCurrentPlaylist();
				if (base != null) {
					boolean saveAfterExpanding = false;
					Playlist result = null;
					String playlistId = base.id;
					// Each resource id is 0 when its extra is missing; the four arrays are passed
					// together to addTracks.
					int filesArrayResId = intent.getIntExtra("teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra("teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra("teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String destinationFilename = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME");

					// A save is only considered when the filename is not the empty string;
					// savePlaylist still rejects a null name with ERROR_SAVING.
					if (!"".equals(destinationFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the base id and title, then copies its
							// author, link, description and image before tracks are added.
							this.expander = new Playlist.PlaylistExpander(base.id, base.title);
							if (this.expander != null) {
								String[] filesArray = res.getStringArray(filesArrayResId);
								String[] titlesArray = res.getStringArray(titlesArrayResId);
								String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
								String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);

								this.expander.author = base.author;
								this.expander.link = base.link;
								this.expander.description = base.description;
								this.expander.imageUrl = base.imageUrl;
								result = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Checked after building because a CANCEL from the main thread can cancel the
					// expander while it is building.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notified with the base playlist, before the expanded one replaces it
							// as current.
							AudioService.onPlaylistExpanded(base);

							if (result != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Podcast_1606938725_8c8c47c466_PlaylistManager.setCurrentPlaylist(result);
								responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.PLAYLIST_ID", result.id);
								this.broadcastManager.sendBroadcast(responseIntent);
							}

							// Runs after the EXPANDED broadcast, so status then moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, destinationFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME");
				// Saves whichever playlist is current when this request reaches the front of the
				// queue.
				savePlaylist(Podcast_1606938725_8c8c47c466_PlaylistManager.getCurrentPlaylist(), filename);
			} else if ((Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Leaves status FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was
	 * cancelled or failed; only the FRESH path can return a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load so the time spent reading is not counted in the age.
				long nowMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long savedMillis = this.loader.timestamp;
					long ageMS = nowMillis - savedMillis;
					// A maxAgeMS of 0 or less accepts any age. With the one-day limit, a playlist
					// saved 2 h ago gives ageMS 7,200,000 and is FRESH; one saved 25 h ago gives
					// 90,000,000 and is STALE, as is a future timestamp, whose age is negative.
					if (maxAgeMS <= 0L || ageMS >= 0L && ageMS <= maxAgeMS) {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}


	/**
	 * Replaces the loader with one wrapping the playlist to write; status stays SAVING during the
	 * write, which keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(responseIntent);
	}


	/**
	 * Reads the status field, so each caller sets the failure status first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(responseIntent);
	}


	/**
	 * Keeps the field and the persisted copy in step; commit writes synchronously, so a receiver
	 * of the following broadcast that calls getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus("STATUS", newStatus);
	}


	private void putStatus(String key, PlaylistStatus status) {
		String prefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);
		SharedPreferences prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
