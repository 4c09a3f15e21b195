/*
 * Takes play requests either as started intents, dispatched by onStartCommand, or as direct calls
 * from bound screens, and turns them into one MediaPlayer at a time. onPlay decides among three
 * paths: wait for a manager to load the named playlist, park the request until setPlaylist
 * supplies one, or hand it to play. play then resumes the opened track or calls startTrack, which
 * rebuilds the player and prepares it asynchronously. From then on the player's listeners drive
 * every change through setState, which broadcasts and redraws the notification. Screens read the
 * volatile fields from other threads, and the managers fill loadedPlaylists from their worker
 * threads.
 */
package teldedor.radiovietnam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a playlist through a MediaPlayer. Screens bind to it (ServiceBinder), hand it their
 * playlist and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it advances the
 * very Playlist instance it was given, keeps that instance's current index and playback state in
 * step, and tells the screens through local broadcasts. A downloaded copy of a remote episode is
 * played in place of the stream. While it plays it shows a foreground notification that leads
 * back to the playlist's episode screen, and it pauses for phone calls and when another app takes
 * the audio focus.
 */
public class AudioService extends Service {

    /** The player's state. The names travel as the STATE extra and are read back with valueOf. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * These actions are matched in onStartCommand and reused by servicePendingIntent for the
     * notification buttons; the getters below hand the same strings to screens.
     */
    private static final String ACTION_PREFIX = "teldedor.radiovietnam.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "teldedor.radiovietnam.extra.";
    /**
     * PLAYER_TYPE and TRACK_INDEX are read from PLAY intents and also sent back out in
     * STATE_CHANGED and TRACK_CHANGED broadcasts.
     */
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";

    /**
     * Every broadcast this service sends is this prefix plus a name (STATE_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR), always through
     * broadcast().
     */
    private static final String BROADCAST_PREFIX = "teldedor.radiovietnam.broadcast.";
    /** The playlist managers' extra naming the playlist a PLAYLIST_LOADED broadcast is about. */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = "teldedor.radiovietnam.PlaylistManager.extra.PLAYLIST_ID";

    /** The channel AudioCacheService also posts on, named by R.string.audio_manager_notification_channel. */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Period of positionTicker; the first tick comes one interval after start, not at once.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /**
     * Playlists the managers have read from their files, by id, so that a play request for a
     * playlist the service does not hold can find it. Filled and emptied on the managers' worker
     * threads.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

    /** Who asked for the current session; screens set 2 (podcast). Sent as PLAYER_TYPE. */
    public int playerType;

    /** Index of the current track in the held playlist, -1 for none; kept equal to its index. */
    public volatile int currentTrackIndex = -1;

    /**
     * The same instance the screens hold: startTrack moves its current index and setState writes
     * its playbackState.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next releasePlayer; getPosition, getDuration and seekTo
     * call into the player only while it is set.
     */
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile boolean playingLocalFile;
    /** Go on through the playlist at the end of a track; a screen that hands over its list sets it. */
    private volatile boolean playlistActive;
    /**
     * Used only to choose the notification's status text.
     */
    private boolean buffering;
    /**
     * Cleared by a pause during Preparing, so onPrepared then lands in Paused instead of starting.
     */
    private boolean playWhenPrepared;
    /**
     * Start position applied in onPrepared; values of 0 or below start from the beginning.
     */
    private int seekWhenPrepared;
    /**
     * Set only on a transient focus loss, so a permanent loss never resumes by itself.
     */
    private boolean resumeOnFocusGain;
    /** A PLAY that came before any playlist: its track and start position. */
    private int pendingTrackIndex = -1;
    /**
     * -1 keeps the position; it is meaningful only while pendingTrackIndex is 0 or more.
     */
    private int pendingSeek = -1;
    /** A PLAY for a playlist a manager is loading: its id, track, player type and title. */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private int awaitedPlayerType;
    private String awaitedTitle;

