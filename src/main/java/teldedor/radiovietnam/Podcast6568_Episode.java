/*
 * Runs the detail screen for one podcast episode: it shows the episode's metadata, play and pause
 * controls, a seek bar and a status line, and offers stream, download, cancel, delete, stop,
 * rewind and share actions. The episode on screen is chosen by the pair playlist and trackIndex,
 * and getCurrentFileUrl turns that pair into the URI that every broadcast and cache call is
 * matched against. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop undoes all of it, so service fields are null outside that
 * window. Playback requests go to AudioService as intents, and the service's state changes come
 * back through broadcasts that redraw the screen.
 */
package teldedor.radiovietnam;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import teldedor.radiovietnam.AudioService.PlaybackState;
import teldedor.radiovietnam.CacheItem.CacheStatus;

/**
 * Every screen update is keyed to trackIndex within playlist. Because the service fields are
 * nulled in onStop, each method re-checks audioService and audioCacheService for null before using
 * them.
 */
public class Podcast6568_Episode extends AndromoActivity {
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Bound to the play button, and to the whole controls view while nothing is playing. It starts
     * the displayed track in the preference-driven playerMode and then records a "Play" analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast6568");
        }
    }

    /**
     * Bound to the pause button, and to the controls view while playing. pausePlayback ignores the
     * click unless the service's current track is the displayed one.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeId, and showTrack uses it
     * to build the analytics label.
     */
    int podcastSourceId = -1;
    private Playlist playlist;
    /**
     * -1 means no episode is shown. Only showTrack assigns it, and only after playlist.getItem
     * returned an item for the index. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item, so the share branch of
     * onOptionsItemSelected cannot be reached from the menu.
     */
    private boolean shareEnabled = false;

    // App components
    //
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // Broadcasts
    //
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Starts as STREAM, but onStart replaces it with PodcastPreferences.getDefaultPlayMode before
     * any play click is handled.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Created while the activity is being constructed on the main thread, so delayed runnables
     * posted to it run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one value is shared by every instance of this screen. While it is false,
     * onPrepareOptionsMenu and updateMenuItems hide download, cancel and delete, and the context
     * menu adds no download entries.
     */
    private static boolean downloadEnabled;
    /**
     * The Binding flags mean bindService has been requested. The Connected and Bound flags mean
     * onServiceConnected has run. onStart binds only when both are false, which prevents a second
     * bind while one is pending.
     */
    private boolean audioServiceBinding;
    private boolean audioServiceConnected;
    private boolean audioCacheBinding;
    private boolean audioCacheBound;

    // UI components
    //
    private int textColor = 0xdfffffff;
    private View controlsView;
    /**
     * Last usable toolbar swatch color. It is painted onto the controls and header backgrounds in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;

    // Blinking
    //
    private boolean blinkVisible;
    /**
     * Each tick applies blinkVisible and then flips it, so the current-time label alternates
     * between shown and hidden. startBlink runs it while paused, and stopBlink forces the label
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // MenuItems
    //
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Parent checker
    private static final AndromoActivity.ActivityParentChecker parentResolver = new AndromoActivity.ActivityParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Listen for ServiceConnection state
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of ServiceBinder.serviceRef. audioCacheBound is set even if
            // that reference yields null, and in that case nothing else in this callback runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            if (audioCacheService != null) {
                // Make sure we start playing correct media
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast6568_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Update status display
                        updateStatusFor(item.uri);

                        // Restore seek position if item is not currently played
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentTrackIndex != trackIndex) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility depends on cache status, which was
                    // unknown until this service connected.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding flag is not reset here. onStop is where both flags are cleared together.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Color.WHITE acts as a request to derive the color from the theme. If the toolbar_theme
     * attribute resolves, its primary text color is used. If the attribute is 0, textColor keeps
     * its previous value. Any other color is stored as given. The resulting color then tints the
     * play and pause icons and five labels, and any view missing from the layout is skipped.
     */
    protected void applyTextColor(int color) {
        if (color == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            // For example, a WHITE swatch text color on a theme without toolbar_theme leaves
            // textColor at its initial value or at the last color applied.
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(textColor);
    }

    // Listen for audio player service connection state
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // A null reference returns before audioServiceConnected is set, so every other method
            // still treats the player service as absent.
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;

            // setupSeekBar does nothing without audioService. This call fills the seek bar now
            // that the service exists.
            setupSeekBar();

            // Check if currently playing
            //
            if (playlist != null) {
                // We had been set explicitly to this playlist by the intent
                //
                Playlist currentPlaylist = audioService.getPlaylist();
                // Three outcomes. If the service holds the same playlist, the service's object is
                // adopted, so its current index and state are read directly. If it holds another
                // playlist but is not Preparing, Playing or Paused, ours is handed over with
                // player type 2. If it is busy with another playlist, it is left alone. An empty
                // or missing service playlist is always replaced with ours.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // We are currently playing
                    // Check if we are to play the intent's playlist
                    if (playlist.isSamePlaylist(currentPlaylist))
                        // We are to replay playlist
                        playlist = currentPlaylist;
                    else if (currentPlaylist.playbackState != PlaybackState.Preparing
                            && currentPlaylist.playbackState != PlaybackState.Playing
                            && currentPlaylist.playbackState != PlaybackState.Paused) {
                        // Nothing else is going on. Set the intent playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                } else {
                    // We are not currently playing. Start playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so that onPrepareOptionsMenu runs again, now with a
                // non-null audioService.
                supportInvalidateOptionsMenu();

                // Starts blinking only when the service is paused on the item this screen shows.
                // Both the playlist's current index and the item identity have to match.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlaybackState() == PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }


                // No intent. See if we have current playing playlist.
                //
            } else {
                // With no playlist yet, this screen adopts the service's playlist only if it was
                // started with player type 2 and belongs to this screen. The class name must
                // either equal the playlist's activityClassName or contain its activityTag as a
                // substring. It then shows the service's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null
                        && currentPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // We have a current playlist.
                    // Now we need to check if that is right for us to be displaying.
                    String ownClassName = Podcast6568_Episode.this.getClass().getName();
                    // getClass().getName() is the fully qualified class name, so activityClassName
                    // must be stored in that form to match.
                    if (ownClassName.equals(currentPlaylist.activityClassName)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    } else if (ownClassName.contains
                            (currentPlaylist.activityTag)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing audioService makes isTrackPlaying, isPlaylistActive and the menu code treat
            // playback as unavailable until the next bind.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Broadcast receiver for FileDownloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /* (non-Javadoc)
        * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
        */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress being made. Get url and update if it matches current
                // media
                String url = intent
                        .getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                // Requiring a non-empty url also keeps a missing extra from matching the empty
                // string that getCurrentFileUrl returns when no track is shown.
                if (url != null && url.length() > 0
                        && url.equals(getCurrentFileUrl())) {
                    // Update progress
                    long progressBytes = intent.getLongExtra(
                            "teldedor.radiovietnam.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra(
                            "teldedor.radiovietnam.extra.TOTAL_BYTES", 0L);

                    // A total above zero means the size is known. The status then reads "x of y"
                    // and the progress bar is scaled. A total of zero, which is also the default
                    // when the extra is missing, shows only the byte count and leaves the bar
                    // untouched.
                    if (totalBytes > 0L) {
                        setStatusMessage(FormatUtils.formatProgress(context,
                                progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values pass through the same FormatUtils.bytesToProgress
                        // conversion, so the bar's max and progress stay on one scale that fits
                        // the ProgressBar's int range.
                        int progressKb = FormatUtils.bytesToProgress(progressBytes);
                        int totalKb = FormatUtils.bytesToProgress(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // The bar stays visible while progress is below the total and is
                            // hidden once they meet. For example, converted values of 50 of 100
                            // keep it shown, and 100 of 100 hides it.
                            downloadProgress
                                    .setVisibility(progressKb < totalKb ? View.VISIBLE
                                            : View.GONE);
                        }
                    } else {
                        setStatusMessage(FormatUtils.formatByteCount(context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }


            } else if ("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get url and update if it matches current item
                String url = intent
                        .getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && url.equals(getCurrentFileUrl())) {

                    // Status display
                    updateStatus(CacheStatus.CANCELLED);

                    // Hide download progress
                    hideDownloadProgress();
                    updateMenuItems();
                }


            } else if ("teldedor.radiovietnam.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get url and update if it matches current item
                String url = intent
                        .getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && url.equals(getCurrentFileUrl())) {
                    // Status display
                    String errorMessage = intent
                            .getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown through the error_message format string.
                    // Otherwise the generic text for CacheStatus.ERROR is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheStatus.ERROR);
                    }

                    // Hide download progress
                    hideDownloadProgress();
                    updateMenuItems();
                }


            }

        }
    }

    /**
     * Broadcast receiver for Audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /* (non-Javadoc)
        * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
        */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String state = intent
                        .getStringExtra("teldedor.radiovietnam.extra.STATE");
                // When the extra is missing the player type defaults to 0, which fails the check
                // for 2 below and falls into the reset branch.
                int audioPlayerType = intent.getIntExtra(
                        "teldedor.radiovietnam.extra.PLAYER_TYPE",
                        0);
                AudioItem item = intent
                        .getParcelableExtra("teldedor.radiovietnam.extra.CURRENT_ITEM");

                // Update state if from an episode item and it matches the currently displayed
                // track
                if (audioPlayerType == 2
                        && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // Update display
                    final PlaybackState playbackState = PlaybackState.valueOf(state);
                    setPlayPauseVisibility(playbackState == PlaybackState.Playing);

                    // Status display
                    if (playbackState == PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        updateStatus(getCacheStatusOr(getCurrentFileUrl(),
                                CacheStatus.PLAYING));
                        updateGoToTrackItem();
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlink();
                        updateStatus(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // Reset seek bar
                        resetSeekBar();

                        stopBlink();
                        updateStatus(getCacheStatusOr(getCurrentFileUrl(),
                                CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null
                                        || !audioCacheService
                                        .hasEntry(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    // The current display does not match track. Clear seek bar, reset to stopped.
                    //
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlink();
                }


            } else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action)) {
                // Notification that the position has changed
                String file = intent
                        .getStringExtra("teldedor.radiovietnam.extra.FILE");
                // Matched against the displayed file, not the track index. The position is also
                // passed to the cache service's setPriority, as the seek bar listener and
                // playTrack do.
                if (isCurrentFile(file)) {
                    // Update progress
                    int seekTo = intent.getIntExtra(
                            "teldedor.radiovietnam.extra.SEEK_POSITION",
                            0);
                    if (getSeekBar() != null) {
                        // getSeekBar may have re-found the view after onStop cleared the field, so
                        // the field is non-null here.
                        seekBar.setProgress(seekTo);
                        setCurrentTime(FormatUtils.formatTime(seekTo));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setPriority(file, seekTo);
                    }
                }


            } else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not displayed for episodes


            } else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)) {
                // The index defaults to -1. showTrack is called only when the index differs from
                // the one shown, and it returns without changes when the playlist has no item at
                // that index.
                int trackIndex = intent.getIntExtra("teldedor.radiovietnam.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast6568_Episode.this.trackIndex)
                    showTrack(trackIndex);
            } else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action)) {
                // Unlike STATE_CHANGED, this is not filtered by track. Any player error shows the
                // ERROR status while the service is bound.
                if (audioService != null)
                    updateStatus(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Broadcast receiver for Audio Cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /* (non-Javadoc)
        * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
        */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache loaded.  Update menu items if it was one of our cache files
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                // The two names checked are the same cache file names that setCurrentFile and
                // mergeAndDelete receive in onStart and onServiceConnected.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast6568_cache.dat")))
                    updateMenuItems();


            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Started a download.
                //
                String fromUri = intent
                        .getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }


            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                // Check if already downloaded
                String fromUri = intent
                        .getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    // Hide the progress view
                    hideDownloadProgress();

                    // Enable menu items
                    updateMenuItems();

                    // Update status
                    updateStatus(CacheStatus.DOWNLOADED);

                    // The player's position is taken whenever the service is bound, whether or not
                    // it is playing this file. Without the service the position stays -1, and only
                    // the DOWNLOADED status is recorded.
                    if (audioCacheService != null && playlist != null) {
                        // Update played status if already been played
                        int position = -1;
                        if (audioService != null)
                            position = audioService.getPosition();
                        if (position != -1)
                            audioCacheService.setPriorityAndStatus(fromUri, position,
                                    CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }


            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action)) {
                // File deleted
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    // Update status
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Remove message when displayed for a while
                    if (handler != null) {
                        // After 4.5 seconds the "deleted" message is replaced with the live state:
                        // PLAYING or PAUSED from the player if it is in that state, otherwise the
                        // cache status of the displayed file. The menu is refreshed either way.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatus(audioCacheService
                                                .getStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatus(audioCacheService
                                            .getStatus(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    // Display Toast
                    //
                    Toast.makeText(Podcast6568_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }


            } else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled via queue
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    // Status
                    updateStatus(CacheStatus.CANCELLED);

                    // Enable and disable menu items
                    updateMenuItems();
                }


            } else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action)) {
                // Get url and update if it matches current item
                String fromUri = intent
                        .getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
                    // Status display
                    String errorMessage = intent
                            .getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context
                                .getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheStatus.ERROR);
                    }

                    // Enable and disable menu items
                    updateMenuItems();
                }


            } else if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changed
                String file = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
                if (file != null
                        && file.length() > 0
                        && file.equals(getCurrentFileUrl())) {
                    String statusString = intent.getStringExtra("teldedor.radiovietnam.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws if STATUS names no CacheStatus constant. A null STATUS is
                        // skipped by the check above.
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        updateStatus(status);
                        updateMenuItems();
                    }
                }
            }

        }
    }

    /**
     * A NONE status, or no cache service at all, yields defaultStatus. For example, a downloaded
     * file that starts playing shows DOWNLOADED, while an uncached one shows the PLAYING default.
     */
    private CacheStatus getCacheStatusOr(final String filename,
                                         CacheStatus defaultStatus) {
        CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        } else {
            status = CacheStatus.NONE;
        }

        if (status != CacheStatus.NONE)
            return status;
        else
            return defaultStatus;
    }


    /**
     * Init method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast6568_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's id.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the controls view opens
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);


        if (podcastSourceId == -1)
            podcastSourceId = AppUtils.getThemeId(this, "teldedor.radiovietnam.Podcast6568");

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent. onSaveInstanceState always writes
            // "Track", so a restored bundle carries the real value, including -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // See if we have an origin track index
        //
        if (playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int track = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast6568_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Set text color
        applyTextColor(Color.WHITE);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Returns the current file URL being referenced
     */
    private String getCurrentFileUrl() {
        String fromUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fromUri = item.uri;
        }
        return fromUri;
    }

    /**
     * Updates status display for given url
     *
     * @param filename
     */
    private void updateStatusFor(String filename) {
        if (audioCacheService != null) {
            updateStatus(audioCacheService.getStatus(filename));
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // Check on playlist
        if (playlist == null) {
            // No playlist. See if we can get one from the playlist manager
            playlist = Podcast6568_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // Check on show track
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    int track = i.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Get default play mode
        playerMode = PodcastPreferences
                .getDefaultPlayMode(this);

        // Connect to audio player service if needed
        if (audioServiceConnected != true && audioServiceBinding != true) {
            audioServiceBinding = true;
            // Connect immediately to player if playing
            Intent intent = new Intent(
                    "teldedor.radiovietnam.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Connect audio cache service if needed. Get temp file name
        if (audioCacheBound != true && audioCacheBinding != true) {
            audioCacheBinding = true;
            // Make sure service is running
            Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding it keeps the cache service running after
            // onStop unbinds, because a started service runs until it is stopped.
            startService(intent);

            // Bind to service
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound == true && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast6568_cache.dat");
        }

        // Subscribe to broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "teldedor.radiovietnam.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        intentFilter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver, intentFilter);
        }

        // Has an effect only if the player service is already connected. Otherwise
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    /**
     * Looks up the seek bar again on each call and needs a bound player. If the service is
     * prepared on this exact track, the live duration and position are used. Otherwise the
     * position saved in the cache is shown. The change listener and the play and pause buttons are
     * reset every time.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Currently playing?
            boolean currentlyPlaying = (playlist != null && playlist
                    .isSamePlaylist(audioService.getPlaylist()))
                    && (audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() == true && currentlyPlaying == true) {
                // Get seek bar progress
                seekBar.setMax(audioService.getDuration());

                // Position
                int position = audioService.getPosition();
                String time;
                // A position of zero or less, including before playback starts, shows "0:00".
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = FormatUtils.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                // Duration
                int dur = audioService.getDuration();
                time = dur > 0 ? FormatUtils.formatTime(dur)
                        : "0:00";
                setTotalTime(time);

                // Status update
                if (audioService.isPlaying()) {
                    // Starts progressUpdater, which reschedules itself every second while the
                    // service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Get current track
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // The max is not set on this path. showTrack sets it from the item's duration in
                // seconds times 1000.
                if (audioCacheService != null && item != null) {
                    // Cached file
                    int progress = audioCacheService.getProgress(item.uri);
                    String time;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = FormatUtils.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Set change listeners
            //
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Reacts only to drags by the user. A drag seeks the player only if this track is
                // the service's current one. In every case it updates the time label and the cache
                // priority, and playTrack later reads this position as SEEK_TO, so dragging while
                // stopped chooses the start point.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    final AudioService service = audioService;
                    if (fromUser == true && service != null) {
                        // Determine if we need to seek or send to cache
                        boolean currentlyPlaying = (playlist != null && playlist
                                .isSamePlaylist(service.getPlaylist()))
                                && (service.currentTrackIndex == trackIndex);

                        // Need to seek?
                        if (currentlyPlaying)
                            service.seekTo(progress);

                        // Current time
                        setCurrentTime(FormatUtils
                                .formatTime(progress));
                        if (audioCacheService != null) {
                            String fromUri = getCurrentFileUrl();
                            audioCacheService.setPriority(fromUri, progress);
                        }
                    }
                }
            });

            // Play pause button
            //
            setPlayPauseVisibility(audioService.isPlaying() && currentlyPlaying);
        }
    }

    /**
     * Runs on the main thread through seekBar.postDelayed. The chain ends when the service stops
     * playing, when the service is unbound, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                final AudioService service = audioService;
                if (service != null) {
                    if (service.isPlaying()
                            || service.isPaused()) {
                        // Currently playing?
                        boolean currentlyPlaying = (playlist != null && playlist
                                .isSamePlaylist(service.getPlaylist()))
                                && (service.currentTrackIndex == trackIndex);

                        // The service may be playing another track of another playlist. In that
                        // case the seek bar is left alone, but the loop continues while it plays.
                        if (currentlyPlaying) {
                            int pos = service.getPosition();
                            if (pos > 0) {
                                seekBar.setProgress(pos);
                                setCurrentTime(FormatUtils.formatTime(pos));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        if (service.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Setting this allows receiver to call getIntent()
        if (intent != null) {
            // setIntent makes later getIntent calls, as in onStart, see the new extras. The
            // playlist is replaced only if the manager has one, and the track changes only when
            // TRACK_INDEX is present.
            setIntent(intent);
            Playlist newPlaylist = Podcast6568_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
                showTrack(newTrackIndex);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        // Asks for a cache save before audioCacheService is nulled below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind player service
        if (audioServiceConnected == true) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Unbind cache service
        if (audioCacheBound == true) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached view references are dropped, and the lazy lookups in updateStatus and
        // getSeekBar find the views again on the next use.
        statusText = null;
        seekBar = null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6568_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Setup menu from inflater
        MenuInflater menuInflater = getMenuInflater();
        // The four items are kept in fields so that updateMenuItems and updateGoToTrackItem can
        // toggle them without rebuilding the menu.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Hold on to specific menu items so we can enable and disable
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Updates the current track item
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (visible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Create
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        // Set context menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        String fromUri = getCurrentFileUrl();
        if (audioCacheService != null && playlist != null) {
            // Get current track
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null && item.isRemote()
                    && !audioCacheService.hasEntry(getCurrentFileUrl())) {
                // Download options
                if (downloadEnabled && canDownload(fromUri)) {
                    // Download regardless of autoplay option
                    addMenuItem(menu,
                            CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    // Download only
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }


                String url = getCurrentFileUrl();
                boolean isStartable;
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(url);
                    // The stream option is offered only for statuses outside this list. For
                    // example, NONE, QUEUED or CANCELLED offers streaming, and DOWNLOADING or
                    // PLAYING does not.
                    isStartable = !(status == CacheStatus.STREAMING
                            || status == CacheStatus.DOWNLOADING
                            || status == CacheStatus.DOWNLOADED
                            || status == CacheStatus.PLAYING
                            || status == CacheStatus.PAUSED);
                } else {
                    isStartable = false;
                }

                // Streaming option
                if (isStartable) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM,
                            R.string.audio_context_menu_stream);
                }
                // Currently playing?
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isTrackPlaying() && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // Check if audio service is defined
                if (audioService == null) {
                    // We're not playing. Add player menu items
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    // We're currently playing. Look for more options
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                    // Currently playing?
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // Offered only when the seek bar is past 0, for a live or a restored position alike.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND_TO_START,
                        R.string.audio_context_menu_rewind);
            }

            // delete option
            if (audioCacheService.hasEntry(getCurrentFileUrl())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Ignores an id already in the menu, so overlapping branches cannot add the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resid) {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, resid);
    }


    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                int track = playlist.getCurrentIndex();
                // The item is hidden when the service plays another playlist, when no track is
                // current, or when the current track is already shown.
                goToCurrentTrackItem.setVisible(isSamePlaylist
                        && track != -1 && track != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUrl();

            // Get current track
            AudioItem item = playlist.getItem(trackIndex);

            // If can download item, enable menu item
            boolean canDownloadItem = (item != null && item.isRemote()
                    && !audioCacheService.hasEntry(fromUri));
            if (downloadItem != null)
                downloadItem.setVisible(canDownloadItem
                        && canDownload(fromUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem
                        .setVisible(canDownloadItem && isQueuedOrDownloading(fromUri));

            // If item is remote, enable menu item if it exists in cache
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote()
                        && audioCacheService.hasEntry(getCurrentFileUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        // Call super
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Updates menu items
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUrl();

            // Get current track
            AudioItem item = playlist.getItem(trackIndex);

            // If can download item and don't exist in cache, enable this menu item
            boolean canDownloadItem = (item != null && item.isRemote() && !audioCacheService
                    .hasEntry(fromUri));
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = canDownloadItem && canDownload(fromUri);
                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean visible = canDownloadItem && isDownloading(fromUri);
                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }

            // If item is remote and exists in cache, enable this menu item
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean visible = item != null && item.isRemote()
                        && audioCacheService.hasEntry(getCurrentFileUrl());
                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only while the bound service holds this same playlist. Stop and rewind are gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the given url is being downloaded
     *
     * @param fromUri
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns true if the given url is downloading or queued
     *
     * @param fromUri
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns true if the given url is ready to download
     *
     * @param fromUri
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fromUri);
        return status != CacheStatus.QUEUED
                && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED
                && status != CacheStatus.PLAYING;
    }

    /**
     * Returns true if the given url is the file of the displayed track
     *
     * @param fromUri
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0
                && fromUri.equals(getCurrentFileUrl());
    }

    /**
     * Returns true if the given track is currently playing
     */
    private boolean isTrackPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns the cache status for this url
     *
     * @param fromUri
     */
    private CacheStatus getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        }
        // NONE when the cache service is not bound, the same fallback that getCacheStatusOr uses.
        return CacheStatus.NONE;
    }

    /**
     * Item ids for the context menu. addMenuItem uses them to avoid duplicates, and
     * onContextItemSelected dispatches on them.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND_TO_START = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that return true end here. Only the cases that break, which are download-and-play
        // with a valid item, stream and play, reach the "Play" analytics event after the switch.
        switch (item.getItemId()) {

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                // Download and play immediately
                //
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(trackIndex);
                    if (audioItem != null) {
                        // Set download pending intent.
                        //
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast6568.createPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title,
                                requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFileUrl(), false,
                                    true, pendingIntent);
                        } else {
                            // Without a bound cache service, the download is sent as a DOWNLOAD
                            // intent. It carries the URI, AUTOPLAY set to true and the
                            // PendingIntent the cache service can use to start playback later.
                            Intent intent = new Intent(
                                    "teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("teldedor.radiovietnam.extra.FROM_URI",
                                    getCurrentFileUrl());
                            intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                            intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }

            case CONTEXT_MENU_DOWNLOAD: {
                // Download only
                //
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent(
                            "teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI",
                            getCurrentFileUrl());
                    intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }

            case CONTEXT_MENU_STREAM: {
                // Stream audio
                //
                playTrack(PlayMode.STREAM);
                break;
            }

            case CONTEXT_MENU_PLAY:
                playTrack(playerMode);
                break;

            case CONTEXT_MENU_PAUSE:
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_STOP: {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class);
                    // Stop goes to AudioService as a STOP intent and only when the service holds
                    // this playlist. The screen itself updates when the STATE_CHANGED broadcast
                    // arrives.
                    startService(intent);
                }
                return true;
            }

            case CONTEXT_MENU_REWIND_TO_START: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        // Because the playlists match, getCurrentItem names the item the service
                        // plays, which may not be the displayed one. Its priority is reset to 0 to
                        // match the seek.
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setPriority(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        // The seek bar and time label are reset only when the rewound track is the
                        // one on screen.
                        if (isTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case CONTEXT_MENU_DELETE:
                // Delete downloaded item
                //
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent(
                            "teldedor.radiovietnam.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI",
                            getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast6568");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Opens the podcast preferences. A changed default play mode takes effect at the next
            // onStart.
            case R.id.preferences: {
                // Launch settings
                //
                intent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setPriority(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case R.id.download: {
                // Download
                //
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent(
                            "teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI",
                            getCurrentFileUrl());
                    intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }

            case R.id.goto_current_track: {
                // Go to current track
                //
                String msg = null;
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    // Jumps to the playlist's current track. When there is no current track or no
                    // playlist, a toast explains why.
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    } else {
                        msg = getString(R.string.no_current_track);
                    }
                } else {
                    msg = getString(R.string.error_no_playlist);
                }

                // Toast
                Toast toast = Toast.makeText(this, msg,
                        Toast.LENGTH_LONG);
                if (toast != null)
                    toast.show();
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileUrl());
                } else {
                    intent = new Intent(
                            "teldedor.radiovietnam.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI",
                            getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }

            // Builds a text like "Title (artist, album, date) uri". For example, title "Ep 5",
            // artist "A", no album and a parseable date give "Ep 5 (A, <abbreviated date>) <uri>".
            // With no playlist, the activity title is shared instead.
            case R.id.share: {
                // Share music that we're listening to
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(trackIndex);
                    if (audioItem != null) {
                        String trackText = audioItem.title;
                        String artistName = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artistName != null
                                && artistName.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackText += " (";
                            Date d;
                            if (hasArtist) {
                                trackText += artistName;
                                if (hasAlbum) {
                                    trackText += ", " + album;
                                }
                                if (hasDate) {
                                    // DateUtils.FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE gives a
                                    // short date with no time. An unparseable date adds nothing.
                                    d = DateParser.parse(date);
                                    if (d != null) {
                                        trackText += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackText += album;
                                if (hasDate) {
                                    d = DateParser.parse(date);
                                    if (d != null) {
                                        trackText += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL
                                                                | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                d = DateParser.parse(date);
                                if (d != null) {
                                    trackText += DateUtils
                                            .formatDateTime(
                                                    this,
                                                    d.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                            | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            trackText += ")";
                        }
                        text = trackText + " " + audioItem.uri;
                    }

                    title = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The result is sent as plain text through ACTION_SEND, wrapped in the
                // listening_to format string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the play and pause button views
     *
     * @param isPlaying
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            controlsView
                    .setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the given track
     */
    private void showTrack(int track) {
        if (playlist == null) return;
        AudioItem audioItem = playlist.getItem(track);
        if (audioItem == null) return;

        trackIndex = track;

        // Get fields
        //
        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";

        if (audioItem.date != null && audioItem.date.length() > 0) {
            // Parse date
            Date d = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (d != null) {
                // Relative time with minute resolution and abbreviated units, measured from now. A
                // date that DateParser cannot parse is shown as the raw string.
                date = DateUtils
                        .getRelativeTimeSpanString(d.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
            } else {
                date = audioItem.date;
            }
        }

        TextView view = (TextView) findViewById(R.id.title_text);
        if (view != null)
            view.setText(title);

        // Track number
        view = (TextView) findViewById(R.id.track_text);
        String numberText;
        if (trackIndex != -1 && playlist != null) {
            // The index is zero-based, so the label adds 1. For example, index 0 in a 12-item
            // playlist shows x_of_y with 1 and 12.
            numberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (view != null) {
                view.setText(numberText);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        view = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (view != null) {
                view.setText(date);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null)
                view.setVisibility(View.GONE);
        }

        view = (TextView) findViewById(R.id.description_text);
        if (view != null)
            view.setText(description == null ? getString(R.string.no_description) : description);


        // Artist. Only display if we actually have an artist
        TextView heading = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Set current status
        updateStatusFor(audioItem.uri);

        // Hide download progress
        if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // Seek progress for file
        // And set total duration
        restoreProgress(audioItem.uri);

        // The duration is in seconds, and the seek bar works in milliseconds like the player's
        // positions. For example, 1800 s gives a max of 1,800,000. An item with no duration keeps
        // the previous max.
        if (audioItem.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(audioItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }

        updateGoToTrackItem();

        updateMenuItems();

        // Set current state
        syncWithService();

        getActivityTitleForAnalytics();
        String podcastName = AppUtils.getThemeName(this, podcastSourceId);
        // The label is "Podcast (" plus the theme name looked up by podcastSourceId plus ")".
        String label = "Podcast (" + podcastName + ")";
        Analytics.trackEvent(label, "Show Track", title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Applies the cache's saved position only when it is above 0. A zero or missing position
     * leaves the seek bar where it was.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatTime(progress));
            }
        }
    }

    /**
     * Hides the download progress view
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Sets the status text for the given cache item status
     *
     * @param status
     */
    private void updateStatus(CacheStatus status) {
        // Finds the view on demand because onStop clears the field. STOPPED and READY blank the
        // line, and every other status shows its own display text.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheStatus.STOPPED
                    || status == CacheStatus.READY) {
                // Don't do anything related to these
                statusText.setText("");
            } else {
                // Everyone else gets the full treatment
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * Text status display
     */

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Time display
     */

    private void setCurrentTime(String time) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Pulls the state from the service directly, not from a broadcast, with the same per-state
     * effects as STATE_CHANGED. Unlike that handler, it does not check that the service's track is
     * the displayed one.
     */
    private void syncWithService() {
        final AudioService service = audioService;
        if (service != null) {
            // Update display
            setPlayPauseVisibility(service.isPlaying());

            PlaybackState state = service.getPlaybackState();
            if (state == PlaybackState.Playing) {
                // Set up seek bar
                setupSeekBar();
                stopBlink();
                updateStatus(getCacheStatusOr(getCurrentFileUrl(),
                        CacheStatus.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlink();
                updateStatus(CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                updateStatus(getCacheStatusOr(getCurrentFileUrl(),
                        CacheStatus.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null
                                || !audioCacheService.hasEntry(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the seek bar on demand. The time label is reset even when the seek bar view is
     * missing.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Pauses playback
     */
    private void pausePlayback() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null)
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
        if (isPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(),
                        CacheStatus.PAUSED);
            }
            Intent intent = new Intent("teldedor.radiovietnam.audio.action.PAUSE", null,
                    getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the current seek position based on seekbar progress
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Play current track
     */
    private void playTrack(PlayMode playerMode) {
        boolean validTrack = playlist != null
                && playlist.isValidIndex(trackIndex);
        if (validTrack) {
            // Set the playlist and track index and start playing file.
            //
            if (this.audioService != null) {
                AudioService service = audioService;
                service.setPlaylist(playlist);
                service.playerType = 2;
                service.setPlaylistActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                String clipUrl = audioItem.uri;
                // Local files and assets play directly, without the cache.
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent intent = new Intent(
                            "teldedor.radiovietnam.audio.action.PLAY", null,
                            getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                        audioCacheService.setPriority(audioItem.uri, seekTo);
                    updateStatus(CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (audioItem.type.isLiveStream() || !audioItem.isRemote())
                    return;
                else {
                    if (audioCacheService != null) {
                        // Cache enabled
                        // See if file is in cache
                        if (audioCacheService.hasEntry(audioItem.uri)) {
                            // Play from cache
                            // Send playlist
                            Intent intent = new Intent(
                                    "teldedor.radiovietnam.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX",
                                    trackIndex);
                            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekTo);
                            audioCacheService.setPriority(audioItem.uri, seekTo);
                            // STREAMING is shown only if the service already has this file as its
                            // current item and reports streaming. Otherwise the status is PLAYING.
                            updateStatus(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ? CacheStatus.STREAMING
                                    : CacheStatus.PLAYING);
                            startAudioService(intent);
                        } else if (playerMode == PlayMode.STREAM) {
                            // Stream and cache
                            Intent intent = new Intent(
                                    "teldedor.radiovietnam.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX",
                                    trackIndex);
                            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekTo);
                            audioCacheService.setPriority(audioItem.uri, seekTo);
                            // The reverse case: PLAYING is shown only if the service already plays
                            // this file from a local copy. Otherwise the status is STREAMING.
                            updateStatus(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING
                                    : CacheStatus.STREAMING);
                            startAudioService(intent);
                        } else if (canDownload(clipUrl)) {
                            if (clipUrl != null && clipUrl.length() > 0) {
                                // Download audio file
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Remember the seek position for this file
                                    //
                                    audioCacheService.setPriority(audioItem.uri,
                                            getSeekPosition());

                                    // Download with autoplay
                                    if (!audioCacheService.download(clipUrl, true)) {
                                        Toast.makeText(
                                                        this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                } else {
                                    // We have no SD card
                                    //
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            return;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
    }

    /**
     * startService delivers the command and keeps the player running. Binding follows only if no
     * connection exists yet. When already connected, the seek bar is refreshed straight away.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            // Bind so we can interact
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlink() {
        // Acts only once the time label has been found. It forces the label visible so that a stop
        // in the middle of a blink cannot leave it hidden.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // WHITE means there is no usable swatch, so the backgrounds keep their colors. The text
        // color follows swatchTextColor, and a WHITE swatchTextColor makes applyTextColor derive
        // it from the theme.
        if (swatchColor != Color.WHITE) {
            // Kept in toolbarColor and painted onto the controls and the episode header, so they
            // match the toolbar.
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTextColor(swatchTextColor);
    }

}
