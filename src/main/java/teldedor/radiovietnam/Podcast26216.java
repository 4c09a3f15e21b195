/*
 * Activity that lists the episodes of one podcast playlist, plays them through a bound
 * AudioService and downloads or deletes them through a bound AudioCacheService. In onCreate the
 * playlist is either built straight from resource arrays or requested from the
 * Podcast26216_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and a call to refreshList. onStart binds both
 * services and registers four local receivers, and onStop saves, cancels, unbinds and unregisters
 * them in turn, so most fields are only valid between those two calls. Context menu entries carry
 * the action as group id and the row position as item id, and onContextItemSelected dispatches on
 * that pair. CacheSyncTask reconciles cache statuses with storage and the service's playback state
 * on a background thread, then redraws the list.
 */
package teldedor.radiovietnam;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

@SuppressWarnings("unchecked")
public class Podcast26216 extends AndromoActivity 
		implements View.OnClickListener, EpisodeListAdapter.OnItemClickListener, EpisodeListAdapter.OnItemContextMenuListener {
	/**
	 * Wraps buildPlayIntent in a service PendingIntent. Android compares PendingIntents by action,
	 * component and request code but not by extras, and flags 0 hand back an existing match with
	 * its old extras, so each caller must pass a distinct requestCode (the download-and-play path
	 * uses IdGenerator.nextId()) or a different track index would be lost.
	 */
	static PendingIntent createPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds a PLAY intent addressed to AudioService that carries everything the service needs to
	 * restart this list on its own: track index, player type, playlist id when a playlist is
	 * given, the manager's action prefix, an optional title, and a nested PendingIntent that
	 * reloads the saved playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent(
				"teldedor.radiovietnam.audio.action.PLAY", 
				null, 
				context, 
				AudioService.class);
		
		intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", index);
		intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", PLAYER_TYPE);
		
	    if (playlist != null)
	    	intent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_ID", playlist.id);
	    intent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_MANAGER_PREFIX", Podcast26216_PlaylistManager.getActionPrefix());
	    
	    // The title extra is left out for null or empty titles, so the service sees no TITLE key
	    // at all rather than an empty string.
	    if ((title != null) && !title.isEmpty())
	    	intent.putExtra("teldedor.radiovietnam.extra.TITLE", title);
	     
		String filename = "Podcast26216_playlist.json";
	    
		// The load intent names the same JSON file that savePlaylist and expandPlaylist write, so
		// the service reloads the list this activity last stored.
		Intent loadIntent = Podcast26216_PlaylistManager.createLoadIntent(context, filename);
		
	    // The nested PendingIntent gets its own fresh request code so it cannot be matched to, and
	    // overwrite, another load PendingIntent made earlier.
	    intent.putExtra(
	    		"teldedor.radiovietnam.extra.PLAYLIST_LOAD_INTENT", 
	    		PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
	    
	    return intent;
	}

	/**
	 * Name of the shared preference file holding REPEAT_MODE, written by setRepeatMode; the list
	 * scroll position lives elsewhere, in getPreferences, through savePosition.
	 */
	private static final String SETTINGS_NAME = "teldedor.radiovietnam.SoundBoardActivity";

	/**
	 * Bundle key under which lastBadHtml survives recreation, restored in onCreate.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	
	// Instance State keys
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION= "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE= "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Read from the launching intent in onCreate rather than from saved state; it selects a track
	 * to start once the service and list are ready.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";
	
	// Layout IDs
	private static final int LAYOUT_ID = R.layout.audio_main;
	private static final int LAYOUT_ROW_ID = R.layout.podcast_list_row_podcast26216;
	
	/**
	 * Sent as the PLAYER_TYPE extra on every play and start intent and assigned to
	 * service.playerType whenever this activity hands the service a playlist.
	 */
	private static final int PLAYER_TYPE = 2;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// never set here, so the download entries of the context menu stay hidden
	private static boolean downloadsEnabled;

	/**
	 * Static, so all instances share one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ActivityParentChecker parentReachability = new AndromoActivity.ActivityParentChecker();
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	private Toast toast = null;
	
	private int pendingFlags = -536870913;
	private int lastFlags = -536870913;
	
	/**
	 * Last status or error text, mirrored into the track title view and saved in the instance
	 * state so a recreated screen shows it again.
	 */
	private String statusText;
	/**
	 * audioBound becomes true only in onServiceConnected; audioConnecting is set before
	 * bindService so a second onStart or playTrack does not bind again while the first bind is
	 * pending. onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioConnecting = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Taken from the service binder on connection; null before that and after onDestroy, so every
	 * use is guarded.
	 */
	private AudioService audioService;
	
	// Cache service
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * audioCacheStarted blocks a second start and bind while the first connection is still
	 * pending; both flags are cleared in onStop.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	
	/**
	 * Gates for the ringtone, notification and alarm context actions, and for the share entry and
	 * toolbar share item; each starts false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareAvailable = false;

	/**
	 * blinkVisible holds the visibility to apply on the next run, so each run of the blink
	 * runnable flips the current time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager localBroadcastManager;

	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself one second
	 * later only while the service reports playing, so the loop ends by itself when playback
	 * stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null || seekBar == null)
				return;
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatTime(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Screen rotation recorded at creation time.
	 */
	private int displayRotation = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	int themeColor = -1;

	/**
	 * Which ringtone action (one of the PERMISSION_REQUEST codes) and which row wait for a
	 * permission outcome; -1 means none. Every grant, refusal or cancel path resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	
	private Playlist playlist;
	
	private AudioCacheController loadTask;

	/**
	 * Null when the refresh item was removed from the menu or the menu is not built yet;
	 * startRefreshAnimation defers in that case.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Newest cache sync task, cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Asks for track 0 to be played once the service and list are both ready; cleared by
	 * onServiceConnected and refreshList.
	 */
	private boolean startPending;

	/**
	 * Track index from the launching intent, -1 when none; consumed by whichever of
	 * onServiceConnected or refreshList gets to it first, which then resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private int toolbarColor;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Texts and scroll offset shown in the track info dialog, filled by showTrackInfo and saved
	 * across recreation so a reopened dialog shows the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as a
	 * parcelable, so onCreate can tell that the progress dialog was open.
	 */
	AudioItem trackInfoItem;

	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	
    /**
     * URI compared by isNewBadHtml; live streams equal to it skip the stream status fetch.
     * Volatile because task callbacks may read it off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is shown; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

	@Override
	protected void setContentView() {
		setContentView(LAYOUT_ID);
	}

	/**
	 * Back from the system write-settings screen. If writing is now allowed and a ringtone request
	 * is waiting, the flow continues with the storage permission step for the same action and row;
	 * otherwise the waiting request is dropped.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
					requestStoragePermission(pendingRequestType, pendingItemIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the share text "title (album, artist, date) uri" inside the listening_to string,
	 * leaving out empty parts. Example: title "Ep 1", no album, artist "Ann", no date, uri "u"
	 * gives "Ep 1 (Ann) u". With no title only the uri is used; with a null item or no title and
	 * no uri the label is empty but is still wrapped in listening_to.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String trackDescription = item.title;
			if ((trackDescription != null) && (trackDescription.length() > 0)) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackDate = item.date;
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasDate = (trackDate != null) && (trackDate.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					trackDescription += " (";
					if (hasAlbum) {
						trackDescription += trackAlbum;
						if (hasArtist)
							trackDescription += ", " + trackArtist;
						// The stored date string is parsed by DateParser and shown as an
						// abbreviated date in the device locale via DateUtils.
						if (hasDate)
							trackDescription += ", " + DateUtils.formatDateTime(
									Podcast26216.this, 
									DateParser.parse(trackDate).getTime(), 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasArtist) {
						trackDescription += trackArtist;
						if (hasDate)
							trackDescription += ", " + DateUtils.formatDateTime(
									Podcast26216.this, 
									DateParser.parse(trackDate).getTime(), 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasDate)
						trackDescription += DateUtils.formatDateTime(
								Podcast26216.this, 
								DateParser.parse(trackDate).getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					trackDescription += ")";
				}
				if (trackDescription.length() > 0)
					trackDescription += " ";
				trackDescription += item.uri;
				trackLabel = trackDescription;
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				trackLabel = item.uri;
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * First step of setting a ringtone when WRITE_EXTERNAL_STORAGE is missing: shows a rationale
	 * dialog when the platform asks for one, otherwise requests the permission straight away with
	 * the action code as request code, so onRequestPermissionsResult can tell the action. When the
	 * permission is already granted the ringtone is set at once and the pending state cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int itemIndex) {
		pendingRequestType = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestType still equals requestCode here, since it was
							// stored at the top of the method and only this dialog's negative or
							// cancel paths reset it.
							ActivityCompat.requestPermissions(
									Podcast26216.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps the request code to its RingtoneManager type; any other code sets nothing but
			// still clears the pending state.
			if (requestCode == PERMISSION_REQUEST_RINGTONE) {
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			else if (requestCode == PERMISSION_REQUEST_NOTIFICATION) {
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			else if (requestCode == PERMISSION_REQUEST_ALARM) {
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries added in onCreateItemContextMenu use the action as group id and the list position as
		// item id, so itemId here is the playlist index. -1 is not a position and goes to the base
		// class.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		// The group id holds one of the CONTEXT_MENU constants.
		final int groupId = item.getGroupId();

		switch (groupId) {
		// Play and stream both go through playTrack, which resumes from the cached progress when
		// there is one.
		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_STREAM:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast26216");
			return true;
			
		// Downloads only remote, non-live items. A bound cache is called directly; otherwise the
		// cache service is started with a DOWNLOAD intent and AUTOPLAY false.
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCache != null) {
						audioCache.download(audioItem.uri, false);
					}
					else {
						Intent intent = new Intent(
								"teldedor.radiovietnam.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						
						intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
				        intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
				        
				        startService(intent);
					}
				}
			}
			return true;

		// Download-and-play attaches a PendingIntent that restarts playback of this row after the
		// download; the fresh request code keeps it from replacing an earlier callback for another
		// row.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

			        int uniqueId = IdGenerator.nextId();

					PendingIntent callback = Podcast26216.createPendingIntent(
							Podcast26216.this, 
							playlist, 
							itemId, 
							audioItem.title,
							uniqueId); 
					
					// Without a callback the service could not be told to play afterwards, so the
					// download is not started and an error toast is shown.
					if (callback != null) {
						if (audioCache != null) {
							audioCache.download(audioItem.uri, false, true, callback);
						}
						else {
							Intent intent = new Intent(
									"teldedor.radiovietnam.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							
							intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
					        intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
					        intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", callback);
					        
					        startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast26216");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
			
		// Only records the item and opens the progress dialog; the actual fetch starts in
		// onPrepareDialog, which runs as the dialog is shown.
		case CONTEXT_MENU_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;

		// Cancelling needs the bound cache; without it the entry does nothing.
		case CONTEXT_MENU_CANCEL:
			if (playlist != null) {
				if (audioCache != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.uri);
					}
				}
			}
			return true;

		// Deletes the cached copy through the bound cache, or by starting the cache service with a
		// DELETE intent when unbound.
		case CONTEXT_MENU_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCache != null) {
						audioCache.deleteCached(audioItem.uri);
					}
					else {
						Intent intent = new Intent(
								"teldedor.radiovietnam.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						
						intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
				        
				        startService(intent);
					}
				}
			}
			return true;

		// Shares the formatted label of this row as plain text through the system chooser; with no
		// playlist or no item a toast explains why nothing is sent.
		case CONTEXT_MENU_SHARE:
			if (shareEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						String trackLabel = formatTrackLabel(audioItem);
						if (trackLabel.length() == 0) {
							trackLabel = getString(
									R.string.listening_to, 
									AppUtils.getAppName(this, themeColor));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
					startActivity(intent);
			} 
			return true;

		// Stop and pause act only when the service is playing this very playlist and the row is
		// its current index, so choosing them on another row does nothing.
		case CONTEXT_MENU_STOP:
			if (audioService != null) {
				if (playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(itemId)) {
						AudioService service = audioService;
						service.playerType = PLAYER_TYPE;
						service.setPlaylistActive(true);
						Intent intent = new Intent(service.getStopAction(), null, Podcast26216.this, service.getClass());
						startService(intent);
					}
				}
			}
			return true;

		case CONTEXT_MENU_PAUSE:
			if (audioService != null) {
				if (playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(itemId)) {
						AudioService service = audioService;
						service.playerType = PLAYER_TYPE;
						service.setPlaylistActive(true);
						Intent intent = new Intent(service.getPauseAction(), null, Podcast26216.this, service.getClass());
						startService(intent);
					}
				}
			}
			return true;

		// On the current row the service seeks to 0 and the cached progress is reset; on any other
		// row only the cached progress is reset, which needs the cache. The list is redrawn so the
		// row's progress display updates.
		case CONTEXT_MENU_REWIND:
			if (audioService != null) {
				if (playlist != null) {
					boolean updateRequired = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						AudioService service = audioService;
						service.playerType = PLAYER_TYPE;
						service.setPlaylistActive(true);
						service.seekTo(0);
						if (audioCache != null)
							audioCache.setPriority(playlist.getUri(itemId), 0);
						updateRequired = true;
					}
					else if (audioCache != null) {
						audioCache.setPriority(playlist.getUri(itemId), 0);
						updateRequired = true;
					}
					
					if (updateRequired) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Two permission stages: on Android M and later the write-settings grant comes first, then
		// the storage permission, before setRingtone runs.
		case CONTEXT_MENU_SET_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings())
					requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
			}
			return true;

		case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings())
					requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
			}
			return true;

		case CONTEXT_MENU_SET_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings())
					requestStoragePermission(PERMISSION_REQUEST_ALARM, itemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26216_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Handles the player buttons. Play hands the service this playlist and the playlist's current
	 * index, or 0 without a playlist; pause and stop send the service's own actions.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					AudioService service = audioService;
					service.setPlaylist(playlist);
					service.playerType = PLAYER_TYPE;
					Intent intent = new Intent(service.getPlayAction(), null, Podcast26216.this, service.getClass());
					intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast26216");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					AudioService service = audioService;
					Intent intent = new Intent(service.getPauseAction(), null, Podcast26216.this, service.getClass());
					startService(intent);
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					AudioService service = audioService;
					Intent intent = new Intent(service.getStopAction(), null, Podcast26216.this, service.getClass());
					startService(intent);
				}
				break;
				
			// When the service plays this list the step goes to the service; otherwise only the
			// local current index moves and the list is redrawn to mark the new row.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Podcast26216.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Podcast26216.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceSource.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.indicator_shuffle:
				final Playlist.ShuffleMode shuffle;
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffle = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
				break;
				
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist counts as OFF, so
			// the first tap then selects ONE_TRACK for the service and preferences.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat;
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist itself goes through the manager's
	 * static current playlist rather than the intent, so it must be set before launching;
	 * CLEAR_TOP reuses an existing episode screen on the back stack.
	 */
	@Override
    public void onItemClick(int position) {
		if (position < 0)
			return;
		
		Intent intent = new Intent(this, Podcast26216_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast26216_PlaylistManager.setCurrentPlaylist(playlist);
		// The episode screen starts only after AdLoader has had the chance to show an
		// interstitial.
		AdLoader.showInterstitialThen(this, new ActivityLaunchTask(this, intent));
    }

	/**
	 * Builds the menu for one row: every entry uses its action as group id and the position as
	 * item id. Without a bound cache only the share entry can be added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCache != null) {
			// Remote items that are not local files and have no cache entry get the download,
			// cancel, stream and transport entries; all others fall to the branch that reads the
			// playlist's playback state.
			if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCache.hasEntry(audioItem.uri)) {
				if (downloadsEnabled) {
					String uri = audioItem.uri;
					boolean enabled = false;
					if (audioCache != null) {
						CacheItem.CacheStatus status = audioCache.getStatus(uri);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing in the cache.
						if ((status != CacheItem.CacheStatus.QUEUED)
								&& (status != CacheItem.CacheStatus.DOWNLOADING)
								&& (status != CacheItem.CacheStatus.DOWNLOADED)
								&& (status != CacheItem.CacheStatus.PLAYING))
							enabled = true;
					}
					if (enabled) {
						// Download-and-play is hidden while the item is streaming, leaving plain
						// download.
						if (audioCache.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
							menu.add(
									CONTEXT_MENU_DOWNLOAD_AND_PLAY, 
									position, 
									0, 
									R.string.audio_context_menu_download_and_play);
						menu.add(
								CONTEXT_MENU_DOWNLOAD, 
								position, 
								0, 
								R.string.audio_context_menu_download);
					}
				}

				{
					// Cancel appears only while the cache reports DOWNLOADING for this URI.
					String uri = audioItem.uri;
					boolean pending = false;
					if (audioCache != null) {
						CacheItem.CacheStatus status = audioCache.getStatus(uri);
						if (status == CacheItem.CacheStatus.DOWNLOADING)
							pending = true;
					}
					if (pending) {
						menu.add(
								CONTEXT_MENU_CANCEL, 
								position, 
								0, 
								R.string.audio_context_menu_cancel_download);
					}
				}
				
				// Stream is offered unless the cache reports the item as streaming, downloading,
				// downloaded or playing.
				boolean streamingEnabled = false;
				if (audioCache != null) {
					CacheItem.CacheStatus status = audioCache.getStatus(audioItem.uri);
					if ((status != CacheItem.CacheStatus.STREAMING)
							&& (status != CacheItem.CacheStatus.DOWNLOADING)
							&& (status != CacheItem.CacheStatus.DOWNLOADED)
							&& (status != CacheItem.CacheStatus.PLAYING))
						streamingEnabled = true;
				}
				if (streamingEnabled) {
					menu.add(
							CONTEXT_MENU_STREAM, 
							position, 
							0, 
							R.string.audio_context_menu_stream);
				}

				// A row is current only when the service holds this playlist and the row is the
				// playlist's current index.
				boolean isCurrent;
				isCurrent = 
						((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) ? true : false;
				if (isCurrent && audioService.isPlaying()) {
					menu.add(
							CONTEXT_MENU_PAUSE, 
							position, 
							0, 
							R.string.audio_context_menu_pause);
				}

				// Stop needs the current row to be playing or paused; rewind additionally needs a
				// position above 0.
				if (isCurrent && 
						(audioService.isPlaying() || audioService.isPaused())) {
					
					menu.add(
							CONTEXT_MENU_STOP, 
							position, 
							0, 
							R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add(
								CONTEXT_MENU_REWIND, 
								position, 
								0, 
								R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCache.getProgress(audioItem.uri) > 0) {
					menu.add(
							CONTEXT_MENU_REWIND, 
							position, 
							0, 
							R.string.audio_context_menu_rewind);
				}
			}
			else {
				// Here the menu follows playlist.playbackState instead of the service's own flags.
				boolean isCurrent;
				isCurrent = 
						((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) ? true : false;
				
				AudioService.PlaybackState playbackState = playlist.playbackState;
				
				// Play is shown unless this row is current and already playing.
				if (!isCurrent || (playbackState != AudioService.PlaybackState.Playing)) {
					menu.add(
							CONTEXT_MENU_PLAY, 
							position, 
							0, 
							R.string.audio_context_menu_play);
				}
					
				if (isCurrent) {
					// Pause is also offered while preparing, so a slow start can be paused before
					// sound begins.
					if ((playbackState == AudioService.PlaybackState.Playing)
							|| (playbackState == AudioService.PlaybackState.Preparing)) {
						menu.add(
								CONTEXT_MENU_PAUSE, 
								position, 
								0, 
								R.string.audio_context_menu_pause);
					}

					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(
								CONTEXT_MENU_STOP, 
								position, 
								0, 
								R.string.audio_context_menu_stop);
					}

					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add(
								CONTEXT_MENU_REWIND, 
								position, 
								0, 
								R.string.audio_context_menu_rewind);
					}
				} 
				else {
					if (audioCache.getProgress(audioItem.uri) > 0) {
						menu.add(
								CONTEXT_MENU_REWIND, 
								position, 
								0, 
								R.string.audio_context_menu_rewind);
					}
				}
				
				// Delete is offered only when the cache holds an entry for the item.
				if ((audioItem != null) && audioCache.hasEntry(audioItem.uri)) {
					menu.add(
							CONTEXT_MENU_DELETE, 
							position, 
							0, 
							R.string.audio_context_menu_delete);
				}
			}
		}
		
		if (shareEnabled) {
			menu.add(
					CONTEXT_MENU_SHARE, 
					position, 
					0, 
					R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Asks for the system write-settings grant, which is needed before a ringtone can be changed.
	 * OK opens the settings screen for this package and the result comes back to onActivityResult
	 * with REQUEST_WRITE_SETTINGS; cancel or dismiss drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		pendingRequestType = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:teldedor.radiovietnam"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Looks the title view up lazily; onStop and playTrack reset the cached view to null so the
	 * next call finds it again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * Makes the row current, fetches its item through the list adapter, and sends a PLAY intent
	 * with the index and, when the cache has progress of 0 or more, a SEEK_TO so playback resumes
	 * where it stopped. Nothing is sent when the adapter has no item or the service is not bound
	 * yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(index);
		
		if ((audioItem != null) && (audioService != null)) {
			AudioService service = audioService;
			service.setPlaylist(playlist);
			service.playerType = PLAYER_TYPE;
			service.setPlaylistActive(true);
			Intent intent = new Intent(
					service.getPlayAction(), 
					null, 
					Podcast26216.this, 
					service.getClass());
			intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", index);
	        if (audioCache != null) {
	        	int progress = audioCache.getProgress(audioItem.uri);
				if (progress >= 0)
					intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", progress);
	        }

			startService(intent);
			trackTitleView = null;
			// The same intent is used to bind when no binding exists yet, so playback can start
			// even if onStart's bind has not connected.
			if (!audioBound) {
				audioConnecting = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, not a live stream, and
	 * telephony for the ringtone type, with a toast for each failure. Then it hands the item, the
	 * playlist folder and the type to SetRingtoneService.
	 */
	private void setRingtone(int itemIndex, final int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				else
					item = null;
		
				if (item != null) {
					
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), 
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// Devices without a phone radio cannot take a ringtone, but notification and
					// alarm sounds are still allowed.
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Podcast26216.this, SetRingtoneService.class);
					intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into the label used in error toasts; any other type throws, and
	 * callers pass only the three types handled here.
	 */
	private String getRingtoneLabel(int type) {
		int id;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(id);
	}

	/**
	 * Applies the repeat mode to the service and the playlist, persists its enum name under
	 * REPEAT_MODE, and shows the label in one reused toast, so rapid taps replace the text instead
	 * of queuing toasts. A null or empty label, as passed from the options menu, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String label) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
			playlist.repeatMode = repeat;

		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (label != null && label.length() > 0) {
			if (label != null && label.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
				}
				if (toast != null) {
					toast.setText(label);
					toast.show();
				}
	        }
		}
	}

	/**
	 * Restores saved dialog and refresh state, reads the auto-play track, then chooses the
	 * playlist source. The list view and theme color are set up before this, because refreshList
	 * may run during onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast26216_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
			themeColor = AppUtils.getThemeColor(this);
		
        boolean alreadyGettingTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
        	
        	lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
        	
			// A saved item means a metadata fetch was under way; it is used below to choose the
			// load age.
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
	        if (trackInfoItem != null) {
	        	alreadyGettingTrackInfo = true;
	        }
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setStatusText(statusText);
			
        	progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			
        	refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			
        	playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
        	
        	intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        startPending = false;
        
    	// When the manager is idle, an expandable playlist is requested from it and arrives later
    	// by broadcast; a fixed playlist is built from the resource arrays right here and shown at
    	// once.
    	if (!Podcast26216_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(
    				this, 
    				R.array.Podcast26216_track_types, 
    				R.array.Podcast26216_track_files);
    		if (playlistExpandable) {
    			refreshNeeded = true;

    			// A saved list up to one day old is accepted.
    			// With a track info dialog open or a fetch pending, 0 is passed instead.
    			if (!showingTrackInfo && !alreadyGettingTrackInfo)
    				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    			else
    				startPlaylistLoad(0);
    		}
    		else {
    			// The fixed playlist uses the same id as expandPlaylist, and the row activity name
    			// tells the playlist which screen shows its episodes.
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.id = "Podcast26216/podcast_playlist_3";
    			
    			Playlist.PlaylistExpander resourceExpander = expander.addTracks(
    					this, 
    		    		R.array.Podcast26216_track_files, 
    		    		R.array.Podcast26216_track_titles, 
    		    		R.array.Podcast26216_track_descriptions, 
    		    		R.array.Podcast26216_track_types);
    			resourceExpander.kind = Playlist.PlaylistKind.MANUAL;
    			resourceExpander.shuffleMode = getPlayOrder();
    			resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
    			resourceExpander.activityClassName = "teldedor.radiovietnam.Podcast26216_Episode";
    			playlist = resourceExpander.build();
    			
    			refreshList();
    		}
    	}
    	else {
    		// The manager is already busy and its result will arrive by broadcast; the flags are
    		// only recomputed on a fresh launch, since saved state already restored them, and the
    		// spinner is shown while an expansion runs.
    		if (savedInstanceState == null) {
    			refreshNeeded = playlistExpandable = Playlist.isExpandable(
    					this, 
    					R.array.Podcast26216_track_types, 
    					R.array.Podcast26216_track_files);
    		}
        	if (Podcast26216_PlaylistManager.isExpanding(this))
        		startRefreshAnimation();
    	}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(
				this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The default display can be null, so the rotation keeps -1 in that case.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds each dialog once; Android then reuses it until removeDialog. The progress dialog is
	 * removed after each fetch, so each info request gets a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog;
	        progressDialog = new ProgressDialog(Podcast26216.this);
	        dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        // Cancelling the progress dialog stops the fetch, forgets the item and removes the
	        // dialog so the next request builds a fresh one.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Keeps the share item only when sharing is available, and the refresh item only when
	 * refreshNeeded. A refresh animation requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareAvailable) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}
   
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * -1 means no color was found, so the last known toolbar color stays.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1)
			toolbarColor = backgroundColor;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(
				this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; the unbinding itself already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * handled stays false for ids not consumed here, so the base class gets a turn with them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Intent intent;
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;
		switch (item.getItemId()) {
	    // The scroll position is saved first so the list can be restored after the expanded
	    // playlist replaces it.
	    case R.id.refresh:
	    	savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast26216");
			Analytics.logEvent("Podcast", "Refresh", null);
			break;
			
	    case R.id.preferences:
	        intent = new Intent(this, PodcastPreferences.class);
	        startActivity(intent);
	        break;
	        
	    // Opens the episode screen at the current track only when the service plays this playlist
	    // and a current index exists; otherwise a toast says there is none.
	    case R.id.goto_current_track:
	    	boolean sameList = false;
	    	int pos = -1;
	    	if ((playlist != null) && (audioService != null)) {
	    		sameList = playlist.isSamePlaylist(audioService.getPlaylist());
	    		pos = playlist.getCurrentIndex();
	    	}
		    if (sameList && (pos != -1)) {
				intent = new Intent(this, Podcast26216_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", pos);

				Podcast26216_PlaylistManager.setCurrentPlaylist(playlist);
		        startActivity(intent);
		    }
	    	else {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	}
	        break;

	    case R.id.stop:
			if (audioService != null) {
				AudioService service = audioService;
				Intent stopIntent = new Intent(service.getStopAction(), null, Podcast26216.this, service.getClass());
				startService(stopIntent);
			}
	        break;

		case R.id.shuffle_mode_on:
			shuffle = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
			
		// Prefers the service's now-playing text plus the current URI, then the playlist's current
		// item, then the app name. Example: now-playing "Song" with URI "u" gives
		// listening_to("Song") followed by " u".
		case R.id.share:
			String trackLabel = "";

			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					trackLabel = getString(R.string.listening_to, title);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (trackLabel.length() > 0)
						trackLabel += " ";
					trackLabel += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				trackLabel = formatTrackLabel(playlist.getCurrentItem());
			}
			
			if (trackLabel.length() == 0) {
				trackLabel = getString(
						R.string.listening_to, 
						AppUtils.getAppName(this, themeColor));
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
			startActivity(intent);
			break;
			
		case R.id.shuffle_mode_off:
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
	
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, null);
			}
			else
				handled = false;
			break;
	
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat, null);
			}
			else
				handled = false;
			break;
	
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, null);
			}
			else
				handled = false;
			break;
	
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and playback state each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// remember list position and playlist state
		savePosition();
		
		retainingInstance = false;
	}

	/**
	 * Runs before each showing. For the info dialog it fills each section from the trackInfo
	 * fields; for the progress dialog it starts the fetch that showTrackInfo will finish.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				View view;
				TextView titleView;
				View artistHeading;
				View artistLine;
				TextView artistView;
				View albumHeading;
				View albumLine;
				TextView albumView;
				View yearHeading;
				View yearLine;
				TextView yearView;
				View shoutcastHeading;
				View shoutcastLine;
				TextView shoutcastView;
				View descriptionHeading;
				View descriptionLine;
				TextView descriptionView;

				String s;

				// A missing title is replaced by a "no title" string, so the title line is never
				// blank.
				titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					s = trackInfoTitle;
					if ((s == null) || (s.length() == 0))
						s = getString(R.string.track_has_no_title);
					titleView.setText(s);
				}
				
				// Each of the five sections has a heading, a divider line and a text; all three
				// are shown together when the value is non-empty and hidden together otherwise.
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = trackInfoView.findViewById(R.id.artist_text);
				artistView = (TextView)view;
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) 
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) 
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				view = trackInfoView.findViewById(R.id.album_text);
				albumView = (TextView)view;
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) 
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) 
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				view = trackInfoView.findViewById(R.id.year_text);
				yearView = (TextView)view;
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) 
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) 
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = trackInfoView.findViewById(R.id.shoutcast_text);
				shoutcastView = (TextView)view;
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) 
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) 
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				view = trackInfoView.findViewById(R.id.description_text);
				descriptionView = (TextView)view;
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) 
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// scrolling to saved TrackInfo scroll position
						final ScrollView scroll = 
								(ScrollView)trackInfoView.findViewById(
										R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier would be clamped to the old content
							// height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(
											0, 
											trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) 
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams use StreamStatusTask unless their URI equals lastBadHtml, in which case
			// an empty result is shown at once. Assets use AssetInfoTask on the opened file, and
			// other items use RemoteInfoTask; every listener ignores null results.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
				        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfo(MediaResult info) {
								if (info != null) {
							        showTrackInfo(audioItem, info);
								}
				        	}
				        };
				        StreamStatusTask task = new StreamStatusTask(listener);
				        trackInfoTask = task;
				        task.execute(new String[]{audioItem.uri});
					}
					else {
						showTrackInfo(audioItem, MediaResult.empty());
					}
				}
				else {
					trackInfoItem = audioItem;
			        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public void onTrackInfo(MediaResult info) {
							if (info != null) {
						        showTrackInfo(audioItem, info);
							}
			        	}
			        };
			        if (audioItem.isAsset()) {
			        	AssetInfoTask task = new AssetInfoTask(listener);
			        	trackInfoTask = task;
						try {
							String filename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set: folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							if ((folder != null) && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
							    		Toast.makeText(
							    				Podcast26216.this, 
							    				getString(R.string.unable_to_get_track_metadata, audioItem.title), 
							    				Toast.LENGTH_LONG).show();
									}
								});
							}
						}
			        }
			        else {
			        	RemoteInfoTask task = new RemoteInfoTask(listener);
			        	trackInfoTask = task;
			        	task.execute(new String[]{audioItem.uri});
			        }
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
				    		Toast.makeText(
				    				Podcast26216.this, 
				    				R.string.unable_to_get_item_metadata, 
				    				Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Shows "go to current track" only when the service is playing this playlist and it has a
	 * current index, the same test the item's handler uses.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goToCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (goToCurrentTrackMenuItem != null) {
			boolean sameList = false;
			int pos = -1;
			if ((playlist != null) && (audioService != null)) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				pos = playlist.getCurrentIndex();
			}
			goToCurrentTrackMenuItem.setVisible(sameList && (pos != -1));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The row comes from pendingItemIndex, stored before the request; the pending state is cleared
	 * whatever the outcome, including for codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * After returning from the background, an expanded list is expanded again and a saved one
	 * reloaded with the one-day age limit; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
        	AdLoader.reset();
			PlaylistStatus status = Podcast26216_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so the flag is true until the next onPause.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read only while the dialog is showing; otherwise the last
	 * stored value is kept in the field but not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START intent (bound, not started) and starts and binds the
	 * cache service with BIND_IMPORTANT. When the cache is already bound it is pointed at the
	 * shared cache file again. Each receiver is registered only when its field is null, so
	 * repeated starts do not register twice; onStop unregisters each and sets it back to null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioBound && !audioConnecting) {
			audioConnecting = true;
			Intent startIntent = new Intent(
					"teldedor.radiovietnam.audio.action.START", 
					null, 
					Podcast26216.this, 
					AudioService.class);
			startIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent startIntent = new Intent(
					"teldedor.radiovietnam.AudioCache.action.START", 
					null, 
					getApplicationContext(), 
					AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			if (audioCacheBound && (audioCache != null)) {
				// Switches the cache to audio_cache.dat and merges this list's own cache file into
				// it, the same steps as on first connection.
				audioCache.setCurrentFile("audio_cache.dat");
				audioCache.mergeAndDelete("Podcast26216_cache.dat");
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
			filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.LOADED");
			filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
			filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}		

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("teldedor.radiovietnam.broadcast.STATE_CHANGED");
			filter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
			filter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
			filter.addAction("teldedor.radiovietnam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}		

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("teldedor.radiovietnam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync task, unbinds both services and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Podcast26216_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (audioBound) {
			unbindService(audioServiceConnection);
			
			audioBound = false;
			audioConnecting = false;
		}

		// The cache is detached from the adapter before unbinding, so rows stop reading a cache
		// this activity no longer holds.
		final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}
		
		// requestSave receives the cache reference before the field is cleared below.
		AudioCacheService.requestSave(this, audioCache);
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCache = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}		

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}		

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}		

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}		
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On connection, a service with no or an empty playlist is given this one; when it already
	 * plays the same playlist, this activity adopts the service's instance so current index and
	 * state are shared. Then it syncs the cache and honors autoPlayTrack, or else startPending
	 * with track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
	        audioBound = true;
	        
	        if ((playlist != null) && (audioService != null)) {
	    		Playlist inProcess = audioService.getPlaylist();
	    		if ((inProcess == null) || (inProcess.size() == 0)) {
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = PLAYER_TYPE;
	    			audioService.setPlaylistActive(true);
	    		}
	    		else if (playlist.isSamePlaylist(inProcess)) {
		    		// From here the activity and the service hold the same playlist object, so
		    		// index changes on either side are visible to both.
		    		playlist = inProcess;
	    			audioService.playerType = PLAYER_TYPE;
	    			audioService.setPlaylistActive(true);
		    		
	    		    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
	    		    if (adapter != null)
	    		    	adapter.setPlaylist(inProcess);
	    		}

	    	    startCacheSync();
	        	
	    		if (autoPlayTrack >= 0) {
	    			playTrack(autoPlayTrack);
	    			autoPlayTrack = -1;
	    			startPending = false;
	    		}
	    		else if (startPending) {
	    			playTrack(0);
	    			startPending = false;
	    		}
	        }
	        
	        // Rebuilds the options menu so "go to current track" reflects the new connection.
	        supportInvalidateOptionsMenu();
		}
		
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	/**
	 * Points the connected cache at the shared file, merges the list's own file, marks the service
	 * playlist active when it is this list, gives the cache to the adapter and starts a sync.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.mergeAndDelete("Podcast26216_cache.dat");
			if ((audioService != null) && (playlist != null)) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setPlaylistActive(true);
				}
			}

    		final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		    if (adapter != null)
		    	adapter.setCacheController(audioCache);

		    startCacheSync();
		}
		
		// Only the bound flag is cleared on disconnection; the audioCache field keeps its
		// reference until onStop.
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			loadTask = null;

			final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(null);
			}
		}
	};

	/**
	 * STATUS_CHANGE redraws the list; DELETED shows a toast only when the URI belongs to this
	 * playlist; LOADED reacts only to the two cache files this activity uses; ERROR shows a
	 * non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		    	String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
		    	
		    	if ((uri != null) && (uri.length() > 0)) {
			    	if (playlist != null) {
			    		playlist.indexOf(uri);
			    	}
		    	}
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
				
				if ((uri != null) && (uri.length() > 0)) {
					boolean found = (playlist != null) && (playlist.indexOf(uri) != -1);
					if (found) {
						Toast.makeText(
								Podcast26216.this, 
								R.string.downloaded_file_deleted, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
				
				if ((filename != null) && 
						(filename.equals("audio_cache.dat") || 
						filename.equals("Podcast26216_cache.dat"))) {
					// A freshly loaded cache file may hold statuses that do not match storage, so
					// a sync runs before the redraw.
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
				if (error != null) {
					if (error.length() > 0) {
						Toast.makeText(
								Podcast26216.this, 
								error, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Broadcasts are ignored unless the service is playing this playlist, so another list's
	 * playback never moves this screen's seek bar or status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action)) {
				
		    	intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
		    	intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);

		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				}
			}
			else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action)) {
		    	String error = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
		    	if (error != null)
		    		setStatusText(error);
			}
		}
	}

	/**
	 * Looks the time label up lazily and caches it.
	 */
	private void setCurrentTimeText(String positionText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(positionText);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("teldedor.radiovietnam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
	 * expansion.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent load = new Intent(
				"teldedor.radiovietnam.Podcast26216.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Podcast26216_PlaylistManager.class);
		load.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast26216_playlist.json");
		load.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * The intent carries only the file name, so the playlist goes through the manager's static
	 * current playlist, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent save = new Intent(
				"teldedor.radiovietnam.Podcast26216.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Podcast26216_PlaylistManager.class);
		String filename = "Podcast26216_playlist.json";
		save.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
		
		Podcast26216_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(save);
	}
	
	/**
	 * Registers an empty playlist with this list's id and modes as the manager's current one, then
	 * asks the manager to expand the resource arrays into it and save the result. The spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent(
				"teldedor.radiovietnam.Podcast26216.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Podcast26216_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast26216/podcast_playlist_3";
		
		expander.kind = Playlist.PlaylistKind.MANUAL;
    	expander.shuffleMode = getPlayOrder();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "teldedor.radiovietnam.Podcast26216_Episode";
		
		Podcast26216_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26216_track_files);
		expand.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26216_track_titles);
		expand.putExtra("teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26216_track_descriptions);
		expand.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26216_track_types);
		String filename = "Podcast26216_playlist.json";
		expand.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", filename);
		expand.putExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);
		
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later only swaps in the playlist and cache, then
	 * restores the scroll position. Auto-play happens only when the service is preparing, or
	 * paused on another playlist; autoPlayTrack and startPending are cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			// Create an adapter to describe the data for each row in the list.
			recyclerView.setAdapter(
					new EpisodeListAdapter(
							this, 
							this, 
							this, 
							playlist, 
							audioCache, 
							LAYOUT_ROW_ID));
		}
		else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null)
					adapter.setCacheController(audioCache);
			}
		}

		restorePosition();

		if ((playlist == null) || (audioService == null))
			return;

		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing()) {
				playTrack(autoPlayTrack);
			}
			else if (audioService.isPaused()) {
				if (!samePlaylist) {
					playTrack(autoPlayTrack);
				}
			}
			autoPlayTrack = -1;
			startPending = false;
		}
		else if (startPending) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing()) {
				playTrack(0);
			}
			else if (audioService.isPaused()) {
				if (!samePlaylist) {
					playTrack(0);
				}
			}
		}
		startPending = false;
	}
	
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
	    if (result != null)
	    	return result;
	    
	    result = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    	return result;
    }

	// true when the cached file for the given name is present on storage
	private boolean cachedFileExists(String fileName) {
		final AudioCacheService cache = audioCache;
		return (cache != null)
				&& (fileName != null)
				&& (fileName.length() > 0)
				&& new File(cache.getFilePath(fileName)).exists();
	}
    
	/**
	 * Walks the playlist on a background thread, correcting cache protection and statuses against
	 * storage and playback. It returns true when anything changed, so onPostExecute redraws the
	 * list only then. It reads the activity's fields directly, and the loops stop early once the
	 * task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean result = false;
			// The cache is read into a local once, so the loop keeps the same reference even if
			// onStop clears the field meanwhile.
			final AudioCacheService audioCache = Podcast26216.this.audioCache;
			
			if ((playlist != null) && (audioCache != null)) {
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					AudioItem audioItem = null;
					boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingList)
						audioItem = audioService.getCurrentItem();
					else
						audioItem = AudioItem.empty();
					
					for (int i=0, size=playlist.size(); 
							i<size && !isCancelled(); 
							i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.uri;
						boolean isSameItem = item.isSameAs(audioItem);

						if (audioCache.isInCache(uri)) {
							CacheItem cacheItem = audioCache.getCacheItem(uri);
							// Protection is kept only while external storage is available with the
							// file present; otherwise it is lifted. A plain DOWNLOADED entry becomes
							// protected when storage is available with its file present; else its
							// status falls back to NONE.
							if (cacheItem.isProtected) {
								if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
									audioCache.setProtected(uri, false);
									result = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
									audioCache.setProtected(uri, true);
								}
								else {
									audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								result = true;
							}
							
							CacheItem.CacheStatus status = cacheItem.status;
							// A queued remote, non-live item has its download restarted when
							// downloading is allowed.
							if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED)) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCache.download(item.uri, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING)
									|| (status == CacheItem.CacheStatus.STREAMING)) {
								if (!isPlayingList || !isSameItem) {
									audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}
						}
						// The item the service is playing gets STREAMING or PLAYING from the
						// service state, or PAUSED when paused; other states leave it unchanged.
						if (isPlayingList) {
							if (isSameItem) {
								if (audioService.isPlaying()) {
									CacheItem.CacheStatus status;
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
									else {
										status = CacheItem.CacheStatus.PLAYING;
									}
									audioCache.setStatus(uri, status);
									result = true;
								}
								else if (audioService.isPaused()) {
									audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					for (int i=0, size=playlist.size(); 
							i<size && !isCancelled(); 
							i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.uri;
						CacheItem cacheItem;
						
						if (audioCache.isInCache(uri)) {
							cacheItem = audioCache.getCacheItem(uri);
							if (cacheItem.isProtected) {
								if (storageAvailable && cachedFileExists(cacheItem.fileName))
									continue;
								audioCache.setProtected(uri, false);
							}
							else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									continue;
								if (storageAvailable && cachedFileExists(cacheItem.fileName))
									audioCache.setProtected(uri, true);
								else
									audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
							}
							result = true;
						}
					}
				}
			}
			
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updateRequired) {
			// A cancelled task or one with no changes leaves the list alone.
			if (!isCancelled() && updateRequired && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Called from the fetch listener. It clears the fetch state at once and posts the UI work:
	 * remove the progress dialog, fill the trackInfo fields and show the info dialog. Example:
	 * item title "News" with stream title "Live" gives "News", two line separators, then "Live".
	 */
	private void showTrackInfo(final AudioItem audioItem, final MediaResult info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String s;
					
					String lineSeparator = System.getProperty("line.separator");

					if ((info != null) && (info != MediaResult.empty())) {
						String title = audioItem.title;

						String desc = info.getTitle();
						if (desc.length() > 0) {
							title += lineSeparator + lineSeparator + desc;
						}

						trackInfoTitle = title;

						// The stream status block lists online or offline, then current and
						// unique, peak and maximum listeners, and bitrate, one per line.
						if (info.online != 0) {
							s = getString(R.string.metadata_status_online);
						} else {
							s = getString(R.string.metadata_status_offline);
						}
						s += lineSeparator;
						s += getString(
								R.string.metadata_current_listeners, 
								info.currentListeners, 
								info.uniqueListeners);
						s += lineSeparator;
						s += getString(
								R.string.metadata_peak_listeners, 
								info.peakListeners);
						s += lineSeparator;
						s += getString(
								R.string.metadata_max_listeners, 
								info.maxListeners);
						s += lineSeparator;
						s += getString(
								R.string.metadata_bitrate, 
								info.bitrate);
						trackInfoShoutcast = s;

					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so their dialog sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
			        trackInfoDescription = audioItem.description;
	
					// A new info dialog starts scrolled to the top.
					trackInfoScrollY = 0;
			    	showingTrackInfo = true;
	
					showDialog(DIALOG_TRACK_INFO);
					
					Analytics.logEvent(
							"Podcast", 
							"Show Track Info", 
							isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html"
							);
				}
			});
		}
	}
	
	/**
	 * True only when both the service and a playlist exist and the service holds this same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Before Android M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}
	
	/**
	 * Assumes telephony when no TelephonyManager is available; otherwise true unless the phone
	 * type is NONE.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item the request is remembered in progressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Each call starts a new task, and only the newest is kept in cacheSyncTask for onStop to
	 * cancel.
	 */
	private void startCacheSync() {
	    cacheSyncTask = 
	    		new CacheSyncTask();
	    if (cacheSyncTask != null) {
	    	cacheSyncTask.execute(new Void[0]);
	    }
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's current one, set repeat OFF
	 * and the play order, hand it to the service and refresh the list; LOADED also saves it again.
	 * NOT_LOADED falls back to expanding, and EXPANDED or an ERROR_EXPANDING status stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old one, so the new list is pushed to it.
				boolean samePlaylist = 
						(audioService != null) 
						&& 
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist newList = Podcast26216_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistFrom(playlist);
					refreshList();
					
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

		    	    supportInvalidateOptionsMenu();
				}
			}
			else if ("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = 
						(audioService != null) 
						&& 
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist newList = Podcast26216_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistFrom(playlist);
					refreshList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
	
		    	    supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
	    	else if ("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("teldedor.radiovietnam.Podcast26216.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	String status = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS");
		    	if (status != null) {
		        	// valueOf throws for a status name the PlaylistStatus enum does not contain.
		        	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		        	switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
		    	}
			}
		}
	}

	// takes over the current track and playback state from the playlist the service is playing
	private void setCurrentPlaylistFrom(Playlist newList) {
		// If the service plays a different list that is not the same as the new one, it returns
		// without touching the service. Otherwise it carries the service's current item into the
		// new list, matching first by item and then by URI, copies the playback state and gives
		// the new list to the service. Example: the service plays URI "u", which sits at index 4
		// in the new list, so its current index becomes 4.
		if ((audioService != null) && (newList != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newList))
						return;
					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1)
								index = newList.indexOf(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
	 * playlist's playback state and current index, all in this activity's private preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// Fully visible rows only, so a half-scrolled first row is not stored; with none
			// visible, 0 is stored.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to row 0 when none was stored.
	 */
	private void restorePosition() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int pos = sp.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
	}

	/**
	 * Shows a permission request message; the same click listener handles both buttons.
	 * @param message The message to display.
	 * @param continueListener Called when a button is pressed.
	 * @param cancelListener Called when the dialog is cancelled.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener continueListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, continueListener)
				.setNegativeButton(android.R.string.cancel, continueListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * True for any non-null URI other than lastBadHtml, so while that field is null every live
	 * stream URI counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return ((uri != null)
				&& !uri.equals(lastBadHtml));
	}
	
    /**
     * Group ids of context menu entries, matched in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE  = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE         = 4;
    private static final int CONTEXT_MENU_INFO          = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD      = 12;
    private static final int CONTEXT_MENU_CANCEL        = 13;
    private static final int CONTEXT_MENU_STREAM        = 14;
    private static final int CONTEXT_MENU_PLAY          = 15;
    private static final int CONTEXT_MENU_PAUSE         = 16;
    private static final int CONTEXT_MENU_STOP          = 17;
    private static final int CONTEXT_MENU_REWIND        = 18;
    private static final int CONTEXT_MENU_DELETE        = 19;
    
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Permission request codes passed to requestPermissions, held in pendingRequestType and
     * matched in onRequestPermissionsResult to choose the ringtone type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
}
