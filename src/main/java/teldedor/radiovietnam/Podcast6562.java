/*
 * Shows a podcast's episode list and links it to a bound audio player service and a bound download
 * cache service. The playlist is either built at once from resource arrays or requested from
 * Podcast6562_PlaylistManager. The manager answers by local broadcast and passes the finished list
 * through its static current-playlist holder. onStart binds both services and registers four
 * receivers, and onStop saves, cancels, unbinds and unregisters them again. Buttons, rows and
 * context-menu entries become Intents sent to the services. Ringtone setting and track-info
 * dialogs each run as multi-step flows whose state is kept in fields and in the saved-state
 * bundle.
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

/**
 * The adapter calls back into onClick for the transport buttons, onItemClick for a row tap and
 * onCreateItemContextMenu for a long press, because this activity registers itself as all three
 * listeners.
 */
public class Podcast6562 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.OnItemClickListener, EpisodeListAdapter.OnItemContextMenuListener {
    /**
     * Both sentinels are -1. UNDEFINED_INT marks an unset autoPlayTrack or displayRotation, and
     * also a context-menu item id that carries no track index.
     */
    private static final int NO_COLOR = -1;
    private static final int UNDEFINED_INT = -1;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone request that was waiting for that grant.
     */
    private static final int WRITE_SETTINGS_MODIFY = 50;

    /**
     * Dialog ids for showDialog and onCreateDialog. DIALOG_GETTING_TRACK_INFO is the indeterminate
     * progress shown while info loads, and DIALOG_SHOW_TRACK_INFO is the result view that replaces
     * it.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed as EXTRA_PLAYER_TYPE and written to playerService.playerType each time this activity
     * hands the service a playlist.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * Keys in the activity's private preferences written by savePlaybackState. Only
     * PLAYER_LIST_INDEX is read back here, by restoreScrollPosition.
     */
    private static final String PLAYER_STATE_STATUS = "playerState";
    private static final String PLAYER_CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_LIST_INDEX = "listIndex";

    /**
     * Keys used by onSaveInstanceState and read back in onCreate. They carry dialog, refresh and
     * status state across recreation.
     */
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch-intent extras. onCreate copies AUTOPLAY_TRACK into autoPlayTrack, and a missing extra
     * leaves it UNDEFINED_INT.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * START is the action of the intent used to bind the player. PLAY is the action
     * buildPlayIntent wraps into a PendingIntent.
     */
    private static final String ACTION_PLAYER_START = "teldedor.radiovietnam.audio.action.START";
    private static final String ACTION_PLAYER_PLAY = "teldedor.radiovietnam.audio.action.PLAY";

    /**
     * Extras placed on play requests sent to AudioService by onClick, playTrack and
     * buildPlayIntent.
     */
    private static final String EXTRA_PLAYER_TYPE = "teldedor.radiovietnam.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "teldedor.radiovietnam.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "teldedor.radiovietnam.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "teldedor.radiovietnam.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "teldedor.radiovietnam.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "teldedor.radiovietnam.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "teldedor.radiovietnam.extra.TITLE";

    /**
     * Player broadcast actions that AudioServiceReceiver is registered for in onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "teldedor.radiovietnam.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "teldedor.radiovietnam.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "teldedor.radiovietnam.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "teldedor.radiovietnam.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "teldedor.radiovietnam.extra.ERROR_MESSAGE";
    private static final String EXTRA_SEEK_POSITION = "teldedor.radiovietnam.extra.SEEK_POSITION";

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
    /**
     * Filled from AppUtils.getThemeColor in onCreate while still NO_COLOR. It is also passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeColor = NO_COLOR;
    /**
     * Updated by onToolbarSwatchReady, except when the swatch reports NO_COLOR.
     */
    private int toolbarColor;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the item id of
     * every entry carries the track index.
     */
    private static final int GROUP_CONTEXT_RINGTONE = 1;
    private static final int GROUP_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int GROUP_CONTEXT_ALARM_SOUND = 3;
    private static final int GROUP_CONTEXT_SHARE = 4;
    private static final int GROUP_CONTEXT_VIEW = 6;
    private static final int GROUP_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CONTEXT_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CONTEXT_PLAY_STREAM = 14;
    private static final int GROUP_CONTEXT_PLAY = 15;
    private static final int GROUP_CONTEXT_PAUSE = 16;
    private static final int GROUP_CONTEXT_STOP = 17;
    private static final int GROUP_CONTEXT_REWIND = 18;
    private static final int GROUP_CONTEXT_DELETE_FROM_CACHE = 19;

    /**
     * Request codes for the storage-permission step. Both checkStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager types: 1 to ringtone, 2 to
     * notification, 3 to alarm.
     */
    private static final int PERMISSION_REQUEST_TO_CHANGE_AUDIO = 1;
    private static final int PERMISSION_REQUEST_TO_CHANGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_TO_CHANGE_ALARM_SOUND = 3;

