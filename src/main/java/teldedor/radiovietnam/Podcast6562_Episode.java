/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching through two bound services. onStart takes the playlist from the playlist manager, loads
 * the chosen track into the text views, binds the audio and cache services and registers three
 * local broadcast receivers; onStop saves the cache and undoes all of that. User actions (the play
 * and pause buttons, the options menu and a context menu on the controls) reach the services
 * either as calls on the bound instance or as start-service intents. Service broadcasts flow back
 * into the status text, seek bar, buttons and menu visibility. The fields playlist, trackIndex,
 * audioService and audioCacheService are the shared state every helper reads, and the helpers
 * check for a null service because binding finishes asynchronously.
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
 * Detail screen for a single episode, picked by the "TRACK_INDEX" intent extra and kept across
 * recreation under the instance-state key "Track"; the playlist is the one the playlist manager
 * currently holds.
 */
public class Podcast6562_Episode extends AndromoActivity {

    // Context menu item IDs
    private static final int Podcast6562_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These IDs, 11 to 19, are the item ids that addMenuItem adds and that onContextItemSelected
     * switches on, so each must stay distinct from the others and from any id the base class adds
     * to the same context menu.
     */
    private static final int Podcast6562_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int Podcast6562_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int Podcast6562_CONTEXT_MENU_STREAM = 14;
    private static final int Podcast6562_CONTEXT_MENU_PLAY = 15;
    private static final int Podcast6562_CONTEXT_MENU_PAUSE = 16;
    private static final int Podcast6562_CONTEXT_MENU_STOP = 17;
    private static final int Podcast6562_CONTEXT_MENU_REWIND = 18;
    private static final int Podcast6562_CONTEXT_MENU_DELETE = 19;

    // Parent activity heirarchy checker
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    // Podcast ID
    int podcastId = -1;

    // Playlist beig displayed
    private Playlist playlist;

    // Index of the track being displayed
    private int trackIndex = -1;

    // Flag to indicate download feature enabled
    private static boolean downloadsEnabled = false;

    // Flag to indicate share feature enabled
    private boolean shareEnabled = false;

    // Default type of audio player to use
    private PlayMode playMode = PlayMode.STREAM;

    // Handler
    private final Handler handler = new Handler();

    // Services
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it decides whether
     * startAndBindService binds again or only refreshes the seek bar.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called so that onStart and startAndBindService do not issue a
     * second bind while the first connection is still pending; onStop clears it.
     */
    private boolean audioBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Set in onServiceConnected even if the service reference turned out null; onStop uses it to
     * decide whether to unbind.
     */
    private boolean audioCacheBound;
    /**
     * Same role as audioBindRequested, but for the cache service bound in onStart.
     */
    private boolean audioCacheBindRequested;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // UI
    private int tintColor = -536870913;
    /**
     * Background color taken from the toolbar swatch and applied to the controls and the episode
     * header.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Menu item references stay null until onCreateOptionsMenu runs; every helper that toggles
     * their visibility checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Flipped by the blink runnable on each tick so the current-time text alternates between
     * visible and invisible while playback is paused.
     */
    private boolean timeTextVisible;

