/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads for them through
 * two bound services: AudioService for the player and AudioCacheService for cached files. The
 * Playlist comes from Podcast_1606938725_8c8c47c466_PlaylistManager. onCreate and onRestart send
 * it LOAD or EXPAND intents, the manager hands the result back through its static current
 * playlist, and PlaylistManagerReceiver swaps that into the playlist field and the adapter.
 * onStart binds both services and registers four local broadcast receivers, and onStop unbinds
 * them and unregisters the receivers. CacheSyncTask runs after each bind or cache load so cache
 * entries agree with files on disk and with the player. Row context menus carry the action as the
 * menu group and the list position as the item id, and onContextItemSelected decodes both.
 */
package teldedor.radiovietnam;

import android.app.Dialog;
import android.app.PendingIntent;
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

/**
 * The activity is its own click listener for the player buttons and the adapter's item and
 * context-menu listener. Every row tap, long press and button press therefore lands in this class
 * and reads the same playlist and service fields.
 */
public class Podcast_1606938725_8c8c47c466 extends AndromoActivity implements
        View.OnClickListener,
        EpisodeListAdapter.OnItemClickListener,
        EpisodeListAdapter.OnItemContextMenuListener {
    /**
     * Set to true in the static initializer. It gates the download-and-play and download entries
     * that onCreateItemContextMenu offers for remote items that are not yet cached.
     */
    private static boolean allowDownloadAndPlay;
    /**
     * Item whose track info is being fetched. Context-menu group 6 sets it, and onPrepareDialog
     * reads it for the progress dialog. onSaveInstanceState stores it as "GettingTrackInfo" so a
     * recreated activity reopens the progress dialog. showTrackInfo and the progress dialog's
     * cancel listener clear it.
     */
    AudioItem pendingItem;
    /**
     * Shared by all instances and created once in the static initializer. isParentReachable asks
     * it whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker;
    /**
     * Stays -1 until onCreate fills it from the theme colour. It is passed to AppUtils.getAppName
     * when share text has to fall back to the app name.
     */
    int colorIndex;
    private static final String ANALYTICS_CATEGORY = "Podcast";
    // Permission management
    private int storageRequestCode;
    /**
     * Position of the track waiting on a permission. storageRequestCode holds the action type: 1
     * for ringtone, 2 for notification, 3 for alarm. Both are -1 when nothing is pending and are
     * reset to -1 whenever the permission flow ends, whether granted, denied or cancelled.
     */
    private int storageRequestId;
    /**
     * Starts as STREAM and is replaced in every onStart by the play mode stored in
     * PodcastPreferences.
     */
    private PlayMode playerPreference;
    /**
     * The trackInfo fields hold the text shown in the track-info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog rebuilds
     * the dialog from them. showTrackInfo sets artist, album and year to empty strings, so those
     * rows stay hidden unless earlier text was restored.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is read from the view in
     * onSaveInstanceState, reapplied in onPrepareDialog through a posted scroll, and reset to 0
     * each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Obtained in onCreate. All four receivers are registered on it in onStart, so they only
     * receive broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A single toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast statusToast;
    private int noValueMarker;
    private int noValueMarkerCopy;
    /**
     * audioConnecting is set before bindService and audioBound in onServiceConnected. onStart
     * checks both so it never starts a second bind while one is in flight, and onStop clears both
     * after unbinding. The cache pair below follows the same rule.
     */
    private boolean audioBound;
    private boolean audioConnecting;
    private boolean cacheBound;
    private boolean cacheConnecting;
    /**
     * These three flags gate context-menu groups 1, 2 and 3. When a flag is false, selecting that
     * entry is still reported as handled but changes nothing.
     */
    private boolean allowRingtoneSet;
    private boolean allowNotificationSet;
    private boolean allowAlarmSet;
    /**
     * shareEnabled adds the share entry (group 4) to each row's context menu. shareMenuVisible
     * decides whether the toolbar share action is shown as an action or removed from the options
     * menu.
     */
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Last text passed to setStatusText. It is saved under "StatusText" and shown again in
     * onCreate, so an error message survives rotation.
     */
    private String statusText;
    /**
     * Toggled on every statusBlinker tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean statusVisible;
    //region fields

    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * The list being shown. It stays null until onCreate builds it or a PlaylistManager broadcast
     * delivers one. The service-connection callback may replace it with the service's own instance
     * when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Track index from the start intent's "AutoPlayTrack" extra, or -1 for none. The audio
     * connection or refreshAdapter consumes it once and resets it to -1, so a later rebind does
     * not replay it.
     */
    private int autoPlayTrack;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready. onCreate clears
     * it, and it is cleared again after use.
     */
    private boolean autoPlayPending;
    /**
     * True when the track arrays have to be expanded by the PlaylistManager. It decides whether
     * onCreate loads the saved playlist file, whether onStop saves it, and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private AudioCacheController cacheController;

    /**
     * recyclerView and layoutManager are created in onCreate. layoutManager is also used to save
     * and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Title colour delivered by onToolbarSwatchReady; a swatch value of -1 is ignored.
     */
    private int toolbarColor;

    /**
     * Refresh action item. It only exists while needsRefresh keeps it in the menu; otherwise it is
     * null and showRefreshProgress only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist is expandable and
     * saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * Used only as text inside the analytics label logged by showTrackInfo.
     */
    private static final String TRACK_INFO_HTML_FILENAME = "7.html";
    /**
     * True while the track-info dialog is meant to be open. OK or cancel clears it, and
     * onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track-info task still running. The progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against in isNewTrackInfo and saved and restored under "LastBad7Html". The volatile
     * keyword makes a write from any thread visible to later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Layout inflated into the track-info dialog in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Service references are set in the connection callbacks. Receivers stay null while
     * unregistered, which is what lets onStart register each one only once per start.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These views are looked up lazily by setStatusText and setTimeText. trackTitleView is reset
     * to null in playTrack and onStop, so the next call finds the current view again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Most recent reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * On connect, it takes the service from the binder and then reconciles playlists. If the
     * service already holds the same playlist, this screen adopts the service's instance; if the
     * service holds none or an empty one, it receives ours. After that it syncs the cache and
     * honours any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The result of get() is checked
            // for null before use, but audioBound is set either way.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Only a non-empty service playlist is compared. If the service holds a different
                // non-empty playlist, neither side changes, so another list keeps playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's instance when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's object means current index, playback state and
                        // modes changed by the service are seen directly by this screen and its
                        // adapter.
                        playlist = servicePlaylist;

                        // The same player type value 2 is written by every path in this class that
                        // hands the playlist to the service, and it is also put into the start and
                        // play intents.
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        EpisodeListAdapter adapter =
                                (EpisodeListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }

                // The cache is re-synced once the player is known, so PLAYING, STREAMING or PAUSED
                // badges reflect the service's current item.
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track index takes priority over the generic auto-play request. Both
                // are cleared after use so reconnecting does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The options menu is rebuilt because goto_current_track visibility depends on
            // audioService, which was just set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps pointing at the service object
            // until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, it points the cache service at the shared cache file, folds this screen's own
     * cache file into it, gives the adapter the service for per-row download status, and runs a
     * cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The order matters: the current file is set first, then the screen-specific file is
            // merged into it and deleted. onStart repeats the same pair when the service is
            // already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1606938725_8c8c47c466_cache.dat");

            // The playlist is marked active in the player only when the player is on this same
            // playlist.
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(
                            audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }

            EpisodeListAdapter adapter =
                    (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheController(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache controller, so rows stop showing cache status until the
            // next connection.
            cacheBound = false;
            cacheController = null;

            EpisodeListAdapter adapter =
                    (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Background pass over the playlist that makes cache entries agree with the files on disk and
     * with the player's state. It returns true when any entry changed, and onPostExecute then
     * redraws the list. Example: an unprotected DOWNLOADED entry whose file exists becomes
     * protected. If that file later disappears, the next pass unprotects it, and the pass after
     * that sets it to NONE.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Taken when the task is created, so onStop clearing the activity's field does not affect a
        // pass already under way.
        private final AudioCacheService cacheService =
                Podcast_1606938725_8c8c47c466.this.cacheService;
        public CacheSyncTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            // Becomes true on any write to the cache service, which is what triggers the list
            // redraw.
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // Read once per pass. When external storage is not available, every cached file
                // counts as missing.
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playlistIsActive =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());

                    // When the service is on another playlist, a placeholder item is compared
                    // against instead of the player's real item, so the player's state is not
                    // pushed into this list.
                    AudioItem playingItem =
                            playlistIsActive ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int count = playlist.size();

                    // The loop checks isCancelled on each item, so onStop's cancel stops the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String sourceUri = item.uri;

                        boolean isPlaylistItemPlaying =
                                item.isSameAs(playingItem);

                        if (cacheService.isInCache(sourceUri)) {
                            CacheItem cacheItem =
                                    cacheService.getCacheItem(sourceUri);

                            // For a protected entry, only a missing file matters: protection is
                            // removed and the status is left for the next pass to handle.
                            if (cacheItem.isProtected) {
                                boolean deleted =
                                        !storageReadable || !fileExists(cacheItem.fileName);

                                if (deleted) {
                                    cacheService.setProtected(sourceUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean deleted =
                                        !storageReadable || !fileExists(cacheItem.fileName);

                                if (deleted) {
                                    cacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                } else {
                                    cacheService.setProtected(sourceUri, true);
                                }

                                changed = true;
                            }

                            // The status is taken from the entry fetched at the top of this item,
                            // before any write made above.
                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued entries start downloading only when downloads are allowed and
                            // the item is remote and not a live stream, which cannot be cached.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark left on an item the player is not on
                                // is reset to STOPPED.
                                if (!playlistIsActive || !isPlaylistItemPlaying) {
                                    cacheService.setStatus(
                                            sourceUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The player's current item of this playlist gets STREAMING or PLAYING
                        // while playing and PAUSED while paused. A stopped player leaves the
                        // status as it is.
                        if (playlistIsActive && isPlaylistItemPlaying) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheStatus newStatus =
                                        audioService.isStreaming() ?
                                                CacheItem.CacheStatus.STREAMING :
                                                CacheItem.CacheStatus.PLAYING;

                                cacheService.setStatus(sourceUri, newStatus);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(sourceUri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String sourceUri = item.uri;

                        if (cacheService.isInCache(sourceUri)) {
                            CacheItem cacheItem =
                                    cacheService.getCacheItem(sourceUri);

                            if (cacheItem.isProtected) {
                                boolean deleted =
                                        !storageReadable || !fileExists(cacheItem.fileName);

                                if (deleted) {
                                    cacheService.setProtected(sourceUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean deleted =
                                        !storageReadable || !fileExists(cacheItem.fileName);

                                if (deleted) {
                                    cacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                } else {
                                    cacheService.setProtected(sourceUri, true);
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
        protected void onPostExecute(Boolean result) {
            // A cancelled task does not touch the adapter. A pass that changed nothing also skips
            // the redraw.
            if (!isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * An empty or null name counts as missing, and so does any name when the service reference
         * is null. Otherwise the name is resolved through the cache service's getFilePath and
         * checked on disk.
         */
        private boolean fileExists(String filename) {
            return cacheService != null &&
                    filename != null &&
                    filename.length() > 0 &&
                    new File(cacheService.getFilePath(filename)).exists();
        }
    }

    /**
     * Each tick sets the time view's visibility from statusVisible and then flips the flag, so
     * consecutive ticks alternate between visible and invisible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time text. While the player is playing, it
     * posts itself again after 1000 ms; when playback stops, the loop ends until it is posted
     * again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    //endregion

    //region intent helpers
    static PendingIntent buildPlayPendingIntent(
            Context context,
            Playlist playlist,
            int track,
            String description,
            int id) {
        // With flags 0, Android returns an existing PendingIntent when the intent and request code
        // match, and keeps its old extras. Callers therefore pass a fresh id from IdGenerator so
        // each download-and-play gets its own track index.
        return PendingIntent.getService(
                context,
                id,
                buildPlayIntent(context, playlist, track, description),
                0);
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type, playlist id, the
     * manager's action prefix and an optional title. It also carries a pending LOAD intent for the
     * saved playlist file, so the service can reload the playlist itself when it runs without this
     * screen.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int track, String description) {
        Intent intent = new Intent(
                "teldedor.radiovietnam.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", track);
        intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra(
                "teldedor.radiovietnam.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1606938725_8c8c47c466_PlaylistManager.getActionPrefix());

        // The title extra is only added for a non-empty description.
        if (description != null && !description.isEmpty()) {
            intent.putExtra("teldedor.radiovietnam.extra.TITLE", description);
        }

        Intent load =
                Podcast_1606938725_8c8c47c466_PlaylistManager.createLoadIntent(
                        context,
                        "Podcast_1606938725_8c8c47c466_playlist.json");

        // The LOAD PendingIntent also takes a fresh request code, so it is not merged with an
        // earlier one for a different intent.
        PendingIntent pending =
                PendingIntent.getService(context, IdGenerator.nextId(), load, 0);

        intent.putExtra(
                "teldedor.radiovietnam.extra.PLAYLIST_LOAD_INTENT",
                pending);

        return intent;
    }

    /**
     * Builds share text as the title, optional details in parentheses, then the item's uri,
     * wrapped in the listening_to string. Example: title "News", album "Daily", no artist or date
     * gives "News (Daily) " followed by the uri. With no title, only the uri is used, and with
     * neither the formatted string receives an empty value.
     */
    private String describeTrack(AudioItem item) {
        String info = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist =
                        artist != null && artist.length() > 0;
                boolean haveAlbum =
                        album != null && album.length() > 0;
                boolean haveYear =
                        year != null && year.length() > 0;

                // Details are joined in the order artist, album, date, separated by ", ". The date
                // is parsed by DateParser and formatted as an abbreviated date for the current
                // locale.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " +
                                    DateUtils.formatDateTime(
                                            this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " +
                                    DateUtils.formatDateTime(
                                            this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveYear) {
                            title += DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                // The title is non-empty at this point, so a single space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title += " ";
                }

                info = title + item.uri;
            } else {
                String source = item.uri;

                if (source != null && source.length() > 0) {
                    info = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    //endregion
    //region utility methods

    private void requestStorageThenSetRingtone(int type, int track) {
        // The type and track are stored first because the permission dialog and
        // onRequestPermissionsResult finish the work later and read them back from these fields.
        storageRequestCode = type;
        storageRequestId = track;

        int permission = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other type does
            // nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            storageRequestCode = -1;
            storageRequestId = -1;

            return;
        }

        // When Android says a rationale should be shown, the app explains the request first, and
        // the request itself only starts after OK. Otherwise the system prompt opens directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored type (1 to 3), so
                                    // onRequestPermissionsResult can tell which sound to set.
                                    ActivityCompat.requestPermissions(
                                            Podcast_1606938725_8c8c47c466.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            storageRequestCode);
                                    break;

                                // Any button other than OK is handled like Cancel and clears the
                                // pending request.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    storageRequestCode = -1;
                                    storageRequestId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            storageRequestCode = -1;
                            storageRequestId = -1;
                        }
                    });
        } else {
            // The type doubles as the request code here as well.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * Hands a freshly loaded playlist to the player while keeping the player on the track it is
     * already on. If the player holds a different playlist from the target, it returns without
     * changing anything. If the player holds no playlist, the target is handed over as it is.
     */
    private void setPlaylistFromReceiver(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }

                    // The player's list index is trusted only when it still points at the player's
                    // current item. Otherwise the item is looked up in the target, first as an
                    // item and then by uri. Example: index -1 with a current item whose uri sits
                    // at position 4 of the target gives 4.
                    int current = servicePlaylist.getCurrentIndex();

                    if (current == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(current),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            current = target.indexOf(currentItem);

                            if (current == -1) {
                                current = target.indexOf(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    // An index that is not valid for the target, including -1, leaves the target's
                    // current index unchanged.
                    if (target.isValidIndex(current)) {
                        target.setCurrentIndex(current);
                    }
                }

                // The target takes over the player's playback state so the list shows the right
                // play or pause state.
                target.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(target);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillisecs. For
     * example 0 is passed while track info is showing.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. A file that is not loaded leads to refreshPlaylist expanding
        // the list again.
        Intent intent = new Intent(
                "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1606938725_8c8c47c466_PlaylistManager.class);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME",
                "Podcast_1606938725_8c8c47c466_playlist.json");
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Before API level 23 (M), there is no runtime check for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending type and track, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks the
     * flow up again from there.
     */
    private void requestWriteSettings(int type, int track) {
        storageRequestCode = type;
        storageRequestId = track;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:teldedor.radiovietnam"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                storageRequestCode = -1;
                                storageRequestId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        storageRequestCode = -1;
                        storageRequestId = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     * Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A device with a telephony service reporting PHONE_TYPE_NONE counts as having no mobile
     * network. If the service is missing entirely, the answer is true.
     */
    private boolean hasMobileNetwork() {
        TelephonyManager t = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (t != null) {
            int phoneType = t.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * A null value is never new. Otherwise a value counts as new unless it equals lastBadHtml.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage makes ringtone setting stop
     * early.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private static String analyticsName() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * If the menu item exists, its action view is expanded at once. If not, refreshing records the
     * request, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Collapses the action view if present, and always drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * Task listeners can call this off the UI thread, so the dialog work is posted to the handler.
     * The pending task and item are cleared first, so a later cancel or onDestroy finds nothing to
     * cancel.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult mediaResult) {
        pendingTask = null;
        pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String status = "";

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // With a non-empty result, the title gets the result's own title after a blank
                    // line, and the status block lists online state, current and unique listeners,
                    // peak, maximum and bitrate, each on its own line. Without a result, only the
                    // item title is used.
                    if (mediaResult != null && mediaResult != MediaResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        boolean haveInfo = mediaResult.getTitle().length() > 0;
                        trackInfoTitle = haveInfo ?
                                item.title + lineSeparator + lineSeparator + mediaResult.getTitle() :
                                item.title;
                        status =
                                getString(
                                        mediaResult.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                mediaResult.currentListeners,
                                                mediaResult.uniqueListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                mediaResult.peakListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                mediaResult.maxListeners) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_bitrate,
                                                mediaResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog reuses the dialog built in onCreateDialog, and onPrepareDialog
                    // copies the fields just set into it.
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.logEvent(
                            ANALYTICS_CATEGORY,
                            ANALYTICS_ACTION_TRACK_INFO,
                            isNewTrackInfo(item.uri) ?
                                    "Valid " + TRACK_INFO_HTML_FILENAME :
                                    "Invalid " + TRACK_INFO_HTML_FILENAME);
                }
            });
        }
    }

    /**
     * The mode is applied to the player and the playlist and persisted as its enum name under
     * "REPEAT_MODE" in the shared "SoundBoardActivity" preferences. commit writes it
     * synchronously. A toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences(
                "teldedor.radiovietnam.SoundBoardActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (statusToast != null) {
                    statusToast.setText(toastMessage);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }

        return name;
    }
    //endregion Utility methods

    private boolean isPlayingThisPlaylist() {
        // Compares by isSamePlaylist, not by reference, so a reloaded copy of the same playlist still
        // counts.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(
                        audioService.getPlaylist());
    }

    /**
     * The manager reads the playlist from its static current playlist rather than from the intent,
     * so that is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1606938725_8c8c47c466_PlaylistManager.class);
        intent.putExtra(
                "teldedor.radiovietnam.PlaylistManager.extra.FILENAME",
                "Podcast_1606938725_8c8c47c466_playlist.json");
        Podcast_1606938725_8c8c47c466_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the track current, hands the whole playlist to the player, and sends a play intent for
     * that index. If the cache has progress of 0 or more for the file, that value is sent as
     * SEEK_TO so playback resumes there. Nothing is played when the adapter has no item at that
     * position or the player is not bound.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // recyclerView is dereferenced without a null check, so this must only run after onCreate.
        EpisodeListAdapter listAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
                listAdapter != null ?
                        (AudioItem) listAdapter.getItem(track) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);

            final String playPath = selectedItem.uri;

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", track);

            if (cacheService != null) {
                int seekToPoint = cacheService.getProgress(playPath);

                if (seekToPoint >= 0) {
                    intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekToPoint);
                }
            }

            startService(intent);

            // Resetting the cached title view makes the next setStatusText look it up again.
            this.trackTitleView = null;

            // If the player is not bound yet, it is bound with the same play intent. The
            // connection callback then adopts or hands over the playlist.
            if (!audioBound) {
                audioConnecting = true;

                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each check that fails shows a toast and stops. The checks run in order: external storage
     * mounted, playlist present, valid item, not a live stream, and, for the ringtone type only, a
     * mobile network. Example: on a device without a phone, TYPE_ALARM still starts
     * SetRingtoneService but TYPE_RINGTONE shows the Wi-Fi message.
     */
    private void setAsRingtone(int track, int ringtoneMode) {
        if (!isExternalStorageMounted()) {
            String mode = ringtoneTypeName(ringtoneMode);
            String message = getString(
                    R.string.unable_to_set_no_external_storage, mode);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item =
                    playlist.isValidIndex(track) ?
                            playlist.getItem(track) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String mode = ringtoneTypeName(ringtoneMode);
                    String message = getString(
                            R.string.unable_to_set_live_stream, mode);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                } else if (hasMobileNetwork() || ringtoneMode != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneService receives the item, the playlist folder and the ringtone
                    // type. It reports back through the RINGTONE_SET or ERROR broadcasts.
                    Intent intent =
                            new Intent(this, SetRingtoneService.class);

                    intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "teldedor.radiovietnam.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);

                    startService(intent);
                } else {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager's EXPAND action. An empty
     * skeleton with id, kind, modes and episode activity is handed over statically, and the intent
     * names the files, titles, descriptions and types arrays. SAVE_AFTER_EXPANDING asks the
     * manager to write the result to the playlist file. The progress shown here is hidden again by
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1606938725_8c8c47c466_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast_1606938725_8c8c47c466/podcast_playlist_7";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466_Episode";
        Podcast_1606938725_8c8c47c466_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1606938725_8c8c47c466_track_files);
        intent.putExtra(
                "teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1606938725_8c8c47c466_track_titles);
        intent.putExtra(
                "teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1606938725_8c8c47c466_track_descriptions);
        intent.putExtra(
                "teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1606938725_8c8c47c466_track_types);
        intent.putExtra(
                "teldedor.radiovietnam.PlaylistManager.extra.FILENAME",
                "Podcast_1606938725_8c8c47c466_playlist.json");
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist and cache
     * controller, then scrolls back to the saved row.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new EpisodeListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast_1606938725_8c8c47c466));
        } else {
            EpisodeListAdapter adapter =
                    (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCacheController(cacheService);
                }
            }
        }

        restoreScrollPosition();

        // Auto-play only starts when the player is stopped, or paused on another playlist, so it
        // never interrupts current playback. Example: autoPlayTrack 2 while the player plays
        // another list does not play, but autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive =
                        playlist.isSamePlaylist(
                                audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsActive =
                        playlist.isSamePlaylist(
                                audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns early and autoPlayPending is left as it
                // is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Writes to this activity's private preferences the first fully visible row, the playback
     * state name and the current index. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, and that is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstTrackVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstTrackVisible == -1) {
                firstTrackVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstTrackVisible);

                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to row 0 when no position was saved.
            int position = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still keeps
     * it.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Caches the time view on first use and ignores the call when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * A value of -1 marks colorIndex, the permission request, displayRotation and autoPlayTrack as
     * unset.
     */
    public Podcast_1606938725_8c8c47c466() {
        colorIndex = -1;
        storageRequestCode = -1;
        storageRequestId = -1;
        playerPreference = PlayMode.STREAM;
        noValueMarker = -536870913;
        noValueMarkerCopy = -536870913;
        shareEnabled = true;
        shareMenuVisible = true;
        statusVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    static {
        // Runs once per class load, so every instance shares the same checker and download flag.
        parentChecker = new AndromoActivity.ActivityParentChecker();
        allowDownloadAndPlay = true;
    }

    /**
     * Opens the episode screen at the tapped position. FLAG_ACTIVITY_CLEAR_TOP reuses an existing
     * instance and clears the screens above it. The playlist is passed through the manager's
     * static field, and the launch is handed to AdLoader.showInterstitialThen as an
     * ActivityLaunchTask.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1606938725_8c8c47c466_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", pos);

        Podcast_1606938725_8c8c47c466_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitialThen(
                this,
                new ActivityLaunchTask(this, intent));
    }

    /**
     * Each entry uses the action as its group and the position as its item id. The groups are 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete and 4 share. Remote items without a cache entry get download and stream
     * actions; all other items get play controls and, when cached, delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem item =
                playlist.getItem(pos);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean playlistIsActive =
                    audioService != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());
            // A row counts as the current track only when the player is on this playlist and the
            // row is its current index.
            boolean isCurrentTrack =
                    playlistIsActive && playlist.isCurrentIndex(pos);

            if (item != null &&
                    item.isRemote() &&
                    !item.isLocalFile() &&
                    !cacheService.hasEntry(item.uri)) {

                if (allowDownloadAndPlay) {
                    String playPath = item.uri;
                    boolean canDownload = true;

                    if (cacheService != null) {
                        CacheItem.CacheStatus cacheStatus =
                                cacheService.getStatus(playPath);

                        // Download is offered unless the file is already queued, downloading,
                        // downloaded or playing. Example: NONE or STOPPED allows it, QUEUED does
                        // not.
                        canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING;
                    }

                    if (canDownload) {
                        // Download-and-play is hidden while the item is streaming, but plain
                        // download is still offered.
                        if (cacheService.getStatus(item.uri) !=
                                CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, pos, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(
                                12, pos, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                String playPath = item.uri;
                boolean isDownloading = false;

                if (cacheService != null) {
                    CacheItem.CacheStatus cacheStatus =
                            cacheService.getStatus(playPath);

                    isDownloading = cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                }

                if (isDownloading) {
                    menu.add(
                            13, pos, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                playPath = item.uri;

                boolean canStream = true;

                if (cacheService != null) {
                    CacheItem.CacheStatus cacheStatus =
                            cacheService.getStatus(playPath);

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream = cacheStatus != CacheItem.CacheStatus.STREAMING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheStatus.PLAYING;
                }

                if (canStream) {
                    menu.add(
                            14, pos, 0,
                            R.string.audio_context_menu_stream);
                }

                // The remote branch asks the player directly for its state, while the cached
                // branch below reads the playlist's stored playback state.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(
                            16, pos, 0,
                            R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                            17, pos, 0,
                            R.string.audio_context_menu_stop);

                    int position =
                            audioService != null ?
                                    audioService.getPosition() : 0;

                    if (position > 0) {
                        menu.add(
                                18, pos, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For a track that is not current, rewind is offered when the cache has
                    // progress above 0 for that file.
                    int elapsed = cacheService.getProgress(item.uri);

                    if (elapsed > 0) {
                        menu.add(
                                18, pos, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                AudioService.PlaybackState playerState = playlist.playbackState;

                // Play is offered for any row except the current one while it is already playing.
                if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(
                            15, pos, 0,
                            R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if (playerState == AudioService.PlaybackState.Playing ||
                            playerState ==
                                    AudioService.PlaybackState.Preparing) {
                        menu.add(
                                16, pos, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for the current track whenever its state is anything but
                    // Stopped.
                    if (playerState !=
                            AudioService.PlaybackState.Stopped) {
                        menu.add(
                                17, pos, 0,
                                R.string.audio_context_menu_stop);
                    }

                    int position =
                            audioService != null ?
                                    audioService.getPosition() : 0;

                    if (position > 0) {
                        menu.add(
                                18, pos, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = cacheService.getProgress(item.uri);

                    if (progress > 0) {
                        menu.add(
                                18, pos, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete only appears when the cache service has an entry for the item's uri.
                if (item != null && cacheService.hasEntry(item.uri)) {
                    menu.add(
                            19, pos, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added after all cache-dependent entries, whether or not the cache service is
        // bound.
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1606938725_8c8c47c466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted, the remembered type and track go on to the storage-permission
     * step; if not, the pending request is cleared. super is called for every request code.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (storageRequestCode != -1 && storageRequestId != -1) {
                    requestStorageThenSetRingtone(
                            storageRequestCode,
                            storageRequestId);
                }
            } else {
                storageRequestCode = -1;
                storageRequestId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop only act when the player is bound.
     * Previous and next go through the player when it is on this playlist; otherwise they move the
     * playlist's own index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF
     * with a toast at each step.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The player gets this playlist before the play intent is sent, so the track index
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        ANALYTICS_CATEGORY,
                        "Play",
                        "Podcast_1606938725_8c8c47c466");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(previousIntent);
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
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(nextIntent);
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
            if (currentShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode =
                        Playlist.ShuffleMode.SHUFFLE;

                String shuffleIsOn =
                        getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode =
                        Playlist.ShuffleMode.SEQUENTIAL;

                String shuffleIsOff =
                        getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap turns on
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode =
                    playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Context menu items carry the list position as item id and the action as group id; see
     * onCreateItemContextMenu for the group numbers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A position of -1 is not a row action, so it is passed to the base class.
        int pos = item.getItemId();
        boolean handled = false;

        if (pos != -1) {
            int group = item.getGroupId();

            switch (group) {
                case 1:
                    // Groups 1 to 3 first need write-settings access, then storage permission.
                    // Each step records the type and position so the asynchronous callbacks can
                    // finish the job.
                    if (allowRingtoneSet) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(1, pos);
                        } else {
                            requestWriteSettings(1, pos);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (allowNotificationSet) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(2, pos);
                        } else {
                            requestWriteSettings(2, pos);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (allowAlarmSet) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(3, pos);
                        } else {
                            requestWriteSettings(3, pos);
                        }
                    }
                    handled = true;
                    break;

                // Only stores the item and opens the progress dialog. onPrepareDialog then starts
                // the fetch that matches the item's kind.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                    handled = true;
                    break;

                // Download and play: a play PendingIntent for this position is built and attached
                // to the download, to be used when the file is ready. When the cache service is
                // bound it is called directly; otherwise AudioCacheService is started with the
                // same data as DOWNLOAD extras.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent playIntent =
                                    buildPlayPendingIntent(
                                            this,
                                            playlist,
                                            pos,
                                            selectedItem.title,
                                            requestCode);

                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, playIntent);
                                } else {
                                    Intent download = new Intent(
                                            "teldedor.radiovietnam.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    download.putExtra("teldedor.radiovietnam.extra.FROM_URI", selectedItem.uri);
                                    download.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                                    download.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(download);
                                }

                                analyticsName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(
                                        ANALYTICS_CATEGORY,
                                        "Play",
                                        "Podcast_1606938725_8c8c47c466");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Plain download: same path as group 11, but with AUTOPLAY set to false and no
                // play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false);
                            } else {
                                Intent download = new Intent(
                                        "teldedor.radiovietnam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra(
                                        "teldedor.radiovietnam.extra.FROM_URI", selectedItem.uri);
                                download.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    handled = true;
                    break;

                // Stream and play share playTrack. Whether the file is streamed or read from the
                // cache is left to the player.
                case 14:
                case 15:
                    playTrack(pos);
                    analyticsName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(
                            ANALYTICS_CATEGORY,
                            "Play",
                            "Podcast_1606938725_8c8c47c466");
                    handled = true;
                    break;

                // Pause and stop act only when the player is on this playlist and this row is its
                // current track. Other rows are ignored but still reported handled.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }

                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                    }

                    handled = true;
                    break;

                // Rewind on the current track seeks the player to 0. Every rewind calls
                // setPriority(source, 0) on the cache service when it is bound, and the list is
                // redrawn only when something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean resumable = false;

                        if (playlist.isSamePlaylist(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String source = playlist.getUri(pos);
                                cacheService.setPriority(source, 0);
                            }

                            resumable = true;
                        } else {
                            if (cacheService != null) {
                                String source = playlist.getUri(pos);
                                cacheService.setPriority(source, 0);

                                resumable = true;
                            }
                        }

                        if (resumable) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Deletes the cached copy directly when bound, and otherwise through a DELETE
                // intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(selectedItem.uri);
                            } else {
                                Intent delete = new Intent(
                                        "teldedor.radiovietnam.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra("teldedor.radiovietnam.extra.FROM_URI", selectedItem.uri);
                                startService(delete);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Shares describeTrack's text as plain text through ACTION_SEND. When the playlist
                // or item is missing, a toast is shown and no share sheet opens.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        String text;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(pos);

                            if (selectedItem != null) {
                                text = describeTrack(selectedItem);

                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, colorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The order matters. Views and colour come first, then saved dialog and refresh state, then
     * the auto-play index, then the playlist. The playlist is loaded from file when expandable, or
     * built straight from resource arrays when not. If the manager is already busy, this waits for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1606938725_8c8c47c466_activity_title);

        // Later methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.colorIndex == -1) {
            this.colorIndex =
                    AppUtils.getThemeColor(this);
        }

        boolean show7InfoDialog = false;

        // These keys mirror onSaveInstanceState.
        if (savedInstanceState != null) {
            show7InfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = show7InfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was in progress, so the dialog state counts as
            // showing.
            if (pendingItem != null) {
                show7InfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshing =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();

        if (startIntent != null) {
            // An absent extra gives -1, meaning no auto-play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only starts a load or build when the manager is idle; otherwise its coming broadcast
        // delivers the playlist.
        if (!Podcast_1606938725_8c8c47c466_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1606938725_8c8c47c466_track_types,
                    R.array.Podcast_1606938725_8c8c47c466_track_files);

            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // 0 while track info is showing or pending.
                long maxAge = show7InfoDialog || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the same id as refreshPlaylist uses, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast_1606938725_8c8c47c466/podcast_playlist_7";
                Playlist.PlaylistExpander loaded = builder.addTracks(
                        this,
                        R.array.Podcast_1606938725_8c8c47c466_track_files,
                        R.array.Podcast_1606938725_8c8c47c466_track_titles,
                        R.array.Podcast_1606938725_8c8c47c466_track_descriptions,
                        R.array.Podcast_1606938725_8c8c47c466_track_types);
                loaded.kind = Playlist.PlaylistKind.MANUAL;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.activityClassName = "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466_Episode";
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // On recreation, needsRefresh and playlistExpandable were already restored above, so
            // they are only computed on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1606938725_8c8c47c466_track_types,
                        R.array.Podcast_1606938725_8c8c47c466_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            // An expansion already in progress shows the progress indicator again;
            // PLAYLIST_EXPANDED hides it.
            if (Podcast_1606938725_8c8c47c466_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys on this screen control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(
                this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display disp = w.getDefaultDisplay();

        if (disp != null) {
            this.displayRotation = disp.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog, while onPrepareDialog
     * runs on every showDialog. The content is therefore set there and not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            // Cancelling the progress dialog cancels the task and removes the dialog, so the next
            // request builds a new one and runs onPrepareDialog again.
            case DIALOG_TRACK_INFO_PROGRESS:
                android.app.ProgressDialog progressDialog =
                        new android.app.ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is shown as a toolbar action with its own icon or removed entirely. Refresh is kept
     * only when needsRefresh is set, and a deferred progress request is replayed once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);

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

        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A delayed ad load also reloads the banner into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(
                this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info task so its result does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Share uses the player's now-playing text and uri when the player
     * has a track, else describeTrack of the playlist's current item, and finally the app name.
     * Goto-current-track opens the episode screen only for this playlist's current track and
     * otherwise shows a toast. Repeat items are only handled when a playlist exists; otherwise
     * they go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String info = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem =
                            audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (info.length() > 0) {
                            info += " ";
                        }

                        info += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeTrack(playlist.getCurrentItem());
                }

                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it afterwards.
                savePlaybackState();
                refreshPlaylist();

                analyticsName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        ANALYTICS_CATEGORY,
                        "Refresh",
                        "Podcast_1606938725_8c8c47c466");

                Analytics.logEvent(
                        "Podcast",
                        "Refresh",
                        null);

                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistIsActive = playlist
                            .isSamePlaylist(
                                    audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (playlistIsActive && currentTrack != -1) {
                        intent = new Intent(this, Podcast_1606938725_8c8c47c466_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1606938725_8c8c47c466_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!handled) {
                    String error = getString(R.string.no_current_track);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For the info dialog, each of five sections is filled, or its heading, divider and text are
     * hidden when its value is empty. For the progress dialog, it starts the fetch for
     * pendingItem: StreamStatusTask for live streams, AssetInfoTask for bundled assets and
     * RemoteInfoTask for other items. Each of these tasks reports through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView textView =
                        (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its text.
                        // Scrolling before layout would have no content height to scroll into.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Copied into a final local so the listener keeps the item even after pendingItem is
            // cleared.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                // For a live stream whose uri does not count as new by isNewTrackInfo, no task is
                // started and the dialog opens with an empty result.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(MediaResult result) {
                                        showTrackInfo(audioItem, result);
                                    }
                                };
                        StreamStatusTask streamTask = new StreamStatusTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, MediaResult.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(MediaResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            String path =
                                    audioItem.uri;
                            String dir = playlist != null ? playlist.folder : null;

                            // Assets live under the playlist folder when one is set. Example:
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(
                                                        audioItem,
                                                        MediaResult.empty());
                                            }
                                        });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // The removal is posted so it runs after this prepare call returns, rather than
                // dismissing the dialog while it is being shown.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                }

                Analytics.logEvent(
                        ANALYTICS_CATEGORY,
                        ANALYTICS_ACTION_TRACK_INFO,
                        "Error (AudioItem null)");
            }
        }
    }

    /**
     * Shows goto-current-track only when the player is bound, is on this playlist and the playlist
     * has a current index. This is the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean enable = false;

            if (playlist != null) {
                if (audioService != null) {
                    boolean playlistIsActive = playlist
                            .isSamePlaylist(
                                    audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (playlistIsActive && currentTrack != -1) {
                        enable = true;
                    }
                }
            }

            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that requestStorageThenSetRingtone passes as
     * codes. A denial only clears the pending request, and the request is cleared after every
     * code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(storageRequestId, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(storageRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(storageRequestId, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        storageRequestCode = -1;
        storageRequestId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's status decides what happens: EXPANDED triggers a
        // new expansion, and SAVED reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status =
                    Podcast_1606938725_8c8c47c466_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the instance is being kept across a configuration change; the next onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every field that onCreate restores. The scroll offset is read from the live dialog
     * view, so a rotation returns the dialog to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && this.trackInfoView != null) {
            View view =
                    this.trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent, and both starts and binds the cache service with
     * BIND_IMPORTANT. Because the cache service is started, it keeps running after onStop unbinds.
     * When the cache service is already bound, only the cache files are reset. The four receivers
     * are then registered, each only if it is not registered already.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerPreference = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioConnecting) {
            audioConnecting = true;

            Intent intent = new Intent(
                    "teldedor.radiovietnam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);

            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;

            Intent cacheIntent = new Intent(
                    "teldedor.radiovietnam.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            startService(cacheIntent);

            bindService(
                    cacheIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1606938725_8c8c47c466_cache.dat");
        }

        // Cache broadcasts cover downloads, status changes, deletions, cache loads, cancels and
        // errors.
        if (this.cacheServiceReceiver == null) {
            IntentFilter f = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");

            f.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            f.addAction("teldedor.radiovietnam.AudioCache.broadcast.LOADED");
            f.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            f.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheServiceReceiver =
                    new AudioCacheServiceReceiver();

            if (this.cacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(
                        cacheServiceReceiver,
                        f);
            }
        }

        // Player broadcasts cover state, now-playing text, position, track changes and errors.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");

            f.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
            f.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
            f.addAction("teldedor.radiovietnam.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver =
                    new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        f);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET");

            f.addAction("teldedor.radiovietnam.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        f);
            }
        }

        // Playlist manager broadcasts cover loaded, not loaded, saved, expanded and error.
        if (this.playlistReceiver == null) {
            IntentFilter f = new IntentFilter(
                    "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.PLAYLIST_LOADED");

            f.addAction("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(
                        playlistReceiver,
                        f);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It then unbinds the player and cache service, unregisters all four
     * receivers, drops cached views and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Podcast_1606938725_8c8c47c466_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioBound) {
            unbindService(
                    audioConnection);

            this.audioBound = false;
            this.audioConnecting = false;
        }

        EpisodeListAdapter adapter =
                (EpisodeListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Called while cacheService is still set, since it is cleared a few lines below when
        // unbinding.
        AudioCacheService.requestSave(this, this.cacheService);

        if (this.cacheBound) {
            unbindService(
                    cacheConnection);

            this.cacheBound = false;
            this.cacheConnecting = false;
            this.cacheService = null;
        }

        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title colour of -1 is ignored and keeps the previous toolbarColor.
        if (titleColor != -1) {
            this.toolbarColor = titleColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base class to inflate the audio_main layout that onCreate then searches.
        this.setContentView(R.layout.audio_main);
    }

    private static final String ANALYTICS_ACTION_TRACK_INFO = "Show Track Info";

    /**
     * Ids passed to showDialog, removeDialog and the dialog callbacks.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Ignores every broadcast unless the player is on this playlist. A state change redraws the
     * list, a position change updates the seek bar and time text, and an error message replaces
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(FormatUtils.formatTime(position));
                }
            } else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * A status change redraws the list. A deletion of a file in this playlist shows a toast, and a
     * load of either cache file runs a fresh cache sync and redraw. Errors with a non-empty
     * message are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri =
                        intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action)) {
                String uri =
                        intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOf(uri);

                    if (trackIndex != -1) {
                        Toast.makeText(Podcast_1606938725_8c8c47c466.this, getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");

                if (file != null) {
                    if (file.equals("audio_cache.dat") ||
                            file.equals("Podcast_1606938725_8c8c47c466_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();

                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(
                            Podcast_1606938725_8c8c47c466.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("teldedor.radiovietnam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist the manager has finished loading or expanding and makes it the screen's
     * list. Repeat is reset to OFF and shuffle comes from currentShuffleMode. The list is then
     * reconciled with the player, shown, and handed to the player if the player was on the
     * previous list or had none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player
                // against the list this screen showed before.
                boolean playlistIsPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(
                                                playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        currentShuffleMode();
                Playlist newPlaylist =
                        Podcast_1606938725_8c8c47c466_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromReceiver(playlist);
                    refreshAdapter();
                    // The loaded list is saved back to the playlist file after its modes were
                    // reset.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved file that is missing or too old leads to a fresh expansion from the
                // resource arrays.
                refreshPlaylist();
            } else if ("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistIsPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(
                                                playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        currentShuffleMode();
                Playlist newPlaylist =
                        Podcast_1606938725_8c8c47c466_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the loaded case, no save is sent here, because the EXPAND intent
                    // asked the manager to save after expanding.
                    setPlaylistFromReceiver(playlist);
                    refreshAdapter();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("teldedor.radiovietnam.Podcast_1606938725_8c8c47c466.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status =
                        intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not an enum constant. Only ERROR_EXPANDING has an effect, which is hiding
                    // the refresh progress.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