    /**
     * Remembers which ringtone flow is running, across the settings screen, the rationale dialog
     * and the permission prompt; -1 means none. Every path that finishes or cancels a flow resets
     * this field and pendingItemIndex together.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index for the pending ringtone flow. onRequestPermissionsResult reads it because the
     * permission result itself carries no track.
     */
    private int pendingItemIndex = -1;

    /**
     * Static and false here, so onCreateItemContextMenu adds neither download entry.
     */
    private static boolean downloadEnabled = false;

    /**
     * The list shown by the adapter. It can be swapped for the player's own instance in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    /**
     * Re-read from PodcastPreferences in every onStart, so a changed preference applies when the
     * screen returns.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * The running reconciliation pass. onStop cancels and clears it; startCacheRefresh overwrites
     * it with each new pass.
     */
    private Podcast6562.CacheRefreshTask cacheTask;

    /**
     * One Toast is reused by setRepeatMode, so quick repeated taps change its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int statusFlags = 0xdfffffff;
    private int statusMask = 0xdfffffff;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop. This keeps registration to one per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status line shown in track_title. It goes into the bundle so an error message survives
     * recreation.
     */
    private String statusText;

    /**
     * A binding flag is set just before bindService and a bound flag when the connection arrives.
     * Together they stop a repeated onStart from binding a second time while a connection is
     * pending; onStop clears both pairs.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Feature switches. The ringtone, notification, alarm and share context actions act only while
     * their flag is true, and showShare decides whether the share item stays in the toolbar menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean showShare = false;

    /**
     * Looked up lazily by setStatusText. It is set back to null in onStop and in playTrack, so the
     * next update finds the view again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private Podcast6562.AudioCacheServiceReceiver cacheReceiver;
    /**
     * Both service instances come from ServiceBinder.serviceRef when the connection reports in.
     */
    private AudioCacheService cacheService;
    private AudioService playerService;

    /**
     * Root of the track-info dialog layout. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved to the bundle and reapplied in
     * onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the user dismisses the info dialog. It is saved so a recreated
     * activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * URL that isNewHtml compares against. A live-stream item with this URL skips the remote
     * status fetch and shows an empty result.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is kept as a Parcelable in the bundle so the fetch
     * resumes after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Display values for the info dialog, written by showTrackInfo and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Flipped on each blinker tick; it decides whether the next tick shows or hides the time view.
     */
    private boolean currentTimeVisible = false;

    private final Handler handler = new Handler();
    /**
     * Each run shows the time view when the flag is true and hides it otherwise, then inverts the
     * flag, so two runs make one blink.
     */
    private BlinkTimer currentTimeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = currentTimeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    private boolean autoPlay;

    /**
     * Polls the player: a position of -1 is passed to the bar unchanged and the time reads "0:00",
     * while any other position is shown formatted. The runnable reposts itself through the seek
     * bar one second later only while the player reports isPlaying, so the loop ends by itself
     * when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null && seekBar != null) {
                int pos = playerService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Rotation of the default display, read at the end of onCreate.
     */
    private int displayRotation = UNDEFINED_INT;

    /**
     * Index to start once both playlist and player exist. onServiceConnected or setupAdapter
     * consumes it and resets it to UNDEFINED_INT.
     */
    private int autoPlayTrack = UNDEFINED_INT;

