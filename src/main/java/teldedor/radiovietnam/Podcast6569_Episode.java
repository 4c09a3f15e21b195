/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching. In
 * onStart the activity binds to AudioService for playback and to AudioCacheService for downloads,
 * and registers three local broadcast receivers; onStop undoes all of this. The receivers refresh
 * the status text, seek bar, play/pause buttons and menu items, and most branches act only on
 * events whose URI matches the shown episode. playlist plus trackIndex identify that episode, and
 * showTrack is the usual way to switch it and refresh every view. User actions call a bound
 * service directly or, when it is not bound, send it a start intent that carries the same data as
 * extras.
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

import teldedor.radiovietnam.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast6569_Episode extends AndromoActivity
{
	/**
	 * Starts at -1 and onCreate resolves it to a theme id. showTrack uses it to look up the app
	 * name that goes into the "Show Track" analytics event.
	 */
	int podcastId = -1;

	/**
	 * Static, so every instance of this activity shares it. It gates the download entries in both
	 * the context menu and the options menu; while it is false those entries are never shown.
	 */
	private static boolean downloadsAvailable;

	/**
	 * Shared by all instances and consulted by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. onSaveInstanceState stores
	 * it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * May be replaced by the service's own Playlist instance when both describe the same playlist,
	 * so that current-index changes made by the service are seen here directly.
	 */
	private Playlist playlist;

	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Handles playback broadcasts from AudioService. For STATE_CHANGED it mirrors the state only
	 * when the broadcast concerns the episode shown here; any other state change resets the
	 * controls to the stopped look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
				int playerType = intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("teldedor.radiovietnam.extra.CURRENT_ITEM");

				// Every condition must hold: player type 2 (the value this activity tags its own
				// intents with), a loaded playlist whose current index is the shown track, and a
				// broadcast item equal to that playlist's current item. For example, if the
				// service plays index 3 while this screen shows index 5, then 3 != 5 and the else
				// branch resets the seek bar.
				if (playerType == 2 &&
						playlist != null &&
						audioItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// The state travels as its name string and is converted back here before it is
					// compared.
					AudioService.PlaybackState	state = AudioService.PlaybackState.valueOf(stateText);
					updateControls(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						startBlink();
						String uri = getCurrentItemUri();
						// Prefers the cache's status for the URI and falls back to PLAYING only
						// when the cache reports NONE.
						CacheStatus newStatus = resolveCacheStatus(uri, CacheStatus.PLAYING);
						updateStatusText(newStatus);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						updateStatusText(CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						// On a stop the position returns to 0:00 and the time label starts
						// blinking again.
						resetSeekBar();
						startBlink();
						String uri = getCurrentItemUri();
						CacheStatus newStatus = resolveCacheStatus(uri, CacheStatus.STOPPED);
						updateStatusText(newStatus);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// "Buffering" is shown only for a remote item with no cache entry, because
						// a cached copy does not have to be fetched before it plays.
						startBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasEntry(item.uri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// New state of AudioService's current track (if any) may allow
					// insertion of "Go to current track" action button, so
					// make sure toolbar actions are updated.
					if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					// The broadcast is about some other track or player, so this screen shows the
					// not-playing layout with the position at zero.
					resetSeekBar();
					updateControls(false);
					startBlink();
				}
			}
			else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates carry the file URI and not an index, so they are matched
				// against the shown episode's URI.
				String file = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");

				if (isCurrentItem(file))
				{
					int seekPosition = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}

					if (cacheService != null)
					{
						// Reports the new position for this file to the cache service, as a user
						// drag on the seek bar and the rewind actions also do.
						cacheService.setPriority(file, seekPosition);
					}
				}
			}
			else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows the service to its new track only when the index actually
				// changes, which avoids rebuilding every view for the same track.
				int newTrackIndex = intent.getIntExtra("teldedor.radiovietnam.extra.TRACK_INDEX", -1);

				if (newTrackIndex != trackIndex)
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action))
			{
				// Playback errors are reported only while the service is bound.
				if (audioService != null)
				{
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	private AudioServiceReceiver audioReceiver;

	/**
	 * Handles AudioCacheService broadcasts. Apart from the file-loaded case, each branch first
	 * checks that the event's URI matches the shown episode, then updates the status text and the
	 * download, cancel and delete menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
				// Reacts to either the shared cache file or the per-podcast file, the same two
				// names that cacheConnection sets and merges when it binds.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast6569_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				// getCurrentItemUri returns an empty string when no episode is shown, so the
				// length check keeps an empty URI from ever counting as a match.
				if (from != null && from.length() > 0 && from.equals(getCurrentItemUri()))
				{
					updateMenuItems();
				}
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUri()))
				{
					// The completed download no longer needs a progress bar, and the menu must
					// drop Download and show Delete.
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheStatus.DOWNLOADED);

					if (cacheService != null && playlist != null)
					{
						// -1 means the audio service is not bound. In that case only the status is
						// recorded and no playback position is stored with it.
						int seekPosition = audioService != null ? audioService.getPosition() : -1;
						if (seekPosition != -1)
						{
							cacheService.setPriorityAndStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action))
			{
				// Final because the delayed Runnable below captures it.
				final String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentItemUri()))
				{
					// "Deleted" stays on screen for 4.5 seconds, after which the Runnable replaces
					// it with the real status. Playing beats paused, and both beat whatever the
					// cache reports for the URI.
					setStatusText(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										updateStatusText(CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										updateStatusText(CacheStatus.PAUSED);
									}
									else if (cacheService != null)
									{
										updateStatusText(cacheService.getStatus(getCurrentItemUri()));
									}
								}
								else if (cacheService != null)
								{
									updateStatusText(cacheService.getStatus(getCurrentItemUri()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					// Uses the outer activity as the Toast context, while the message string comes
					// from the broadcast's context.
					Toast.makeText(Podcast6569_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String cancelFromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (cancelFromUri != null && cancelFromUri.length() > 0 &&
					cancelFromUri.equals(getCurrentItemUri()))
				{
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorFromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (errorFromUri != null && errorFromUri.length() > 0 &&
						errorFromUri.equals(getCurrentItemUri()))
				{
					// A non-empty message from the service is shown verbatim inside the error
					// template; otherwise the generic ERROR display text is used.
					String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}

			else if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This broadcast names its URI in the FILE extra, not in FROM_URI like the other
				// cache events.
				String changeFromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
				if (changeFromUri != null && changeFromUri.length() > 0 &&
					changeFromUri.equals(getCurrentItemUri()))
				{
					String cacheStatus = intent.getStringExtra("teldedor.radiovietnam.extra.STATUS");
					if (cacheStatus != null)
					{
						// The status arrives as an enum name and is converted back before display.
						CacheStatus newStatus = CacheStatus.valueOf(cacheStatus);
						updateStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Shows byte-level download progress for the shown episode and clears the progress bar when a
	 * download is cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String downloadFrom = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 &&
						downloadFrom.equals(getCurrentItemUri()))
				{
					long progressBytes = intent.getLongExtra("teldedor.radiovietnam.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("teldedor.radiovietnam.extra.TOTAL_BYTES", 0);

					// With a known total, both a "x of y" text and a determinate bar are shown.
					// When the total is 0 or negative, only the bytes received so far are shown.
					if (totalBytes > 0)
					{
						setStatusText(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same conversion, so the bar's max and
						// progress stay in matching units for the int-based ProgressBar.
						int progressValue = FormatUtils.bytesToProgress(progressBytes);
						int totalValue = FormatUtils.bytesToProgress(totalBytes);

						if (downloadProgress == null)
						{
							// Looked up lazily because the bar lives in the inflated layout and
							// may not have been found yet.
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							// The bar hides itself once progress reaches the total, for example
							// when the converted progress equals the converted total on the final
							// chunk.
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusText(FormatUtils.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String downloadFrom = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 &&
						downloadFrom.equals(getCurrentItemUri()))
				{
					updateStatusText(CacheStatus.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("teldedor.radiovietnam.FileDownloader.broadcast.ERROR".equals(action))
			{
				String downloadFrom = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 &&
						downloadFrom.equals(getCurrentItemUri()))
				{
					String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						updateStatusText(CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Tint for the play and pause icons and the header texts. applyToolbarTint replaces it once a
	 * toolbar text color is known.
	 */
	private int tintColor = -1 ^ 0x20000000;
	/**
	 * Background color for the music controls and the episode header. It is set only when a
	 * toolbar swatch color is delivered.
	 */
	private int toolbarColor;

	/**
	 * Once connected, reconciles the activity's playlist with the service's playlist so that both
	 * point at the same tracks before any play command is sent.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder exposes the service through a reference that can yield null. In that case
			// the connection is not marked as bound.
			audioService = (AudioService)serviceBinder.serviceRef.get();

			if (audioService == null)
			{
				return;
			}

			// The seek bar is set up before the playlist reconciliation, so it reflects whatever
			// the service was already playing.
			audioServiceBound = true;
			setupSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An idle service with no playlist simply adopts this activity's playlist and is
				// tagged with player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// If AudioService and Activity are using the same playlist,
					// use AudioService's playlist instance in this activity
					playlist = servicePlaylist;
				}
				else
				{
					// If AudioService's playlist isn't active, it's safe to
					// assume that Activity's playlist is the one to use
					if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
						servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the options menu so that onPrepareOptionsMenu can show or hide "Go to
				// current track" against the reconciled playlist.
				supportInvalidateOptionsMenu();

				// If the service is paused on exactly the track shown here, blinking stops so that
				// the paused position stays readable.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()) == true)
					{
						stopBlink();
					}
				}
			}
			else
			{
				// Activity playlist is null, but if the AudioService playlist
				// belongs to the same class as this activity, use the
				// AudioService playlist in this activity.

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					// The service's playlist is adopted only when it came from this same activity
					// class, matched either by class name or by tag.
					if (audioService.getPlayerType() == 2)
					{
						String localClassName = getClass().getName();
						if (localClassName.equals(servicePlaylist.activityClassName) ||
							localClassName.contains(servicePlaylist.activityTag))
						{
							playlist = servicePlaylist;
							// Jumps the screen to the track the service is on, because this
							// activity was opened without a playlist of its own.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called when the service process goes away unexpectedly. References are dropped so that
		// later code takes the unbound paths.
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Set when bindService is called and cleared in onStop. It prevents a second bind while the
	 * first connection callback is still pending.
	 */
	private boolean audioBindPending;

	/**
	 * On connect, selects the shared cache file and merges the per-podcast file into it, then
	 * refreshes the status, the saved position and the menu for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			// Marked bound even if the reference came back null, so onStop still unbinds the
			// connection.
			cacheBound = true;

			if (cacheService != null)
			{
				cacheService.setCurrentFile("audio_cache.dat");

				cacheService.mergeAndDelete("Podcast6569_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatus(item.uri);

						// The cached position is restored only when the service is not already on
						// this track; in that case setupSeekBar takes the live position from the
						// service instead.
						boolean usingServicePlaylist = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (!usingServicePlaylist)
						{
							updateProgressFromCache(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;

	/**
	 * These views are looked up lazily on first use. statusView and seekBar are cleared in onStop,
	 * so they are looked up again after a restart.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView statusView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Created when the activity is constructed, so its delayed tasks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Defaults to streaming and is overwritten from the podcast preferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Captured in onCreateOptionsMenu. Each stays null until the options menu exists, and every
	 * use checks for that.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily by the download receivers and by hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Toggled by blinkTimer on each tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(final View v)
		{
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(final View v)
		{
			// Plays with the mode read from preferences, which is either stream or download.
			startPlayback(playMode);

			// Analytics
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast6569");
		}
	}

	/**
	 * One shared instance of each listener lets updateControls point the buttons container at
	 * whichever action fits the current play state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast6569_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	// Called after toolbar swatch colors have been determined
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no swatch color was found, so the layout's own backgrounds are kept and only
		// the tint is applied.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout header = (LinearLayout)findViewById(R.id.music_controls);
			if (header != null)
			{
				header.setBackgroundColor(this.toolbarColor);
			}

			header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTint(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Finishes explicitly before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The ids are the ones added in onCreateContextMenu. Cases that end in break
		// (download-and-play with a valid item, stream, play) reach the "Play" analytics event
		// below, while every other case returns directly. For example, choosing 14 starts a stream
		// and logs the event, but choosing 16 only pauses.
		switch (item.getItemId())
		{
			case 11: // download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent distinct from those
						// created for earlier downloads.
						int requestCode = IdGenerator.nextId();

						// Built so that the cache service can start playing this track once it has
						// been downloaded. It is passed together with the autoplay flag.
						PendingIntent autoplayIntent = Podcast6569.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						// A bound service is called directly. Otherwise the same request goes
						// through a start intent whose extras carry the URI, the autoplay flag and
						// the pending intent.
						if (cacheService != null) {
							cacheService.download(getCurrentItemUri(), false, true, autoplayIntent);
						}
						else
						{
							Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentItemUri());
							serviceIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
							serviceIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", autoplayIntent);

							startService(serviceIntent);
						}
						break;
					}
				}

				return true;
			}
			case 12: // download
			{
				if (cacheService != null) {
					cacheService.download(getCurrentItemUri(), false);
				}
				else
				{
					Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentItemUri());
					serviceIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}

				return true;
			}
			case 13: // cancel download
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentItemUri());
				}
				return true;
			}
			case 14: // play as stream
			{
				startPlayback(PlayMode.STREAM);
				break;
			}
			case 15: // play
			{
				startPlayback(playMode);
				break;
			}
			case 16: // pause
			{
				// Pause is sent only when the service's current track is the one shown here.
				if (isTrackPlaying())
				{
					pausePlayback();
				}

				return true;
			}
			case 17: // stop
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: // rewind
			{
				if (isPlaylistActive())
				{
					// Rewinds whatever the service is playing from this playlist, resets its
					// stored position in the cache to 0, and updates this screen's bar only if
					// that track is the one shown.
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setPriority(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19: // delete
			{
				if (cacheService != null)
				{
					cacheService.deleteCached(getCurrentItemUri());
				}
				else
				{
					Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentItemUri());

					startService(serviceIntent);
				}

				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Analytics
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast6569");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast6569_activity_title);

		// The controls are supplied by a separate layout inflated into this stub. With NO_ID the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View playerControls = stub.inflate();

			if (playerControls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the button strip opens the episode context menu built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
		{
			podcastId = AppUtils.getThemeId(this, "teldedor.radiovietnam.Podcast6569");
		}

		// Restores the shown index. onStart then loads the playlist and calls showTrack with this
		// index.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// The TRACK_INDEX extra from the launching intent picks the episode when nothing
				// was restored.
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast6569_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarTint to derive the tint from the toolbar theme until a swatch color
		// arrives.
		applyToolbarTint(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, view, info);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			// A remote episode with no cache entry gets download, cancel and stream choices. Any
			// other episode gets play, pause and stop choices.
			if (item != null && item.isRemote() && !cacheService.hasEntry(getCurrentItemUri()))
			{
				// Download entries need the global switch and a status that is not already queued,
				// downloading, downloaded or playing.
				if (downloadsAvailable && canDownload(getCurrentItemUri()))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentItemUri()))
				{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String currentUri = getCurrentItemUri();
				boolean canStream = true;
				if (cacheService != null)
				{
					CacheStatus status = cacheService.getStatus(currentUri);

					// Streaming is offered only when the cache reports none of these busy states.
					// For example, a status of QUEUED still allows a stream, but DOWNLOADING does
					// not.
					if (status == CacheStatus.STREAMING ||
							status == CacheStatus.DOWNLOADING ||
							status == CacheStatus.DOWNLOADED ||
							status == CacheStatus.PLAYING ||
							status == CacheStatus.PAUSED)
					{
						canStream = false;
					}
				}
				if (canStream == true)
				{
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isTrackPlaying() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (!isTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
					if (isTrackPlaying() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind makes sense only after the position has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete appears whenever the cache holds an entry for the shown episode, whatever
			// branch was taken above.
			if (cacheService.hasEntry(getCurrentItemUri()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The menu items are kept so that onPrepareOptionsMenu and updateMenuItems can toggle
		// their visibility later without searching the menu again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share action is pinned to the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hands the inflater to the base class with true, so the base class can add its own items.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the banner into the same content ad layout used in onCreate.
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent (Intent intent)
	{
		if (intent != null)
		{
			// Stored so that a later getIntent, for example in onStart, sees the new extras.
			setIntent(intent);

			// The manager's current playlist replaces the held one only when it is not null.
			Playlist newPlaylist = Podcast6569_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra the shown episode stays as it is.
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent intent = null;

		switch (menuItem.getItemId())
		{
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

			case R.id.goto_current_track:
			{
				// The error text is chosen by what is missing. No playlist gives
				// error_no_playlist, and a playlist whose current index is -1 gives
				// no_current_track.
				int errorStringId = -1;

				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();

					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					else
					{
						errorStringId = R.string.no_current_track;
					}
				}
				else
				{
					errorStringId = R.string.error_no_playlist;
				}

				Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.rewind:
			{
				// Same rewind steps as the context-menu entry.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setPriority(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			case R.id.download:
			{
				if (cacheService != null) {
					cacheService.download(getCurrentItemUri(), false);
				}
				else
				{
					Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentItemUri());
					serviceIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}

				return true;
			}

			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteCached(getCurrentItemUri());
				}
				else
				{
					Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentItemUri());

					startService(serviceIntent);
				}

				return true;
			}

			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentItemUri());
				}
				return true;
			}

			case R.id.share:
			{
				// Builds "title (album, artist, date) uri", leaving out empty parts. For example,
				// with no album, artist "A" and a parsable date D, the text is "T (A, D) uri".
				// With an unparsable date it is "T (A) uri", and with no album, artist or date it
				// is "T uri".
				String shareText = "";

				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						String trackDetails = item.title;
						String album = item.album;
						String artist = item.artist;
						String pubDate = item.date;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;

						if (hasAlbum || hasArtist || hasPubDate)
						{
							trackDetails += " (";

							if (hasAlbum)
							{
								trackDetails += album;
								if (hasArtist)
								{
									trackDetails += ", " + artist;
								}

								if (hasPubDate)
								{
									Date d = DateParser.parse(pubDate);
									if (d != null)
									{
										// The date is abbreviated and shown without the time. A
										// date that DateParser cannot parse is left out of the
										// text.
										trackDetails += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasArtist)
							{
								trackDetails += artist;
								if (hasPubDate)
								{
									Date d = DateParser.parse(pubDate);
									if (d != null)
									{
										trackDetails += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasPubDate)
							{
								Date d = DateParser.parse(pubDate);
								if (d != null)
								{
									trackDetails += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							trackDetails += ")";
						}

						shareText = trackDetails + " " + item.uri;
					}

					title = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The share text goes into the listening_to template. It falls back to the
				// activity title only when there is no playlist.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);

				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(menuItem);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" is shown when the service holds this same playlist and its current
		// index is set but differs from the shown one. For example, a current index of 2 while
		// showing 4 makes it visible.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				boolean shouldShowGotoItem = samePlaylist && (currentIndex != -1 && currentIndex != trackIndex);
				gotoTrackItem.setVisible(shouldShowGotoItem);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsAvailable && cacheService != null && playlist != null)
		{
			String currentUri = getCurrentItemUri();
			AudioItem item = playlist.getItem(trackIndex);

			// Download and cancel apply only to a remote episode that has no cache entry yet.
			boolean canBeCached = item != null && item.isRemote() && !cacheService.hasEntry(currentUri);

			if (downloadItem != null)
			{
				downloadItem.setVisible(canBeCached && canDownload(currentUri));
			}

			if (cancelDownloadItem != null)
			{
				// Cancel shows for both queued and active downloads.
				cancelDownloadItem.setVisible(canBeCached && isQueuedOrDownloading(currentUri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(cacheService.hasEntry(getCurrentItemUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written after the base class so that the shown index survives recreation; onCreate reads
		// it back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		// Loads the playlist and shows a track before binding, so the connection callbacks find a
		// playlist to reconcile with the service. After that it binds both services, registers the
		// receivers and sets up the seek bar.
		super.onStart();

		Intent intent;

		if (playlist == null)
		{
			playlist = Podcast6569_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A restored index wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				intent = getIntent();

				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences takes effect when the user
		// returns here.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (audioServiceBound == false && audioBindPending == false)
		{
			audioBindPending = true;
			intent = new Intent("teldedor.radiovietnam.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
			// Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
			// player type travel in the intent.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false && cacheBindPending == false)
		{
			cacheBindPending = true;
			intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast6569_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field back to null, which prevents double registration.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");
			intentFilter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("teldedor.radiovietnam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();

			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		setupSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the cache before cacheService is cleared below.
		AudioCacheService.requestSave(this, cacheService);

		if (audioServiceBound)
		{
			// Both the bound and the pending flags are reset, so the next onStart binds again.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so that the next lifecycle looks these views up again instead of using stale
		// references.
		statusView = null;
		seekBar = null;
	}

	private void applyToolbarTint(int textColor)
	{
		// -1 means "use the theme": the primary text color of the toolbar theme becomes the tint.
		// If that theme attribute is 0, the previous tintColor is kept.
		if (textColor == -1)
		{
			int theme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				textColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, theme));
				tintColor = textColor;
			}
		}
		else
		{
			tintColor = textColor;
		}

		// Applies one tint to the play/pause icons and to the time, status, track-position and
		// date texts.
		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.time_current);
		if (titleView != null) titleView.setTextColor(tintColor);
		titleView = (TextView)findViewById(R.id.status_text);
		if (titleView != null) titleView.setTextColor(tintColor);
		titleView = (TextView)findViewById(R.id.time_total);
		if (titleView != null) titleView.setTextColor(tintColor);
		titleView = (TextView)findViewById(R.id.track_text);
		if (titleView != null) titleView.setTextColor(tintColor);
		titleView = (TextView)findViewById(R.id.date_text);
		if (titleView != null) titleView.setTextColor(tintColor);
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			// Looked up here in case setupSeekBar has not run yet.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Returns the cache's status for the URI, or currentStatus when the cache is unbound or
	 * reports NONE. For example, an unbound cache with currentStatus PLAYING gives PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus currentStatus)
	{
		CacheStatus newStatus = CacheStatus.NONE;
		if (cacheService != null)
		{
			newStatus = cacheService.getStatus(uri);
		}

		if (newStatus == CacheStatus.NONE)
		{
			newStatus = currentStatus;
		}

		return newStatus;
	}

	/**
	 * Reads the current playback state straight from the service and applies the same view updates
	 * that the STATE_CHANGED broadcast does. showTrack calls it so that a newly shown episode
	 * reflects the service at once.
	 */
	private void syncWithService()
	{
		if (audioService == null)
		{
			return;
		}

		updateControls(audioService.isPlaying());

		AudioService.PlaybackState playbackState = audioService.getPlaybackState();

		if (playbackState == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			startBlink();
			String uri = getCurrentItemUri();
			CacheStatus newStatus = resolveCacheStatus(uri, CacheStatus.PLAYING);
			updateStatusText(newStatus);
		}
		else if (playbackState == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			updateStatusText(CacheStatus.PAUSED);
		}
		else if (playbackState == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();
			String uri = getCurrentItemUri();
			CacheStatus newStatus = resolveCacheStatus(uri, CacheStatus.STOPPED);
			updateStatusText(newStatus);
		}
		else if (playbackState == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasEntry(item.uri)))
				{
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * The intent is always started so that the command runs, and a bind follows only when none
	 * exists. If already bound, just the seek bar is refreshed.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);

		if (!audioServiceBound)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	// Plays the current track directly, from the cache, as a stream, or queues a download, depending on the item and mode
	private void startPlayback(PlayMode mode)
	{
		// An out-of-range index or a missing playlist is ignored silently.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		if (audioService != null)
		{
			// The service gets this playlist before the play intent, so the intent's TRACK_INDEX
			// refers to these tracks.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}

		// Local files and assets play directly and need no cache service.
		if (item.isLocalFile() || item.isAsset())
		{
			Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
			// Playback resumes from the seek bar's position, and the same position is stored with
			// the cache service.
			int seekPosition = getSeekPosition();
			intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekPosition);
			if (cacheService != null)
			{
				cacheService.setPriority(item.uri, seekPosition);
			}
			updateStatusText(CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}

		// Live streams and non-remote items are not played from here.
		if (item.type.isLiveStream() || !item.isRemote())
		{
			return;
		}

		// Every remote path below needs the cache service, so an unbound cache stops here with a
		// toast.
		if (cacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// A cached copy plays through the service in either mode.
		if (cacheService.hasEntry(item.uri))
		{
			Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekPosition);
			cacheService.setPriority(item.uri, seekPosition);
			// Shows STREAMING only if the service is already streaming this very item, and PLAYING
			// otherwise.
			updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}

		if (mode == PlayMode.STREAM)
		{
			Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekPosition);
			cacheService.setPriority(item.uri, seekPosition);
			// Shows PLAYING if the service is already playing this item from a local file, and
			// STREAMING otherwise.
			updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
			startAudioService(intent);
			return;
		}

		// Download mode: the current position is stored, then a download is requested, and a false
		// return shows an error toast. Without external storage only a toast is shown.
		if (canDownload(item.uri))
		{
			String uri = item.uri;
			if (uri != null && uri.length() > 0)
			{
				if (StorageUtils.isExternalStorageAvailable())
				{
					cacheService.setPriority(item.uri, getSeekPosition());
					if (!cacheService.download(uri, true))
					{
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}

				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns an empty string, not null, when there is no playlist or no item at trackIndex, so
	 * callers can compare with equals safely.
	 */
	private String getCurrentItemUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	private boolean isCurrentItem(final String file)
	{
		if (file != null && file.length() > 0 && file.equals(getCurrentItemUri()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True when the service holds this same playlist and its current index is the shown track,
	 * whether audio is playing, paused or stopped.
	 */
	private boolean isTrackPlaying()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.currentTrackIndex == trackIndex))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Uses the playlist's own current index and does not consult the service.
	 */
	private boolean isOnCurrentTrack()
	{
		if (playlist != null && (playlist.getCurrentIndex() == trackIndex))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * False while the cache is unbound, and also when the status is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING. Any other status, such as CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(final String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		else
		{
			CacheStatus status = cacheService.getStatus(uri);

			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ||
					status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	private boolean isDownloading(final String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		else
		{
			CacheStatus status = cacheService.getStatus(uri);
			return (status == CacheStatus.DOWNLOADING);
		}
	}

	private boolean isQueuedOrDownloading(final String uri)
	{
		if (cacheService == null)
		{
			return false;
		}
		else
		{
			CacheStatus status = cacheService.getStatus(uri);

			return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
	}

	/**
	 * NONE stands for "unknown" while the cache service is not bound.
	 */
	private CacheStatus getCacheStatus(final String uri)
	{
		if (cacheService != null)
		{
			return cacheService.getStatus(uri);
		}
		else
		{
			return CacheStatus.NONE;
		}
	}

	private void pausePlayback()
	{
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.currentTrackIndex == trackIndex))
		{
			// The cache status is set to PAUSED before the pause command is sent.
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentItemUri(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("teldedor.radiovietnam.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private int getSeekPosition()
	{
		// The bar's progress is the start position for playback; 0 means from the beginning, which
		// is also the result when no bar exists.
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Looks the bar up again on every call. When the service has prepared this track, the bar
	 * mirrors its live duration and position and a once-a-second update starts if it is playing.
	 * Otherwise the bar shows the position stored in the cache for this episode. The change
	 * listener is replaced on each call.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null)
		{
			return;
		}

		boolean usingServicePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
				audioService.currentTrackIndex == trackIndex;

		if (audioService.isPrepared() && usingServicePlaylist)
		{
			// The service's duration becomes the bar's max, so progress values share the units
			// used by formatTime and seekTo.
			seekBar.setMax(audioService.getDuration());

			int seekPosition = audioService.getPosition();
			if (seekPosition > 0)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(FormatUtils.formatTime(seekPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalDuration = audioService.getDuration();
			setTotalTime(totalDuration > 0 ? FormatUtils.formatTime(totalDuration) : "0:00");

			if (audioService.isPlaying())
			{
				// Starts the self-rescheduling updater, which stops on its own once playback
				// stops.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && currentItem != null)
			{
				int seekPosition = cacheService.getProgress(currentItem.uri);
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(FormatUtils.formatTime(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
			{
				// Only user drags act. The service seeks only when it is on this track, but the
				// label and the cached position update in every case, so a later Play starts from
				// the dragged spot.
				if (fromUser && audioService != null)
				{
					boolean usingServicePlaylist = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;

					if (usingServicePlaylist)
					{
						audioService.seekTo(progressValue);
					}

					setCurrentTime(FormatUtils.formatTime(progressValue));

					if (cacheService != null)
					{
						cacheService.setPriority(getCurrentItemUri(), progressValue);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// The pause button shows only while the service is playing this exact track.
		updateControls(audioService.isPlaying() && usingServicePlaylist);
	}

	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int textId)
	{
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null)
		{
			// Group 0 and order 0 for every item, so items keep the order in which they are added.
			menu.add(0, id, 0, textId);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void updateControls(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// The whole button strip acts as the visible button: it pauses while playing and plays
			// otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}

	}

	private void setStatusText(String statusText)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(statusText);
		}
	}

	private void updateStatusText(CacheStatus status)
	{
		if (statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			// STOPPED and READY clear the text. Every other status shows its display text.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				setStatusText("");
			}
			else
			{
				setStatusText(status.getDisplayText(this));
			}
		}
	}

	private void updateStatus(final String uri)
	{
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(uri);
			updateStatusText(status);
		}
	}

	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			// The menu is invalidated only when visibility actually flips, so repeated Playing
			// broadcasts do not rebuild the toolbar.
			boolean isVisible = gotoTrackItem.isVisible();
			boolean showGotoItem = audioService != null && trackIndex != -1 &&
					isPlaylistActive() && !isOnCurrentTrack();
			if (isVisible != showGotoItem)
			{
				gotoTrackItem.setVisible(showGotoItem);
				supportInvalidateOptionsMenu();
			}
		}
	}


	/**
	 * Recomputes the download, cancel and delete items from the cache state and invalidates the
	 * menu at most once, and only if something changed. Unlike onPrepareOptionsMenu, the cancel
	 * item here shows only while a download is active.
	 */
	private void updateMenuItems()
	{
		boolean visibleStateChanged = false;

		if (cacheService != null && playlist != null)
		{
			String uri = getCurrentItemUri();
			AudioItem item = playlist.getItem(trackIndex);

			boolean canBeCached = item != null && item.isRemote() && !cacheService.hasEntry(uri);

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = canBeCached && canDownload(uri);

				if (isVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					visibleStateChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = canBeCached && isDownloading(uri);

				if (isVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					visibleStateChanged = true;
				}
			}

			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = cacheService.hasEntry(getCurrentItemUri());

				if (isVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					visibleStateChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				visibleStateChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				visibleStateChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				visibleStateChanged = true;
			}
		}

		if (visibleStateChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void updateProgressFromCache(final String uri)
	{
		if (cacheService != null)
		{
			int cacheProgress = cacheService.getProgress(uri);

			// Only a positive stored position is applied, so a zero leaves the bar as it is.
			if (cacheProgress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(cacheProgress);
					setCurrentTime(FormatUtils.formatTime(cacheProgress));
				}
			}
		}
	}

	private void showTrack(int newTrackIndex)
	{
		// An index with no item leaves trackIndex and every view unchanged.
		if (playlist == null)
		{
			return;
		}

		AudioItem track = playlist.getItem(newTrackIndex);
		if (track != null)
		{
			trackIndex = newTrackIndex;

			String title = track.title;
			String details = track.description;
			String date = "";

			if (track.date != null && track.date.length() > 0)
			{
				Date publicationDate = DateParser.parse(track.date);
				Date currentDate = new Date();
				if (publicationDate != null)
				{
					// Relative dates are rounded to a minimum unit of one minute. An
					// unparsable pubDate is shown as the raw string.
					date = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else
				{
					date = track.date;
				}
			}

			TextView textView;

			textView = (TextView)findViewById(R.id.title_text);
			if (textView != null)
			{
				textView.setText(title);
			}

			textView = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null)
			{
				// Shown one-based, so index 2 in a playlist of 10 fills the template with 3 and
				// 10.
				String episodeListPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (textView != null)
				{
					textView.setText(episodeListPosition);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			textView = (TextView)findViewById(R.id.date_text);
			if (date != null && date.length() > 0)
			{
				if (textView != null)
				{
					textView.setText(date);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			textView = (TextView)findViewById(R.id.description_text);
			if (textView != null)
			{
				// A null description is replaced by the no_description text.
				textView.setText(details == null ? getString(R.string.no_description) : details);
			}

			// Artist heading, line, and value:

			TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)findViewById(R.id.artist_text);

			int artistTextLen = 0;
			artistTextLen += "".length();
			if (artistTextLen > 0)
			{
				if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
				if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
				if (artistTextView != null)
				{
					artistTextView.setText("");
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
				if (artistLineView != null) artistLineView.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			// The cache status is written first, and syncWithService below may overwrite it with
			// the playback state.
			updateStatus(track.uri);
			CacheStatus status = getCacheStatus(track.uri);
			// Download progress stays visible only for an episode that is still downloading.
			if (status != CacheStatus.DOWNLOADING)
			{
				hideDownloadProgress();
			}

			updateProgressFromCache(track.uri);

			// track.duration is in seconds while the bar works in milliseconds, so 90 seconds
			// becomes a max of 90000.
			if (track.duration > 0)
			{
				setTotalTime(FormatUtils.formatSeconds(track.duration));

				if (getSeekBar() != null)
				{
					seekBar.setMax(track.duration * 1000);
				}
			}

			updateGotoItem();
			updateMenuItems();

			// Runs last, so the live service state overrides the cached status and position shown
			// above.
			syncWithService();

			// Analytics
			getActivityTitleForAnalytics();
			String appName = AppUtils.getThemeName(this, podcastId);
			Analytics.trackEvent("Podcast (" + appName + ")", "Show Track", title);
		}
	}

	private void startBlink()
	{
		// Does nothing until setCurrentTime has looked up the time label at least once. The label
		// is made visible at the start of blinking.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Each tick sets the current-time label from blinkVisible and then flips the flag, so the
	 * label alternates between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the bar from the service once a second. It updates only when the service is on
	 * this track, and it reschedules itself only while audio plays, so a pause or stop ends the
	 * loop until setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null &&
			   (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean usingServicePlaylist = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;

				if (usingServicePlaylist)
				{
					int position = audioService.getPosition();

					// A position of zero or less shows 0:00.
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
