/*
 * Shows a podcast episode list backed by a Playlist and drives two bound services: an audio player
 * and an audio cache. onCreate either builds the playlist from resource arrays or asks the
 * playlist manager service to load it. The manager's broadcasts reach PlaylistManagerReceiver,
 * which syncs the player service and refreshes the adapter. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so the service fields
 * are usable only in between. Context menu entries carry the track position as their item id and
 * the action as their group id. Track info flows from the busy dialog's preparation, through a
 * background task, to showTrackInfo.
 */
package teldedor.radiovietnam;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast6569 extends AndromoActivity implements View.OnClickListener,
	EpisodeListAdapter.OnItemClickListener, EpisodeListAdapter.OnItemContextMenuListener
{
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing DIALOG_BUSY
	 * starts the track info request, and DIALOG_TRACK_INFO then displays the gathered fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_BUSY = 3;

	// Context menu group IDs
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	/**
	 * Groups 11 to 19 are added by onCreateItemContextMenu only while the cache service is bound.
	 * For every entry the item id is the row position, which onContextItemSelected reads back as
	 * the track index.
	 */
	private static final int CACHE_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int CACHE_DOWNLOAD_GROUP_ID = 12;
	private static final int CACHE_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int CACHE_START_TEMPORARY_CACHING_GROUP_ID = 14;
	private static final int CACHE_PLAY_TRACK_GROUP_ID = 15;
	private static final int CACHE_PAUSE_TRACK_GROUP_ID = 16;
	private static final int CACHE_STOP_TRACK_GROUP_ID = 17;
	private static final int CACHE_REWIND_TRACK_GROUP_ID = 18;
	private static final int CACHE_DELETE_TRACK_GROUP_ID = 19;

	// Enables the download entries of the item context menu
	private static boolean cacheDownloadEnabled;

	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText" and reapplied to the title
	 * view in onCreate after recreation.
	 */
	private String statusText;
	/**
	 * Player service taken from the binder on connection and reset only in onDestroy. Most uses
	 * check it for null first, because it is null until the first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together with cacheServiceBinding, keeps onStart from binding the cache service twice;
	 * onStop resets both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Set on connection and nulled in onStop. CacheRefreshTask copies it into a local before
	 * scanning, because the field can change while the scan runs.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Most recently started refresh. onStop cancels only the task held here.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * View inflated for the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState and
	 * reapplied in onPrepareDialog by posting scrollTo once the layout has run.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold the dialog text and are persisted across recreation.
	 * setTrackInfoFields sets artist, album and year to empty strings, so their rows stay hidden
	 * unless restored state carries values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info the busy dialog is fetching; it is non-null while a request is pending. It
	 * is saved as "GettingTrackInfo", and onCreate treats its presence as a dialog that was
	 * showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task. It is cancelled when the busy dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * URI compared by isNewHtml. A live stream with this URI skips the stream status request and
	 * shows empty metadata instead. It is saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service. Only
	 * then do onCreate, onRestart and onStop load, expand or save through that service.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded action view serves as the progress indicator. It is null
	 * before the menu exists or when the refresh entry was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Progress requested while refreshMenuItem was still null. onCreateOptionsMenu replays it once
	 * the item exists, and the flag survives recreation in the saved state.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu. It is set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up. The OK button and cancel clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * A value of -1 means not yet resolved; onCreate then reads the theme colour.
	 * AppUtils.getAppName receives it when building the fallback share text.
	 */
	int themeId = -1;
	/**
	 * The pending ringtone request: type 1 to 3 and the track index, with -1 meaning none. It is
	 * kept across the permission rationale, the system permission dialog and the write-settings
	 * screen, and cleared when the request ends or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	private Toast toast = null;
	private int lastPositionX = -536870913;
	private int lastPositionY = -536870913;
	/**
	 * serviceBound is true between connection and unbind. serviceBinding stops onStart and
	 * playTrackAt from issuing a second bind while one is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates its context action in onContextItemSelected. shareEnabled also decides
	 * whether the share entry is added to the item menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share action; when true, it is pinned to the
	 * toolbar with an icon.
	 */
	private boolean showShareAction = false;
	private boolean currentTimeVisible = false;
	/**
	 * Created on the thread that constructs the activity, which is the main thread. Runnables
	 * posted by showTrackInfo and onPrepareDialog therefore change dialogs on the UI thread even
	 * when a task listener calls them.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1. Whichever of onServiceConnected and
	 * updateAdapter first has both a playlist and the service plays it and resets it to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isDebugEnabled();
			// The playlist is only reconciled when one has already been built or loaded; otherwise
			// the connection just records the service, and PlaylistManagerReceiver syncs later via
			// syncServicePlaylist.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist, the activity adopts the
				// service's instance if it is the same playlist, so both share the current index
				// and state. A different playlist is left playing untouched. Only an empty or
				// missing service playlist is replaced by this one.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// 2 is the same player type that buildPlayIntent and onStart send as
						// PLAYER_TYPE. The paths here that hand a playlist to the service set it
						// alongside.
						audioService.playerType = 2;
						audioService.setPlaylistActive(isNotificationUpdateEnabled());
						isNotificationUpdateEnabled();
						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					} // end if service's playlist is this playlist
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(isNotificationUpdateEnabled());
				}
				isNotificationUpdateEnabled();
				// Reconciles cache statuses now that the service's current track and playing state
				// are known.
				startCacheRefresh();
				// An explicit auto-play track wins over autoPlayPending. Both are cleared so the
				// auto-play happens once, even if updateAdapter runs afterwards.
				if(pendingAutoPlayTrack >= 0)
				{
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				} // end if auto-play is pending
			} // end if playlist and service are not null
			// Recomputes the menu so goto_current_track becomes visible once the service plays
			// this playlist.
			supportInvalidateOptionsMenu();
		} // end method onServiceConnected(ComponentName, IBinder)

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	}; // end ServiceConnection audioServiceConnection

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Points the service at the shared cache index, then folds this activity's own index
			// file into it. onStart repeats both calls when the service is already bound.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast6569_cache.dat");
			isNotificationUpdateEnabled();
			// Reactivates the service's playlist only when it is this one, so the cache connection
			// never takes over another playlist.
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setPlaylistActive(true);
			}
			// The adapter reads per-row cache states through the controller. onStop and a
			// disconnect pass null so rows stop querying a service that is gone.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheController(cacheService);
			}
			startCacheRefresh();
		} // end method onServiceConnected(ComponentName, IBinder)

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Nothing else clears cacheController, so a disconnected cache service leaves no stale
			// controller behind.
			cacheController = null;
			isNotificationUpdateEnabled();
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheController(null);
			}
		} // end method onServiceDisconnected(ComponentName)
	}; // end ServiceConnection cacheServiceConnection

	// Toggles the visibility of the current time view on each run
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				// The current state is applied before it is flipped, so successive runs alternate
				// visible and invisible.
				currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position. The bar still receives it
					// and the label shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatSeekPosition(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules only while playing, so the loop ends by itself on pause or stop.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast6569.this.progressUpdater, 1000L);
					}
					return;
				}
				isDebugEnabled();
			}
		}
	}; // end Runnable progressUpdater

	/**
	 * The request code must differ between calls; the caller passes IdGenerator.nextId().
	 * PendingIntent matching ignores extras, so with flags 0 an identical intent under the same
	 * code would reuse an older PendingIntent and its old track index.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
		int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode,
			buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds the service play intent with the track index, player type 2, the playlist id when a
	 * playlist is given, and the manager prefix. The title is added only when non-empty. A
	 * PendingIntent that starts the manager's load of the playlist file is attached as well.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
		String title)
	{
		Intent playIntent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, context,
			AudioService.class);
		playIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
		if(playlist != null)
		{
			playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast6569_PlaylistManager.getActionPrefix());
		if(title != null && !title.isEmpty())
		{
			playIntent.putExtra("teldedor.radiovietnam.extra.TITLE", title);
		}
		Intent loadIntent = Podcast6569_PlaylistManager.createLoadIntent(context,
			"Podcast6569_playlist.json");
		// A fresh id per call keeps this load PendingIntent from matching one created for another
		// play intent.
		playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return playIntent;
	}

	/**
	 * Builds a "listening to" text for this audio item from its title, artist, album, date and URI.
	 *	@param current An audio item, or <i>null</i>.
	 *	@return The text.
	 */
	private String formatItemTitle(AudioItem current)
	{
		String result = "";
		if(current != null)
		{
			String currentTitle = current.title;
			if(currentTitle != null && currentTitle.length() > 0)
			{
				String currentArtist = current.artist;
				String currentAlbum = current.album;
				String currentDate = current.date;
				boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
				boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
				boolean hasDate = currentDate != null && currentDate.length() > 0;
				// The bracketed part joins whichever of artist, album and date exist with ", ".
				// For example, title "Intro", artist "Host" and album "Season 2" give "Intro
				// (Host, Season 2) " followed by the URI. Title "Intro" with only a date gives
				// "Intro (<short date>) " followed by the URI.
				if(hasArtist || hasAlbum || hasDate)
				{
					currentTitle += " (";
					if(hasArtist)
					{
						currentTitle += currentArtist;
						if(hasAlbum)
						{
							currentTitle += ", " + currentAlbum;
						}
						if(hasDate)
						{
							// The date string is parsed and formatted as a short localized date
							// with abbreviated month and weekday names.
							Date date = DateParser.parse(currentDate);
							currentTitle += ", " + DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasAlbum)
					{
						currentTitle += currentAlbum;
						if(hasDate)
						{
							Date date = DateParser.parse(currentDate);
							currentTitle += ", " + DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(hasDate)
					{
						Date date = DateParser.parse(currentDate);
						currentTitle += DateUtils.formatDateTime(this, date.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					currentTitle += ")";
				}
				// currentTitle is non-empty on this path, so the space before the URI is always
				// added.
				if(currentTitle.length() > 0)
				{
					currentTitle += " ";
				}
				currentTitle += current.uri;
				result = currentTitle;
			}
			else
			{
				String uri = current.uri;
				if(uri != null && uri.length() > 0)
				{
					result = current.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Sets the track as ringtone, notification or alarm sound once the storage write permission
	 * is granted, asking for it if needed.
	 *	@param setType 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 *	@param trackIndex Index of the track in the playlist.
	 */
	private void setRingtoneWithPermission(int setType, int trackIndex)
	{
		// Remembered so the request can be repeated after the permission result
		pendingRequestCode = setType;
		pendingTrackIndex = trackIndex;
		// Until it is granted, storage access must be requested first.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says to explain first, a dialog explains the request. Its OK button
			// asks again with pendingRequestCode as the request code, and refusal or dismissal
			// clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Podcast6569.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			// The request code equals setType, so the switch on 1, 2 and 3 in
			// onRequestPermissionsResult maps the result back to the sound type.
			ActivityCompat.requestPermissions(this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setType);
			return;
		} // end if permission not granted
		// The permission is already held, so the sound is set immediately. Codes other than 1 to 3
		// do nothing.
		switch(setType)
		{
			case 1:
			{
				setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				break;
			}
		} // end switch on type
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	} // end method setRingtoneWithPermission(int, int)

	/**
	 * Requests a playlist load from the Playlist Manager service. The result arrives as a
	 * broadcast handled by PlaylistManagerReceiver.
	 *	@param maxAgeMilliseconds The maximum age of the playlist file.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Uses the same file name as savePlaylist and expandPlaylist, so a load reads what those
		// wrote.
		Intent loadIntent = new Intent("teldedor.radiovietnam.Podcast6569.PlaylistManager.action.LOAD", null, this,
			Podcast6569_PlaylistManager.class);
		loadIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6569_playlist.json");
		loadIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent); // let PlaylistManagerReceiver handle the return
	} // end method loadPlaylist(long)

	private void showTrackInfo(final AudioItem item, final MediaResult result)
	{
		// The pending request is cleared before posting, so a state save in between no longer
		// records a request in progress.
		pendingTrackTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog discards the busy dialog rather than hiding it, so the next
					// request rebuilds it in onCreateDialog.
					removeDialog(DIALOG_BUSY);
					setTrackInfoFields(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether the item's URI differs from the
					// remembered bad URI.
					Analytics.logEvent("Podcast", "Show Track Info",
						isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	} // end method showTrackInfo(AudioItem, MediaResult)

	/**
	 * Sets repeat mode for the service and the playlist and saves it as a preference.
	 *	@param mode A repeat mode.
	 *	@param message If non-null and not empty, this message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		// Stored as the enum name under "REPEAT_MODE". commit writes synchronously before the
		// toast shows.
		SharedPreferences settings = getSharedPreferences("teldedor.radiovietnam.SoundBoardActivity", MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			// One toast is reused, so repeated taps on the repeat indicator replace its text
			// instead of queueing several toasts.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	} // end method setRepeatMode(Playlist.RepeatMode, String)

	/**
	 * Sets the fields shown in the track info dialog.
	 *	@param item The track.
	 *	@param result Live stream metadata for the track, or <i>null</i>.
	 */
	private void setTrackInfoFields(AudioItem item, MediaResult result)
	{
		String curMetadata;
		// MediaResult.empty() is compared by identity, so the shared empty instance counts as "no
		// metadata" and only the item's title is shown.
		if(result != null && result != MediaResult.empty())
		{
			String lineSep = System.getProperty("line.separator");
			if(result.getTitle().length() > 0)
			{
				// A stream title is placed under the episode title after a blank line. For
				// example, "Episode 4" with stream title "News" becomes "Episode 4", a blank line,
				// then "News".
				trackInfoTitle = item.title + lineSep + lineSep + result.getTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners, and bitrate. They are joined with the platform line
			// separator and shown under the shoutcast heading.
			curMetadata = getString(result.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) +
				lineSep + getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners) +
				lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) +
				lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) +
				lineSep + getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			curMetadata = "";
		}
		trackInfoShoutcast = curMetadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	} // end method setTrackInfoFields(AudioItem, MediaResult)

	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onOkListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share onOkListener, which branches on the button id it receives. Back or an
		// outside touch goes to onCancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, onOkListener)
			.setNegativeButton(android.R.string.cancel, onOkListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private static boolean isDebugEnabled()
	{
		return false;
	}

	/**
	 * Checks if the cache service's file for the given name exists.
	 *	@param filename A file name, or <i>null</i> or empty.
	 *	@return <i>True</i> if the cache service is available and the file exists.
	 */
	private boolean isCachedFile(String filename)
	{
		// The field is read once, so the expression keeps one service even if onStop clears the
		// field while CacheRefreshTask calls this from its background thread.
		AudioCacheService service = cacheService;
		return service != null && filename != null && filename.length() > 0
			&& new File(service.getFilePath(filename)).exists();
	}

	private boolean isNewHtml(String url)
	{
		// Returns false for a null URI and for the URI remembered in lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	static String formatSeekPosition(int milliseconds)
	{
		return FormatUtils.formatTime(milliseconds);
	}

	/**
	 * From API 23, changing system sounds needs WRITE_SETTINGS, which is granted on a system
	 * settings screen, not through a runtime permission dialog. This asks first, then opens that
	 * screen for this package.
	 */
	private void requestWriteSettingsPermission(int setType, int trackIndex)
	{
		pendingRequestCode = setType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							permIntent.setData(Uri.parse("package:teldedor.radiovietnam"));
							// Request code 50 is the one onActivityResult checks. That check
							// retries the pending request when writing is now allowed.
							startActivityForResult(permIntent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	} // end method requestWriteSettingsPermission(int, int)

	/**
	 * Hands the given playlist to the audio service. If the service plays the same playlist, the
	 * current track index and the player state are carried over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				Playlist.prepare();
				// When the service holds a playlist equal to ours, the new playlist keeps its own
				// index. Otherwise the new playlist is handed over only if the service's list is
				// the same playlist; a different one makes this return without touching the
				// service.
				if(!serviceList.isEqualTo(this.playlist))
				{
					if(!serviceList.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only if the item there is the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// by item and then by URI. For example, if a refresh added an episode at the
					// top, the playing episode is found at index 1 instead of 0.
					int keyIndex = serviceList.getCurrentIndex();
					if(keyIndex == -1
						|| !AudioItem.areSame(serviceList.getItem(keyIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							keyIndex = newPlaylist.indexOf(currentItem);
							if(keyIndex == -1)
							{
								keyIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							keyIndex = -1;
						}
					} // end if service's current track is not at its index
					// A lookup that found nothing gives -1, which is not a valid index, so the new
					// playlist keeps its current index.
					if(newPlaylist.isValidIndex(keyIndex))
					{
						newPlaylist.setCurrentIndex(keyIndex);
					}
				}
				// Copies the player state whenever the service had a playlist, so the list shows
				// the right playing or paused marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			} // end if service list is not null
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		} // end if service and playlist are not null
	} // end method syncServicePlaylist(Playlist)

	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if(trackTitleView == null)
		{
			// The view is looked up lazily and cached. onStop and playTrackAt reset the cache to
			// null, so the next call finds the view again.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(newTitle);
		}
	} // end setTrackTitle(String)

	private static boolean isNowPlayingTextEnabled()
	{
		return false;
	}

	private void playTrackAt(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, not the playlist. Nothing is played until the adapter
		// exists and the service is bound.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		AudioItem item;
		if(adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		else
		{
			item = null;
		}
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", index);
			if(cacheService != null)
			{
				// A non-negative saved cache position is passed as SEEK_TO, so a partly heard
				// episode resumes where it stopped.
				int seekTo = cacheService.getProgress(item.uri);
				if(seekTo >= 0)
				{
					playIntent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// Binding with the play intent connects to the service the call above started, if the
			// activity is not yet bound.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		} // end if track object is not null
	} // end method playTrackAt(int)

	private void setAudioAs(int trackIndex, int ringtoneManagerType)
	{
		// Order of checks: storage mounted, playlist present, valid index, not a live stream, and
		// telephony for ringtones. Each failure shows its own toast. The copy itself runs in
		// SetRingtoneService.
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem currentTrack = null;
				if(playlist.isValidIndex(trackIndex))
				{
					currentTrack = playlist.getItem(trackIndex);
				}
				if(currentTrack != null)
				{
					if(currentTrack.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
					} // end if item is live stream
					else if(!hasTelephony() && ringtoneManagerType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} // end if attempting to set ringtone when there is no telephony
					else
					{
						// Copy the audio track and set the ringtone in the service
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_ITEM", currentTrack);
						// The playlist folder is passed so the service can locate the track file.
						setIntent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_TYPE",
							ringtoneManagerType);
						startService(setIntent);
					}
				} // end if track is not null
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				} // end if track is null
			} // end if playlist is not null
			else // playlist is null
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			} // end if playlist is null
		} // end if external storage is mounted
		else // external storage is not mounted
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
		} // end if external storage is not mounted
	} // end method setAudioAs(int, int)

	private static boolean isNotificationUpdateEnabled()
	{
		return true;
	}

	private static Playlist.RepeatMode getPlayRepeatMode()
	{
		// Applied to every playlist that PlaylistManagerReceiver receives from a load or an
		// expansion.
		return Playlist.RepeatMode.OFF;
	}

	private String getRingtoneTypeName(int ringtoneManagerType)
	{
		int nameId;
		switch(ringtoneManagerType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nameId = R.string.alarm_sound;
				break;
			}
			default:
			{
				// Callers pass only the three RingtoneManager types, so this branch throws only if
				// a new type is added without a name here.
				throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
			} // end default case
		} // end switch on ringtone type
		return getString(nameId);
	} // end method getRingtoneTypeName(int)

	private static boolean isAutoPlayOnLoadEnabled()
	{
		return false;
	}

	private static String getAnalyticsEvent()
	{
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Expands the playlist from the track resources. The result arrives as a broadcast handled
	 * by PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("teldedor.radiovietnam.Podcast6569.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast6569_PlaylistManager.class);

		// The manager's current playlist is set to a template carrying id, kind, order, repeat
		// mode and episode activity before the expand intent starts. The expansion result comes
		// back through the manager's current playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast6569/podcast_playlist_2";
		expander.kind = Playlist.PlaylistKind.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "teldedor.radiovietnam.Podcast6569_Episode";
		Podcast6569_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast6569_track_files);
		expandIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast6569_track_titles);
		expandIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast6569_track_descriptions);
		expandIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast6569_track_types);
		expandIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6569_playlist.json");
		// The manager saves the playlist after expanding, which is why the PLAYLIST_EXPANDED
		// handler does not save it again.
		expandIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent); // let PlaylistManagerReceiver handle the return

		// The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		updateProgressState();
	} // end method expandPlaylist()

	/**
	 * Updates the adapter to show the current playlist and starts a pending auto-play, if any.
	 */
	private void updateAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with the current cache service, which may still
			// be null. Later calls swap the playlist and attach the controller once it is bound.
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist,
				cacheService, R.layout.podcast_list_row_podcast6569));
		}
		else
		{
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
				if(cacheService != null)
				{
					adapter.setCacheController(cacheService);
				}
			}
		}

		// Scrolls back to the row saved by saveScrollState, so a reload keeps the place in the
		// list.
		restoreScrollPosition();

		if(playlist != null && audioService != null)
		{
			if(pendingAutoPlayTrack >= 0)
			{
				boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||. Auto-play starts when the service is stopped, or
				// paused on another playlist. A service paused on this playlist keeps its paused
				// track.
				if(audioService.isStopped() || audioService.isPaused() && !playlistCurrent)
				{
					playTrackAt(pendingAutoPlayTrack);
				}
				// Cleared whether or not it played, so an auto-play request fires at most once.
				pendingAutoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
				{
					return;
				}
				boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !playlistCurrent)
				{
					playTrackAt(0);
				}
			} // end if auto-play pending
			autoPlayPending = false;
		} // end if playlist and service are not null
	} // end method updateAdapter()

	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if(playOrder == null)
		{
			if(playlist != null)
			{
				playOrder = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				playOrder = audioService.getShuffleMode();
			}
			else
			{
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	private void restoreScrollPosition()
	{
		// Uses the activity-private preferences that saveScrollState writes. Without a saved value
		// the list starts at the top.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null)
		{
			int scrollPosition = settings.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	} // end setCurrentTimeText(String)

	private void saveScrollState()
	{
		if(layoutManager != null)
		{
			// Uses the first fully visible row. NO_POSITION, for example when no row is completely
			// on screen, is stored as 0.
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(scrollPosition == RecyclerView.NO_POSITION)
			{
				scrollPosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", scrollPosition);
					if(playlist != null)
					{
						// The playback state name and current index are stored next to the scroll
						// position under "playerState" and "currentTrack".
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	} // end saveScrollState()

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	} // end method isPlayingThisPlaylist()

	private boolean canWriteSettings()
	{
		// Below API 23 the permission is granted at install, so writing is always allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void startCacheRefresh()
	{
		// Called after each service connection and each cache index load. Every call starts a new
		// scan, and onStop cancels only the task stored here.
		cacheRefreshTask = new CacheRefreshTask();
		if(cacheRefreshTask != null)
		{
			cacheRefreshTask.execute();
		}
	} // end method startCacheRefresh()

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only a reported PHONE_TYPE_NONE
		// blocks setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void updateProgressState()
	{
		if(refreshMenuItem != null)
		{
			// Expanding the refresh item's action view shows the progress indicator in the
			// toolbar.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			// Shown once the menu item is available
			progressPending = true;
		}
	} // end method updateProgressState()

	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	} // end method hideRefreshProgress()

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("teldedor.radiovietnam.Podcast6569.PlaylistManager.action.SAVE", null, this,
			Podcast6569_PlaylistManager.class);
		saveIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6569_playlist.json");
		// The playlist is handed to the manager through its static current-playlist slot, not as
		// an intent extra.
		Podcast6569_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	} // end method savePlaylist()

	@Override
	public final void onItemClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if(position < 0)
		{
			return;
		}
		Intent episodeIntent = new Intent(this, Podcast6569_Episode.class);
		// CLEAR_TOP brings an existing episode activity to the front, removing any activities
		// above it, instead of stacking another copy.
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", position);
		// The episode activity receives the playlist through the manager's static slot and the row
		// through "TRACK_INDEX".
		Podcast6569_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitialThen(this, new ActivityLaunchTask(this, episodeIntent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(cacheService != null)
			{
				// Remote tracks that are not local files and have no cache entry get download and
				// stream entries. Local or cached tracks get play, pause, stop, rewind and delete
				// entries based on the playlist's state.
				if(item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasEntry(item.uri))
				{
					if(cacheDownloadEnabled)
					{
						boolean canDownload = false;
						if(cacheService != null)
						{
							CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
							// Download is offered unless the track is queued, downloading,
							// downloaded or playing. "Download and play" is also hidden while the
							// track streams.
							canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						}
						if(canDownload)
						{
							if(cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(CACHE_DOWNLOAD_AND_PLAY_GROUP_ID, position, 0,
									R.string.audio_context_menu_download_and_play);
							}
							menu.add(CACHE_DOWNLOAD_GROUP_ID, position, 0,
								R.string.audio_context_menu_download);
						} // end if status makes download action appropriate
					} // end if download is enabled

					if(cacheService != null
						&& cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(CACHE_CANCEL_DOWNLOAD_GROUP_ID, position, 0,
							R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if(cacheService != null)
					{
						CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						canStream = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					}
					if(canStream)
					{
						menu.add(CACHE_START_TEMPORARY_CACHING_GROUP_ID, position, 0,
							R.string.audio_context_menu_stream);
					}

					// A row is the current track only when the service holds this playlist and the
					// row is the playlist's current index.
					boolean isCurrentTrack = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					if(isCurrentTrack && audioService.isPlaying())
					{
						menu.add(CACHE_PAUSE_TRACK_GROUP_ID, position, 0,
							R.string.audio_context_menu_pause);
					}
					// For the current track, Stop appears while playing or paused, and Rewind
					// appears when the service position is past 0. Other tracks get Rewind only
					// when the cache has saved progress.
					if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CACHE_STOP_TRACK_GROUP_ID, position, 0,
							R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CACHE_REWIND_TRACK_GROUP_ID, position, 0,
								R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getProgress(item.uri) > 0)
					{
						menu.add(CACHE_REWIND_TRACK_GROUP_ID, position, 0,
							R.string.audio_context_menu_rewind);
					}
				} // end if remote item is not in the cache
				else
				{
					boolean isCurrentTrack = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					// This branch reads the playlist's recorded state, not the service.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Trace for a paused current track: Play is added because the state is not
					// Playing, and Pause is not. Stop is added because the state is not Stopped,
					// and Rewind is added if the position is past 0.
					if(!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(CACHE_PLAY_TRACK_GROUP_ID, position, 0,
							R.string.audio_context_menu_play);
					}
					if(isCurrentTrack)
					{
						if(playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(CACHE_PAUSE_TRACK_GROUP_ID, position, 0,
								R.string.audio_context_menu_pause);
						}
						if(playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(CACHE_STOP_TRACK_GROUP_ID, position, 0,
								R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CACHE_REWIND_TRACK_GROUP_ID, position, 0,
								R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getProgress(item.uri) > 0)
					{
						menu.add(CACHE_REWIND_TRACK_GROUP_ID, position, 0,
							R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for tracks with a cache entry.
					if(item != null && cacheService.hasEntry(item.uri))
					{
						menu.add(CACHE_DELETE_TRACK_GROUP_ID, position, 0,
							R.string.audio_context_menu_delete);
					}
				} // end if item is local or in the cache
			} // end if cache service is not null

			if(shareEnabled)
			{
				// Share is added outside the cache check, so it appears even when the cache
				// service is not bound.
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		} // end if index is valid
	} // end method onCreateItemContextMenu(ContextMenu, int)

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast6569_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				// The retry goes through setRingtoneWithPermission, so the storage permission may
				// still be requested after the settings screen.
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Plays the playlist's current index, or 0 without a playlist. Both the method and
				// PLAYER_TYPE are set, as in the other play paths.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				playIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast6569");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			// While the service plays this playlist, prev and next go to the service. Otherwise
			// only the local playlist index moves, and the list is redrawn to show the new current
			// row.
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceSource.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			if(getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// A null playlist or repeat mode counts as OFF. Each tap cycles OFF to ONE_TRACK, then
			// ALL_TRACKS, then back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(currentMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			} // end switch on repeat mode
		}
	} // end method onClick(View)

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the track position set in onCreateItemContextMenu. Items with id -1 come
		// from elsewhere and go to the superclass.
		int trackIndex = menuItem.getItemId();
		if(trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int group = menuItem.getGroupId();
		switch(group)
		{
			case TRACK_INFO_GROUP_ID:
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null)
					{
						// The busy dialog starts the request for the track info
						pendingTrackItem = item;
						showDialog(DIALOG_BUSY);
					}
				}
				break;
			} // end case show track info
			case RINGTONE_GROUP_ID:
			{
				if(ringtoneEnabled)
				{
					// Without WRITE_SETTINGS the system settings screen is shown first.
					// onActivityResult then continues with the storage permission check.
					if(canWriteSettings())
					{
						setRingtoneWithPermission(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			} // end case set ringtone
			case NOTIFICATION_GROUP_ID:
			{
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			} // end case set notification sound
			case ALARM_GROUP_ID:
			{
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			} // end case set alarm sound
			case SHARE_GROUP_ID:
			{
				if(shareEnabled)
				{
					Intent shareIntent = null;
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if(item != null)
						{
							String name = formatItemTitle(item);
							// An empty title text falls back to "listening to" with the app name.
							if(name.length() == 0)
							{
								name = getString(R.string.listening_to,
									AppUtils.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, name);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				} // end if share item enabled
				break;
			} // end case share
			case CACHE_DOWNLOAD_AND_PLAY_GROUP_ID:
			{
				if(playlist != null)
				{
					// Start playing the file once it is downloaded
					AudioItem current = playlist.getItem(trackIndex);
					if(current != null && current.isRemote() && !current.type.isLiveStream())
					{
						// A fresh request code keeps this track's PendingIntent from reusing one
						// made for another track.
						int requestId = IdGenerator.nextId();
						PendingIntent action = createPlayPendingIntent(this, playlist,
							trackIndex, current.title, requestId);
						if(action != null)
						{
							if(cacheService != null)
							{
								cacheService.download(current.uri, false, true, action);
							}
							else
							{
								Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", current.uri);
								intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
								intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", action);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast6569");
						} // end if action is not null
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					} // end if remote item found
				} // end if list is not null
				break;
			} // end case cache audio and start playback
			case CACHE_DOWNLOAD_GROUP_ID:
			{
				if(playlist != null)
				{
					AudioItem current = playlist.getItem(trackIndex);
					if(current != null && current.isRemote() && !current.type.isLiveStream())
					{
						// Without a bound service the download is requested by a DOWNLOAD intent
						// with AUTOPLAY false.
						if(cacheService == null)
						{
							Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", current.uri);
							intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.download(current.uri, false);
						}
					}
				}
				break;
			} // end case cache audio file
			case CACHE_CANCEL_DOWNLOAD_GROUP_ID:
			{
				if(playlist != null && cacheService != null)
				{
					AudioItem current = playlist.getItem(trackIndex);
					if(current != null)
					{
						cacheService.cancelDownload(current.uri);
					}
				}
				break;
			} // end case cancel download
			// Streaming and playing both go through playTrackAt and are logged as the same Play
			// event.
			case CACHE_START_TEMPORARY_CACHING_GROUP_ID:
			case CACHE_PLAY_TRACK_GROUP_ID:
			{
				playTrackAt(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast6569");
				break;
			} // end case play indexed item
			case CACHE_PAUSE_TRACK_GROUP_ID:
			{
				// Pause and stop act only when the chosen row is the service's current track of
				// this playlist. For other rows the entry does nothing.
				if(audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
				break;
			} // end case pause track
			case CACHE_STOP_TRACK_GROUP_ID:
			{
				if(audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				break;
			} // end case stop track
			case CACHE_REWIND_TRACK_GROUP_ID:
			{
				if(audioService != null && playlist != null)
				{
					boolean refreshDisplay = false;
					// For the current track, rewinding seeks the player to 0 and resets the cache
					// entry's priority to 0. For other tracks only the priority is reset, which
					// needs the cache service. The list is redrawn only when something changed.
					if(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setPlaylistActive(true);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setPriority(playlist.getUri(trackIndex), 0);
						}
						refreshDisplay = true;
					}
					else if(cacheService != null)
					{
						cacheService.setPriority(playlist.getUri(trackIndex), 0);
						refreshDisplay = true;
					}
					if(refreshDisplay)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				} // end if service and list are not null
				break;
			} // end case rewind track
			case CACHE_DELETE_TRACK_GROUP_ID:
			{
				if(playlist != null)
				{
					AudioItem current = playlist.getItem(trackIndex);
					if(current != null)
					{
						// Without a bound cache service the deletion is requested by a DELETE
						// intent to the cache service.
						if(cacheService == null)
						{
							Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", current.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteCached(current.uri);
						}
					}
				}
				break;
			} // end case remove audio item from cache
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		} // end switch on group ID
		return true;
	} // end method onContextItemSelected(MenuItem)

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast6569_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows have a fixed size, so the RecyclerView skips relayout of itself when the adapter
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1)
		{
			themeId = AppUtils.getThemeColor(this);
		}

		boolean dialogWasShowing;
		if(savedState != null)
		{
			// A pending info request also counts as a showing dialog. The playlist load below then
			// uses a max age of 0.
			dialogWasShowing = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = dialogWasShowing;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
			{
				dialogWasShowing = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} // end if there is a saved instance
		else
		{
			dialogWasShowing = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 means no auto-play. updateAdapter or onServiceConnected consumes the value.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request starts; its result
		// arrives as a broadcast. Only the refresh flags and, during expansion, the progress are
		// restored.
		if(!Podcast6569_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6569_track_types,
				R.array.Podcast6569_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of 0 is passed when the track info dialog was
				// showing or its request was pending before recreation.
				loadPlaylist(!showingTrackInfo && !dialogWasShowing ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A playlist that needs no expansion is built at once from the four resource
				// arrays, without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast6569/podcast_playlist_2";
				expander = expander.addTracks(this, R.array.Podcast6569_track_files,
					R.array.Podcast6569_track_titles, R.array.Podcast6569_track_descriptions,
					R.array.Podcast6569_track_types);
				expander.kind = Playlist.PlaylistKind.MANUAL;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "teldedor.radiovietnam.Podcast6569_Episode";
				playlist = expander.build();
				updateAdapter();
			} // end if playlist is not expandable
		} // end if service is not loading or expanding
		else
		{
			if(savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6569_track_types,
					R.array.Podcast6569_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Podcast6569_PlaylistManager.isExpanding(this))
			{
				updateProgressState();
			}
		} // end if service is loading or expanding

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
	} // end onCreate(Bundle)

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_BUSY:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running info task and discards the busy dialog. With no
				// task running, the cancel only dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_BUSY);
						}
					}
				});
				break;
			} // end case busy dialog
			default:
			{
				result = super.onCreateDialog(id);
				break;
			}
		} // end switch on dialog ID
		return result;
	} // end method onCreateDialog(int)

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_list_options_menu, menu);

		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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

		// The refresh entry is kept only for expandable playlists. A progress request made before
		// the menu existed is replayed here.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending)
			{
				updateProgressState();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	} // end method onCreateOptionsMenu(Menu)

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		if(pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	} // end method onDestroy()

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		Intent intent;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Opens the episode screen for the service's current track only when the service
				// plays this playlist. Otherwise a toast says there is no current track.
				if(playlist != null && audioService != null)
				{
					boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if(playlistIsCurrent && currentTrackIndex != -1)
					{
						intent = new Intent(this, Podcast6569_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast6569_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						result = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			} // end case go to current track
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll position first so updateAdapter can return to it after the
				// expanded playlist arrives.
				saveScrollState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast6569");
				Analytics.logEvent("Podcast", "Refresh", null);
				result = true;
				break;
			} // end case refresh
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.share:
			{
				String description = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder,
				// followed by the current URI. Without a service track it uses formatItemTitle of
				// the playlist's current item, and when nothing is left it uses the app name.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String playerTitle = audioService.getNowPlayingText();
					if(playerTitle != null && playerTitle.length() > 0
						&& !playerTitle.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, playerTitle);
					}
					AudioItem current = audioService.getCurrentItem();
					if(current != null)
					{
						if(description.length() > 0)
						{
							description += " ";
						}
						description += current.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = formatItemTitle(playlist.getCurrentItem());
				}

				if(description.length() == 0)
				{
					description = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				result = true;
				break;
			} // end case share
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
			default:
			{
				break;
			}
		} // end switch on menu item ID

		return result || super.onOptionsItemSelected(item);
	} // end method onOptionsItemSelected(MenuItem)

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and playback state each time the activity leaves the
		// foreground.
		saveScrollState();
		retainingInstance = false;
	} // end method onPause()

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO)
		{
			// Each of the five sections shows its heading, divider and text only when the value is
			// non-empty; otherwise all three are GONE.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView dataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(dataView != null)
					{
						dataView.setText(trackInfoArtist);
						dataView.setVisibility(View.VISIBLE);
					}
				}
				else // not showing artist
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(dataView != null)
					{
						dataView.setVisibility(View.GONE);
					}
				} // end if no artist data

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				dataView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(dataView != null)
					{
						dataView.setText(trackInfoAlbum);
						dataView.setVisibility(View.VISIBLE);
					}
				}
				else // not showing album
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(dataView != null)
					{
						dataView.setVisibility(View.GONE);
					}
				} // end if no album data

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				dataView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(dataView != null)
					{
						dataView.setText(trackInfoYear);
						dataView.setVisibility(View.VISIBLE);
					}
				}
				else // not showing year
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(dataView != null)
					{
						dataView.setVisibility(View.GONE);
					}
				} // end if no year data

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				dataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(dataView != null)
					{
						dataView.setText(trackInfoShoutcast);
						dataView.setVisibility(View.VISIBLE);
					}
				}
				else // not showing metadata
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(dataView != null)
					{
						dataView.setVisibility(View.GONE);
					}
				} // end if no metadata

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				dataView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(dataView != null)
					{
						dataView.setText(trackInfoDescription);
						dataView.setVisibility(View.VISIBLE);

						// Scroll to the saved position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posting lets the ScrollView finish its layout before scrolling to
							// the saved offset.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else // not showing description
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(dataView != null)
					{
						dataView.setVisibility(View.GONE);
					}
				} // end if no description
			} // end if showing track info dialog and it is defined
		} // end if track info dialog
		else if(id == DIALOG_BUSY)
		{
			// The request starts each time the busy dialog is prepared, from the item stored in
			// pendingTrackItem.
			final AudioItem item = pendingTrackItem;
			if(item != null)
			{
				// Live streams query stream status unless their URI matches lastBadHtml. In that
				// case the info dialog opens at once with empty metadata.
				if(item.type.isLiveStream())
				{
					if(isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(MediaResult result)
							{
								showTrackInfo(item, result);
							}
						};
						StreamStatusTask task = new StreamStatusTask(listener);
						pendingTrackTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, MediaResult.empty());
					return;
				} // end if item is live stream

				pendingTrackItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(MediaResult result)
					{
						showTrackInfo(item, result);
					}
				};
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTrackTask = task;
					try
					{
						String assetSrc = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder plus "/" plus the URI. For
						// example, folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3". An empty
						// or missing folder leaves the URI as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetSrc : assetSrc;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch(IOException ex)
					{
						// openFd throws IOException for a missing asset or one it cannot open as a
						// descriptor. The info dialog then opens with the item's own fields only.
						ex.printStackTrace();
						pendingTrackTask = null;
						pendingTrackItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_BUSY);
									setTrackInfoFields(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				} // end if asset track
				// Tracks that are neither live streams nor assets are read remotely by URI.
				RemoteInfoTask task = new RemoteInfoTask(listener);
				pendingTrackTask = task;
				task.execute(new String[]{item.uri});
				return;
			} // end if pending item is not null
			// Without a pending item there is nothing to fetch, so the busy dialog is removed and
			// the failure is logged.
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_BUSY);
					}
				});
			}
			Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
		} // end if busy dialog ID
	} // end method onPrepareDialog(int, Dialog)

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			// Visible only while the service plays this playlist and the playlist has a current
			// index, matching the check in onOptionsItemSelected.
			boolean visible = false;
			if(playlist != null && audioService != null)
			{
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if(playlistIsCurrent && currentTrackIndex != -1)
				{
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from setRingtoneWithPermission. A denial only clears the pending
		// request.
		switch(requestCode)
		{
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists only: an EXPANDED status expands again and a SAVED status
		// reloads with a one-day max age. Other statuses change nothing.
		if(playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast6569_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	} // end method onRestart()

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		if(pendingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the last
		// stored value is kept in the field.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	} // end method onSaveInstanceState(Bundle)

	@Override
	public void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and player type 2. serviceBinding blocks a second bind until
		// onStop resets it.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("teldedor.radiovietnam.audio.action.START", null, this,
				AudioService.class);
			startIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null, getApplicationContext(),
				AudioCacheService.class);
			startService(intent); // to stay running after unbind
			bindService(intent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound && cacheService != null)
		{
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast6569_cache.dat");
		}

		// Receivers are registered only when null. onStop unregisters them and nulls them, so each
		// start registers a fresh set with the local broadcast manager.
		if(cacheServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
			serviceFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
			serviceFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
			serviceFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
			serviceFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.LOADED");
			serviceFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
			serviceFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if(cacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(cacheServiceReceiver, serviceFilter);
			}
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");
			audioFilter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
			audioFilter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
			audioFilter.addAction("teldedor.radiovietnam.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("teldedor.radiovietnam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter serviceFilter =
				new IntentFilter("teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
			}
		}
	} // end method onStart()

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if(playlistExpandable && !Podcast6569_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter drops the controller before the cache service is unbound below.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if(adapter != null)
		{
			adapter.setCacheController(null);
		}

		// Asks the cache service to save its index before the unbind. The service field may be
		// null here.
		AudioCacheService.requestSave(this, cacheService);

		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if(cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are reset so lookups happen again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	} // end method onStop()

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 is ignored, so a failed swatch keeps the previous colour.
		if(color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"teldedor.radiovietnam.SetRingtoneService.ERROR".equals(action);
			}
		} // end method onReceive(Context, Intent)
	} // end class SetRingtoneReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds the same playlist as the old one.
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = getPlayRepeatMode();
				Playlist.ShuffleMode playOrder = getPlayOrder();
				Playlist returnedPlaylist = Podcast6569_PlaylistManager.getCurrentPlaylist();
				if(returnedPlaylist != null)
				{
					// The loaded playlist's repeat and shuffle modes are overwritten with OFF and
					// SEQUENTIAL. It is then synced, shown and saved, so the file holds the
					// applied modes.
					playlist = returnedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if(wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayOnLoadEnabled();
					isDebugEnabled();
					isNotificationUpdateEnabled();
					supportInvalidateOptionsMenu();
				} // end if playlist is not null
				return;
			} // end if playlist was loaded
			if("teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
				return;
			}
			if("teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = getPlayRepeatMode();
				Playlist.ShuffleMode playOrder = getPlayOrder();
				Playlist returnedPlaylist = Podcast6569_PlaylistManager.getCurrentPlaylist();
				if(returnedPlaylist != null)
				{
					// Same handling as a load, but without saving, since the manager saved it
					// during expansion, and with the refresh progress hidden at the end.
					playlist = returnedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					updateAdapter();
					if(wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isNotificationUpdateEnabled();
					supportInvalidateOptionsMenu();
				} // end if playlist is not null
				hideRefreshProgress();
				return;
			} // end if playlist was expanded
			if(!"teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "teldedor.radiovietnam.Podcast6569.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING hides the refresh progress; other statuses are ignored.
				String status = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus theStatus = PlaylistStatus.valueOf(status);
					switch(theStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					} // end switch on status
				}
			} // end if error
		} // end method onReceive(Context, Intent)
	} // end class PlaylistManagerReceiver

	/**
	 * Updates the displayed list in response to broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isNotificationUpdateEnabled();
			String action = intent.getAction();
			// A status change only redraws the list; the adapter reads the new states from the
			// controller.
			if("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOf(fromUri);
				}
			}
			else if("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				// Shows the deletion toast only for URIs that belong to this playlist.
				if(fromUri != null && fromUri.length() > 0 && playlist != null
					&& playlist.indexOf(fromUri) != -1)
				{
					Toast.makeText(Podcast6569.this, R.string.downloaded_file_deleted,
						Toast.LENGTH_LONG).show();
				}
			}
			else if("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
				// Only the two index files this activity uses trigger a cache reconcile and a
				// redraw.
				if(filename != null
					&& (filename.equals("audio_cache.dat") || filename.equals("Podcast6569_cache.dat")))
				{
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if(!"teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)
				&& "teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action))
			{
				// Errors without a message are ignored; others are shown as a long toast.
				String message = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0)
				{
					Toast.makeText(Podcast6569.this, message, Toast.LENGTH_LONG).show();
				}
			}
		} // end method onReceive(Context, Intent)
	} // end class AudioCacheServiceReceiver

	/**
	 * Updates the display in response to broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts only apply if the service plays this playlist
			if(!isPlayingThisPlaylist())
			{
				return;
			}

			// A player state change redraws the list so the row markers follow the service.
			if("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
				intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A missing position extra reads as 0.
					int newPosition = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(formatSeekPosition(newPosition));
				}
				else
				{
					isDebugEnabled();
				}
			}
			else if("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
			}
			else if(!"teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)
				&& "teldedor.radiovietnam.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title text.
				String message = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		} // end method onReceive(Context, Intent)
	} // end class AudioServiceReceiver

	/**
	 * Brings the cache status of the playlist's tracks in line with the stored files and the
	 * audio service's state.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Runs on a background thread and reads the activity's fields directly. A true result
			// asks onPostExecute to redraw the list. The cache service is read once, since onStop
			// may clear the field while the scan runs.
			final AudioCacheService cacheService = Podcast6569.this.cacheService;
			boolean result = false;
			// With no playlist or no cache service the scan does nothing and returns false.
			if(playlist != null && cacheService != null)
			{
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				// With the player bound, each track is handled in order. Protection is checked
				// against the stored file, and a queued track starts downloading when downloads
				// are allowed. Stale play states are stopped, and the current track gets the
				// player's live state.
				if(audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for
					// "current", so no row here counts as current.
					AudioItem current = playingThisPlaylist
						? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on every pass, so onStop ends the scan early.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if(cacheService.isInCache(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.isProtected)
								{
									// A protected entry whose file is gone, or whose storage is
									// unavailable, loses its protection.
									if(!(storageAvailable && isCachedFile(cacheItem.fileName)))
									{
										cacheService.setProtected(uri, false);
										result = true;
									}
								}
								else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// A downloaded file that still exists becomes protected;
									// otherwise the entry's status falls back to NONE.
									if(storageAvailable && isCachedFile(cacheItem.fileName))
									{
										cacheService.setProtected(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								if(downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
								{
									if(item.isRemote() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false);
									}
								}
								else if((status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.STREAMING)
									&& (!playingThisPlaylist || !isCurrent))
								{
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							} // end if playlist track is in the cache

							if(playingThisPlaylist && isCurrent)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									result = true;
								}
								else if(audioService.isPaused())
								{
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							} // end if this is the current item of the current playlist
						} // end if item is not null
					} // end for all items in playlist
				} // end if service is not null
				else
				{
					// Without the player only protection and file checks run; play states are left
					// as they are.
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							if(cacheService.isInCache(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.isProtected)
								{
									if(storageAvailable && isCachedFile(cacheItem.fileName))
									{
										// An intact protected entry needs no change, so continue
										// skips setting the refresh flag.
										continue;
									}
									cacheService.setProtected(uri, false);
								}
								else
								{
									if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if(storageAvailable && isCachedFile(cacheItem.fileName))
									{
										cacheService.setProtected(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								result = true;
							} // end if item is in cache
						} // end if item is not null
					} // end for items in playlist
				} // end if service is null
			} // end if playlist and cache service are not null
			return result;
		} // end method doInBackground(Void...)

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean needRefresh)
		{
			// Runs on the UI thread and redraws only when the scan changed something and was not
			// cancelled.
			if(!isCancelled() && needRefresh && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		} // end method onPostExecute(Boolean)
	} // end class CacheRefreshTask
}
