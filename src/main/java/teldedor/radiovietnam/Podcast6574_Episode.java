/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel and delete it. onStart loads the playlist, shows the track, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves cache state,
 * unbinds both services and unregisters the receivers. The shared state is playlist plus
 * trackIndex: showTrack sets trackIndex and refreshes every view from it, and getCurrentFileUri
 * derives the URI that each receiver compares with incoming broadcasts. Both services arrive
 * asynchronously, so nearly every method tolerates a null audioService, cacheService or playlist,
 * and the connection callbacks repeat the refresh once a service is bound.
 */
package teldedor.radiovietnam;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import teldedor.radiovietnam.AudioService.PlaybackState;
import teldedor.radiovietnam.CacheItem.CacheStatus;

import java.util.Date;

/**
 * The overridden hooks just below give the base activity its analytics labels, toolbar choices and
 * parent class names; the rest of the class runs the episode screen itself.
 */
public class Podcast6574_Episode extends AndromoActivity {
	
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete entries
	 * in onPrepareOptionsMenu, which hides all three while it is false. Being static, one value is
	 * shared by every instance of this screen.
	 */
	private static boolean downloadsEnabled;
	/**
	 * One checker shared by all instances; isParentReachable asks it about this activity with the
	 * "material" argument.
	 */
	private static ActivityParentChecker parentChecker = new ActivityParentChecker();
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast6574_activity_title); }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return true; }
	
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reacts to cache-service broadcasts. Every branch except LOADED first requires a non-empty
	 * URI extra equal to getCurrentFileUri, so events about other episodes leave this screen
	 * untouched.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
				// LOADED carries a cache file name instead of a URI; it matters for either of the
				// two files the cache connection callback selects and merges.
				if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast6574_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					// Completion and an already-cached file are handled alike: the progress bar
					// goes, the menu is recomputed, and saveCacheStatus records DOWNLOADED
					// together with the play position when the audio service is bound.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);
					saveCacheStatus(url, CacheStatus.DOWNLOADED);
				}
			} else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					// The deleted message appears at once and, 4.5 seconds later, is replaced by a
					// status read from live state: PLAYING or PAUSED when the audio service
					// reports them, otherwise the cache service's own status for this URI. If
					// neither service is bound by then, only the menu is refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheStatus.PAUSED);
									} else {
										if (cacheService != null) {
											showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
										}
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
								}
								
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast6574_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						// A non-empty error message extra is preferred; only an empty or absent
						// one falls back to the generic ERROR status text.
						showCacheStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("teldedor.radiovietnam.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must name a CacheStatus constant exactly; any other
						// non-null text makes valueOf throw IllegalArgumentException.
						CacheStatus status = CacheStatus.valueOf(statusName);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to progress, cancel and error broadcasts from the downloader, again only for the URI
	 * of the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("teldedor.radiovietnam.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("teldedor.radiovietnam.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown: only the byte count is shown and the
					// progress bar is left alone. The bar counts KiB: with 512,000 of 2,048,000 bytes it
					// gets max 2000 and progress 500.
					if (totalBytes > 0) {
						setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(FormatUtils.bytesToProgress(progressBytes), FormatUtils.bytesToProgress(totalBytes));
					} else {
						setStatusMessage(FormatUtils.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// Each progress tick recomputes the menu, so the download and cancel items
					// follow the cache status while bytes arrive.
					updateMenuItems();
				}
			} else if ("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("teldedor.radiovietnam.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					// Unlike the cache receiver's ERROR branch, this one also hides the download
					// progress bar along with the status update.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Mirrors AudioService broadcasts onto the controls: playback state, position ticks, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
				int playerType = intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("teldedor.radiovietnam.extra.CURRENT_ITEM");
				
				// State is applied only when the broadcast comes from player type 2, the value
				// this screen sets on the service, and the service's item is the track on screen.
				// Example: viewing track 3 while the playlist's current index is 5 takes the else
				// branch, which resets the seek bar, shows the play button and stops the blink, so
				// this screen never mirrors another track's playback.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be a PlaybackState constant name; valueOf throws on
					// null or on any other text.
					onPlaybackStateChanged(PlaybackState.valueOf(stateName));
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						// Once this track plays, updateGoToTrackItem can hide the
						// go-to-current-track item, because the current track is now the one on
						// screen.
						updateGoToTrackItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
				
			} else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
				// Position ticks for other files are dropped; for this file the same value drives
				// the bar, the elapsed-time label and the cache service's setPriority call.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
					// getSeekBar re-finds the bar after onStop cleared the field, so the seekBar
					// field used next is the view it just found.
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setPriority(file, position);
					}
				}
			} else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text changes are ignored here
			} else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)) {
				// This local trackIndex shadows the field, hence the qualified
				// Podcast6574_Episode.this.trackIndex. When the service moves to another track,
				// showTrack follows it, so the screen keeps showing the episode the service is on.
				int trackIndex = intent.getIntExtra("teldedor.radiovietnam.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast6574_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound; the message is not tied
				// to any particular track.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Receives the cache service from its binder. Binding starts in onStart and is released in
	 * onStop, which also clears the fields set here.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection {

	    public void onServiceConnected(ComponentName className, IBinder service) {
	        
	    	// serviceRef.get() may give null, so cacheService is checked next;
	    	// cacheServiceConnected is set regardless, which lets onStop still unbind.
	    	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceConnected = true;

	        if (cacheService != null) {
		        // Makes audio_cache.dat the active cache file and folds the episode-specific file
		        // into it; onStart repeats the same pair when it finds the service already
		        // connected.
		        cacheService.setCurrentFile("audio_cache.dat");
		        cacheService.mergeAndDelete("Podcast6574_cache.dat");
	        
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the audio service is already on this track of the same playlist,
						// the live position arrives through updateSeekBar and position ticks; only
						// otherwise is the position saved by the cache service loaded into the
						// seek bar.
						boolean playingThisTrack = false;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.currentTrackIndex == trackIndex) {
									playingThisTrack = true;
								}
							}
						}
						if (!playingThisTrack) {
							restoreSeekProgress(item.uri);
						}
					}
					// The cache service decides which download, cancel and delete items apply, so
					// they are recomputed once it is available.
					updateMenuItems();
				}
	        }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    	cacheServiceConnected = false;
	    	cacheService = null;
	    }
	}

	/**
	 * Receives the audio service, reconciles its playlist with this screen's and refreshes the
	 * controls.
	 */
	private class AudioServiceConnection implements ServiceConnection {
		
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        
	    	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	    	// A cleared reference leaves audioServiceBound false and skips all setup below.
	    	if (audioService == null)
	    		return;
	    	
			audioServiceBound = true;
			// Fills the seek bar from the service's live position when it is on this track,
			// otherwise from the progress saved by the cache service.
			updateSeekBar();

			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. The same playlist already held by the
				// service replaces ours, so this screen shares the service's current index and
				// state. A different playlist is replaced only when it is not Preparing, Playing
				// or Paused, so opening this screen never cuts off playback of another playlist.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					} else {
						if ((currentPlaylist.playbackState != PlaybackState.Preparing) && (currentPlaylist.playbackState != PlaybackState.Playing) && (currentPlaylist.playbackState != PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Rebuilds the options menu so onPrepareOptionsMenu reevaluates the
				// go-to-current-track item against the service's playlist.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					// Returning to a paused track restores the blinking time label that
					// onPlaybackStateChanged starts on a Paused broadcast.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
				
			} else {
				// Without a playlist of its own, the screen adopts the service's only if it holds
				// items, uses player type 2 and names this activity, by exact class name or by a
				// tag contained in the class name; the service's current track is then shown.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String thisClassName = getClass().getName();
					if (thisClassName.equals(currentPlaylist.activityClassName) || thisClassName.contains(currentPlaylist.activityTag)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    	audioServiceBound = false;
	    	audioService = null;
	    }
	}

	/**
	 * The episode list indexed by trackIndex. It can be swapped for the service's instance in
	 * AudioServiceConnection; comparisons with the service's playlist go through isSamePlaylist.
	 */
	private Playlist playlist;
	/**
	 * Theme id looked up in onCreate while still -1; showTrack puts its theme name into the
	 * analytics category.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown episode, -1 when none. showTrack assigns it only after getItem returns an
	 * item, onSaveInstanceState stores it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, which is why every user checks
	 * them before use.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	@Override
	public void onBackPressed() {
		
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Mode used by the play button and context entry 15; replaced from preferences on every
	 * onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Next visibility the blinker applies to the current-time label; flipped after each tick.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
    

	/**
	 * Lazy lookup: onStop clears seekBar, and the first call afterwards finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Handles the context entries, whose IDs 11 to 19 are those added in onCreateContextMenu.
	 * Where a branch needs the cache service and none is bound, it sends the same request as an
	 * intent that starts AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Intent intent;

		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Download and play: a new id from IdGenerator is used for the pending intent
					// built for this track, which is handed over as the autoplay action; the
					// unbound path carries the same pending intent in AUTOPLAY_INTENT.
					int pendingIntentId = IdGenerator.nextId();
					PendingIntent action = Podcast6574.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);
					if (cacheService != null) {
						cacheService.download(getCurrentFileUri(), false, true, action);
					} else {
						// Cache service not bound: request the download and playback by intent
						intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
						intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", action);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast6574");
				}
			}
			return true;

		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUri(), false);
			} else {
				// Cache service not bound: request the download by intent
				intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
			
		// Cancelling needs the bound service; with none, this entry does nothing.
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
			
		// Streams even when the preferred mode would download, unlike entry 15, which uses
		// playMode.
		case 14:
			playTrack(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast6574");
			return true;
			
		case 15:
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast6574");
			return true;
			
		// Pause reaches the service only when it holds this playlist at this track.
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
			
		// Stop goes to AudioService whenever it holds this playlist, even when it is on another
		// track.
		case 17:
			if (isPlayingPlaylist()) {
				intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
			
		// Rewind: the service seeks to 0 and the saved position of its current item is reset to 0,
		// but the bar and label move only when the service is on the track shown here.
		case 18:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setPriority(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
			
		// This branch changes no views itself; the cache receiver's DELETED branch is where the
		// screen reacts to a deletion.
		case 19:
			if (cacheService != null) {
				cacheService.deleteCached(getCurrentFileUri());
			} else {
				// Cache service not bound: request the delete by intent
				intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
			
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen: inflates the episode controls into the stub, wires the buttons, looks up
	 * the podcast theme id, restores the saved track index, loads the banner, routes volume keys
	 * to the music stream and tints the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast6574_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub exists only before its first inflation, hence the null check above.
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Both buttons and their container open the context menu on long press; taps on the
		// container are routed by updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1) {
			podcastId = AppUtils.getThemeId(this, "teldedor.radiovietnam.Podcast6574");
		}
		
		// The restored index is shown from onStart, which calls showTrack for any index other than
		// -1 once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast6574_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}

        // Banner goes into contentAdLayout; onDelayedAdLoad requests it again later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
		// Volume keys adjust music volume on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyTintColor read the text color from the toolbar theme.
		applyTintColor(-1);
	}
	
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast6574");
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Single instances that updatePlayPauseButtons swaps onto the buttons container, so a tap
	 * there plays or pauses to match the visible button.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Rebuilt on each long press from current state. Without a bound cache service or a playlist
	 * only the header is set. A remote file with no cache entry gets download, cancel and stream
	 * choices; anything else, including a cached remote file, gets play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(contextMenu, v, menuInfo);

		if (contextMenu == null)
			return;

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null) {
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !cacheService.hasEntry(getCurrentFileUri())) {
					
				// Can only download and play from the network
				if (downloadsEnabled) {
					// Example: status NONE or CANCELLED offers both download entries; QUEUED or
					// DOWNLOADING offers cancel instead.
					if (canDownload(getCurrentFileUri())) {
						addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused, so QUEUED and ERROR still get it.
				CacheStatus status = cacheService.getStatus(getCurrentFileUri());
				if (status != CacheStatus.STREAMING &&
						status != CacheStatus.DOWNLOADING &&
						status != CacheStatus.DOWNLOADED &&
						status != CacheStatus.PLAYING &&
						status != CacheStatus.PAUSED) {
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}
				
				// isCurrentTrackPlaying includes a non-null audioService check, so the isPlaying
				// and isPaused calls after it run only with a bound service.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
					
			} else {
				// Can stream or play local file
				if (audioService == null) {
					// With no audio service isCurrentTrackPlaying is false, so the first test
					// holds and Play is added without reaching audioService.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears once the bar is past 0, whether from playback or a restored position.
			if (seekBar != null && (seekBar.getProgress() > 0)) {
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete appears for any file with a cache entry, remote or not.
			if (cacheService.hasEntry(getCurrentFileUri())) {
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	};
	
	/**
	 * Adds only when no item with that ID is present, so one ID never appears twice in the menu.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleId) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * Inflates the options menu and keeps the four state-dependent items so onPrepareOptionsMenu
	 * and updateMenuItems can toggle them without looking them up again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Handles a new intent delivered to this running screen: setIntent makes later getIntent calls
	 * return it, the playlist manager's loaded list replaces the current one when present, and a
	 * TRACK_INDEX other than -1 is shown.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast6574_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Options-menu counterpart of onContextItemSelected; download, delete, cancel, rewind and stop
	 * behave as the matching context entries.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent intent;

		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCached(getCurrentFileUri());
			} else {
				// Cache service not bound: request the delete by intent
				intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
			
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUri(), false);
			} else {
				// Cache service not bound: request the download by intent
				intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
			
		// Jumps to the playlist's current index; -1 means no current track and shows a toast
		// instead.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
					return true;
				} else {
					Toast.makeText(Podcast6574_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast6574_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
			
		// Opens podcast preferences; a changed play mode is read back in the next onStart.
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
			
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setPriority(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
			
		// Builds "title (author, album, date) uri", leaving out absent parts with their
		// separators. Example: author "Host", no album and a parsable date give "Ep 1 (Host,
		// <short date>) " followed by the item URI; with no author, album or date the parentheses
		// are skipped and the text is "Ep 1 " plus the URI.
		case R.id.share:
			String shareTitle = "";
			String shareText = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String author = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.date;
					boolean hasAuthor = (author != null) && (author.length() > 0);
					boolean hasAlbum = (album != null) && (album.length() > 0);
					boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
					if (hasAuthor || hasAlbum || hasDate) {
						title = title + " (";
						if (hasAuthor) {
							title = title + author;
							if (hasAlbum) {
								title = title + ", " + album;
							}
							if (hasDate) {
								// A date DateParser cannot read is dropped, leaving the other
								// parts.
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title = title + ", " +
										DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							title = title + album;
							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title = title + ", " +
										DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title = title + ")";
					}
					title = title + " ";
					title = title + audioItem.uri;
					shareTitle = title;
				}
				shareText = shareTitle;
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The text is wrapped in the listening_to string and sent through a plain-text
			// ACTION_SEND intent.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(sendIntent);
			return true;
			
		case R.id.stop:
			if (isPlayingPlaylist()) {
				intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
	}

	/**
	 * Runs each time the menu is shown. Example: viewing track 2 while this playlist, held by the
	 * service, has current index 4 shows go-to-current-track; at index 2 or -1, or with another
	 * playlist in the service, it is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingThisPodcast = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(playingThisPodcast && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Download shows for a remote file without a cache entry whose status allows a download;
		// cancel shows for the same kind of file while QUEUED or DOWNLOADING; delete shows
		// whenever an entry exists.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canBeCached = audioItem != null && audioItem.isRemote() && !cacheService.hasEntry(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(canBeCached && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canBeCached && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.hasEntry(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

	/**
	 * Saved under "Track" for onCreate to read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Loads the playlist and shows the track first, then binds both services, registers the
	 * receivers and refreshes the seek bar. Pending flags keep a second onStart from binding again
	 * before a connection reply, and receivers are registered once per start and removed in
	 * onStop.
	 */
	@Override
	public void onStart() {
		
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast6574_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on every start so a mode changed in preferences applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
			
		if (!audioServiceBound && !audioBindPending) {
			audioBindPending = true;
			// BIND_AUTO_CREATE creates the audio service if needed; the intent carries player type
			// 2, the value AudioServiceReceiver checks.
			Intent intent = new Intent("teldedor.radiovietnam.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceConnected && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// startService before bindService makes the cache service a started service, so
			// unbinding in onStop does not destroy it; BIND_IMPORTANT raises its importance to
			// match this screen's while bound.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheServiceConnected && cacheService != null) {
	        cacheService.setCurrentFile("audio_cache.dat");
	        cacheService.mergeAndDelete("Podcast6574_cache.dat");
		}

		// Each receiver field is null after onStop, so each start registers exactly one instance
		// of each receiver with the local broadcast manager.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");
			intentFilter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("teldedor.radiovietnam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
			    broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
			    broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
			    broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// After onStop, or on the first start, audioService is still null here because the binding
		// reply comes later, so this call only re-finds the bar; AudioServiceConnection calls
		// updateSeekBar again once bound.
		updateSeekBar();
	}

	/**
	 * Fills the bar from the live service when it has prepared this track of this playlist,
	 * otherwise from the position the cache service saved for the item. It re-finds the view
	 * first, installs a new change listener, and does nothing more while the audio service is
	 * unbound.
	 */
	private void updateSeekBar() {
		
    	seekBar = (SeekBar) findViewById(R.id.seekbar);

    	if (seekBar != null && audioService != null) {
        	boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        	boolean onThisTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
        	boolean loaded = audioService.isPrepared();
			
			// Example: prepared at 65000 of 180000 gives max 180000 and the label
			// formatTime(65000); a position of 0 or less shows "0:00". The one-second
			// progressUpdater is posted only while playing.
			if (loaded && onThisTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
				
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int position = cacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Here the elapsed label keeps whatever it showed before.
					seekBar.setProgress(0);
				}
			}
		
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
		
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
		
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. On the service's current track the service seeks; on
					// any other track nothing plays, but the label and the cache service's saved
					// position move, and since playTrack starts from getSeekProgress the drag sets
					// where the next play begins.
					if (fromUser) {
						if (audioService != null) {
				        	boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				        	boolean onThisTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
				        	if (onThisTrack) {
					        	audioService.seekTo(progress);
				        	}
							setCurrentTimeText(FormatUtils.formatTime(progress));
							if (cacheService != null) {
								cacheService.setPriority(getCurrentFileUri(), progress);
							}
						}
					}
				}
			});
    		
			// Shows pause only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && onThisTrack);
		}
	}

	/**
	 * Self-reposting one-second tick while the service plays; a paused service gets one last
	 * update and no repost, and updateSeekBar starts the loop again on the next Playing state. The
	 * bar moves only when the service is on this track, though the loop keeps running while it
	 * plays another.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					
		        	boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		        	boolean onThisTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
		        	
		        	if (onThisTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(FormatUtils.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
		        	}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Clears progress and label; the max set by showTrack stays.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar  = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Maps an AudioService state onto buttons, bar, blink and status line. resolveCacheStatus
	 * prefers a cache status over the default, so a downloaded file that starts playing shows
	 * DOWNLOADED rather than PLAYING.
	 */
	private void onPlaybackStateChanged(PlaybackState playbackState) {
		
		updatePlayPauseButtons(playbackState == PlaybackState.Playing);
		
		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
		} else if (playbackState == PlaybackState.Paused) {
			startBlinking();
			showCacheStatus(CacheStatus.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
		} else if (playbackState == PlaybackState.Preparing) {
			stopBlinking();
			// Buffering is shown only for a remote file the cache service does not hold, or when
			// the cache service is unbound.
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					if (cacheService == null || !cacheService.hasEntry(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// Toggles the current time text on each tick while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping the blink leaves the label visible, whichever phase it was in; nothing happens
	 * before the label has been found.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Unbinds both services, clears the pending flags so the next onStart binds again, unregisters
	 * the three receivers and drops cached views that onStart and the lazy getters find again.
	 */
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Runs before the unbinding below, while cacheService may still be set.
		AudioCacheService.requestSave(this, cacheService);

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		
		if (cacheServiceConnected) {
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
    protected void setContentView() {
	
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A toolbar color of -1 leaves both backgrounds unchanged; otherwise the controls bar and
	 * episode header take it. A body text color of -1 makes applyTintColor use the toolbar theme's
	 * text color instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolBarColor, int toolBarBodyTextColor) {
		
		if (toolBarColor != -1) {
			toolbarColor = toolBarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		
		applyTintColor(toolBarBodyTextColor);
	}

	private boolean audioServiceBound;
	/**
	 * Set before a bind request and cleared only in onStop, so onStart does not bind again while a
	 * reply is outstanding.
	 */
	private boolean audioBindPending;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean cacheServiceConnected;
	private boolean cacheBindPending;
	private AudioCacheService cacheService;
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Created with the activity; posts the delayed status refresh after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Lazily found views; onStop clears statusText and seekBar so they are looked up again after a
	 * restart.
	 */
	private TextView statusText;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private int tintColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * With -1 the color comes from the toolbar theme's primary text; if that theme attribute is 0,
	 * tintColor keeps its previous value. The color then tints the play and pause icons with
	 * SRC_IN, which recolors the icon shape while keeping its transparency, and colors five text
	 * labels.
	 */
	private void applyTintColor(int textColor) {

		if (textColor == -1) {
			int theme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context context = ThemeUtils.getThemedContext(this, theme);
				textColor = ThemeUtils.getTextColorPrimary(context);
				this.tintColor = textColor;
			}
		} else {
			this.tintColor = textColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares only the playlist's own current index with the shown track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist with this track as current, whether playing,
	 * paused or stopped; callers add isPlaying or isPaused where they need the state.
	 */
	private boolean isCurrentTrackPlaying() {
    	return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isDownloading(String file) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getStatus(file) == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(file);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Download is allowed unless the file is queued, downloading, downloaded or playing; NONE,
	 * CANCELLED, ERROR, STREAMING or PAUSED allow it, and an unbound cache service forbids it.
	 */
	private boolean canDownload(String file) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(file);
		return status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
	}

	private void setStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}
	
	/**
	 * URI of the shown item, or an empty string when there is no playlist or getItem finds
	 * nothing; receivers compare broadcast URIs with this.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * STOPPED and READY clear the line; other statuses show their own display text.
	 */
	private void showCacheStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");		
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Rejects null and empty names before comparing, so an empty extra cannot match the empty
	 * result returned when no track is shown.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}
	
	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(String uri) {
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		}
		return CacheStatus.NONE;
	}
	
	/**
	 * Example: cache says DOWNLOADED gives DOWNLOADED; cache says NONE or is unbound gives
	 * defaultStatus, such as PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		if (status != CacheStatus.NONE) {
			return status;
		}
		return defaultStatus;		
	}

	/**
	 * Lazily found labels, so they work before and after onStop drops the cached views.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar hides itself once complete; 500 of 500 gives GONE, 499 of 500 keeps it
			// visible.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Visible when the service holds this playlist and its current index is not the shown track;
	 * the menu is invalidated only when visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
				isPlayingPlaylist() && !isCurrentTrack();
			if (visible != shouldBeVisible) {
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * With the audio service bound, the play position is stored alongside the status; unbound
	 * leaves position at -1 and only the status is set.
	 */
	private void saveCacheStatus(String uri, CacheStatus status) {
		if (uri != null && cacheService != null && playlist != null) {
			int position = -1;
			if (audioService != null) {
				position = audioService.getPosition();
			}
			if (position != -1) {
				cacheService.setPriorityAndStatus(uri, position, status);
			} else {
				cacheService.setStatus(uri, status);
			}
		}
	}

	/**
	 * Start position for playTrack: the bar's progress, or 0 when there is no bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Marks the file PAUSED in the cache first, then asks AudioService by intent; nothing is sent
	 * unless the service holds this playlist on this track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingThisPodcast = playlist.isSamePlaylist(audioService.getPlaylist());
        	boolean onThisTrack = playingThisPodcast && (audioService.currentTrackIndex == trackIndex);
			if (onThisTrack) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
				}
				Intent intent = new Intent("teldedor.radiovietnam.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * startService delivers the PLAY request; if the service is not yet bound the same intent also
	 * binds it so the connection callback sets up the controls, otherwise the seek bar is
	 * refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioServiceBound) {
			audioBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Flow: bundled assets and local files play directly. A downloadable item plays from cache when
	 * it has an entry; otherwise it streams in STREAM mode, or else a download is started.
	 * Live streams do nothing.
	 */
	private void playTrack(PlayMode mode) {
		if (playlist != null) {
			// When bound, the service receives this playlist and becomes active before the PLAY
			// intent, so the TRACK_INDEX in that intent refers to this list.
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				}
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isAsset() || item.isLocalFile()) {
						// We have a bundled asset or a local file in the list of audio items
						
						Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
						// Playback starts where the seek bar stands, which is the saved or dragged
						// position.
						int seekToPosition = getSeekProgress();
						intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekToPosition);
						if (cacheService != null) {
							cacheService.setPriority(item.uri, seekToPosition);
						}
						showCacheStatus(CacheStatus.PLAYING);
						startAudioService(intent);
					} else {
						if (!item.type.isLiveStream()) {
							String uri = item.uri;
							if (item.isRemote()) {
								// We're attempting to stream from the internet or play a file downloaded to cache
								
								if (cacheService != null) {
									if (cacheService.hasEntry(item.uri)) {
										Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
										intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
										intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
										int seekToPosition = getSeekProgress();
										intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekToPosition);
										cacheService.setPriority(item.uri, seekToPosition);
										// A cached file shows STREAMING only when the service is
										// already streaming this very file, otherwise PLAYING.
										showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
										startAudioService(intent);
									} else {
										if (mode == PlayMode.STREAM) {
											Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
											intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
											intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
											int seekToPosition = getSeekProgress();
											intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekToPosition);
											cacheService.setPriority(item.uri, seekToPosition);
											// The reverse default here: STREAMING unless the
											// service is already playing this file locally.
											showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
											startAudioService(intent);
											
										} else if (canDownload(uri)) {
											if (uri != null && uri.length() > 0) {
												if (StorageUtils.isExternalStorageAvailable()) {
													cacheService.setPriority(item.uri, getSeekProgress());
													if (!cacheService.download(uri, true)) {
														Toast.makeText(Podcast6574_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
													}
												} else {
													Toast.makeText(Podcast6574_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
												}
											}
										}
									}
								} else {
									// Remote playback needs the cache service to check for an
									// entry, so without it only a toast appears.
									Toast.makeText(Podcast6574_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Makes index the shown track and refreshes everything from it; when getItem returns null
	 * nothing changes. After the text views it refreshes status, progress bar, seek position,
	 * duration, menus and play state, then logs the view.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();
					if (pubDate != null) {
						// A parsable date becomes relative text counted from now at minute
						// resolution; an unparsable one is shown as stored, and an empty one hides
						// the label.
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				String text = "";
				if (trackIndex != -1 && playlist != null) {
					// Example: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
					text = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(description != null ? description : getString(R.string.no_description));
				}

				// Artist info (no artist text is set for episodes)
				String artist = "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSeekProgress(item.uri);
				
				// Example: duration 95 gives max 95000, the scale positions use; an item without a
				// duration keeps the previous max and total label.
				if (item.duration > 0) {
					setTotalTimeText(FormatUtils.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				updateGoToTrackItem();
				updateMenuItems();
				// Pulls the current state from the service so the controls match it without
				// waiting for the next state broadcast.
				updateFromAudioService();

				getActivityTitleForAnalytics();
				// The analytics category includes the podcast theme name; the label is the episode
				// title.
				Analytics.trackEvent("Podcast (" +
						AppUtils.getThemeName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Toggles download, cancel and delete visibility to fit the cache state and rebuilds the menu
	 * once, only if something changed. Here cancel follows DOWNLOADING alone.
	 */
	private void updateMenuItems() {
		boolean refresh = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canBeCached = audioItem != null && audioItem.isRemote() && !cacheService.hasEntry(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = canBeCached && canDownload(uri);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = canBeCached && isDownloading(uri);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = cacheService.hasEntry(getCurrentFileUri());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					refresh = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
		}
		if (refresh) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Same per-state handling as onPlaybackStateChanged, but the state is read from the bound
	 * service instead of a broadcast.
	 */
	private void updateFromAudioService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getPlaybackState();
			
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheStatus.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (cacheService == null || !cacheService.hasEntry(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void updateCacheStatus(String uri) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(uri));
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the container follows the visible
	 * button.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Positions of 0 or less leave the bar as it is, so an episode with nothing saved keeps the
	 * value already shown.
	 */
	private void restoreSeekProgress(String uri) {
		if (cacheService != null) {
			int position = cacheService.getProgress(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				}
			}
		}
	}
}
