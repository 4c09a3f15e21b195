/*
 * Shows one podcast episode from the current playlist and drives its playback, download and cache
 * state through two bound services. onStart loads the playlist, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters all three receivers, so the service references are null
 * whenever the activity is stopped or not yet connected, and callers check for that. The track on
 * screen is held in trackIndex, and cache lookups use its uri from getCurrentUri as the key.
 * Buttons, the context menu and the options menu act on the services through direct calls when
 * bound, or through startService intents otherwise. Service broadcasts flow back into the status
 * text, the seek bar, the play and pause buttons, and menu visibility.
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

import java.util.Date;

/**
 * Episode Activity - displays an audio file with playback controls.
 * Supports streaming, downloading, and cached playback.
 */
public class Podcast_1606938725_8c8c47c466_Episode extends AndromoActivity {

    // Player type this activity uses with the audio service
    private static final int PODCAST_PLAYER_TYPE = 2;

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids 11 to 19 are added by addMenuItem and dispatched in onContextItemSelected. They only
     * need to differ from each other, because addMenuItem skips an id that the context menu
     * already contains.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Both references come from the binders handed to audioConnection and cacheConnection. They
     * are cleared again in onStop and in onServiceDisconnected, so any method may find them null.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;

    /**
     * The playlist whose item at trackIndex is on screen. audioConnection may replace it with the
     * service's own instance when isSamePlaylist matches, so current-index reads then come from
     * the object the player uses.
     */
    private Playlist playlist;
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Index of the episode on screen, or -1 while none is shown. showTrack sets it only after the
     * playlist returns an item for the index. onSaveInstanceState stores it under "Track", so a
     * recreated activity reopens the same episode.
     */
    private int trackIndex = -1;
    /**
     * Default play mode, replaced on every onStart from PodcastPreferences. playTrack compares it
     * with PlayMode.STREAM to choose between a temporary stream and handing the file to the cache
     * service for download.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private int toolbarColor;

    /**
     * The bound flags become true in the connection callbacks. The pending flags become true as
     * soon as bindService is issued, so a second onStart before the connection arrives does not
     * bind again. onStop resets both pairs together.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private boolean audioServiceBound;
    private boolean audioServiceBindPending;
    /**
     * Current phase of the blink cycle; each tick of blinkHelper shows or hides the current-time
     * view and then flips this flag.
     */
    private boolean blinkVisible;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop. This keeps exactly one registered instance per started
     * period.
     */
    private AudioServiceReceiver audioStateReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * These views are looked up lazily by the helpers that use them. onStop nulls statusView and
     * seekBar so they are fetched again after a restart; a null seekBar also ends the
     * progressUpdater loop.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
     * onPrepareOptionsMenu, updateMenuVisibility and updateMenuItems each check them before
     * toggling visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Neither flag is reassigned in this class. shareEnabled decides between forcing the share
     * action into the toolbar and removing it. downloadsEnabled gates the download entries in both
     * the context menu and the options menu.
     */
    private boolean shareEnabled = true;
    private static boolean downloadsEnabled = true;

    private int tintColor = -536870913;

    /**
     * Theme id, resolved once in onCreate while it is still -1. showTrack passes it to
     * AppUtils.getThemeName to build the analytics category for the Show Track event.
     */
    int themeId = -1;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityParentChecker navigationHelper = new AndromoActivity.ActivityParentChecker();