    // OnClick listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * One instance of each listener is kept so updatePlaybackButtons can swap the click target of
     * buttonsView between them without allocating.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Only builds the UI here; the playlist, services and receivers are set up in onStart, which
     * runs after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers and before onStop unregisters them
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Podcast6562_activity_title);

        // Inflate music controls layout
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls layout is swapped into the stub at run time, so the play, pause and
            // buttons views only exist after inflate below.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // If nothing comes back from inflate, the stub is hidden so it takes no space.
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get UI elements
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Long-pressing play, pause or the buttons area opens the menu built in
        // onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Get podcast ID
        if (podcastId == -1)
            podcastId = AppUtils.getThemeId(this, "teldedor.radiovietnam.Podcast6562");

        // If we have a saved instance state, load the saved track data.
        if (savedInstanceState != null) {
            // Load the saved track to display
            trackIndex = savedInstanceState.getInt("Track");

            // Load the track
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // If the saved instance state was null, check if we have a track passed in through the
        // Intent. The track index will be -1 if there wasn't a track passed in or if restoring
        // from state.
        if (playlist != null && trackIndex == -1) {
            // Get the intent that started this activity
            Intent intent = getIntent();

            // Check if we have something
            if (intent != null) {
                // Get the current track index
                int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the current playlist
                playlist = Podcast6562_PlaylistManager.getCurrentPlaylist();

                // Load the track
                loadTrack(currentTrackIndex);
            }
        }

        // Load an ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set volume control stream
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Apply the default tint color
        applyTintColor(-1);
    }

    /**
     * Called with -1 as backgroundColor when no background is to be applied; the text color is
     * always passed on, and -1 there makes applyTintColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Apply the fixed colors followed by the palette ones.
        if (backgroundColor != -1) {
            // Kept in a field so the same color stays available after this callback.
            toolbarColor = backgroundColor;
            // The controls and the header each get the swatch color only if that view exists in
            // the inflated layout.
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        // Runs even when the background was skipped, so the icons and text track the toolbar text
        // color.
        applyTintColor(textColor);
    }

    /**
     * -1 is a sentinel meaning "derive from the toolbar theme": the primary text color of a
     * context themed with toolbar_theme is used; if that attribute resolves to 0, the previous
     * tintColor stays. Any other value is used as given.
     */
    private void applyTintColor(int colorTint) {
        if (colorTint == -1) {
            int attributeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                // Get the primary text color from the toolbar theme used on our controls
                tintColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, attributeId));
            }
        } else {
            tintColor = colorTint;
        }

        // SRC_IN replaces the color of every opaque pixel of the play and pause icons with
        // tintColor while keeping their alpha, so the icon shapes stay but take the tint.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(tintColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(tintColor);

        // Track number and date under the title get the same tint as the control texts.
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    /**
     * Built fresh on each long press from the current cache and playback state, so the entries
     * always match the displayed track; nothing is added when the cache service or the playlist is
     * missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header and items below need a menu to add to.
        if (menu == null)
            return;

        // Create menu
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // If the cache service is bound
        if (audioCacheService != null && playlist != null) {
            // Get the current track
            AudioItem currentTrack = playlist.getItem(trackIndex);

            // Create menu items
            if (currentTrack != null && currentTrack.isRemote() && !audioCacheService.hasEntry(getCurrentTrackUri())) {
                // Download entries require the downloadsEnabled flag and a cache status that
                // canDownload allows, for example NONE or CANCELLED but not QUEUED or DOWNLOADED.
                if (downloadsEnabled && canDownload(getCurrentTrackUri())) {
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                // Cancel appears while the track is QUEUED or DOWNLOADING, independent of the
                // downloadsEnabled flag.
                if (isQueuedOrDownloading(getCurrentTrackUri()))
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                // Determine if we can stream the file
                boolean canStream = false;
                // Repeats the null check done by the enclosing if; canStream stays false without a
                // cache service.
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentTrackUri());
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused; a track in NONE, QUEUED,
                    // CANCELLED or ERROR state can be streamed.
                    canStream = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream)
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);

                // Allow the user to manually pause and stop playback subject to requirements.
                if ((isPlayingCurrentTrack() && audioService.isPlaying()))
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                // Stop covers both playing and paused, so a paused track can be stopped without
                // resuming it.
                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                // In this branch audioService is null, so isPlayingCurrentTrack is false and the
                // negated condition is true: Play is always added, and audioService is never
                // dereferenced.
                if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            } else {
                // Local, asset or already cached remote tracks get Play unless this very track is
                // already playing, in which case Pause and Stop replace it.
                if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                if ((isPlayingCurrentTrack() && audioService.isPlaying()))
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, Podcast6562_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
            // Rewind only makes sense once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, Podcast6562_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

            // Delete is offered whenever the cache has an entry for the displayed track, whatever
            // its playback state.
            if (audioCacheService.hasEntry(getCurrentTrackUri()))
                addMenuItem(menu, Podcast6562_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Several branches above can add the same id, such as PAUSE or PLAY; the findItem check keeps
     * each id to one entry in the menu.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int resId) {
        // Check if the item has already been added.
        if (menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, resId);
        }
    }

    /**
     * Uses playMode, which onStart refreshes from the podcast preferences, so the button follows
     * the user's default of streaming or downloading.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Play the selected track
            playTrack(playMode);
            // Log event in Analytics
            getActivityTitleForAnalytics();
            // Logged with fixed category, action and label strings, whatever track was played.
            Analytics.logEvent("Podcast Episode", "Play", "Podcast6562");
        }
    }

    /**
     * Bound as the click target of the pause button and, while playing, of buttonsView.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing unless the service is bound and on this track.
            pausePlayback();
        }
    }

    /**
     * Sends a pause only when the bound service holds this playlist at the displayed index; the
     * cache status is set to PAUSED first so the cache matches before the service reacts.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (isPlayingCurrentTrack()) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PAUSED);
                }
                // The action string is delivered to the running service through startService
                // rather than by a direct call on the bound instance.
                Intent serviceIntent = new Intent("teldedor.radiovietnam.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Picks one of three paths for the displayed track: local or asset files play at once; remote
     * cached files play from the cache; other remote files either stream or start a download,
     * depending on playMode. Live streams take none of these paths, and nothing happens for an
     * index the playlist rejects.
     */
    private void playTrack(PlayMode playMode) {
        // Hand the playlist to the service
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Before the first bind audioService is null, so the playlist is only handed over
            // later in onServiceConnected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // Player type 2 is the value AudioServiceReceiver and onServiceConnected check
                // for, so it marks playback started from this episode screen.
                audioService.setPlaylistActive(true);
            }
            // Get the current track
            AudioItem currentTrack = playlist.getItem(trackIndex);

            // Check if we have something
            if (currentTrack != null) {
                // Files on the device need neither the cache nor a network check.
                if (currentTrack.isLocalFile() || currentTrack.isAsset()) {
                    // Play the track directly
                    Intent serviceIntent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    // Start the audio service on the current track
                    serviceIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX",
                            trackIndex);
                    // Same player type as set on the service above, so the STATE_CHANGED
                    // broadcasts for this playback pass the receiver's filter.
                    serviceIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                    // The seek bar counts milliseconds, since loadTrack sets its max to duration *
                    // 1000; a 90-second track has max 90000, and progress 30000 asks the service
                    // to start 30 seconds in.
                    int fromPos = getSeekPosition();
                    serviceIntent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", fromPos);
                    // Stores the start position with the cache service for this uri; skipped when
                    // the cache is not bound.
                    if (audioCacheService != null)
                        audioCacheService.setPriority(currentTrack.uri, fromPos);
                    // Show the expected status right away
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    // Starts the service so it keeps playing after this screen unbinds, and binds
                    // if not already bound.
                    startAndBindService(serviceIntent);
                } else if (!currentTrack.type.isLiveStream()) {
                    // Remote tracks need the cache service; without it the user gets an "unable to
                    // access cache" toast and nothing plays.
                    if (currentTrack.isRemote()) {
                        if (audioCacheService != null) {
                            // A cache entry exists, so the PLAY intent is sent and no download is
                            // started.
                            if (audioCacheService.hasEntry(currentTrack.uri)) {
                                // The track is already in the cache, so don't try to download it
                                Intent serviceIntent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                // Start the audio service on the current track
                                serviceIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX",
                                        trackIndex);
                                serviceIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                                int fromPos = getSeekPosition();
                                serviceIntent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", fromPos);
                                // The cache service is non-null in this branch, so no check is
                                // needed before setPriority.
                                audioCacheService.setPriority(currentTrack.uri, fromPos);
                                // Show the expected status right away
                                CacheItem.CacheStatus status =
                                        audioService != null &&
                                                isCurrentTrackFile(audioService.getCurrentItem().uri) &&
                                                audioService.isStreaming() ?
                                                CacheItem.CacheStatus.STREAMING :
                                                CacheItem.CacheStatus.PLAYING;
                                // The status computed above is STREAMING only when the service's
                                // current item has this track's uri and reports it is streaming;
                                // every other case shows PLAYING.
                                setStatusText(status);
                                // Same start-and-bind step as the local-file path; only the status
                                // text differs.
                                startAndBindService(serviceIntent);
                            } else if (playMode == PlayMode.STREAM) {
                                // Play using the built-in player
                                Intent serviceIntent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                // Start the audio service on the current track
                                serviceIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX",
                                        trackIndex);
                                // Streaming is still handed to the same service and player type;
                                // the service gets the track index, not the uri.
                                serviceIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                                int fromPos = getSeekPosition();
                                serviceIntent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", fromPos);
                                // Records the start position with the cache service even though
                                // nothing is cached for this uri yet.
                                audioCacheService.setPriority(currentTrack.uri, fromPos);
                                // Show the expected status right away
                                CacheItem.CacheStatus status = audioService != null &&
                                        isCurrentTrackFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingLocalFile() ?
                                        CacheItem.CacheStatus.PLAYING :
                                        CacheItem.CacheStatus.STREAMING;
                                // The reverse of the cached case: PLAYING only when the service is
                                // already on this uri and playing a local file, otherwise
                                // STREAMING.
                                setStatusText(status);
                                startAndBindService(serviceIntent);
                            } else {
                                // Download the file
                                if (canDownload(currentTrack.uri)) {
                                    // Downloading is chosen when playMode is not STREAM and
                                    // canDownload allows the current cache status.
                                    String filenameToDownload = currentTrack.uri;
                                    // A null or empty uri leaves the request without any message.
                                    if (filenameToDownload != null &&
                                            filenameToDownload.length() > 0) {
                                        // Check if external storage is available
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // Priority is set before the download starts, with the
                                            // current seek position.
                                            audioCacheService.setPriority(currentTrack.uri,
                                                    getSeekPosition());
                                            // Passes true where the menu's Download passes false;
                                            // the menu's intent fallback sends that same flag as
                                            // the AUTOPLAY extra. A false return is shown as a
                                            // toast.
                                            if (!audioCacheService.download(filenameToDownload, true)) {
                                                Toast.makeText(this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            // Without external storage no download is attempted.
                                            Toast.makeText(this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // The cache service isn't available
                            Toast.makeText(this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download;
     * STREAMING, PAUSED, CANCELLED and ERROR all return true. With no cache service bound the
     * answer is false.
     */
    private boolean canDownload(String mediaId) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(mediaId);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Matches DOWNLOADING only; a QUEUED item returns false here, unlike isQueuedOrDownloading
     * below.
     */
    private boolean isDownloading(String mediaId) {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getStatus(mediaId) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used wherever Cancel should also cover downloads still waiting in the queue.
     */
    private boolean isQueuedOrDownloading(String mediaId) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(mediaId);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * NONE stands in for every status while the cache service is unbound, so callers treat an
     * unbound cache as "not cached".
     */
    private CacheItem.CacheStatus getCacheState(String mediaId) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(mediaId);
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Displays the item at trackIdx: fills the texts, then refreshes cache status, cached
     * progress, duration, menus and playback controls in that order. If the playlist is null or
     * has no item at that index, the screen and trackIndex stay as they were.
     */
    private void loadTrack(int trackIdx) {
        if (playlist != null) {
            // Get the new track
            AudioItem currentTrack = playlist.getItem(trackIdx);

            // Check if we have something
            if (currentTrack != null) {
                // trackIndex changes only after the item is known to exist, so getCurrentTrackUri
                // and the other helpers called below see the new track.
                trackIndex = trackIdx;

                // Get the track fields
                String title = currentTrack.title;
                // Shown as is; a null description is replaced by the no-description string further
                // down.
                String description = currentTrack.description;
                String albumName = "";
                Date date;
                Date now;
                String relativeDate = "";
                // A null or empty date leaves relativeDate empty, which hides the date view below.
                if (currentTrack.date != null && currentTrack.date.length() > 0) {
                    // Convert date to relative date
                    date = DateParser.parse(currentTrack.date);
                    now = new Date();
                    if (date != null) {
                        // With minute resolution and abbreviated flags, a recent date becomes a
                        // short relative phrase; older dates come back as an absolute date,
                        // shortened by FORMAT_ABBREV_MONTH.
                        relativeDate =
                                DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                        DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).
                                        toString();
                    } else {
                        // A date string DateParser cannot read is shown verbatim instead of being
                        // dropped.
                        relativeDate = currentTrack.date;
                    }
                }

                // Set the text fields
                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);
                // trackIndex is zero-based, so the first of 12 items passes the arguments 1 and 12
                // to the x_of_y format.
                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    String trackOfText =
                            getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (tv != null) {
                        tv.setText(trackOfText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // The date view is hidden when the date is missing and visible when there is text
                // to show.
                tv = (TextView) findViewById(R.id.date_text);
                if (relativeDate != null && relativeDate.length() > 0) {
                    if (tv != null) {
                        tv.setText(relativeDate);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // The description view is always filled, either with the text or with the fallback
                // string.
                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null)
                    tv.setText(description != null ? description : getString(R.string.no_description));
                // The artist heading, separator line and artist text are shown or hidden together,
                // driven by albumName.
                tv = (TextView) findViewById(R.id.artist_heading);
                View separator = findViewById(R.id.artist_line);
                TextView artist_text = (TextView) findViewById(R.id.artist_text);
                if (albumName.length() > 0) {
                    if (tv != null)
                        tv.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (artist_text != null) {
                        artist_text.setText(albumName);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (artist_text != null)
                        artist_text.setVisibility(View.GONE);
                }

                // Update the download status
                updateCacheState(currentTrack.uri);

                // Only hide the download progress bar if the track is not currently downloading.
                if (getCacheState(currentTrack.uri) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                // Update the cached progress
                updateCachedProgress(currentTrack.uri);

                // Set the duration
                if (currentTrack.duration > 0) {
                    // duration is in seconds and drives both the total-time text and the seek-bar
                    // scale; the int product stays exact up to 2,147,483 seconds. A duration of 0
                    // or less leaves both as they were until updateSeekBar reads the length from a
                    // prepared service.
                    setTotalTimeText(FormatUtils.formatSeconds(currentTrack.duration));

                    // Update seekbar
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentTrack.duration * 1000);
                    }
                }

                // Update the Goto Playing Episode button
                updateGotoCurrentItem();

                // Update the menu items
                updateMenuItems();

                // This will update the buttons and seekbar
                syncPlaybackState();

                // The event category carries the podcast's theme name looked up from podcastId,
                // and the label is the track title.
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getThemeName(this, podcastId) + ")", "Show Track",
                        title);
            }
        }
    }

    /**
     * Compares the playlist's own current index with the displayed one, without asking the
     * service.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * getCurrentTrackUri returns "" when there is no track, so the length check ensures an empty
     * filename never counts as a match.
     */
    private boolean isCurrentTrackFile(String filename) {
        return filename != null && filename.length() > 0 &&
                filename.equals(getCurrentTrackUri());
    }

    /**
     * Starting before binding means the service keeps running when onStop unbinds. When a
     * connection already exists, onServiceConnected will not fire again, so the seek bar and
     * buttons are refreshed here instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        // Start service
        startService(serviceIntent);
        // Bind the service
        if (!audioServiceBound) {
            // Marked before bindService so onStart does not request a second bind while this one
            // is pending.
            audioBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Updates the seekbar and buttons.
            updateSeekBar();
        }
    }

    /**
     * True whenever the service holds this playlist, whatever track or playback state it is in;
     * Stop and Rewind act only in this case.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks the playlist and index only, not whether audio is playing; callers add isPlaying or
     * isPaused when they need the state.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * When the bound audio service reports a position other than -1, it is stored together with
     * the status; for example, position 42000 and DOWNLOADED become setPriorityAndStatus(uri,
     * 42000, DOWNLOADED). Otherwise only the status is set, and nothing happens without a uri,
     * cache service or playlist.
     */
    private void setCacheStatus(String mediaId, CacheItem.CacheStatus status) {
        if (mediaId != null && audioCacheService != null && playlist != null) {
            int currentPosition = -1;
            if (audioService != null)
                currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                audioCacheService.setPriorityAndStatus(mediaId, currentPosition, status);
            } else {
                audioCacheService.setStatus(mediaId, status);
            }
        }
    }

    /**
     * Turns the five audio-service actions registered in onStart into UI updates: state changes,
     * position ticks, now-playing text, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the broadcast action
            final String action = intent.getAction();

            // Check if it's a play state change
            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new playstate
                String newStateText = intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
                // Get the player type
                int playerType = intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);
                // Get the current track
                AudioItem currentTrack =
                        intent.getParcelableExtra("teldedor.radiovietnam.extra.CURRENT_ITEM");
                // Update the UI based on the new state
                if (playerType == 2 && playlist != null &&
                        currentTrack != null && playlist.getCurrentIndex() == trackIndex &&
                        currentTrack.isSameAs(playlist.getCurrentItem())) {
                    // Refresh the seekbar
                    applyPlaybackState(AudioService.PlaybackState.valueOf(newStateText));
                    // Reached only for player type 2 when the broadcast item matches the
                    // playlist's current item at the displayed index; other state changes reset
                    // the seek bar, show Play and stop blinking. valueOf needs the STATE extra to
                    // be an exact PlaybackState name, and a missing or unknown name throws.
                    if (AudioService.PlaybackState.valueOf(newStateText) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // Reset the seekbar
                    resetSeekBar();
                    // Ensure the control states are ok
                    updatePlaybackButtons(false);
                    // Stop blinking
                    stopBlinking();
                }
            } else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are matched by file uri, so ticks for any other track are
                // ignored.
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
                if (isCurrentTrackFile(filename)) {
                    // The position is in the same milliseconds as the seek bar; 65000 moves the
                    // thumb and shows 65 seconds as the current time.
                    int position = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }
                    // Keeps the cache service's stored position for this uri in step with
                    // playback; skipped when the cache is unbound.
                    if (audioCacheService != null)
                        audioCacheService.setPriority(filename, position);
                }
            } else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)) {
                // Get the new track
                int trackIndex = intent.getIntExtra("teldedor.radiovietnam.extra.TRACK_INDEX", -1);
                // Load the new track if it's different
                if (trackIndex != Podcast6562_Episode.this.trackIndex)
                    loadTrack(trackIndex);
            } else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action)) {
                // Check if the service is bound
                if (audioService != null) {
                    // Reset the status
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Updates the status line, progress bar and menus from the downloader's broadcasts, but only
     * for the uri of the displayed track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the broadcast action
            final String action = intent.getAction();

            // Check if it's a download progress event
            if ("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the data URI that download progress has been downloaded for
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                // Show the download progress elements if the URI is the same as the one being played
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // Get the download progress
                    long progressBytes = intent.getLongExtra("teldedor.radiovietnam.extra.PROGRESS_BYTES", 0);
                    // A total of 0 means the length is unknown; only the byte count is shown and
                    // the progress bar is left as it was.
                    long totalBytes = intent.getLongExtra("teldedor.radiovietnam.extra.TOTAL_BYTES", 0);

                    // Update the status text
                    if (totalBytes > 0) {
                        // Progress text built from the downloaded and total byte counts and the
                        // localized "x of y" template.
                        setStatusMessage(FormatUtils.formatProgress(context,
                                        progressBytes, totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same bytesToProgress conversion before
                        // reaching the ProgressBar, which takes int values; updateDownloadProgress
                        // hides the bar once the current value reaches the max.
                        updateDownloadProgress(FormatUtils.bytesToProgress(progressBytes),
                                FormatUtils.bytesToProgress(totalBytes));
                    } else {
                        // Unknown total: only the bytes received so far are shown.
                        setStatusMessage(FormatUtils.formatByteCount(context,
                                        progressBytes,
                                        context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The menu is refreshed on each progress tick so Download and Cancel follow
                    // the changing cache status.
                    updateMenuItems();
                }
            } else if ("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the data URI the download was cancelled for
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                // Only handle the event if the URI is the same as the one being shown
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // Hide the download progress elements
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    // A cancelled download removes the progress bar at once; the status line shows
                    // CANCELLED.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("teldedor.radiovietnam.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the data URI the download failed for
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                // Only handle the event if the URI is the same as the one being shown
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // Update the status text
                    String errorMessage =
                            intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader wins over the generic ERROR text.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // Hide the download progress
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts for the displayed uri by refreshing the status text,
     * progress bar and menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the broadcast action
            final String action = intent.getAction();

            // Check if a cache file was loaded
            if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action)) {
                // Get the broadcast filename
                String broadcast_filename =
                        intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                // Make sure the filename was included
                if (broadcast_filename != null) {
                    // These are the same two file names passed to setCurrentFile and
                    // mergeAndDelete when the cache service connects.
                    if (broadcast_filename.equals("audio_cache.dat") ||
                            broadcast_filename.equals("Podcast6562_cache.dat")) {
                        // Update the menu items
                        updateMenuItems();
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Get the data URI that is being downloaded
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                // Only handle the event if the URI is the same as the one being shown
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // Update the menu items
                    updateMenuItems();
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Get the broadcast URI
                String fromUri =
                        intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                // Make sure the URI was included
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // Hide the download progress elements
                    hideDownloadProgress();
                    // The progress bar is hidden and the menus refreshed before the status line
                    // changes to DOWNLOADED.
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // Writes DOWNLOADED back to the cache service, together with the playback
                    // position when the audio service reports one.
                    setCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion for any other uri is ignored.
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // The "deleted" message stays for 4.5 seconds, after which the runnable below
                    // writes the real status back.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The runnable may run after onStop has cleared both services, which is
                        // why each is null-checked; with both gone only the menus are refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    // Playback state takes precedence over the cache status, so a
                                    // track still playing after its cached copy is deleted shows
                                    // PLAYING.
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                } else if (audioCacheService != null) {
                                    // Without an audio service the status comes straight from the
                                    // cache.
                                    setStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                }
                                // Runs whichever branch was taken, so Delete disappears once the
                                // deletion is reflected.
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown as soon as the broadcast arrives, while the delayed
                    // status reset is still pending.
                    Toast.makeText(Podcast6562_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancellation for any other uri is ignored.
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // Unlike the downloader's cancel event, the progress bar is not hidden here.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // Update the status text
                    String errorMessage =
                            intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                    // A non-empty message from the cache service wins over the generic ERROR text.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes use the FILE extra, not FROM_URI, to name the track.
                String file = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
                if (file != null && file.length() > 0 &&
                        file.equals(getCurrentTrackUri())) {
                    // valueOf needs the STATUS extra to be an exact CacheStatus name; an unknown
                    // name throws.
                    String statusStr = intent.getStringExtra("teldedor.radiovietnam.extra.STATUS");
                    if (statusStr != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the line instead of showing a label; every other status shows its
     * display text. The view is looked up again after onStop has cleared the cached reference.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * Sets free text such as download progress or an error message; the next setStatusText call
     * replaces it.
     */
    private void setStatusMessage(String msg) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(msg);
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, otherwise the item's uri as
     * stored; many callers compare broadcast uris against this value.
     */
    private String getCurrentTrackUri() {
        String fromFilename = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
                fromFilename = currentItem.uri;
        }
        return fromFilename;
    }

    /**
     * Status is left as it is while the cache service is unbound.
     */
    private void updateCacheState(String mediaId) {
        // Update the download status
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(mediaId));
        }
    }

    /**
     * Changes visibility and invalidates the options menu only when the wanted state differs from
     * the current one, so repeated calls do not rebuild the menu.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {

            boolean isVisible = gotoCurrentTrackItem.isVisible();
            // Visible when the service holds this playlist and the playlist's current index is not
            // the displayed track.
            boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
                    isServicePlayingPlaylist() && !isOnCurrentTrack();

            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares each download-related item's wanted visibility with its current one and invalidates
     * the menu once if any changed; the invalidation then runs onPrepareOptionsMenu, which sets
     * these items again, taking the downloadsEnabled flag into account.
     */
    private void updateMenuItems() {
        boolean optionsChanged = false;
        if (audioCacheService != null && playlist != null) {
            String fromFilename = getCurrentTrackUri();
            AudioItem currentTrack = playlist.getItem(trackIndex);
            // A remote track with no cache entry is available for download; a local file, or a
            // remote one already cached, is not.
            boolean isAvailableForDownload =
                    currentTrack != null && currentTrack.isRemote() &&
                            !audioCacheService.hasEntry(fromFilename);
            // Download menu item
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Download needs a track available for download and a status that canDownload
                // allows.
                boolean shouldBeVisible = isAvailableForDownload && canDownload(fromFilename);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }
            // Cancel download
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Uses isDownloading, so only DOWNLOADING counts here, while onPrepareOptionsMenu
                // also counts QUEUED.
                boolean shouldBeVisible = isAvailableForDownload && isDownloading(fromFilename);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }
            // Delete
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete follows the cache entry alone, whether or not the track is remote.
                boolean shouldBeVisible = audioCacheService.hasEntry(getCurrentTrackUri());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    optionsChanged = true;
                }
            }
        } else {
            // Download menu item
            if (downloadItem != null && downloadItem.isVisible()) {
                // Without a cache service or a playlist every download-related item is hidden.
                downloadItem.setVisible(false);
                optionsChanged = true;
            }
            // Cancel download
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }
            // Delete
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsChanged = true;
            }
        }
        // One invalidation covers any number of changed items.
        if (optionsChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * The view is looked up once and then reused from the field.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * With max 200 and cur 50 the bar shows a quarter filled; when cur reaches 200 the bar is
     * hidden.
     */
    private void updateDownloadProgress(int cur, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(cur);
            downloadProgress.setVisibility(cur < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the position the cache service holds for the uri; a value of 0 or less leaves the seek
     * bar and time text untouched.
     */
    private void updateCachedProgress(String fromUri) {
        if (audioCacheService != null) {
            int cachedPos =
                    audioCacheService.getProgress(fromUri);
            if (cachedPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedPos);
                    setCurrentTimeText(FormatUtils.formatTime(cachedPos));
                }
            }
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * The view reference is kept after the first lookup.
     */
    private void setTotalTimeText(String timeStr) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }

    /**
     * The view is also read by the blink runnable and by stopBlinking, which only act once it has
     * been cached here.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }

    /**
     * Reads the state from the bound service, while applyPlaybackState takes it from a broadcast;
     * the buttons follow isPlaying here and the Playing state there. Does nothing while unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // Sync the buttons with the state of the service
            updatePlaybackButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                // The cache status is shown if the cache knows this uri, for example DOWNLOADED;
                // otherwise PLAYING.
                setStatusText(resolveCacheState(
                        getCurrentTrackUri(),
                        CacheItem.CacheStatus.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                // Paused makes the current-time text blink.
                startBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Stopped returns the seek bar to 0 and shows the cache status or STOPPED, which
                // setStatusText renders as an empty line.
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheState(
                        getCurrentTrackUri(),
                        CacheItem.CacheStatus.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // While preparing, "buffering" is shown only for a remote track with no cache
                // entry; otherwise the status line is left as it was.
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null && currentTrack.isRemote() &&
                            (audioCacheService == null || !audioCacheService.hasEntry(currentTrack.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Applies a state from a broadcast, whose receiver has already matched it to the displayed
     * track; the branches mirror syncPlaybackState.
     */
    private void applyPlaybackState(AudioService.PlaybackState playbackState) {
        updatePlaybackButtons(playbackState == AudioService.PlaybackState.Playing);
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            setStatusText(resolveCacheState(
                    getCurrentTrackUri(),
                    CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusText(resolveCacheState(
                    getCurrentTrackUri(),
                    CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null && currentTrack.isRemote() &&
                        (audioCacheService == null || !audioCacheService.hasEntry(currentTrack.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Returns the cache status unless it is NONE or the cache is unbound; for example, DOWNLOADED
     * during playback is shown as DOWNLOADED, while an uncached track shows the notCachedState
     * passed in.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus notCachedState) {
        CacheItem.CacheStatus state = audioCacheService != null ?
                audioCacheService.getStatus(filename) :
                CacheItem.CacheStatus.NONE;
        if (state == CacheItem.CacheStatus.NONE) {
            return notCachedState;
        } else {
            return state;
        }
    }

    /**
     * Returns the thumb to the start and shows "0:00" even if the seek bar view is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looked up lazily because onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Re-reads the view each time, then either mirrors the service's duration and position when
     * the service is prepared on this track, or falls back to the position stored in the cache.
     * Without a bound service the method does nothing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean correctTrackLoaded =
                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
            // Check if we're playing
            if (audioService.isPrepared() && correctTrackLoaded) {
                // We're playing, refresh the seekbar
                // Set the total duration
                seekBar.setMax(audioService.getDuration());

                // Get the current position
                int currentPosition = audioService.getPosition();
                // A position of 0 or less shows the start of the track.
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A duration of 0 or less shows "0:00" as the total.
                int totalDuration = audioService.getDuration();
                setTotalTimeText(totalDuration > 0 ?
                        FormatUtils.formatTime(totalDuration) : "0:00");

                // If we're still playing, update the seekbar.
                if (audioService.isPlaying()) {
                    // Starts the one-second refresh loop; progressUpdater keeps reposting itself
                    // while audio plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // We're not playing, try to read the current position from the cache
                AudioItem currentItem = playlist != null ?
                        playlist.getItem(trackIndex) : null;
                // Service not on this track: the cache's stored position for this uri is shown
                // instead.
                if (audioCacheService != null && currentItem != null) {
                    int currentPosition =
                            audioCacheService.getProgress(currentItem.uri);
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or a track only the thumb is reset; the time text keeps its
                    // old value.
                    seekBar.setProgress(0);
                }
            }
            // Make sure the user can adjust the seek bar.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only user drags act: the service seeks only if it is on this track,
                            // but the time text and the cache position are updated regardless, so
                            // a later playTrack starts from where the thumb was dropped, since
                            // getSeekPosition reads the seek bar.
                            if (fromUser && audioService != null) {
                                if (playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(FormatUtils.formatTime(progress));
                                if (audioCacheService != null)
                                    audioCacheService.setPriority(getCurrentTrackUri(), progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );
            // Pause is shown only when the service is playing this very track; a different track
            // playing leaves Play visible here.
            updatePlaybackButtons(audioService.isPlaying() && correctTrackLoaded);
        }
    }

    /**
     * The buttons area as a whole toggles too: while playing a tap pauses, otherwise a tap plays.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * The field is set when the activity is constructed, so it is present here; visibility is
     * restored only once currentTimeText has been cached, which also keeps the text from staying
     * invisible after a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause state only: the timer then drives the runnable below.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Timer to toggle the visibility of the time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Applies the current flag and then flips it, so successive ticks alternate between
        // visible and invisible.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar while the service is playing or paused on this track; it reposts
     * itself only while playing, so pausing or stopping ends the loop after one more run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refresh the seekbar
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean correctTrackLoaded =
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                if (correctTrackLoaded) {
                    // We're playing, refresh the seekbar
                    // Get the current position
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // If we're still playing, update the seekbar.
                if (audioService.isPlaying()) {
                    // Each run schedules the next one a second later for as long as isPlaying
                    // holds.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The episode layout holds the stub that onCreate fills with the controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes come from a resource array and are used by the base class for up
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The checker is static, so all instances of this screen share it.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keeps the menu items in fields so the helpers can later change their visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Set up the action item
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Remove the share item if the feature isn't enabled
        if (shareEnabled) {
            // The share item is pinned to the toolbar with its own icon when sharing is enabled,
            // and removed from the menu otherwise.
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

        // The base class gets the same inflater and menu to finish building it.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Most cases act and return at once; only share and preferences break out of the switch to
     * launch the intent they built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        // Handle item selection
        switch (item.getItemId()) {
            // With the cache bound the download is started directly; otherwise a DOWNLOAD intent
            // with the uri and AUTOPLAY false starts the cache service.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentTrackUri(), false);
                } else {
                    Intent intentService = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intentService.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentTrackUri());
                    intentService.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                    startService(intentService);
                }
                return true;

            // Cancel needs the bound cache service; without it the selection does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;

            // Delete follows the same direct-call or intent fallback pattern as Download.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentTrackUri());
                } else {
                    Intent intentService = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intentService.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentTrackUri());
                    startService(intentService);
                }
                return true;

            // Stop is sent only when the service holds this playlist.
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent intentService = new Intent("teldedor.radiovietnam.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intentService);
                }
                return true;

            // Jumps to the playlist's current index; -1 means no current track and shows a toast
            // instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIdx = playlist.getCurrentIndex();
                    if (currentTrackIdx != -1) {
                        loadTrack(currentTrackIdx);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.share:

                // Create the description text
                String shareText = getTitle().toString();

                // Without a playlist the share text is the activity title; with one it is rebuilt
                // from the displayed item, and stays empty if there is no item at trackIndex.
                if (playlist != null) {
                    shareText = "";

                    // Get the current track
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Get the text descriptions
                        String trackText = currentItem.title;
                        String artistText = currentItem.artist;
                        String albumText = currentItem.album;
                        String dateText = currentItem.date;

                        // Check which items are available
                        boolean hasArtist = artistText != null && artistText.length() > 0;
                        boolean hasAlbum = albumText != null && albumText.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;

                        // Build the track text string
                        if (hasArtist || hasAlbum || hasDate) {
                            // Build the text
                            trackText += " (";
                            // With title "Ep 5", artist "A", no album and a readable date, the
                            // text becomes "Ep 5 (A, <short date>)". If only a date is set and it
                            // cannot be parsed, the result is "Ep 5 ()".
                            if (hasArtist) {
                                trackText += artistText;
                                if (hasAlbum)
                                    trackText += ", " + albumText;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(dateText);
                                    if (parsedDate != null) {
                                        trackText += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackText += albumText;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(dateText);
                                    if (parsedDate != null) {
                                        trackText += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(dateText);
                                if (parsedDate != null) {
                                    trackText += DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackText += ")";
                        }

                        shareText += trackText;
                        // The track's uri follows the descriptive text after one space.
                        shareText += " " + currentItem.uri;
                    }
                }

                // A plain-text send intent, wrapped in the listening_to format, is passed to
                // startActivity after the switch.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;

            // Seeks the service to 0 when it holds this playlist and zeroes the cache position of
            // the playlist's current item, which may differ from the displayed one; the seek bar
            // resets only when the displayed track is the one playing.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setPriority(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Opens the podcast preferences; playMode is reread from them in onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Start the specified activity
        startActivity(intent);

        return true;
    }

    /**
     * Runs after every invalidation and sets the final visibility; it overrides what
     * updateMenuItems and updateGotoCurrentItem set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show or hide the goto current track item
        if (gotoCurrentTrackItem != null) {
            // The goto item needs both the playlist and the bound service to decide its state.
            if (playlist != null && audioService != null) {
                // Check if the intended track is playing
                boolean isRightPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                // Visible only when the service holds this playlist, the playlist has a current
                // index, and that index is not the track on screen.
                boolean shouldBeEnabled =
                        isRightPlaylist && playingTrack != -1 && playingTrack != trackIndex;
                gotoCurrentTrackItem.setVisible(shouldBeEnabled);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Show/hide the download menu items
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filenameToDownload = getCurrentTrackUri();
            AudioItem currentTrack = playlist.getItem(trackIndex);
            boolean isAvailableForDownload =
                    currentTrack != null && currentTrack.isRemote() &&
                            !audioCacheService.hasEntry(filenameToDownload);
            // Download menu item
            if (downloadItem != null)
                downloadItem.setVisible(isAvailableForDownload && canDownload(filenameToDownload));
            // Cancel download
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isAvailableForDownload && isQueuedOrDownloading(filenameToDownload));
            // Delete
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.hasEntry(getCurrentTrackUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        // Default handling
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Finish this activity and return to parent activity
        finish();
        super.onBackPressed();
    }

    // Handle context menu item selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Intent for the cache or audio service
        Intent intent;

        // Handles the ids from onCreateContextMenu; other ids go to the base class.
        switch (item.getItemId()) {
            // Streams regardless of the playMode preference.
            case Podcast6562_CONTEXT_MENU_STREAM:
                // Stream
                playTrack(PlayMode.STREAM);
                // Log event in Analytics
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast6562");
                return true;

            case Podcast6562_CONTEXT_MENU_PLAY:
                // Play immediately
                playTrack(playMode);
                // Log event in Analytics
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast6562");
                return true;
            // Checked again because the state may have changed between building the menu and
            // selecting the item.
            case Podcast6562_CONTEXT_MENU_PAUSE: {
                // Pause playback
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;
            }

            // Same direct-call or intent fallback as the options-menu Download.
            case Podcast6562_CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentTrackUri(), false);
                } else {
                    intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Builds a pending intent that will play this track, with a new id from IdGenerator
            // for each request, and hands it to the cache service along with the download; the
            // intent fallback sends AUTOPLAY true and the pending intent as extras.
            case Podcast6562_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    // Get the current track
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Get the selected item's text
                        String title = currentItem.title;

                        // Define the autoplay-intent
                        int autoplayIntentId = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast6562.createPlayPendingIntent(this, playlist,
                                trackIndex, title, autoplayIntentId);

                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentTrackUri(),
                                    false, true, autoplayIntent);
                        } else {
                            Intent intentService = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intentService.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentTrackUri());
                            intentService.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                            intentService.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intentService);
                        }

                        // Log event in Analytics
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast6562");
                    }
                }
                return true;

            // Needs the bound cache service; otherwise nothing happens.
            case Podcast6562_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;

            // Same rewind steps as the options-menu Rewind.
            case Podcast6562_CONTEXT_MENU_REWIND:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setPriority(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Same delete steps as the options-menu Delete.
            case Podcast6562_CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentTrackUri());
                } else {
                    intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                return true;
            // Sent only when the service holds this playlist, as with the options-menu Stop.
            case Podcast6562_CONTEXT_MENU_STOP: {
                if (isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent("teldedor.radiovietnam.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            }
        }

        // Lets the base class handle any id not matched above.
        return super.onContextItemSelected(item);
    }

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect, reconciles the service's playlist with this screen's and refreshes the UI. A
        // null service reference leaves the connection marked unbound.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service instance
            ServiceBinder mServiceBinder = (ServiceBinder) binder;
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) mServiceBinder.serviceRef.get();
            if (audioService == null)
                return;
            else
                audioServiceBound = true;

            // Update the seekbar and buttons.
            updateSeekBar();

            // Set the playlist
            if (playlist != null) {
                // An empty or missing service playlist gets ours; the same playlist makes this
                // screen adopt the service's instance, so both share one object; a different
                // playlist is replaced only if it is not preparing, playing or paused.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, playlist state changes made by the service are visible through
                    // this screen's field.
                    playlist = servicePlaylist;
                } else {
                    // An active playlist from elsewhere is kept, so opening this screen does not
                    // interrupt it.
                    if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                        // The service's playlist is active; leave it.
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Update the menu options
                supportInvalidateOptionsMenu();

                // Blinking resumes when the displayed track is the paused one, matching the state
                // the screen had before the rebind.
                if (audioService != null) {
                    // Blink the time if the current selection is paused.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen takes the service's playlist only when
                // it comes from player type 2 and names this activity class or contains its tag,
                // then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Audio is playing from the built-in player. If it's playing from the currently
                    // active activity; set the playlist to the audio service.
                    String currentActivityClass = Podcast6562_Episode.this.getClass().getName();
                    if (currentActivityClass.equals(servicePlaylist.activityClassName)
                            || currentActivityClass.contains(servicePlaylist.activityTag)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears both fields so helpers treat the service as unbound until the next
            // connection.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service instance
            ServiceBinder mServiceBinder = (ServiceBinder) binder;
            // The service instance is taken from the binder's serviceRef, as for the audio
            // service.
            audioCacheService = (AudioCacheService) mServiceBinder.serviceRef.get();
            // Marked bound even if the reference is null, so onStop still unbinds.
            audioCacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared file name and passes the podcast-specific one to
                // mergeAndDelete; the LOADED broadcast filter matches this same pair.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast6562_cache.dat");
                // With a track on screen, its status, stored position and menus are refreshed; the
                // position is skipped when the service is on this track, because updateSeekBar
                // shows the live position then.
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        updateCacheState(currentTrack.uri);
                        // Only refresh the progress if we're not playing
                        if (!(audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex))
                            updateCachedProgress(currentTrack.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Only the index is saved; the playlist is fetched again from the playlist manager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A new playlist replaces the current one only when non-null, and a missing or -1 TRACK_INDEX
     * leaves the displayed track as it was.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Save the intent
            setIntent(intent);

            // Refresh the playlist
            Playlist newPlaylist = Podcast6562_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            // Change the track shown
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                // Load the new track
                loadTrack(newTrackIndex);
            }
        }
    }

    /**
     * Order matters: the playlist and track are loaded first, then the preference is read, the
     * services are bound and the receivers registered, and the UI is synced last.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refresh the current playlist
        if (playlist == null) {
            playlist = Podcast6562_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // After recreation trackIndex holds the saved value; on a fresh start it is -1 and the
            // intent extra is used.
            if (trackIndex != -1) {
                // Show the current track
                loadTrack(trackIndex);
            } else {
                // Get the intent that started this activity
                Intent intent = getIntent();

                // Check if we have something
                if (intent != null) {
                    // Get the selected track index
                    int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);

                    // Load the track
                    if (selectedTrack != -1)
                        loadTrack(selectedTrack);
                }
            }
        }

        // Refresh the playMode preference
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service if it's not already bound
        if (!audioServiceBound && !audioBindRequested) {
            // The audio service is only bound here, not started; it is started later by
            // startAndBindService when playback begins.
            audioBindRequested = true;
            // Binding passes player type 2 in the intent, the same value used for playback
            // requests.
            Intent serviceIntent = new Intent("teldedor.radiovietnam.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent serviceIntent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // On a rebind that did not go through a new connection, the file selection and merge
            // from onServiceConnected are repeated.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast6562_cache.dat");
        }

        // Activate the broadcast receiver for AudioService events
        if (audioServiceReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
            // this process reach them; each is created once per start and released in onStop.
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Activate the broadcast receiver for FileDownloaderService events
        if (fileDownloaderReceiver == null) {
            // The downloader receiver's filter lists DOWNLOADED, PROGRESS, CANCELLED and ERROR.
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            // Register the receiver
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        // Activate the broadcast receiver for AudioCacheService events
        if (audioCacheServiceReceiver == null) {
            // The cache receiver's filter lists DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE,
            // DELETED, CANCELLED and ERROR.
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            // Register the receiver
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Sync the UI with the current service state
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache state while audioCacheService is still set, then unbinds both services,
     * resetting the request flags so the next onStart binds again, and unregisters all three
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Passed as is, which is null when the cache service never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind the service
        if (audioServiceBound) {
            // Cleared by hand because onServiceDisconnected is not called for an unbind the
            // activity requests itself.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister the broadcast receivers for service state changes
        // and file downloads
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These two view references are dropped so they are looked up again after restart; the
        // other cached views keep their references.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The banner is reloaded into the same container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