    /**
     * Replaced on every startTrack and null after releasePlayer; callers that touch it (start,
     * pause) run only in states where it exists.
     */
    private MediaPlayer player;
    /** The track the player was opened on; null without a player. */
    private AudioItem openedItem;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-thread handler; it carries only positionTicker, and onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Tells the screens where the player is, once a second while it plays. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Once the state leaves Playing the ticker does not re-post itself, so it dies out
            // even if nobody removes it.
            if (isPlaying()) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // Live streams cannot seek. A pending seek of 0 or -1 also skips the call.
            if (seekWhenPrepared > 0 && getCurrentItem().type != AudioItem.Type.LIVE_STREAM) {
                mp.seekTo(seekWhenPrepared);
            }
            // Example: PAUSE arrives during Preparing, playWhenPrepared becomes false, and the
            // prepared track shows as Paused at its seek position.
            if (playWhenPrepared) {
                start();
            } else {
                setState(PlaybackState.Paused);
            }
        }
    };

    /** At the end of a track an active playlist moves on by its repeat and shuffle modes. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // An inactive playlist always gives -1 here, so the track simply ends; a negative
            // result from advance means there is no next track.
            int next = playlistActive ? playlist.advance(Playlist.AdvanceSource.AUTOMATIC) : -1;
            if (next >= 0) {
                startTrack(next, 0);
            } else {
                // The next play of this track starts from the beginning.
                broadcastPosition(0);
                // Releasing first clears prepared, so stop() does not broadcast a second position
                // over the 0 just sent.
                releasePlayer();
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The message names the track before fail releases the player.
            fail(getString(R.string.unable_to_play, getNowPlayingText()));
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion.
            return true;
        }
    };

    /** Shows "Buffering…" in the notification while a stream waits for data. */
    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                // START sets the flag and END clears it; other info codes leave it alone.
                buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
                showNotification();
            }
            // False leaves the info unconsumed; nothing else depends on it.
            return false;
        }
    };

    /** Pauses when another app takes the audio focus; after a short loss it plays on. */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only if still paused: if the user already pressed play or stop during
                // the loss, nothing happens.
                if (resumeOnFocusGain && isPaused()) {
                    start();
                }
                resumeOnFocusGain = false;
            } else if (isPlaying()) {
                // LOSS_TRANSIENT and LOSS_TRANSIENT_CAN_DUCK both pause with resume pending; only
                // a full LOSS pauses for good.
                resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                pause();
            }
        }
    };

    /** Pauses when a call rings or is taken. */
    private final PhoneStateListener callListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Both RINGING and OFFHOOK pause; returning to IDLE does not resume.
            if (state != TelephonyManager.CALL_STATE_IDLE && isPlaying()) {
                pause();
            }
        }
    };

    /** Ends the wait for a playlist a manager was asked to load: play it, or give up. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a wait in progress every broadcast is ignored.
            String id = awaitedPlaylistId;
            boolean loaded = intent.getAction().endsWith("broadcast.PLAYLIST_LOADED");
            // A PLAYLIST_LOADED for a different id is skipped and the wait goes on, but NOT_LOADED
            // and ERROR end the wait whatever playlist they name.
            if (id == null || loaded && !id.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                return;
            }
            // Unregisters and clears awaitedPlaylistId before playing, so no later broadcast can
            // restart this path.
            stopAwaiting();
            // The manager is expected to have called onPlaylistLoaded before broadcasting,
            // otherwise this falls to the error branch.
            Playlist loadedPlaylist = loadedPlaylists.get(id);
            if (loaded && loadedPlaylist != null) {
                setPlaylist(loadedPlaylist);
                playerType = awaitedPlayerType;
                // A playlist loaded this way is not a screen's live list, so the track stops at
                // its end instead of advancing.
                playlistActive = false;
                // Seek -1 keeps the position: play either starts the track from 0 or resumes it
                // where it is.
                play(awaitedTrackIndex, -1);
            } else {
                fail(getString(R.string.error_no_playlist));
            }
        }
    };

    /** A manager has read a fresh saved playlist: it is kept by its id. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Playlists without an id are not kept; a second load with the same id replaces the first.
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /** A manager has expanded this playlist into a new one with the same id: the old one is dropped. */
    static void onPlaylistExpanded(Playlist originalPlaylist) {
        if (originalPlaylist != null && originalPlaylist.id != null) {
            loadedPlaylists.remove(originalPlaylist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device without telephony gives null here, and call pausing is then skipped.
        if (telephonyManager != null) {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDestroy() {
        if (telephonyManager != null) {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        stopAwaiting();
        releasePlayer();
        // Focus is given back even if it was never requested; the handler is emptied last so no
        // tick outlives the service.
        audioManager.abandonAudioFocus(focusListener);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Any intent binds, START or PLAY alike. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** PLAY, PAUSE, STOP, PREVIOUS and NEXT; START only binds. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches nothing and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // At either end of the list previous or advance gives a negative index, and moveTo
            // ignores it.
            moveTo(playlist != null ? playlist.previous() : -1);
        } else if (ACTION_NEXT.equals(action)) {
            moveTo(playlist != null ? playlist.advance(Playlist.AdvanceSource.MANUAL) : -1);
        }
        // Not recreated with its intent after the system kills it; bound screens restart it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The playlist instance the player advances, shared with the screens; null for none. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a playlist (null for none) without stopping what plays; the current track index
     * follows the playlist's. A PLAY that came before any playlist now plays in this one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The playlist keeps its own current index, so a screen can hand over a list already
        // positioned on a track.
        currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null && pendingTrackIndex >= 0) {
            // The pending index is cleared before play, so it is used only once even if play
            // fails.
            int index = pendingTrackIndex;
            pendingTrackIndex = -1;
            play(index, pendingSeek);
        }
    }

    /** True: the held playlist is a screen's live list, so the end of a track moves on through it. */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Sets the held playlist's repeat mode, which the end of each track follows. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The held playlist's shuffle mode; SEQUENTIAL without one. */
    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The current track; AudioItem.empty(), never null, when there is none. */
    public AudioItem getCurrentItem() {
        Playlist current = playlist;
        // An index with no item, such as -1, falls back to the empty item.
        AudioItem item = current != null ? current.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        // Compares by reference against AudioItem.empty(), the value getCurrentItem returns when
        // there is no track.
        return getCurrentItem() != AudioItem.empty();
    }

    /**
     * The current track's title. Without a track it is the title of the episode a manager is
     * loading the playlist for, or R.string.no_track.
     */
    public String getNowPlayingText() {
        if (hasCurrentTrack()) {
            String title = getCurrentItem().title;
            return TextUtils.isEmpty(title) ? getString(R.string.track_has_no_title) : title;
        }
        // awaitedTitle counts only while a wait is open; stopAwaiting clears the id, so after the
        // wait the title no longer shows.
        return awaitedPlaylistId != null && !TextUtils.isEmpty(awaitedTitle) ? awaitedTitle : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** A source is prepared (playing or paused), so position and duration are the live ones. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The source is a network stream: a live stream, or a remote file with no stored copy. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The source is on the device: the stored copy of a remote file, a device file or an asset. */
    public boolean isPlayingLocalFile() {
        return playingLocalFile;
    }

    /** The position in ms; -1 without a prepared source. */
    public int getPosition() {
        // -1 tells callers there is no prepared source, as distinct from position 0.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms; 0 when unknown. */
    public int getDuration() {
        // A negative duration from the player, as with a stream of unknown length, is reported as
        // 0.
        return prepared ? Math.max(player.getDuration(), 0) : 0;
    }

    /**
     * Seeks a prepared source and tells the screens the new position. A source still preparing
     * starts there; with none it does nothing.
     */
    public void seekTo(int positionMs) {
        // Broadcasts the requested position rather than reading it back from the player.
        if (prepared) {
            player.seekTo(positionMs);
            broadcastPosition(positionMs);
        } else if (isPreparing()) {
            // In Stopped or with no player nothing is stored, so the seek is lost.
            seekWhenPrepared = positionMs;
        }
    }

    /**
     * PLAY: TRACK_INDEX (else the current track) of the held playlist from SEEK_TO, or of the
     * playlist PLAYLIST_ID names, which PLAYLIST_LOAD_INTENT has its manager load first.
     */
    private void onPlay(Intent intent) {
        // Without TRACK_INDEX the current index is used, which is -1 when nothing is selected;
        // play then ignores it.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAYLIST_ID equal to the held playlist's id skips the load and plays at once.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            awaitPlaylist(intent, id, index);
            return;
        }
        // Only this path updates playerType right away; the awaiting path stores it in
        // awaitedPlayerType until the load succeeds.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            // Kept until setPlaylist; a later PLAY before that overwrites it.
            pendingTrackIndex = index;
            pendingSeek = seekTo;
        } else {
            play(index, seekTo);
        }
    }

    /** The track at index: resumed or sought when it is the current one, otherwise started. */
    private void play(int index, int seekTo) {
        // Also covers index -1, so PLAY with no track and no current track does nothing.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // A new index, or a different item at the same index (for example after a playlist swap or
        // a release that cleared openedItem), reopens the player from seekTo.
        if (index != currentTrackIndex || !playlist.getItem(index).isSameAs(openedItem)) {
            startTrack(index, seekTo);
            return;
        }
        // Negative seekTo keeps the current position.
        if (seekTo >= 0) {
            seekTo(seekTo);
        }
        // A track already playing is left alone apart from the seek.
        if (isPaused()) {
            start();
        } else if (isPreparing()) {
            playWhenPrepared = true;
        }
    }

    /** PREVIOUS and NEXT: a new track plays unless the player is stopped, where only the cursor moves. */
    private void moveTo(int index) {
        if (index < 0) {
            return;
        }
        // Stopped: the index moves and the screens hear TRACK_CHANGED, but no player is built
        // until the next PLAY.
        if (isStopped()) {
            currentTrackIndex = index;
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        } else {
            startTrack(index, 0);
        }
    }

    /**
     * Opens the track and prepares it: an asset from the playlist's folder, the stored copy of a
     * remote file when the cache keeps one, otherwise the uri itself.
     */
    private void startTrack(int index, int seekTo) {
        // The old player is released before anything else, so its listeners cannot fire into the
        // new track and all source flags start false.
        releasePlayer();
        // The shared playlist moves before the broadcasts, so screens reading it in their
        // receivers already see the new track.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        AudioItem item = playlist.getItem(index);
        openedItem = item;
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
        // A track opened here always plays when ready, unless a PAUSE during Preparing clears the
        // flag.
        playWhenPrepared = true;
        seekWhenPrepared = seekTo;
        // Preparing is set before the player exists, so the notification goes to the foreground
        // showing the buffering text.
        setState(PlaybackState.Preparing);
        requestAudioFocus();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnInfoListener(infoListener);
        // The cache may be null, and then remote files always stream.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        try {
            if (item.isAsset()) {
                // Example: folder "news" and uri "a.mp3" open the asset "news/a.mp3"; an empty
                // folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own duplicate of the descriptor, so closing it here does
                // not cut off playback.
                fd.close();
                playingLocalFile = true;
            } else if (item.isRemote() && cache != null && cache.hasItem(item.uri)) {
                player.setDataSource(cache.getPath(item.uri));
                playingLocalFile = true;
            } else {
                player.setDataSource(item.uri);
                // Only this branch can set streaming: a uri that is not a local file streams, and
                // assets and cached copies never do.
                playingLocalFile = item.isLocalFile();
                streaming = !playingLocalFile;
            }
            // Preparation finishes later in preparedListener; errors during it go to
            // errorListener.
            player.prepareAsync();
        } catch (IOException e) {
            // IO failures and runtime failures from bad uris or player state end the same way.
            fail(getString(R.string.unable_to_play, getNowPlayingText()));
        } catch (RuntimeException e) {
            fail(getString(R.string.unable_to_play, getNowPlayingText()));
        }
    }

    private void start() {
        requestAudioFocus();
        // Focus is requested again on every resume, since a pause may have followed a loss.
        player.start();
        setState(PlaybackState.Playing);
        // Removing first keeps a single ticker after repeated starts.
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
    }

    /** PAUSE: a playing track pauses where it is; one still preparing will wait, paused. */
    private void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(positionTicker);
            // The position is read while the player is still prepared, so screens get the pause
            // point.
            broadcastPosition(getPosition());
            setState(PlaybackState.Paused);
        } else if (isPreparing()) {
            // Nothing changes in Stopped or Paused.
            playWhenPrepared = false;
        }
    }

    /** STOP: the screens hear the last position, then Stopped; the notification goes. */
    private void stop() {
        if (prepared) {
            // Without a prepared source there is no position to report, so none is sent.
            broadcastPosition(getPosition());
        }
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        // The service ends once no screen is bound; bound screens keep it alive.
        stopSelf();
    }

    /** Playback cannot go on: Stopped, then ERROR with the message. */
    private void fail(String message) {
        // Same teardown as stop, but the STATE_CHANGED to Stopped goes out before ERROR and no
        // position is sent.
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
        stopSelf();
    }

    private void releasePlayer() {
        // The ticker is cancelled before the player goes, so a pending tick cannot read a released
        // player.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing openedItem makes play reopen even the same index after a release.
        openedItem = null;
        prepared = false;
        streaming = false;
        playingLocalFile = false;
        buffering = false;
    }

    private void requestAudioFocus() {
        // Asks for lasting focus on the music stream; later changes come through focusListener.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Sends the load request of a PLAY for a playlist the service does not hold, and waits for
     * the manager (PLAYLIST_MANAGER_PREFIX) to report it loaded, not loaded or failed.
     */
    private void awaitPlaylist(Intent intent, String id, int index) {
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // A new PLAY replaces any wait in progress.
        stopAwaiting();
        // Without a load intent or a manager prefix there is no way to get the playlist, so the
        // request fails at once.
        if (load == null || prefix == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        awaitedPlaylistId = id;
        awaitedTrackIndex = index;
        awaitedPlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        awaitedTitle = intent.getStringExtra(EXTRA_TITLE);
        // Listens for the manager's three outcomes; CATEGORY_DEFAULT is listed so broadcasts
        // carrying that category still match.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // Screens redraw the now-playing text, which shows awaitedTitle during the wait.
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // The wait is closed before fail, so the receiver is not left registered.
            stopAwaiting();
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void stopAwaiting() {
        // The receiver is registered only while awaitedPlaylistId is set, so this guard keeps it
        // from being unregistered twice.
        if (awaitedPlaylistId != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            awaitedPlaylistId = null;
        }
    }

    /** Sets the state on the service and its playlist, then tells the screens and the notification. */
    private void setState(PlaybackState state) {
        // The state is stored on both objects before the broadcast, so receivers that read the
        // service or the playlist see the new value.
        playbackState = state;
        Playlist current = playlist;
        if (current != null) {
            current.playbackState = state;
        }
        // Carries the state name, the player type and the current item (the empty item when there
        // is none).
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem()));
        showNotification();
    }

    private void broadcastPosition(int positionMs) {
        // The uri travels with the position so receivers can tell which file it belongs to.
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", positionMs)
                .putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().uri));
    }

    private void broadcast(Intent intent) {
        // Every outgoing broadcast gets CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * In the foreground while preparing or playing; paused, the notification stays but can be
     * dismissed; stopped, it goes.
     */
    private void showNotification() {
        int id = R.id.audio_player_notification;
        if (isStopped()) {
            // Stopped removes the notification along with the foreground status.
            stopForeground(true);
        } else if (isPaused()) {
            // Paused leaves the foreground but keeps the notification, posted under the same id
            // and not ongoing.
            stopForeground(false);
            notificationManager.notify(id, buildNotification());
        } else {
            // Preparing and Playing both re-post in the foreground, which also refreshes the text.
            startForeground(id, buildNotification());
        }
    }

    /** The track and its status, pause or play and stop, and a way back to the episode screen. */
    private Notification buildNotification() {
        boolean paused = isPaused();
        // Paused wins, then Preparing or buffering, then streaming. Example: a stream that is
        // Playing with buffering set shows the buffering text, not the streaming one.
        int status = paused ? R.string.status_paused : isPreparing() || buffering ? R.string.buffering
                : streaming ? R.string.status_streaming : R.string.status_playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(status))
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(!paused)
                .setShowWhen(false)
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.control_play : R.string.control_pause),
                        servicePendingIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.control_stop),
                        servicePendingIntent(ACTION_STOP));
        Playlist current = playlist;
        // Without an activity class name the notification has no tap action.
        if (current != null && current.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, current.activityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("fromNotification", true)
                    .putExtra("TRACK_INDEX", currentTrackIndex);
            // With UPDATE_CURRENT and a fixed request code of 0, each new notification overwrites
            // the extras of the previous tap intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        return builder.build();
    }

    private PendingIntent servicePendingIntent(String action) {
        // Each action gets its own request code from its hash, so the PLAY, PAUSE and STOP intents
        // are kept as separate pending intents.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), immutable(0));
    }

    private static int immutable(int flags) {
        // FLAG_IMMUTABLE is added only from Android M, the first version that has it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