    // Toggles the current time view to make it blink while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The toggle is skipped until currentTimeView has been looked up by setCurrentTime, so
            // blinkVisible only flips when a view actually changes.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A hex of -1 leaves the controls and header backgrounds as they are. The body text colour is
     * still passed to applyTint, so the buttons and texts are recoloured even when no background
     * swatch is available.
     */
    @Override
    protected void onToolbarSwatchReady(int hex, int bodyTextColor) {
        // Colour the controls and header with the toolbar swatch
        if (hex != -1) {
            toolbarColor = hex;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(bodyTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched here, before onStart uses it to register all three
        // receivers and onStop uses it to unregister them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1606938725_8c8c47c466_activity_title);

        // Set up the audio controls footer
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the stub is found, it is pointed at episode_controls and inflated in place, so the
        // footer controls exist before the button lookups below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from episode_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once, gets its click listener, and is registered for the
        // context menu, so a long press on play or pause opens the menu built in
        // onCreateContextMenu.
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

        // Context menu for controls area
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this, "teldedor.radiovietnam.Podcast_1606938725_8c8c47c466");
        }

        // The saved index is restored first. onStart later loads the playlist and, because
        // trackIndex is no longer -1, calls showTrack with this index instead of reading the
        // intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1606938725_8c8c47c466_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the toolbar theme's tint until a palette swatch is available
        applyTint(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores -1 when no track is shown, which onStart reads as a cue to take TRACK_INDEX from
        // the intent.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start the playlist comes from the playlist manager. The track then comes
        // from the saved trackIndex, or else from the intent's TRACK_INDEX extra; nothing is shown
        // when both are -1.
        if (playlist == null) {
            playlist = Podcast_1606938725_8c8c47c466_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. It is started later by startAndBind
        // when playback is requested. The PLAYER_TYPE extra carries PODCAST_PLAYER_TYPE so the
        // service knows which player the binding belongs to.
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            Intent intent = new Intent("teldedor.radiovietnam.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindPending) {
            // The cache service is started before binding, so under the standard started-service
            // rules it stays alive after onStop unbinds it. BIND_IMPORTANT raises the importance
            // of its process while it is bound.
            cacheServiceBindPending = true;
            Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1606938725_8c8c47c466_cache.dat");
        }

        if (audioStateReceiver == null) {
            // The filter lists the five player actions handled in AudioServiceReceiver. The
            // default category is added so broadcasts sent with that category still match.
            IntentFilter initF = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");
            initF.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            initF.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
            initF.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
            initF.addAction("teldedor.radiovietnam.broadcast.ERROR");
            initF.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcastManager.registerReceiver(audioStateReceiver, initF);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter downloadF = new IntentFilter("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED");
            downloadF.addAction("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS");
            downloadF.addAction("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED");
            downloadF.addAction("teldedor.radiovietnam.FileDownloader.broadcast.ERROR");
            downloadF.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, downloadF);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheF = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
            cacheF.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            cacheF.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheF.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            cacheF.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            cacheF.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            cacheF.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheF);
            }
        }

        // At this point the services are usually not yet connected, so this call mainly refreshes
        // the seekBar reference. The full setup runs again from audioConnection once audioService
        // is set.
        setupSeekBar();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent replaces the stored intent, so a later onStart reads this intent's
            // TRACK_INDEX. The playlist manager's current playlist replaces the held one only when
            // it is non-null.
            setIntent(intent);
            Playlist activePlaylist = Podcast_1606938725_8c8c47c466_PlaylistManager.getCurrentPlaylist();
            if (activePlaylist != null) {
                playlist = activePlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is requested before the cache reference is cleared below, so the still-bound
        // service can be passed in.
        AudioCacheService.requestSave(this, cacheService);

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            cacheService = null;
        }

        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing seekBar also ends the progress loop: progressUpdater stops reposting itself
        // when it finds seekBar null.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // The header is set before the checks below, so when the cache service or the playlist is
        // missing the menu shows only its title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        // Remote items that are not in the cache get download, cancel and stream entries. Cached,
        // local or asset items get play, pause and stop entries in the else branch.
        AudioItem curItem = playlist.getItem(trackIndex);

