/*
 * Shows one episode of a podcast playlist and controls its playback, streaming and download
 * through two bound services, AudioService and AudioCacheService. onStart fetches the shared
 * playlist from Podcast26216_PlaylistManager, displays the track named by saved state or the
 * TRACK_INDEX extra, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds the services and unregisters the receivers. When AudioService connects,
 * the activity reconciles its playlist with the one the service holds. Button, context-menu and
 * options-menu actions then reach the services as direct calls or, while a service is unbound, as
 * service intents. Replies come back as local broadcasts that update the seek bar, time labels,
 * status line and menu items, but only when their uri or track matches the shown episode, whose
 * index trackIndex is the key most checks compare against.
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

public class Podcast26216_Episode
extends AndromoActivity {
    /**
     * Class-wide flag; the download and download-and-play context entries, and the download,
     * cancel and delete options in onPrepareOptionsMenu, appear only while it is true.
     */
    private static boolean downloadEnabled;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityParentChecker navigationHelper;
    /**
     * Set as soon as bindService is called for AudioService and cleared only in onStop; onStart
     * binds only when neither this nor audioServiceBound is set, so a restart while a connection
     * is outstanding does not bind twice.
     */
    private boolean serviceBindPending;
    /**
     * Live AudioService while bound, null otherwise; onServiceDisconnected and onStop both clear
     * it, so uses go through a null check or a helper that checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same bound and pending pair as for AudioService, kept separately for AudioCacheService and
     * reset together in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick so the
     * current time alternates between shown and hidden.
     */
    private boolean timeBlinkVisible;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be changed outside
     * menu callbacks; they are null until the menu is first created, and every user checks that.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views found lazily on first use and cached here; onStop drops statusText and seekBar so
     * those two are looked up again on the next start.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioServiceBound;
    /**
     * -1 until onCreate resolves it with AppUtils.getThemeId; showTrack uses it only to label its
     * analytics event.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the shown episode, -1 while none is shown. showTrack sets it only
     * after getItem returns an item, and onCreate restores it from the "Track" key written by
     * onSaveInstanceState.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the Play context entry; it starts as STREAM and is reloaded
     * from PodcastPreferences in every onStart, so a preference change applies when the user
     * returns to this screen.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created with the activity on its thread, it posts the delayed status refresh after a cached
     * file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Colour for the control icons and labels until applyTintColor replaces it.
     */
    private int tintColor = -536870913;
    /**
     * One listener instance of each kind, so showPlayingControls can switch the buttons container
     * between them without creating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Reacts to AudioService binding by reconciling the two playlists, refreshing the seek bar and
     * menu, and restoring the pause blink.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands back the service through serviceRef; if that yields null the
            // callback returns early and audioServiceBound stays false, while serviceBindPending
            // stays set so onStart does not rebind before onStop.
            Podcast26216_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (Podcast26216_Episode.this.audioService == null) {
                return;
            }
            Podcast26216_Episode.this.audioServiceBound = true;
            Podcast26216_Episode.this.setupSeekBar();
            // With a local playlist: the same playlist in the service replaces the local copy so
            // both share one playback state; a different one is replaced only when the service is
            // not preparing, playing or paused, so audio from another playlist keeps going; an
            // empty or missing service playlist is simply replaced.
            if (Podcast26216_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast26216_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast26216_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast26216_Episode.this.playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        Podcast26216_Episode.this.audioService.setPlaylist(Podcast26216_Episode.this.playlist);
                        // Player type 2 is the same value sent in every PLAY and START intent and
                        // required by the STATE_CHANGED handler.
                        Podcast26216_Episode.this.audioService.playerType = 2;
                    }
                } else {
                    Podcast26216_Episode.this.audioService.setPlaylist(Podcast26216_Episode.this.playlist);
                    Podcast26216_Episode.this.audioService.playerType = 2;
                }
                // The goto and download items depend on the service's playlist, so the menu is
                // rebuilt now that the service is known.
                Podcast26216_Episode.this.supportInvalidateOptionsMenu();
                // Restores the pause blink when the service is paused on the item shown, checked
                // both by index and by isSameAs against the service's current item.
                if (Podcast26216_Episode.this.audioService != null
                        && Podcast26216_Episode.this.playlist.getCurrentIndex() == Podcast26216_Episode.this.trackIndex
                        && Podcast26216_Episode.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = Podcast26216_Episode.this.playlist.getCurrentItem();
                    if (item != null && item.isSameAs(Podcast26216_Episode.this.audioService.getCurrentItem())) {
                        Podcast26216_Episode.this.startBlinking();
                    }
                }
                return;
            }
            // No playlist yet: adopt the service's playlist if it belongs to this activity.
            Playlist servicePlaylist = Podcast26216_Episode.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0
                    && Podcast26216_Episode.this.audioService.getPlayerType() == 2) {
                // The service's playlist is adopted only when it is marked with this activity: an
                // exact match on activityClassName, or the class name containing activityTag.
                String className = Podcast26216_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.activityClassName)
                        || className.contains(servicePlaylist.activityTag)) {
                    Podcast26216_Episode.this.playlist = servicePlaylist;
                    Podcast26216_Episode.this.showTrack(Podcast26216_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the reference and bound flag are dropped; serviceBindPending stays set, so a
            // rebind waits for onStop and the next onStart.
            Podcast26216_Episode.this.audioServiceBound = false;
            Podcast26216_Episode.this.audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the cache service is pointed at the shared audio_cache.dat and the
            // podcast's own Podcast26216_cache.dat is merged into it through mergeAndDelete;
            // onStart repeats these two calls when the service is already bound.
            Podcast26216_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast26216_Episode.this.cacheServiceBound = true;
            if (Podcast26216_Episode.this.audioCacheService != null) {
                Podcast26216_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast26216_Episode.this.audioCacheService.mergeAndDelete("Podcast26216_cache.dat");
                if (Podcast26216_Episode.this.playlist != null) {
                    AudioItem item = Podcast26216_Episode.this.playlist.getItem(Podcast26216_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast26216_Episode.this.updateCacheStatus(item.uri);
                        // The stored seek position is restored only when AudioService is not on
                        // this exact track, because then the live position set by setupSeekBar and
                        // the progress updater takes precedence.
                        if (Podcast26216_Episode.this.audioService == null
                                || !(Podcast26216_Episode.this.playlist.isSamePlaylist(Podcast26216_Episode.this.audioService.getPlaylist())
                                && Podcast26216_Episode.this.audioService.currentTrackIndex == Podcast26216_Episode.this.trackIndex)) {
                            Podcast26216_Episode.this.restoreSeekProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on cache entries, which can
                    // only be read now that the service is here.
                    Podcast26216_Episode.this.updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag but leaves cacheServiceBindPending, matching the audio
            // connection.
            Podcast26216_Episode.this.cacheServiceBound = false;
            Podcast26216_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Tick action for BlinkTimer: each call shows or hides the current time and flips the flag, so
     * consecutive ticks make it blink; stopBlinking forces it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast26216_Episode.this.currentTimeView != null) {
                // INVISIBLE, not GONE, so the time text keeps its space and the layout
                // does not jump while blinking.
                Podcast26216_Episode.this.currentTimeView.setVisibility(Podcast26216_Episode.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast26216_Episode.this.timeBlinkVisible = !Podcast26216_Episode.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Seek-bar refresher posted on the seek bar's queue. Each run copies the service position into
     * the bar and label when the service is on the shown track, then reposts itself after 1000 ms
     * only while playing; a paused service gets one last update and the loop ends until
     * setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast26216_Episode.this.seekBar != null && Podcast26216_Episode.this.audioService != null
                    && (Podcast26216_Episode.this.audioService.isPlaying() || Podcast26216_Episode.this.audioService.isPaused())) {
                if (Podcast26216_Episode.this.playlist != null
                        && Podcast26216_Episode.this.playlist.isSamePlaylist(Podcast26216_Episode.this.audioService.getPlaylist())
                        && Podcast26216_Episode.this.audioService.currentTrackIndex == Podcast26216_Episode.this.trackIndex) {
                    int position = Podcast26216_Episode.this.audioService.getPosition();
                    // Zero or negative positions reset the bar to the start, so a fresh track
                    // shows 0:00 instead of an older value.
                    if (position > 0) {
                        Podcast26216_Episode.this.seekBar.setProgress(position);
                        Podcast26216_Episode.this.setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        Podcast26216_Episode.this.seekBar.setProgress(0);
                        Podcast26216_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast26216_Episode.this.audioService.isPlaying()) {
                    Podcast26216_Episode.this.seekBar.postDelayed(Podcast26216_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    static {
        navigationHelper = new AndromoActivity.ActivityParentChecker();
    }

    /**
     * Lazy lookup; callers then use the seekBar field directly, so they check this result for null
     * first.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache service's status for uri unless that is NONE or the service is unbound, in
     * which case fallback is returned. With fallback PLAYING, a cached status of DOWNLOADED is
     * shown as DOWNLOADED, while NONE shows PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheStatus.NONE) return fallback;
        return status;
    }

    /**
     * A color of -1 asks for the primary text colour of the toolbar theme; if the theme attribute
     * is absent (id 0) the current tintColor is kept. The result is applied as an SRC_IN filter to
     * the play and pause icons, which recolours them while keeping their shape, and as text colour
     * to five labels, each skipped when missing.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.tintColor = color;
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView)this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView)this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView)this.findViewById(R.id.date_text);
        if (textView == null) return;
        textView.setTextColor(this.tintColor);
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds in onStop.
     * When not yet bound, binding is requested and setupSeekBar runs later from
     * onServiceConnected; when bound, the seek bar is refreshed at once.
     */
    private void startPlaybackService(Intent intent) {
        this.startService(intent);
        if (!this.audioServiceBound) {
            this.serviceBindPending = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.setupSeekBar();
    }

    /**
     * Skips ids already present, so an entry added earlier to the same menu, including by the
     * superclass, is not duplicated.
     */
    private static void addMenuItemIfAbsent(ContextMenu contextMenu, int itemId, int titleRes) {
        if (contextMenu.findItem(itemId) != null) return;
        contextMenu.add(0, itemId, 0, titleRes);
    }

    /**
     * STOPPED and READY clear the line; every other status shows its getDisplayText. The view is
     * looked up lazily and the call does nothing without it.
     */
    private void showCacheStatus(CacheItem.CacheStatus cacheStatus) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText == null) return;
        if (cacheStatus == CacheItem.CacheStatus.STOPPED) {
            this.statusText.setText("");
            return;
        }
        if (cacheStatus == CacheItem.CacheStatus.READY) {
            this.statusText.setText("");
            return;
        }
        this.statusText.setText(cacheStatus.getDisplayText(this));
    }

    /**
     * Applies a state from an AudioService broadcast: Playing shows pause, refreshes the seek bar
     * and stops blinking; Paused blinks the time; Stopped rewinds the bar to 0:00. Playing and
     * Stopped prefer the cache's own status over the given fallback through resolveCacheState.
     * syncWithService applies the same mapping to the state it reads from the service.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        this.showPlayingControls(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            this.setupSeekBar();
            this.stopBlinking();
            this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            return;
        }
        if (state == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            this.showCacheStatus(CacheItem.CacheStatus.PAUSED);
            return;
        }
        if (state == AudioService.PlaybackState.Stopped) {
            this.resetProgress();
            this.stopBlinking();
            this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            return;
        }
        // Preparing shows the buffering text only for a remote episode with no cache entry;
        // non-remote or cached items keep the previous status line.
        if (state != AudioService.PlaybackState.Preparing) return;
        this.stopBlinking();
        if (this.playlist == null) return;
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) return;
        if (!item.isRemote()) return;
        if (this.audioCacheService != null && this.audioCacheService.hasEntry(item.uri)) return;
        this.setStatusMessage(this.getString(R.string.buffering));
    }

    /**
     * Starts the shown episode. A bound AudioService is first given this playlist and marked
     * active. Local files and assets go straight to a PLAY intent. Remote items need the cache
     * service: a cached entry or STREAM mode sends PLAY from the seek bar position, while any
     * other mode requests a download instead when canDownload allows it, the uri is not empty and
     * external storage is available. Live streams and other non-remote items are not started here.
     */
    private void playTrack(PlayMode mode) {
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) return;
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistActive(true);
        }
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) return;
        if (!item.isLocalFile() && !item.isAsset()) {
            if (item.type.isLiveStream() || !item.isRemote()) return;
            if (this.audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (this.audioCacheService.hasEntry(item.uri)) {
                // The PLAY intent carries the track index, player type 2 and the seek bar's
                // progress as SEEK_TO, so playback starts where the bar stands; the same position
                // goes to the cache service's setPriority.
                Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                int position = this.getSeekPosition();
                intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", position);
                this.audioCacheService.setPriority(item.uri, position);
                // The status reads STREAMING only when the service is already streaming this very
                // file; otherwise PLAYING.
                this.showCacheStatus(this.audioService != null && this.matchesCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()
                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                this.startPlaybackService(intent);
                return;
            }
            if (mode == PlayMode.STREAM) {
                Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                int position = this.getSeekPosition();
                intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", position);
                this.audioCacheService.setPriority(item.uri, position);
                // Here the default is STREAMING, switched to PLAYING only when the service is
                // already playing this file from a local copy.
                this.showCacheStatus(this.audioService != null && this.matchesCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()
                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                this.startPlaybackService(intent);
                return;
            }
            // A failed download request and missing external storage each show their own toast; a
            // download that canDownload refuses, or an empty uri, does nothing.
            if (this.canDownload(item.uri)) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        this.audioCacheService.setPriority(item.uri, this.getSeekPosition());
                        if (!this.audioCacheService.download(uri, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Local and asset items need no cache entry, so the cache service is optional here and
        // only receives the position when bound.
        Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
        intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", this.trackIndex);
        intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
        int position = this.getSeekPosition();
        intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", position);
        if (this.audioCacheService != null) {
            this.audioCacheService.setPriority(item.uri, position);
        }
        this.showCacheStatus(CacheItem.CacheStatus.PLAYING);
        this.startPlaybackService(intent);
    }

    /**
     * Shows exactly one of play and pause; the buttons container gets the listener of the visible
     * button, so a tap anywhere on it pauses while playing and plays otherwise. Views are found
     * lazily and each missing one is skipped.
     */
    private void showPlayingControls(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * False while unbound, or when the uri is queued, downloading, downloaded or playing; every
     * other status, NONE included, permits a download.
     */
    private boolean canDownload(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(uri);
        if (cacheStatus == CacheItem.CacheStatus.QUEUED) return false;
        if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) return false;
        if (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) return false;
        if (cacheStatus == CacheItem.CacheStatus.PLAYING) return false;
        return true;
    }

    /**
     * Displays the item at index. An index with no item leaves the screen and trackIndex
     * unchanged. Otherwise it fills title, position, date and description, refreshes cache status,
     * stored seek position, duration and menus, syncs with the service and logs a "Show Track"
     * event.
     */
    private void showTrack(int index) {
        if (this.playlist == null) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                // The date is shown relative to now at minute resolution. A pubDate
                // that does not parse is shown as written.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }
        TextView titleView = (TextView)this.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView trackView = (TextView)this.findViewById(R.id.track_text);
        if (this.trackIndex != -1 && this.playlist != null) {
            // The position text gets the 1-based index and the playlist size: index 2 in a
            // playlist of 10 passes 3 and 10 to x_of_y.
            String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }
        TextView dateView = (TextView)this.findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }
        TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description string; an empty one is shown as empty.
            descriptionView.setText(description == null ? this.getString(R.string.no_description) : description);
        }
        TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView artistView = (TextView)this.findViewById(R.id.artist_text);
        // The artist text is always empty, so this section stays hidden.
        if ("".length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText("");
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
        this.updateCacheStatus(item.uri);
        // The download progress bar stays only while this item is downloading, so switching
        // episodes hides a bar left by the previous one.
        if (this.getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            this.hideDownloadProgress();
        }
        this.restoreSeekProgress(item.uri);
        // item.duration is formatted with formatSeconds and multiplied by 1000 for the bar's
        // maximum, so a duration of 90 gives a max of 90000; a duration of 0 leaves the total and
        // maximum as they were.
        if (item.duration > 0) {
            this.setTotalTime(FormatUtils.formatSeconds(item.duration));
            if (this.getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }
        this.updateGotoItem();
        this.updateDownloadMenuItems();
        // Runs after the cache-based updates above, so the service's playback state can overwrite
        // the controls and status line they set.
        this.syncWithService();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getThemeName(this, this.podcastId) + ")", "Show Track", title);
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        if (this.audioService == null) return false;
        if (this.playlist == null) return false;
        if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return false;
        return true;
    }

    private boolean isDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        if (this.audioCacheService.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING) return false;
        return true;
    }

    /**
     * Compares with the playlist's own current index, not the service's; updateGotoItem combines
     * this with isPlaylistActive.
     */
    private boolean isCurrentTrack() {
        if (this.playlist == null) return false;
        if (this.playlist.getCurrentIndex() != this.trackIndex) return false;
        return true;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) return false;
        CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(uri);
        if (cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING) return false;
        return true;
    }

    /**
     * True whenever the service holds this playlist at the shown index, paused or stopped
     * included; callers add isPlaying or isPaused when they need a particular state.
     */
    private boolean isCurrentTrackPlaying() {
        if (this.audioService == null) return false;
        if (this.playlist == null) return false;
        if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return false;
        if (this.audioService.currentTrackIndex != this.trackIndex) return false;
        return true;
    }

    /**
     * A null or empty uri never matches, so broadcasts cannot match while no episode is shown and
     * getCurrentFileUri returns "".
     */
    private boolean matchesCurrentFile(String uri) {
        if (uri == null) return false;
        if (uri.length() <= 0) return false;
        if (!uri.equals(this.getCurrentFileUri())) {
            return false;
        }
        return true;
    }

    private CacheItem.CacheStatus getCacheState(String uri) {
        if (this.audioCacheService == null) return CacheItem.CacheStatus.NONE;
        return this.audioCacheService.getStatus(uri);
    }

    /**
     * Pauses only when the service is on the shown track, marking the cache entry PAUSED before
     * the PAUSE intent goes out; while unbound nothing happens.
     */
    private void pausePlayback() {
        if (this.audioService == null) return;
        if (this.playlist == null) return;
        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
        if (!current) return;
        if (this.audioCacheService != null) {
            this.audioCacheService.setStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
        }
        this.startService(new Intent("teldedor.radiovietnam.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
    }

    /**
     * This value becomes SEEK_TO and the setPriority position in playTrack; 0 when the bar is
     * missing.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() == null) return 0;
        return this.seekBar.getProgress();
    }

    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText == null) return;
        this.statusText.setText(message);
    }

    /**
     * "" when there is no playlist or no item at trackIndex, otherwise the item's uri; nearly
     * every broadcast filter and cache call keys on this value.
     */
    private String getCurrentFileUri() {
        if (this.playlist == null) return "";
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) {
            return "";
        }
        return item.uri;
    }

    /**
     * Does nothing while the cache service is unbound, leaving the status line as it was.
     */
    private void updateCacheStatus(String uri) {
        if (this.audioCacheService == null) return;
        this.showCacheStatus(this.audioCacheService.getStatus(uri));
    }

    private void hideDownloadProgress() {
        if (this.downloadProgressBar == null) {
            this.downloadProgressBar = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgressBar == null) return;
        this.downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Copies the position the cache service returns for uri into the bar and label; 0 or negative
     * values, a missing bar or an unbound service leave both untouched.
     */
    private void restoreSeekProgress(String uri) {
        if (this.audioCacheService == null) return;
        int progress = this.audioCacheService.getProgress(uri);
        if (progress <= 0) return;
        if (this.getSeekBar() == null) return;
        this.seekBar.setProgress(progress);
        this.setCurrentTime(FormatUtils.formatTime(progress));
    }

    /**
     * The item is shown when the service holds this playlist and the playlist's current track is
     * not the one on screen; the menu is invalidated only when visibility actually changes, so
     * repeated showTrack calls do not rebuild it.
     */
    private void updateGotoItem() {
        if (this.gotoCurrentTrackItem == null) {
            return;
        }
        boolean visible = this.gotoCurrentTrackItem.isVisible();
        boolean show = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
        if (visible == show) return;
        this.gotoCurrentTrackItem.setVisible(show);
        this.supportInvalidateOptionsMenu();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView == null) return;
        this.totalTimeView.setText(text);
    }

    /**
     * With no cache service or playlist all three items are hidden. For a remote item with no
     * cache entry, download shows when canDownload allows and cancel shows while downloading;
     * delete shows for a remote item that has an entry. The menu is invalidated once, only if
     * something changed, after which onPrepareOptionsMenu sets the items again under its own
     * rules.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            String uri = this.getCurrentFileUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean notCached = audioItem != null && audioItem.isRemote() && !this.audioCacheService.hasEntry(uri);
            if (this.downloadItem != null) {
                boolean show = notCached && this.canDownload(uri);
                if (this.downloadItem.isVisible() != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean show = notCached && this.isDownloading(uri);
                if (this.cancelDownloadItem.isVisible() != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                boolean show = audioItem != null && audioItem.isRemote() && this.audioCacheService.hasEntry(this.getCurrentFileUri());
                if (this.deleteItem.isVisible() != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        if (changed) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView == null) return;
        this.currentTimeView.setText(text);
    }

    /**
     * Reads the service's current state instead of a broadcast one and applies the same mapping as
     * onPlaybackStateChanged; does nothing while unbound.
     */
    private void syncWithService() {
        if (this.audioService == null) return;
        this.showPlayingControls(this.audioService.isPlaying());
        AudioService.PlaybackState playbackState = this.audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            this.setupSeekBar();
            this.stopBlinking();
            this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            return;
        }
        if (playbackState == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            this.showCacheStatus(CacheItem.CacheStatus.PAUSED);
            return;
        }
        if (playbackState == AudioService.PlaybackState.Stopped) {
            this.resetProgress();
            this.stopBlinking();
            this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            return;
        }
        if (playbackState != AudioService.PlaybackState.Preparing) return;
        this.stopBlinking();
        if (this.playlist == null) return;
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) return;
        if (!item.isRemote()) return;
        if (this.audioCacheService != null && this.audioCacheService.hasEntry(item.uri)) return;
        this.setStatusMessage(this.getString(R.string.buffering));
    }

    /**
     * Puts bar and label back at the start; used on Stopped and when a state broadcast concerns
     * another track.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Ties the seek bar to the service, always looking the bar up again instead of using
     * getSeekBar. When the service is prepared and on the shown track, max, position and total
     * time come from it and the updater starts if playing; otherwise the bar shows the cache's
     * stored position or 0. The change listener is replaced on every call.
     */
    private void setupSeekBar() {
        String timeText;
        int position;
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        if (this.audioService == null) {
            return;
        }
        boolean samePlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        boolean current = samePlaylist && this.audioService.currentTrackIndex == this.trackIndex;
        if (this.audioService.isPrepared() && current) {
            this.seekBar.setMax(this.audioService.getDuration());
            position = this.audioService.getPosition();
            if (position > 0) {
                this.seekBar.setProgress(position);
                timeText = FormatUtils.formatTime(position);
            } else {
                this.seekBar.setProgress(0);
                timeText = "0:00";
            }
            this.setCurrentTime(timeText);
            int duration = this.audioService.getDuration();
            this.setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
            // Starts the once-per-second updater, which stops reposting itself once the service is
            // no longer playing.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            AudioItem item = null;
            if (this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            }
            if (this.audioCacheService != null && item != null) {
                position = this.audioCacheService.getProgress(item.uri);
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    timeText = FormatUtils.formatTime(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                this.setCurrentTime(timeText);
            } else {
                this.seekBar.setProgress(0);
            }
        }
        // Only user drags act, and only while AudioService is bound. The service seeks only when
        // it is on the shown track; otherwise the new progress stays on the bar and becomes the
        // SEEK_TO of the next play through getSeekPosition. The label and the cache service's
        // position follow in both cases.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && Podcast26216_Episode.this.audioService != null) {
                    if (Podcast26216_Episode.this.playlist != null && Podcast26216_Episode.this.playlist.isSamePlaylist(Podcast26216_Episode.this.audioService.getPlaylist()) && Podcast26216_Episode.this.audioService.currentTrackIndex == Podcast26216_Episode.this.trackIndex) {
                        Podcast26216_Episode.this.audioService.seekTo(progress);
                    }
                    Podcast26216_Episode.this.setCurrentTime(FormatUtils.formatTime(progress));
                    if (Podcast26216_Episode.this.audioCacheService != null) {
                        Podcast26216_Episode.this.audioCacheService.setPriority(Podcast26216_Episode.this.getCurrentFileUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The pause button appears only when the service is playing the shown track.
        this.showPlayingControls(this.audioService.isPlaying() && current);
    }

    private void startBlinking() {
        if (this.blinker == null) return;
        this.blinker.start();
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the timer and
     * forces the time visible, since the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinker == null) return;
        if (this.currentTimeView == null) return;
        this.blinker.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast26216_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityParentChecker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids added in onCreateContextMenu. Ids 11, 14 and 15 leave the switch and log the
     * "Play" analytics event; all others return directly. Delete and download call the cache
     * service when bound and otherwise send the matching action to AudioCacheService with the uri
     * in FROM_URI.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            case 19: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(this.getCurrentFileUri());
                } else {
                    intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(intent);
                }
                return true;
            }
            // Rewind seeks the service to 0 whenever it holds this playlist, whatever track it is
            // on, and sends position 0 for the playlist's current item to the cache service; the
            // bar and label reset only when that track is the one shown.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setPriority(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            }
            // Stop is sent only while the service holds this playlist; otherwise the entry is
            // consumed silently.
            case 17: {
                if (this.isPlaylistActive()) {
                    intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                    return true;
                }
                return true;
            }
            case 16: {
                if (!this.isCurrentTrackPlaying()) return true;
                this.pausePlayback();
                return true;
            }
            // Play uses the preferred playerMode, while the Stream entry forces STREAM, which
            // skips the download branch of playTrack.
            case 15: {
                this.playTrack(this.playerMode);
                break;
            }
            case 14: {
                this.playTrack(PlayMode.STREAM);
                break;
            }
            case 13: {
                if (this.audioCacheService == null) return true;
                this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                return true;
            }
            // Download entry queues the file without autoplay.
            case 12: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFileUri(), false);
                    return true;
                }
                intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", this.getCurrentFileUri());
                intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Download-and-play builds a PendingIntent with Podcast26216.createPendingIntent for
            // this playlist, index and title, using a new IdGenerator request id for each request,
            // and hands it to the download as its autoplay intent.
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if (audioItem == null) {
                    return true;
                }
                int requestId = IdGenerator.nextId();
                PendingIntent pendingIntent = Podcast26216.createPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, requestId);
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFileUri(), false, true, pendingIntent);
                    break;
                }
                intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", this.getCurrentFileUri());
                intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", pendingIntent);
                this.startService(intent);
                break;
            }
        }
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast26216");
        return true;
    }

    /**
     * Inflates the episode controls into the music_controls stub, wires click listeners and
     * registers the play, pause and buttons views for the context menu so a long press opens it,
     * then resolves podcastId and restores trackIndex.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast26216_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep their own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getThemeId(this, "teldedor.radiovietnam.Podcast26216");
        }
        // The restored index lets onStart reopen the same episode after recreation.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast26216_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 applies the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        this.applyTintColor(-1);
    }

    /**
     * Builds the long-press menu; beyond the header it needs both the cache service and a
     * playlist. A remote episode without a cache entry offers the download entries when allowed,
     * cancel while queued or downloading, stream when the cache is idle for it, and pause or stop
     * for the live track. Any other episode offers play unless it is playing, plus pause and stop
     * when the service is bound. Rewind and delete are then added for either kind.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService == null) return;
        if (this.playlist == null) {
            return;
        }
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item != null && item.isRemote() && !this.audioCacheService.hasEntry(this.getCurrentFileUri())) {
            if (downloadEnabled && this.canDownload(this.getCurrentFileUri())) {
                // Ids 11 and 12 are the download-and-play and download entries handled in
                // onContextItemSelected.
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
            }
            if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
            }
            String uri = this.getCurrentFileUri();
            boolean canStream = false;
            if (this.audioCacheService != null) {
                CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(uri);
                // Stream is offered only when the cache status is none of streaming, downloading,
                // downloaded, playing or paused.
                if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED) {
                    canStream = true;
                }
            }
            if (canStream) {
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
            }
            if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        } else if (this.audioService == null) {
            // With AudioService unbound, isCurrentTrackPlaying is false, so Play is the only
            // playback entry.
            if (!(this.isCurrentTrackPlaying() && this.audioService.isPlaying())) {
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
            }
        } else {
            if (!(this.isCurrentTrackPlaying() && this.audioService.isPlaying())) {
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
            }
            if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind depends only on the bar's progress, so a restored cached position also offers it.
        if (this.seekBar != null && this.seekBar.getProgress() > 0) {
            Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the uri has a cache entry.
        if (!this.audioCacheService.hasEntry(this.getCurrentFileUri())) return;
        Podcast26216_Episode.addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the four items that updateGotoItem, updateDownloadMenuItems and
        // onPrepareOptionsMenu change later; share is removed unless shareEnabled is set.
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // Share sits on the toolbar.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reuses this instance for a new request: the manager's playlist replaces the current one
        // when present, and an absent or -1 TRACK_INDEX keeps the shown episode.
        if (intent == null) return;
        this.setIntent(intent);
        Playlist playlist = Podcast26216_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            this.playlist = playlist;
        }
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index == -1) return;
        this.showTrack(index);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            default: {
                return super.onOptionsItemSelected(item);
            }
            // Options actions for download, delete, rewind, cancel and stop behave like the
            // matching context entries.
            case R.id.download: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFileUri(), false);
                } else {
                    intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", this.getCurrentFileUri());
                    intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }
            case R.id.delete: {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(this.getCurrentFileUri());
                } else {
                    intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(intent);
                }
                return true;
            }
            // Jumps to the playlist's current track; it toasts no_current_track when the index is
            // -1 and error_no_playlist when there is no playlist.
            case R.id.goto_current_track: {
                int messageRes;
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }
                    messageRes = R.string.no_current_track;
                } else {
                    messageRes = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setPriority(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.cancel_download: {
                if (this.audioCacheService == null) return true;
                this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                return true;
            }
            case R.id.stop: {
                if (!this.isPlaylistActive()) return true;
                intent = new Intent("teldedor.radiovietnam.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                this.startService(intent);
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            }
            // Builds "title (author, album, date)" from whichever parts exist, then a space and
            // the item uri, and sends it as plain text through ACTION_SEND inside the listening_to
            // string. A title "Ep 5" with artist "Ann" and no album or date becomes "Ep 5 (Ann)".
            // A date that fails to parse is left out; without a playlist the activity title is
            // shared instead.
            case R.id.share: {
                String itemText = "";
                String shareText = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasAuthor) {
                                details = details + author;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        itemText = title + " " + audioItem.uri;
                    }
                    // With a playlist but no item at trackIndex, itemText stays empty and replaces
                    // the activity title.
                    shareText = itemText;
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
                this.startActivity(intent);
                return true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible when the service holds this playlist and the playlist's current index is
        // set and differs from the shown one.
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download, cancel and delete follow the same rules as updateDownloadMenuItems, except
        // that cancel also shows while queued; all three stay hidden unless downloadEnabled is set
        // and the cache service and playlist are present.
        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String uri = this.getCurrentFileUri();
            boolean remote = false;
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                remote = audioItem.isRemote();
            }
            boolean notCached = remote && !this.audioCacheService.hasEntry(uri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(notCached && this.canDownload(uri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(notCached && this.isQueuedOrDownloading(uri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(remote && this.audioCacheService.hasEntry(this.getCurrentFileUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under "Track" for onCreate to read back after recreation.
        bundle.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        // The playlist and track are shown before binding so trackIndex is set when the connection
        // callbacks read it. The saved index wins over the intent's TRACK_INDEX, and nothing is
        // shown without a playlist.
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast26216_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int index;
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                this.showTrack(index);
            } else {
                Intent intent = this.getIntent();
                if (intent != null && (index = intent.getIntExtra("TRACK_INDEX", -1)) != -1) {
                    this.showTrack(index);
                }
            }
        }
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // AudioService is only bound here, with BIND_AUTO_CREATE creating it if needed;
        // startPlaybackService starts it when the user plays.
        if (!this.audioServiceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("teldedor.radiovietnam.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT asks the system to treat it as important to this client. When it is
        // already bound only its file setup is repeated.
        if (!this.cacheServiceBound && !this.cacheServiceBindPending) {
            this.cacheServiceBindPending = true;
            Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (this.cacheServiceBound) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.setCurrentFile("audio_cache.dat");
                    this.audioCacheService.mergeAndDelete("Podcast26216_cache.dat");
                }
            }
        }
        // Each receiver is created only when null; onStop unregisters and nulls them, so each
        // start registers exactly one of each on the local broadcast manager.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
            }
        }
        this.setupSeekBar();
    }

    @Override
    public void onStop() {
        // The cache service is asked to save before its reference is dropped. Each bound service
        // is then unbound with both bound and pending flags reset so the next onStart binds
        // afresh, the three receivers are unregistered, and the status and seek bar views are
        // forgotten.
        super.onStop();
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.serviceBindPending = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindPending = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        LinearLayout linearLayout;
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            if ((linearLayout = (LinearLayout)this.findViewById(R.id.episode_header)) != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTintColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Applies AudioService broadcasts to the shown episode.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
                int playerType = intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("teldedor.radiovietnam.extra.CURRENT_ITEM");
                // A state is applied only for player type 2 when the broadcast's item is the
                // playlist's current item and that item is the one shown; any other state change
                // resets the bar, shows play and stops blinking. The state extra must be a
                // PlaybackState constant name, as valueOf requires.
                if (playerType == 2 && Podcast26216_Episode.this.playlist != null && currentItem != null
                        && Podcast26216_Episode.this.playlist.getCurrentIndex() == Podcast26216_Episode.this.trackIndex
                        && currentItem.isSameAs(Podcast26216_Episode.this.playlist.getCurrentItem())) {
                    Podcast26216_Episode.this.onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast26216_Episode.this.updateGotoItem();
                        return;
                    }
                } else {
                    Podcast26216_Episode.this.resetProgress();
                    Podcast26216_Episode.this.showPlayingControls(false);
                    Podcast26216_Episode.this.stopBlinking();
                }
                return;
            }
            // Position updates for the shown file move the bar and label and pass the position to
            // the cache service.
            if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
                if (Podcast26216_Episode.this.matchesCurrentFile(uri)) {
                    int position = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
                    if (Podcast26216_Episode.this.getSeekBar() != null) {
                        Podcast26216_Episode.this.seekBar.setProgress(position);
                        Podcast26216_Episode.this.setCurrentTime(FormatUtils.formatTime(position));
                    }
                    if (Podcast26216_Episode.this.audioCacheService != null) {
                        Podcast26216_Episode.this.audioCacheService.setPriority(uri, position);
                    }
                }
                return;
            }
            if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Follows the service to a new track only when it differs from the shown one, so the
            // same index does not trigger a full showTrack refresh.
            if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("teldedor.radiovietnam.extra.TRACK_INDEX", -1);
                if (index != Podcast26216_Episode.this.trackIndex) {
                    Podcast26216_Episode.this.showTrack(index);
                }
                return;
            }
            // Errors are shown only while the service is bound, and are not filtered by file.
            if ("teldedor.radiovietnam.broadcast.ERROR".equals(action) && Podcast26216_Episode.this.audioService != null) {
                Podcast26216_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Pause click delegates to pausePlayback, which ignores taps unless the service is on the
     * shown track.
     */
    final class PauseClickListener
    implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast26216_Episode.this.pausePlayback();
        }
    }

    /**
     * Play click uses the preferred playerMode and logs the same "Play" event as the context
     * entries.
     */
    final class PlayClickListener
    implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast26216_Episode.this.playTrack(Podcast26216_Episode.this.playerMode);
            Podcast26216_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast26216");
        }
    }

    /**
     * Handles cache service broadcasts, each checked against the shown episode's uri before it
     * touches the screen.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast26216_cache.dat"))) {
                    Podcast26216_Episode.this.updateDownloadMenuItems();
                }
                return;
            }
            if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) {
                    Podcast26216_Episode.this.updateDownloadMenuItems();
                }
                return;
            }
            // A finished or already-cached download hides the progress bar, shows DOWNLOADED and
            // stores that status; with AudioService bound its position is stored too through
            // setPriorityAndStatus, while -1 marks the unbound case that stores the status alone.
            if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) {
                    Podcast26216_Episode.this.hideDownloadProgress();
                    Podcast26216_Episode.this.updateDownloadMenuItems();
                    Podcast26216_Episode.this.showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if (Podcast26216_Episode.this.audioCacheService != null && Podcast26216_Episode.this.playlist != null) {
                        int position = Podcast26216_Episode.this.audioService != null ? Podcast26216_Episode.this.audioService.getPosition() : -1;
                        if (position != -1) {
                            Podcast26216_Episode.this.audioCacheService.setPriorityAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            Podcast26216_Episode.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) return;
                // The deleted message stays for 4500 ms; the posted runnable then shows PLAYING or
                // PAUSED from the audio service, or else the cache's status, and refreshes the
                // menu. The toast appears at once.
                Podcast26216_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                if (Podcast26216_Episode.this.handler != null) {
                    Podcast26216_Episode.this.handler.postDelayed(new Runnable(){

                        @Override
                        public final void run() {
                            if (Podcast26216_Episode.this.audioService != null) {
                                if (Podcast26216_Episode.this.audioService.isPlaying()) {
                                    Podcast26216_Episode.this.showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                } else if (Podcast26216_Episode.this.audioService.isPaused()) {
                                    Podcast26216_Episode.this.showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                } else if (Podcast26216_Episode.this.audioCacheService != null) {
                                    Podcast26216_Episode.this.showCacheStatus(Podcast26216_Episode.this.audioCacheService.getStatus(Podcast26216_Episode.this.getCurrentFileUri()));
                                }
                            } else if (Podcast26216_Episode.this.audioCacheService != null) {
                                Podcast26216_Episode.this.showCacheStatus(Podcast26216_Episode.this.audioCacheService.getStatus(Podcast26216_Episode.this.getCurrentFileUri()));
                            }
                            Podcast26216_Episode.this.updateDownloadMenuItems();
                        }
                    }, 4500L);
                }
                Toast.makeText(Podcast26216_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                return;
            }
            // A cancelled download shows CANCELLED and refreshes the menu items.
            if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) return;
                Podcast26216_Episode.this.showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                Podcast26216_Episode.this.updateDownloadMenuItems();
                return;
            }
            // An error with text shows it through error_message; an empty or missing message shows
            // the generic ERROR status.
            if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) return;
                String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Podcast26216_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    Podcast26216_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
                Podcast26216_Episode.this.updateDownloadMenuItems();
                return;
            }
            // STATUS_CHANGE carries the uri in FILE rather than FROM_URI and a status name that
            // valueOf turns into a CacheStatus; a missing status is ignored.
            if (!"teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) return;
            String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");
            if (uri == null || uri.length() <= 0) return;
            if (!uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) return;
            String status = intent.getStringExtra("teldedor.radiovietnam.extra.STATUS");
            if (status == null) return;
            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
            Podcast26216_Episode.this.showCacheStatus(cacheStatus);
            Podcast26216_Episode.this.updateDownloadMenuItems();
        }
    }

    /**
     * Handles FileDownloader broadcasts for the shown uri, driving the status line and download
     * progress bar.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (uri == null) return;
                if (uri.length() <= 0) return;
                if (!uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) {
                    return;
                }
                long progressBytes = intent.getLongExtra("teldedor.radiovietnam.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("teldedor.radiovietnam.extra.TOTAL_BYTES", 0L);
                // With a known total the status shows "x of y" and the bar gets both values
                // converted by bytesToProgress, hiding once progress reaches max; a total of 0 or
                // less shows only the downloaded byte count and leaves the bar as it is.
                if (totalBytes > 0L) {
                    Podcast26216_Episode.this.setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    int progress = FormatUtils.bytesToProgress(progressBytes);
                    int max = FormatUtils.bytesToProgress(totalBytes);
                    if (Podcast26216_Episode.this.downloadProgressBar == null) {
                        Podcast26216_Episode.this.downloadProgressBar = (ProgressBar)Podcast26216_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast26216_Episode.this.downloadProgressBar != null) {
                        Podcast26216_Episode.this.downloadProgressBar.setMax(max);
                        Podcast26216_Episode.this.downloadProgressBar.setProgress(progress);
                        Podcast26216_Episode.this.downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    Podcast26216_Episode.this.setStatusMessage(FormatUtils.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                Podcast26216_Episode.this.updateDownloadMenuItems();
                return;
            }
            // A cancelled transfer shows CANCELLED, hides the progress bar and refreshes the menu.
            if ("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (uri == null) return;
                if (uri.length() <= 0) return;
                if (!uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) return;
                Podcast26216_Episode.this.showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                Podcast26216_Episode.this.hideDownloadProgress();
                Podcast26216_Episode.this.updateDownloadMenuItems();
                return;
            }
            // Errors are reported as in the cache receiver, and the progress bar is hidden as
            // well.
            if (!"teldedor.radiovietnam.FileDownloader.broadcast.ERROR".equals(action)) return;
            String uri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
            if (uri == null) return;
            if (uri.length() <= 0) return;
            if (!uri.equals(Podcast26216_Episode.this.getCurrentFileUri())) return;
            String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                Podcast26216_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else {
                Podcast26216_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
            Podcast26216_Episode.this.hideDownloadProgress();
            Podcast26216_Episode.this.updateDownloadMenuItems();
        }
    }

}