    /**
     * Reconciles playlists when the player connects. If the service already holds a non-empty list
     * with the same identity, the activity adopts the service's instance, with its current index
     * and state, and passes it to the adapter. If the service has no list or an empty one, it
     * receives this one. A different non-empty list in the service is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Podcast6562.this.playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && playerService != null) {
                Playlist savedPlaylist = playerService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        playlist = savedPlaylist;
                        playerService.playerType = PLAYER_TYPE_PODCAST;
                        playerService.setPlaylistActive(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = PLAYER_TYPE_PODCAST;
                    playerService.setPlaylistActive(true);
                }
                // Cache statuses depend on what the player is doing, so a reconciliation pass
                // reruns once the player is known.
                startCacheRefresh();

                // An explicit AUTOPLAY_TRACK index wins over autoPlay, which starts track 0. Both
                // are cleared so the start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = UNDEFINED_INT;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
            // Rebuilds the menu so goto_current_track visibility reflects the newly bound player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; playerService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache connects, it picks audio_cache.dat as the cache file, merges the per-activity
     * Podcast6562_cache.dat into it, and hands the service to the adapter so rows can show cache
     * status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Podcast6562.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast6562_cache.dat");
            // isSamePlaylist compares list identity. When the player already holds this list, it
            // is marked active again.
            if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())) {
                playerService.setPlaylistActive(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(cacheService);
            }
            // Starts a pass now that the cache is reachable. The player connection may start
            // another; the later task replaces cacheTask.
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag, cacheController and the adapter's controller are cleared;
            // cacheService itself is nulled in onStop.
            cacheBound = false;
            cacheController = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * On the first call this creates the adapter with the current playlist and cache service;
     * later calls push the new playlist into the existing adapter. It then restores the saved
     * scroll row and handles a pending auto-play. A start happens only while the player is
     * preparing, or is paused on a different playlist, so an active session of this list is not
     * restarted.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast6562));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheController(cacheService);
                }
            }
        }

        // Restored after the data is set, so the stored row index refers to rows that now exist.
        restoreScrollPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = playerService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (playerService.isPreparing() || (playerService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when the player's state blocks the start.
                autoPlayTrack = UNDEFINED_INT;
            } else {
                // Without an index, autoPlay starts track 0 under the same player-state test.
                if (!autoPlay) {
                    return;
                }
                Playlist currentPlaylist = playerService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (playerService.isPreparing() || (playerService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only with both playlist and player present. Otherwise autoPlay stays set for
            // onServiceConnected to act on.
            autoPlay = false;
        }
    }

    /**
     * Supplies the shuffle mode given to playlists built in onCreate and reloadPlaylist, and set
     * on loaded playlists by PlaylistManagerReceiver. The value starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under PLAYER_LIST_INDEX, or to row 0 when nothing has been saved
     * yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt(PLAYER_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row. If no row is fully visible, 0 (the top) is stored.
     * commit() writes synchronously, so the value is on disk before a refresh or the next
     * restoreScrollPosition reads it.
     */
    private void savePlaybackState() {
        int pos = 0;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PLAYER_LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_STATUS, playlist.playbackState.name());
                        editor.putInt(PLAYER_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Names of the parent activity classes come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play index, then gets a
     * playlist in one of three ways. If the manager is idle and the track arrays are expandable, a
     * LOAD request goes out and the result arrives by broadcast. If they are not expandable, a
     * list is built at once from the arrays. If the manager is busy, nothing new is requested and
     * the spinner shows while it expands.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast6562_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the view
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == NO_COLOR) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;
        if (state != null) {
            showingTrackInfo = state.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            // A dialog that was open counts as a fetch in progress when choosing the maximum age
            // below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = state.getString(BUNDLE_KEY_LAST_BAD_7_HTML);

            // A restored pending item means the progress dialog must carry on fetching, so it also
            // counts as a fetch in progress.
            pendingTrackItem = state.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = state.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = state.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(BUNDLE_KEY_STATUS_TEXT);
            // Reapplies the last status message; setStatusText also looks up titleView here.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = state.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = state.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields UNDEFINED_INT, so nothing auto-plays.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, UNDEFINED_INT);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // autoPlay is reset on every creation, so only an explicit AUTOPLAY_TRACK index from the
        // launch intent starts playback.
        autoPlay = false;

        // No new LOAD is sent while the manager is loading or expanding, so a recreated activity
        // does not start a second request.
        if (!Podcast6562_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6562_track_types, R.array.Podcast6562_track_files);

            if (playlistExpandable) {
                // Expandable lists get the refresh action in the options menu.
                needRefreshAction = true;
                // MAX_AGE_MILLISECS is 0 while a track-info dialog is being restored. Otherwise it
                // is one day.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // The fixed id lets isSamePlaylist match this list with the one the player already
                // holds from an earlier visit.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast6562/podcast_playlist_5";
                builder = builder.addTracks(this, R.array.Podcast6562_track_files, R.array.Podcast6562_track_titles, R.array.Podcast6562_track_descriptions, R.array.Podcast6562_track_types);
                builder.kind = Playlist.PlaylistKind.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "teldedor.radiovietnam.Podcast6562_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // On a fresh start expandability is recomputed; after recreation the values from the
            // bundle are kept.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6562_track_types, R.array.Podcast6562_track_files);
                needRefreshAction = playlistExpandable;
            }

            // showRefreshProgress either expands the refresh item now or defers the spinner until
            // the menu exists.
            if (Podcast6562_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * When the activity returns from stopped, an EXPANDED list is expanded again and a SAVED list
     * is reloaded with a one-day maximum age. Any other status leaves the current playlist as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast6562_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Asks the manager service to read Podcast6562_playlist.json, with maxAge passed as an extra.
     * The reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * reloadPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("teldedor.radiovietnam.Podcast6562.PlaylistManager.action.LOAD", null, this, Podcast6562_PlaylistManager.class);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6562_playlist.json");
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binds the player and cache services and registers the four receivers. Since onStop undoes
     * all of this, each start repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so a preference changed elsewhere applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_PLAYER_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
            // BIND_AUTO_CREATE creates the player service if needed; playerConnection finishes
            // setup when it connects.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service alive after onStop unbinds, because
            // a started service outlives its bindings. BIND_ADJUST_WITH_ACTIVITY ties its
            // importance to this activity's visibility.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && cacheService != null) {
            // Already bound: the shared cache file is selected again and the per-activity file is
            // merged once more, as in onServiceConnected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast6562_cache.dat");
        }

        if (cacheReceiver == null) {
            // Cache actions handled by AudioCacheServiceReceiver; ALREADY_IN_CACHE and CANCELLED
            // are received too.
            IntentFilter cacheFilter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Player actions; AudioServiceReceiver drops all of them unless the player holds this
            // playlist.
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, which setRingtone starts.
            IntentFilter ringtoneFilter = new IntentFilter("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("teldedor.radiovietnam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Manager replies to the LOAD, SAVE and EXPAND requests sent by loadPlaylist,
            // savePlaylist and reloadPlaylist.
            IntentFilter playlistFilter = new IntentFilter("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll row on every pause, so restoreScrollPosition in the next setupAdapter
        // returns to it.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Teardown order: save the playlist, cancel the cache pass, unbind the player, detach the
     * cache from the adapter, request a cache save, unbind the cache, and then unregister the
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so no second write is queued
        // for the same file.
        if (playlistExpandable && !Podcast6562_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) makes the pass stop at the next isCancelled check in its loops and
            // skips its onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter is detached first, so rows stop querying a service that is about to be
            // unbound.
            adapter.setCacheController(null);
        }

        // Runs before the cache unbind, while cacheService still holds the bound instance.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so setStatusText and the progress code look them up again after the
        // next start. hideRefreshProgress also clears startProgressWhenReady.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Stops a pending info fetch so its listener does not post a dialog to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Cleared here because onServiceDisconnected resets only the bound flag.
        playerService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the key
     * is omitted, and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when the player holds a playlist with this list's identity. Receivers, prev/next
     * and the context menu use it to choose between commanding the player and changing the local
     * list.
     */
    private boolean isPlayingPlaylist() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * statusText is stored even when track_title cannot be found, so a later save or recreation
     * still has it.
     */
    private void setStatusText(String msg) {
        statusText = msg;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Same lazy lookup for time_current; unlike titleView, onStop does not reset this field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Starts a background pass that brings the cache states in line with the playlist and player.
    private void startCacheRefresh() {
        // A new task is made on every call, because an AsyncTask instance can execute only once.
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * True only for a non-empty name whose path, as reported by the cache service, exists on disk.
     * A missing service or an empty name returns false without touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Builds share text: the title, then a bracket of artist, album and formatted date joined by
     * ", ", then a space and the uri. Example: title "Ep 1", artist "A", no album, a date → "Ep 1
     * (A, <date>) <uri>", wrapped by R.string.listening_to. Without a title the text is the uri
     * alone, and with neither the empty string is wrapped.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String pubYear = audioItem.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = pubYear != null && pubYear.length() > 0;
                // The bracket appears only if at least one field is set. With only an album and a
                // date, the result is "Ep 1 (Album, <date>)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated date through DateUtils.
                            Date yearDate = DateParser.parse(pubYear);
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), flags);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date yearDate = DateParser.parse(pubYear);
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), flags);
                        }
                    } else if (hasYear) {
                        Date yearDate = DateParser.parse(pubYear);
                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        title += DateUtils.formatDateTime(this, yearDate.getTime(), flags);
                    }
                    title += ")";
                }
                // title is non-empty here, so a single space always separates it from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;

                trackText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Lower-cases the literal "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEvent() {
        String actionName = "Podcast";
        actionName = actionName.toLowerCase();
        return actionName + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // Any id not handled here, or one whose case leaves handled false, falls through to the
        // superclass.
        switch (menuItem.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            }
            break;
            // Opens the episode screen at the current index only when the player holds this list
            // and an index is set. The manager's static holder is set first so the episode screen
            // can read the list.
            case R.id.goto_current_track: {
                boolean validTrackExists = false;
                if (playlist != null && playerService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    validTrackExists = isCurrentPlaylist && currentTrackIndex != -1;
                    if (validTrackExists) {
                        Intent intent = new Intent(this, Podcast6562_Episode.class);
                        // CLEAR_TOP closes any activities above an existing episode screen instead
                        // of stacking another copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast6562_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!validTrackExists) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            // Stop goes through startService with the service's own stop action, the same way as
            // the stop button.
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.refresh: {
                // Saves the visible row first, so restoreScrollPosition returns there when the
                // expanded list reaches setupAdapter.
                savePlaybackState();
                reloadPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast6562");
                Analytics.logEvent("Podcast", "Refresh", null);
                handled = true;
            }
            break;
            // Prefers the player's now-playing text, ignoring the "no track" placeholder, followed
            // by the item uri. With no current track in the player it falls back to the playlist's
            // current item through buildTrackLabel, and if the text is still empty, to the app
            // name.
            case R.id.share: {
                String msg = "";
                if (playerService != null && playerService.hasCurrentTrack()) {
                    String track = playerService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        String noTrackText = getString(R.string.no_track);
                        if (!track.equals(noTrackText)) {
                            msg = getString(R.string.listening_to, track);
                        }
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = buildTrackLabel(audioItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With showShare the share item is pinned as an action with an icon; otherwise it is
        // removed from the menu.
        if (showShare) {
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

        // refreshItem is first available here, so a spinner requested earlier through
        // startProgressWhenReady is started now. Without the refresh action, the item is removed
        // and the reference cleared.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the same test that onOptionsItemSelected applies before opening the
        // current track.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean validTrackExists = false;
            if (playlist != null && playerService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    validTrackExists = true;
                }
            }
            gotoItem.setVisible(validTrackExists);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the index on the playlist, takes the row's item from the adapter, gives the player this
     * list and sends the play action with the index. When the cache holds a progress of 0 or more
     * for the uri, a seek position goes with it. Without an adapter item or a bound player, only
     * the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = PLAYER_TYPE_PODCAST;
            playerService.setPlaylistActive(true);

            String playAction = playerService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, playerService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            if (cacheService != null) {
                // A negative progress means no stored position, so no seek extra is added.
                int seekTo = cacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra(EXTRA_SEEK_TO, seekTo);
                }
            }
            startService(intent);
            titleView = null;
            // If not yet bound, the play intent is reused to bind, and playerConnection fills in
            // playerService.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Play resumes at the playlist's current index, or 0 without a list. Prev and next command the
     * player only while it holds this list; otherwise they move the local index and redraw the
     * rows, so the change applies at the next play.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = PLAYER_TYPE_PODCAST;
                String playAction = playerService.getPlayAction();
                Intent intent = new Intent(playAction, null, this, playerService.getClass());
                // With a playlist, its current index is sent as is, including -1 when none is set.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast6562");
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                String pauseAction = playerService.getPauseAction();
                Intent intent = new Intent(pauseAction, null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                String stopAction = playerService.getStopAction();
                Intent intent = new Intent(stopAction, null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                String prevAction = playerService.getPrevAction();
                Intent intent = new Intent(prevAction, null, this, playerService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                String nextAction = playerService.getNextAction();
                Intent intent = new Intent(nextAction, null, this, playerService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            String msg;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode. A missing
            // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, msg);
                }
                break;
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    String msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, msg);
                }
                break;
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    String msg = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, msg);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist, and stores its enum name under
     * REPEAT_MODE in the shared "teldedor.radiovietnam.SoundBoardActivity" preferences. A null or
     * empty msg applies the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("teldedor.radiovietnam.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // The Toast is created once with empty text, then retexted on each call.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded as the spinner. Otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to start it later; the flag survives
     * recreation through the bundle.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in every case, so a deferred start is cancelled too.
        startProgressWhenReady = false;
    }

    /**
     * The intent carries only the file name, so the static holder must hold the list before the
     * SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.radiovietnam.Podcast6562.PlaylistManager.action.SAVE", null, this, Podcast6562_PlaylistManager.class);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6562_playlist.json");
        Podcast6562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager gets a template built without addTracks, plus the resource ids of the track
     * arrays. SAVE_AFTER_EXPANDING makes the expanded list be written to
     * Podcast6562_playlist.json. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both paths stop the refresh indicator.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("teldedor.radiovietnam.Podcast6562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast6562_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast6562/podcast_playlist_5";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "teldedor.radiovietnam.Podcast6562_Episode";
        Podcast6562_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6562_track_files);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6562_track_titles);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6562_track_descriptions);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6562_track_types);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6562_playlist.json");
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Before API 23 system settings need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE blocks the ringtone type.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true;
        } else {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
        // Only a real swatch replaces toolbarColor.
        if (swatchColor != NO_COLOR) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Negative positions are ignored. The playlist goes into the manager's holder for the episode
     * screen, and the launch is handed to AdLoader as a task to run after the interstitial step.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast6562_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast6562_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLaunchTask launchTask = new ActivityLaunchTask(this, intent);
        AdLoader.showInterstitialThen(this, launchTask);
    }

    /**
     * Each entry's group id is the action and its item id is the track index. A remote track with
     * no cache entry gets download, stream and transport choices based on its CacheStatus. A local
     * or cached track gets play, pause and stop based on playlist.playbackState, plus delete.
     * Nothing but the header is added without a cache service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            // Transfer choices apply to remote, non-local items that have no cache entry yet.
            boolean canTransfer = audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.hasEntry(audioItem.uri);
            if (canTransfer) {
                if (downloadEnabled) {
                    CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing. "Download and play" is also hidden while it streams.
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(GROUP_CONTEXT_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(GROUP_CONTEXT_DOWNLOAD_ONLY, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean canCancel = cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (canCancel) {
                    contextMenu.add(GROUP_CONTEXT_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus = cacheService.getStatus(audioItem.uri);
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    contextMenu.add(GROUP_CONTEXT_PLAY_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // isPlayingPlaylist guarantees playerService is non-null for the calls below.
                boolean isCurrentTrack = isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex);
                if (isCurrentTrack && playerService.isPlaying()) {
                    contextMenu.add(GROUP_CONTEXT_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop is offered for the current track while it is playing or paused, and rewind
                // when its position is above 0. For any other track, rewind appears when the cache
                // holds a progress above 0.
                if (isCurrentTrack && (playerService.isPlaying() || playerService.isPaused())) {
                    contextMenu.add(GROUP_CONTEXT_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (playerService != null && playerService.getPosition() > 0) {
                        contextMenu.add(GROUP_CONTEXT_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(GROUP_CONTEXT_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentTrack = isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex);
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered unless this row is the current track and the list's state is
                // Playing.
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    contextMenu.add(GROUP_CONTEXT_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    // Pause is also offered while Preparing, so a start that has not yet begun
                    // playing can be halted.
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(GROUP_CONTEXT_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(GROUP_CONTEXT_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (playerService != null && playerService.getPosition() > 0) {
                        contextMenu.add(GROUP_CONTEXT_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(GROUP_CONTEXT_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                if (audioItem != null && cacheService.hasEntry(audioItem.uri)) {
                    contextMenu.add(GROUP_CONTEXT_DELETE_FROM_CACHE, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share does not depend on the cache service, so it is added in both cases.
        if (shareEnabled) {
            contextMenu.add(GROUP_CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps a RingtoneManager type to its localized name for toast messages. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows its own toast. On success the item,
     * folder and type go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index. UNDEFINED_INT marks an entry that is not a row
        // action, so the superclass handles it. Every handled group returns true.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == UNDEFINED_INT) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Each ringtone-type flow first needs write-settings, then the storage permission, and
            // only then calls setRingtone. Whichever step is missing opens its prompt and records
            // the pending pair.
            case GROUP_CONTEXT_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_TO_CHANGE_AUDIO, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TO_CHANGE_AUDIO, trackIndex);
                    }
                }
                break;
            case GROUP_CONTEXT_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_TO_CHANGE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TO_CHANGE_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case GROUP_CONTEXT_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_TO_CHANGE_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TO_CHANGE_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case GROUP_CONTEXT_SHARE: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String msg = buildTrackLabel(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;
            case GROUP_CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Missing, non-remote or live-stream items are skipped.
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // PendingIntent.getService treats intents that differ only in extras as the
                    // same, so a fresh request code keeps an earlier download's play request from
                    // being reused with old extras.
                    int requestCode = IdGenerator.nextId();
                    PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                    if (autoPlayIntent != null) {
                        if (cacheService != null) {
                            // A bound service gets the PendingIntent directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY and the
                            // PendingIntent as extras.
                            cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast6562");
                }
                break;
            case GROUP_CONTEXT_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Same filtering as above; without a bound service the request is sent as a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case GROUP_CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_CONTEXT_PLAY_STREAM:
            case GROUP_CONTEXT_PLAY: {
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast6562");
            }
            break;
            case GROUP_CONTEXT_PAUSE:
                // Acts only when the player holds this list and the row is its current track; the
                // list is marked active before the pause is sent.
                if (isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                    playerService.playerType = PLAYER_TYPE_PODCAST;
                    playerService.setPlaylistActive(true);
                    String pauseAction = playerService.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, playerService.getClass());
                    startService(intent);
                    break;
                } else {
                    break;
                }
            case GROUP_CONTEXT_STOP:
                // Same guard as pause, so a stale menu on another row sends nothing.
                if (isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                    playerService.playerType = PLAYER_TYPE_PODCAST;
                    playerService.setPlaylistActive(true);
                    String stopAction = playerService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, playerService.getClass());
                    startService(intent);
                    break;
                } else {
                    break;
                }
            case GROUP_CONTEXT_REWIND: {
                if (playerService != null && playlist != null) {
                    boolean refreshList = false;
                    // For the player's current track this seeks to 0; in both branches it calls
                    // setPriority with 0 for the track's uri. The list is redrawn only if one of
                    // the two branches ran.
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        playerService.playerType = PLAYER_TYPE_PODCAST;
                        playerService.setPlaylistActive(true);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case GROUP_CONTEXT_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Without a bound service, the delete request is sent as a DELETE
                            // intent carrying the uri.
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case GROUP_CONTEXT_VIEW: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // onPrepareDialog reads pendingTrackItem and starts the fetch once the
                        // progress dialog is shown.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the system screen: if writing is now allowed, the flow continues to
            // the storage step for the stored request; otherwise the pending pair is cleared.
            case WRITE_SETTINGS_MODIFY: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        checkStoragePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then either asks for storage access, through a rationale dialog or
     * directly, with the result arriving in onRequestPermissionsResult, or, when access is already
     * granted, calls setRingtone at once and clears the pending pair.
     */
    private void checkStoragePermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it uses the stored request code
                                // rather than a captured parameter.
                                ActivityCompat.requestPermissions(Podcast6562.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, listener, cancelListener);
            } else {
                // The request code picks the ringtone type when the result comes back.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_TO_CHANGE_AUDIO:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_TO_CHANGE_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_TO_CHANGE_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows an explanation. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package under
     * WRITE_SETTINGS_MODIFY so onActivityResult can resume. Cancel, back or any other button
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:teldedor.radiovietnam"));
                        startActivityForResult(intent, WRITE_SETTINGS_MODIFY);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(msg, listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_TO_CHANGE_AUDIO: {
                // The track comes from pendingItemIndex, because the permission result carries
                // none.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_TO_CHANGE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_TO_CHANGE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Cleared after every result, including a denial or an unrelated code.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Aligns a newly loaded list with the player. If the player's list is not isEqualTo the
     * current one but has the new list's identity, the player's current track is located in the
     * new list and set as its index. The player's playback state is copied over, and the player
     * receives the new list. A player list with another identity returns early, leaving the
     * service unchanged.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();

                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playerTrackIndex = playerPlaylist.getCurrentIndex();
                    // The player's own index is trusted while its item still matches the service's
                    // current item. Otherwise the item is searched in the new list, then by uri.
                    // Example: index -1 with the current uri at row 5 of the new list gives 5.
                    if (playerTrackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(playerTrackIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            playerTrackIndex = newPlaylist.indexOf(currentItem);
                            if (playerTrackIndex == -1) {
                                playerTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            playerTrackIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(playerTrackIndex)) {
                        newPlaylist.setCurrentIndex(playerTrackIndex);
                    }
                }

                // Copying the state lets the row indicators reflect what the player is doing.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

    /**
     * Static and package-visible, so the play request can be built without an activity instance.
     * The caller's request code keeps each PendingIntent distinct.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Besides the index and player type, the request carries the playlist id, the manager's action
     * prefix and a PendingIntent for the manager's load of Podcast6562_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent serviceIntent = new Intent(ACTION_PLAYER_PLAY, null, context, AudioService.class);
        serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
        if (playlist != null) {
            serviceIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        String playlistManagerPrefix = Podcast6562_PlaylistManager.getActionPrefix();
        serviceIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, playlistManagerPrefix);
        // The title extra is added only when non-empty.
        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra(EXTRA_TITLE, title);
        }
        Intent loadIntent = Podcast6562_PlaylistManager.createLoadIntent(context, "Podcast6562_playlist.json");
        // A fresh id keeps this load PendingIntent separate from ones made for earlier requests.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        serviceIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);
        return serviceIntent;
    }

    /**
     * Builds each managed dialog, which showDialog reuses until removeDialog drops it. Cancelling
     * the progress dialog stops the fetch and removes the dialog, so the next fetch builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Acts only while a fetch is running; once showTrackInfo has cleared the
                        // task, cancelling does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Podcast6562.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
            }
            break;
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener layoutListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, layoutListener).setOnCancelListener(cancelListener).create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time showDialog shows a dialog. For the progress dialog it starts a fetch chosen
     * by item kind: live stream, asset or remote file. A live stream whose uri equals lastBadHtml
     * gets an empty result without a fetch. A missing item removes the dialog and logs an error.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        boolean isNewHtml = isNewHtml(audioItem.uri);
                        if (isNewHtml) {
                            pendingTrackItem = audioItem;
                            TrackInfoTask.Listener statusListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(MediaResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            // The task's result returns through showTrackInfo, which also clears
                            // trackInfoTask.
                            StreamStatusTask statusTask = new StreamStatusTask(statusListener);
                            trackInfoTask = statusTask;
                            statusTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, MediaResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(MediaResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set; folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and an
                                // empty result is shown instead of leaving the progress dialog up.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Posted, so the dialog switch happens after this preparation
                                    // returns.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, MediaResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Removal is posted rather than run during preparation of the same dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case DIALOG_SHOW_TRACK_INFO:
                // Each section's heading, divider and text are shown only for a non-empty value
                // and set GONE otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll is applied after the new description text
                                // is in place.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * True for any non-null url that differs from lastBadHtml. A null lastBadHtml therefore makes
     * every non-null url new.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Called from a fetch listener. It clears the fetch state at once, then on the main thread
     * swaps the progress dialog for the info dialog. A non-empty result adds its title after two
     * line breaks and builds a five-line block: online or offline, listeners, peak, maximum and
     * bitrate. Artist, album and year are blanked, the description comes from the item, and the
     * scroll resets to 0.
     */
    private void showTrackInfo(final AudioItem audioItem, final MediaResult info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    if (info != null && info != MediaResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = info.getTitle().length() > 0 ? audioItem.title + lineBreak + lineBreak + info.getTitle() : audioItem.title;
                        // Any non-zero online value shows the online label.
                        String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo = status + lineBreak + currentListeners + lineBreak + peakListeners + lineBreak + maxListeners + lineBreak + bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    boolean isNewHtml = isNewHtml(audioItem.uri);
                    // The label records whether the item's uri differed from lastBadHtml.
                    Analytics.logEvent("Podcast", "Show Track Info", isNewHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = "teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!success) {
                "teldedor.radiovietnam.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * LOADED and EXPANDED both adopt the manager's held list, force repeat OFF and the current
     * playback order, merge it with the player and rebuild the adapter. LOADED then saves the
     * list, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding from resources, and
     * ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(act)) {
                // Computed before the list is replaced. It is true when the player has no list or
                // holds one with the old list's identity, and in that case the player is handed
                // the new instance below.
                boolean wasPlayingPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager passes its result through the static holder rather than in the
                // broadcast.
                Playlist builtPlaylist = Podcast6562_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);
                    setupAdapter();
                    savePlaylist();

                    if (wasPlayingPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = PLAYER_TYPE_PODCAST;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
                // A missing or stale file leads to a full expand, which writes the file because of
                // SAVE_AFTER_EXPANDING.
                reloadPlaylist();
            } else if ("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {
                boolean wasPlayingPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist builtPlaylist = Podcast6562_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);
                    setupAdapter();

                    if (wasPlayingPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = PLAYER_TYPE_PODCAST;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager holds no list.
                hideRefreshProgress();
            } else if ("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)) {
            } else if ("teldedor.radiovietnam.Podcast6562.PlaylistManager.broadcast.ERROR".equals(act)) {
                String playlistStatus = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast when the uri belongs to this list.
     * LOADED for either cache file reruns the reconciliation pass and redraws. ERROR shows the
     * message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(act)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(act) || "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(act)) {
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(act)) {
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOf(fromUri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast6562.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(act)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                if (filename != null) {
                    // Both the shared file and the per-activity file can announce a load, so
                    // either one triggers a refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast6562_cache.dat")) {
                        startCacheRefresh();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(act)) {
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(act)) {
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast6562.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();

            // Player events are ignored unless the player holds this list, so another screen's
            // playback does not change this one.
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(act)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(act)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatTime(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(act)) {
            } else if (BROADCAST_TRACK_CHANGED.equals(act)) {
            } else if (BROADCAST_ERROR.equals(act)) {
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // The error replaces the status line, and statusText carries it into the saved
                // state.
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Background pass that lines cache entries up with the files on disk and the player's state.
     * It returns a Boolean that says whether any entry changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // onStop may clear the field on the main thread while this pass runs, so one copy is used throughout.
            AudioCacheService cacheService = Podcast6562.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Storage availability and download permission are sampled once per pass.
                boolean canUseCache = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (playerService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands for the current item,
                    // and the code treats no row as the current track.
                    AudioItem currentItem = isPlayingPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listAudioItem = playlist.getItem(i);
                        if (listAudioItem != null) {
                            String uri = listAudioItem.uri;
                            boolean isCurrentTrack = listAudioItem.isSameAs(currentItem);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A protected entry whose file is gone loses protection. An
                                // unprotected DOWNLOADED entry becomes protected if its file
                                // exists, or is reset to NONE if it does not.
                                if (cacheItem.isProtected) {
                                    boolean fileExists = canUseCache && cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = canUseCache && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setProtected(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are restarted when downloading is allowed and
                                // the item is remote and not live.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean canCacheTrack = listAudioItem.isRemote() && !listAudioItem.type.isLiveStream();
                                    if (canCacheTrack) {
                                        cacheService.download(listAudioItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // player's current track is set to STOPPED.
                                    boolean isPlaying = isPlayingPlaylist && isCurrentTrack;
                                    if (!isPlaying) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // row is left without a write.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                                if (playerService.isPlaying()) {
                                    boolean isStreaming = playerService.isStreaming();
                                    status = isStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (playerService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the protection and DOWNLOADED checks run. Rows
                    // needing no change continue without setting changed.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listAudioItem = playlist.getItem(i);
                        if (listAudioItem != null) {
                            String uri = listAudioItem.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.isProtected) {
                                    boolean fileExists = canUseCache && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    cacheService.setProtected(uri, false);
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = canUseCache && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setProtected(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns a boxed Boolean, so the cast always holds.
            Boolean boolResult = (Boolean) o;
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && boolResult) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