        if (curItem != null && curItem.isRemote() && !cacheService.hasEntry(getCurrentUri())) {
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // Don't allow streaming if current cache status suggests otherwise
            boolean allowStreaming;
            String fileName = getCurrentUri();
            if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(fileName);
                // Streaming is offered only when the cache status is none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, a QUEUED or CANCELLED
                // file still shows Stream.
                allowStreaming = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
            } else {
                allowStreaming = false;
            }
            if (allowStreaming) {
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            // Allow Pause if currently playing
            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            // Allow Stop if currently playing or paused
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // With no bound audio service, isCurrentPlaying returns false. The condition therefore
            // short-circuits before audioService is touched, and Play is always added.
            if (audioService == null) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered only once the seek bar has moved past 0.
        if (seekBar != null) {
            int progress = seekBar.getProgress();
            if (progress > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
        }

        // cacheService is non-null here because of the early return above. Delete appears for any
        // uri the cache has an entry for, whether the item is remote or not.
        if (cacheService.hasEntry(getCurrentUri())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that break instead of returning fall through to the Play analytics event after the
        // switch: download-and-play with a shown item, stream, and play. Every other case returns
        // directly without that event.
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem shownItem = playlist.getItem(trackIndex);
                    if (shownItem != null) {
                        // A fresh request code per call keeps each play PendingIntent distinct, so
                        // one request does not match and reuse an earlier one with the same
                        // intent.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast_1606938725_8c8c47c466.buildPlayPendingIntent(this,
                                playlist, trackIndex, shownItem.title, requestCode);
                        // When the cache service is bound, the download is requested directly.
                        // Otherwise the same request goes out as a DOWNLOAD intent carrying the
                        // uri, the autoplay flag and the pending play intent, and startService
                        // starts the service if needed.
                        if (cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, playIntent);
                            break;
                        }
                        Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                        intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;

            case MENU_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                    return true;
                }
                Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentUri());
                intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }

            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case MENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;

            case MENU_PLAY:
                playTrack(playerType);
                break;

            case MENU_PAUSE:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;

            case MENU_STOP:
                // The STOP intent is sent only when the service holds this playlist; the result is
                // true either way, so the menu consumes the click.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;

            case MENU_REWIND:
                // isPlaylistActive ensures audioService is non-null before seekTo. The rewind
                // applies to the service's current item, which may differ from the episode on
                // screen, so the seek bar is reset only when the screen shows the playing track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPriority(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            case MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentUri());
                    return true;
                }
                Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1606938725_8c8c47c466");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeping these four items lets the visibility helpers toggle them without searching the
        // menu again; a null lookup leaves that item unmanaged.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is on, the share item is forced into the toolbar with its share icon;
        // otherwise it is removed, so no share action exists at all.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Show the track that is currently playing
                if (playlist != null) {
                    // getCurrentIndex gives the playlist's current item, or -1 when there is none,
                    // in which case a toast says there is no current track.
                    int playingTrackIndex = playlist.getCurrentIndex();
                    if (playingTrackIndex != -1) {
                        showTrack(playingTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.download:
                // Download the track that is on screen now
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel the download of the track on screen
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                // Delete the cached copy of the track on screen
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentUri());
                } else {
                    Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.rewind: {
                // Rewind current track to start
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPriority(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;

            case R.id.stop: {
                // Stop playback for the current track
                if (isPlaylistActive()) {
                    Intent intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            return true;

            case R.id.share:
                // The share text starts as the activity title. With a shown item it becomes the
                // item title, an optional parenthesised artist, album and date, a space and the
                // uri. For title "Ep 5", artist "A", no album and a parsable date, the text is "Ep
                // 5 (A, <date>) " followed by the uri.
                String url = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem shownItem = playlist.getItem(trackIndex);
                    if (shownItem != null) {
                        title = shownItem.title;
                        boolean haveArtist;
                        boolean haveAlbum;
                        boolean haveDate;
                        String artist = shownItem.artist;
                        String album = shownItem.album;
                        String date = shownItem.date;
                        if (artist != null && artist.length() > 0) {
                            haveArtist = true;
                        } else {
                            haveArtist = false;
                        }
                        if (album != null && album.length() > 0) {
                            haveAlbum = true;
                        } else {
                            haveAlbum = false;
                        }
                        if (date != null && date.length() > 0) {
                            haveDate = true;
                        } else {
                            haveDate = false;
                        }
                        if (haveArtist || haveAlbum || haveDate) {
                            title += " (";
                            if (haveArtist) {
                                title += artist;
                                if (haveAlbum) {
                                    title += ", " + album;
                                }
                                if (haveDate) {
                                    // The date is parsed by DateParser and formatted as an
                                    // abbreviated date. If parsing fails, both the date and its
                                    // leading comma are left out.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                title += album;
                                if (haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        url = title + shownItem.uri;
                    }
                    title = url;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The assembled text fills the listening_to string resource and is sent as a
                // plain-text ACTION_SEND intent.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track shows only when the service holds the same playlist, that playlist has a
        // current index, and the index differs from the one on screen. For example, playing track
        // 3 while viewing track 5 shows it; viewing track 3 hides it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(onSamePlaylist &&
                        playingTrackIndex != -1 &&
                        playingTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete are recomputed from the cache status each time the menu is
        // prepared. Here, cancel covers both queued and downloading files, and delete depends only
        // on a cache entry existing. Without downloads, the cache service or a playlist, all three
        // are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String fileName = getCurrentUri();
            AudioItem curItem = playlist.getItem(trackIndex);
            boolean isDownloadable;
            if (curItem != null && curItem.isRemote() && !cacheService.hasEntry(fileName)) {
                isDownloadable = true;
            } else {
                isDownloadable = false;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.hasEntry(getCurrentUri()));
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1606938725_8c8c47c466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private void playTrack(PlayMode playerType) {
        // The service first gets this playlist, the podcast player type, and active status. Then
        // one path is chosen from the item's kind: local files and assets play at once; live
        // streams and other non-remote items do nothing; remote items play from the cache, stream
        // in STREAM mode, or are handed over for download.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PODCAST_PLAYER_TYPE;
                audioService.setPlaylistActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                    // Playback starts from the seek bar position, and the same position is passed
                    // to cacheService.setPriority, so a moved seek bar is honoured on play.
                    int seekTo = getSeekProgress();
                    intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setPriority(item.uri, seekTo);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBind(intent);
                } else if (item.type.isLiveStream() || !item.isRemote()) {
                    // Nothing to play
                } else {
                    if (cacheService != null) {
                        if (cacheService.hasEntry(item.uri)) {
                            // It's already in the cache, play immediately
                            Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                            int seekTo = getSeekProgress();
                            intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekTo);
                            cacheService.setPriority(item.uri, seekTo);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            // The status reads Streaming instead of Playing when the service is
                            // already streaming this same uri.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            setStatusText(status);
                            startAndBind(intent);
                        } else if (playerType == PlayMode.STREAM) {
                            // Temporary stream. Don't download
                            Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                            int seekTo = getSeekProgress();
                            intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekTo);
                            cacheService.setPriority(item.uri, seekTo);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            // The reverse case: a temporary stream reads Playing when the service
                            // is already playing a local file for this uri.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingLocalFile()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            setStatusText(status);
                            startAndBind(intent);
                        } else {
                            // Download and play
                            if (canDownload(item.uri)) {
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setPriority(item.uri, getSeekProgress());
                                        boolean started = cacheService.download(fromUri, true);
                                        if (!started) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote items cannot be played without the cache service, even in stream
                        // mode, so a toast reports that the cache cannot be reached.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        // If the track on screen is the one playing, pause it
        if (audioService != null && playlist != null) {
            boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (onSamePlaylist && audioService.currentTrackIndex == trackIndex) {
                if (cacheService != null) {
                    // Record the paused status in the cache
                    String src = getCurrentUri();
                    cacheService.setStatus(src, CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("teldedor.radiovietnam.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private String getCurrentUri() {
        // Returns the uri of the item on screen, or an empty string when there is no playlist or
        // no item at trackIndex. The receivers compare broadcast uris against this to decide
        // whether a broadcast concerns this screen.
        String src = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                src = item.uri;
            }
        }
        return src;
    }

    private CacheItem.CacheStatus getCacheStatus(String filename) {
        // Falls back to NONE when the cache service is not bound.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(filename);
        }
        return status;
    }

    private int getSeekProgress() {
        // Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startAndBind(Intent intent) {
        // startService delivers the intent's action. Binding follows only when not yet bound;
        // otherwise setupSeekBar is rerun to resynchronise the seek bar and play button with the
        // service.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void setStatusMessage(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the status line; any other status shows its own display
            // text.
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusView.setText(status.getDisplayText(this));
            } else {
                statusView.setText("");
            }
        }
    }

    private boolean canDownload(String fileName) {
        // A new download is allowed unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
        // so statuses such as NONE, STREAMING, PAUSED, CANCELLED and ERROR allow it. Without a
        // bound cache service, nothing can be downloaded.
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fileName);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fileName);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }

        return cacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Determine whether the audio service holds this activity's playlist.
     *
     * @return true if the service holds the same playlist, false otherwise
     */
    private boolean isPlaylistActive() {
        // Answers only whether the service holds this playlist; unlike isCurrentPlaying, it does
        // not look at which track is current.
        boolean active;
        if (audioService != null && playlist != null) {
            active = playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            active = false;
        }
        return active;
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the shown track and does not consult the
        // service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentPlaying() {
        // True only when the bound service holds this playlist and its currentTrackIndex equals
        // trackIndex. It says nothing about whether audio is actually playing or paused.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (audioService.currentTrackIndex == trackIndex) {
                return true;
            }
        }
        return false;
    }

    private boolean isCurrentFile(String fileName) {
        // A null or empty name never matches, so the empty string that getCurrentUri returns with
        // no item cannot pair with an empty broadcast extra.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
    }

    private void updateStatus(String fileName) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(fileName);
            setStatusText(status);
        }
    }

    private void updateMenuVisibility() {
        // The wanted visibility is compared with the current one, and the options menu is
        // invalidated only on a change, so repeated broadcasts do not rebuild the menu each time.
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean showGotoTrackItem = audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack();
            if (visible != showGotoTrackItem) {
                gotoTrackItem.setVisible(showGotoTrackItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        // Recomputes download, cancel and delete visibility from the current cache state; cancel
        // here follows isDownloading only. The options menu is invalidated once at the end, and
        // only when at least one item changed.
        boolean updated = false;
        if (cacheService != null && playlist != null) {
            String fileName = getCurrentUri();
            AudioItem curItem = playlist.getItem(trackIndex);
            boolean isDownloadable = curItem != null && curItem.isRemote() && !cacheService.hasEntry(fileName);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean showDownloadItem = isDownloadable && canDownload(fileName);
                if (visible != showDownloadItem) {
                    downloadItem.setVisible(showDownloadItem);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean showCancelDownloadItem = isDownloadable && isDownloading(fileName);
                if (visible != showCancelDownloadItem) {
                    cancelDownloadItem.setVisible(showCancelDownloadItem);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean showDeleteItem = cacheService.hasEntry(getCurrentUri());
                if (visible != showDeleteItem) {
                    deleteItem.setVisible(showDeleteItem);
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }
        if (updated) {
            supportInvalidateOptionsMenu();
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

    private void showTrack(int index) {
        // Does nothing unless the playlist has an item at the index, so trackIndex and the views
        // stay unchanged for an out-of-range request.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // units and month. An unparsable date is shown as its raw string, and a missing
                // one hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackCountString;
                if (trackIndex != -1 && playlist != null) {
                    // The track count is 1-based: index 0 in a 10-item playlist passes 1 and 10 to
                    // the x_of_y string.
                    trackCountString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackCountString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description string; an empty one is
                    // shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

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

                // Status text, the download bar and stored progress are refreshed for the new uri
                // before the duration sets the seek bar range.
                updateStatus(item.uri);

                // Keep the progress bar only while the file is downloading
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreProgress(item.uri);
                // item.duration is in seconds. For example, 90 gives a total time from
                // formatSeconds(90) and a seek bar maximum of 90 * 1000 = 90000. A zero or
                // negative duration leaves both as they were.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menus, playback controls and the analytics event are updated last, once every
                // view reflects the new item.
                updateMenuVisibility();
                updateMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Podcast (" + AppUtils.getThemeName(this, themeId) + ")",
                        "Show Track",
                        title);
            }
        }
    }

    private void syncPlaybackState() {
        // Pulls the state straight from the bound service when the shown track changes.
        // handleStateChange applies the same rules to a state delivered by broadcast; this method
        // differs in taking the play button state from audioService.isPlaying.
        if (audioService != null) {
            setPlayButtonState(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                String file = getCurrentUri();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                // resolveStatus lets the cache's own status win over PLAYING. For example, a file
                // the cache reports as DOWNLOADED shows Downloaded while it plays.
                status = resolveStatus(file, status);
                setStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                String file = getCurrentUri();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
                status = resolveStatus(file, status);
                setStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                // While preparing, a remote item that is not yet cached shows the buffering text;
                // a cached or local item keeps its previous status line.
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

    private void handleStateChange(AudioService.PlaybackState playbackState) {
        // The play button shows as pause only for the Playing state, so Preparing and Paused both
        // show Play.
        setPlayButtonState(playbackState == AudioService.PlaybackState.Playing);
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            String file = getCurrentUri();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
            status = resolveStatus(file, status);
            setStatusText(status);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            String file = getCurrentUri();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
            status = resolveStatus(file, status);
            setStatusText(status);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();
            // Show buffering for a track that is not in the cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote()) {
                    if (cacheService == null || !cacheService.hasEntry(audioItem.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void saveStatus(String fileName, CacheItem.CacheStatus status) {
        // Records a status together with the service's playback position when an audio service is
        // bound. With no audio service the position is -1 and only the status is written. Nothing
        // happens without a file name, a cache service and a playlist.
        if (fileName != null && cacheService != null && playlist != null) {
            int currentPos;
            if (audioService != null) {
                currentPos = audioService.getPosition();
            } else {
                currentPos = -1;
            }
            if (currentPos != -1) {
                cacheService.setPriorityAndStatus(fileName, currentPos, status);
                return;
            }
            cacheService.setStatus(fileName, status);
        }
    }

    private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus status) {
        // Prefers the cache's status for the file and uses the given fallback only when the cache
        // reports NONE or is unbound.
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            result = cacheService.getStatus(file);
        }
        if (result == CacheItem.CacheStatus.NONE) {
            result = status;
        }
        return result;
    }

    private void startBlink() {
        if (blinkHelper == null) {
            return;
        }
        blinkHelper.start();
    }

    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
        // forces the time visible, whichever blink phase it was in.
        if (blinkHelper == null || currentTimeView == null) {
            return;
        }
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int stringResourceId) {
        // Adding only when the id is absent keeps each action listed once, even though several
        // branches can ask for the same entry.
        MenuItem existingItem = menu.findItem(itemId);
        if (existingItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringResourceId);
        }
    }

    private void setupSeekBar() {
        // Always refetches the seek bar. With a bound service, it shows the service's position and
        // duration for the active prepared track, or the stored cache progress for any other
        // track. It then installs the drag listener and sets the play button.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean showingActiveTrack = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    showingActiveTrack = true;
                }
            }

            // For the active prepared track, the range and position come from the service. A
            // positive position is formatted; zero shows 0:00. The one-second progress loop starts
            // only while the service is playing.
            if (audioService.isPrepared() && showingActiveTrack) {
                seekBar.setMax(audioService.getDuration());
                int playPos = audioService.getPosition();
                String currentPosition = "0:00";
                if (playPos > 0) {
                    seekBar.setProgress(playPos);
                    currentPosition = FormatUtils.formatTime(playPos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentPosition);
                String totalTime = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0) {
                    totalTime = FormatUtils.formatTime(duration);
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // For other tracks, the range is left as showTrack set it, and progress comes from
                // cacheService.getProgress. It is 0 when the cache is unbound or no item is shown.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int playPos = cacheService.getProgress(item.uri);
                    String currentPosition = "0:00";
                    if (playPos > 0) {
                        seekBar.setProgress(playPos);
                        currentPosition = FormatUtils.formatTime(playPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when this screen shows its
                    // current track, but the time label and cache position update for any track,
                    // so a later play starts from the dragged point through getSeekProgress.
                    if (fromUser && audioService != null) {
                        boolean showingActiveTrack = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                showingActiveTrack = true;
                            }
                        }
                        if (showingActiveTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setPriority(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The button shows pause only when the service is playing and this screen shows its
            // current track; another track playing still leaves Play visible here.
            boolean isTrackPlaying = audioService.isPlaying() && showingActiveTrack;
            setPlayButtonState(isTrackPlaying);
        }
    }

    private void restoreProgress(String file) {
        // The seek bar moves to the cached progress only when it is positive; a zero leaves the
        // bar where it was.
        if (cacheService != null) {
            int playPos = cacheService.getProgress(file);
            if (playPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(playPos);
                setCurrentTime(FormatUtils.formatTime(playPos));
            }
        }
    }

    private void showDownloadProgress(int current, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            // The bar stays visible only while current is below max. For example, 40 of 100 shows
            // it, and 100 of 100 hides it.
            downloadProgress.setMax(max);
            downloadProgress.setProgress(current);
            downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
        }
    }

    private void setPlayButtonState(boolean isPlaying) {
        // Shows exactly one of play and pause, and points taps on the whole controls area at the
        // matching listener, so while playing, a tap anywhere on the controls pauses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null) {
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void applyTint(int color) {
        // A color of -1 takes the primary text colour of the toolbar theme; if that theme
        // attribute is 0, the previous tintColor is reused. The result tints both buttons with
        // SRC_IN and the time, status, track and date texts.
        if (color == -1) {
            // Take the tint from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Every branch except LOADED acts only when the broadcast uri equals the episode on screen.
     * LOADED refreshes the menus when either of the two cache file names used in onStart has been
     * loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1606938725_8c8c47c466_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadSource = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (downloadSource != null && downloadSource.length() > 0) {
                    if (downloadSource.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download hides the bar, updates the menus, shows
                // Downloaded, and records DOWNLOADED in the cache along with the current playback
                // position when one is available.
                String downloadSource = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (downloadSource != null && downloadSource.length() > 0) {
                    if (downloadSource.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        saveStatus(downloadSource, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action)) {
                String downloadSource = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (downloadSource != null && downloadSource.length() > 0) {
                    if (downloadSource.equals(getCurrentUri())) {
                        // A deleted message and a toast appear first. After 4.5 seconds the line
                        // is replaced with the playing or paused state, or with the cache status
                        // when neither applies or the service is unbound, and the menus are
                        // refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Restore the regular status after a while
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setStatusText(cacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast_1606938725_8c8c47c466_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)) {
                String downloadSource = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (downloadSource != null && downloadSource.length() > 0) {
                    if (downloadSource.equals(getCurrentUri())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action)) {
                String downloadSource = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (downloadSource != null && downloadSource.length() > 0) {
                    if (downloadSource.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown inside the error_message string;
                        // otherwise the generic ERROR status text is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        String statusStr = intent.getStringExtra("teldedor.radiovietnam.extra.STATUS");
                        if (statusStr != null) {
                            // The status extra must be the name of a CacheStatus constant; valueOf
                            // throws IllegalArgumentException for any other string.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
                int type = intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("teldedor.radiovietnam.extra.CURRENT_ITEM");
                // A state change is applied only when it comes from player type
                // PODCAST_PLAYER_TYPE, carries an item, and that item is the playlist's current
                // item while the playlist's current index is the shown track. Any other broadcast
                // resets this screen to a stopped look.
                boolean isTargetPlaylist = type == PODCAST_PLAYER_TYPE &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem());
                if (!isTargetPlaylist) {
                    resetProgress();
                    setPlayButtonState(false);
                    stopBlink();
                    return;
                }
                // The state extra must name a PlaybackState constant. Reaching Playing also
                // rechecks whether the go-to-track item should show.
                handleStateChange(AudioService.PlaybackState.valueOf(state));
                if (AudioService.PlaybackState.valueOf(state) ==
                        AudioService.PlaybackState.Playing) {
                    updateMenuVisibility();
                }
            } else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
                // Positions for another file are ignored. A matching position moves the seek bar
                // and time label and is passed to cacheService.setPriority.
                if (isCurrentFile(fileName)) {
                    int progress = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatTime(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setPriority(fileName, progress);
                    }
                }
            } else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update on this screen
            } else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("teldedor.radiovietnam.extra.TRACK_INDEX", -1);
                // Follows the player to its new track unless that track is already shown.
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action)) {
                // Player errors show the ERROR status only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("teldedor.radiovietnam.extra.PROGRESS_BYTES", 0L);
                        long progressMax = intent.getLongExtra("teldedor.radiovietnam.extra.TOTAL_BYTES", 0L);
                        // With a known total, the text shows x of y bytes and the bar is driven by
                        // both values converted through FormatUtils.bytesToProgress. With a total
                        // of 0 or less, only the received byte count is shown and the bar is left
                        // untouched.
                        if (progressMax > 0L) {
                            setStatusMessage(FormatUtils.formatProgress(
                                    context,
                                    progress, progressMax,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            showDownloadProgress(FormatUtils.bytesToProgress(progress), FormatUtils.bytesToProgress(progressMax));
                        } else {
                            setStatusMessage(FormatUtils.formatByteCount(
                                    context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("teldedor.radiovietnam.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        String statusMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                        if (statusMessage != null && statusMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, statusMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceRef may yield null; in that case the connection is ignored and
            // audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            setupSeekBar();

            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service is given this playlist. A matching service playlist replaces
                // ours, so both share one instance. A different playlist is replaced only when it
                // is not preparing, playing or paused, which keeps someone else's active playback
                // intact.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Adopt the service-owned playlist if it matches
                    playlist = svcPlaylist;
                } else if (svcPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        svcPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        svcPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // The other playlist is idle, so hand ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                }

                // The menu is rebuilt because go-to-track visibility depends on the service's
                // playlist, which may just have changed.
                supportInvalidateOptionsMenu();

                // If we are on the same track as the service and it's paused, blink the time
                if (audioService != null) {
                    // When the service is paused on the shown track, the time label starts
                    // blinking right after connecting, without waiting for a state broadcast.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null && playingItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Try to attach to the service
                Playlist svcPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's podcast playlist
                // when the playlist's recorded activity class or tag matches this class, then
                // shows its current track.
                if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == PODCAST_PLAYER_TYPE) {
                    String className = Podcast_1606938725_8c8c47c466_Episode.this.getClass().getName();
                    if (className.equals(svcPlaylist.activityClassName) || className.contains(svcPlaylist.activityTag)) {
                        playlist = svcPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // cacheServiceBound is set even when the reference comes back null, so onStop still
            // unbinds.
            cacheServiceBound = true;

            if (cacheService != null) {
                // audio_cache.dat is selected as the current cache file, then mergeAndDelete is
                // called with the podcast-specific file name, the same step onStart runs when
                // already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast_1606938725_8c8c47c466_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        boolean showingActiveTrack = false;
                        if (audioService != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(svcPlaylist) &&
                                    audioService.currentTrackIndex == trackIndex) {
                                showingActiveTrack = true;
                            }
                        }
                        // Stored progress is restored only for a track the player is not on; the
                        // active track's position comes from setupSeekBar instead.
                        if (!showingActiveTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays with the preference-based mode, so a tap may stream, play from the cache or
            // start a download, then logs the Play analytics event.
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1606938725_8c8c47c466");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Runs every 1000 ms while the service plays. It updates the bar and time only for the
            // active track but keeps rescheduling for any playing track. Pausing, stopping, or a
            // null seekBar after onStop ends the loop.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean showingActiveTrack = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        showingActiveTrack = true;
                    }
                }
                if (showingActiveTrack) {
                    int playPos = audioService.getPosition();
                    if (playPos > 0) {
                        seekBar.setProgress(playPos);
                        setCurrentTime(FormatUtils.formatTime(playPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
