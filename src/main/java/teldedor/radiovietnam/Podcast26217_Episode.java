/*
 * Shows one episode of a playlist and drives its playback and download through two bound services.
 * onStart takes the playlist from Podcast26217_PlaylistManager, shows the track with loadTrack,
 * binds AudioService and AudioCacheService and registers three local broadcast receivers; onStop
 * saves the cache, unbinds both and unregisters the receivers. The connection callbacks either
 * adopt the service's own playlist instance or hand this one over, then redraw through loadTrack
 * and syncPlaybackState. User actions reach the player as startService intents and the cache as
 * direct calls. The services answer with broadcasts that update the status line, seek bar,
 * download bar and menu. Either service may be null at any moment, so every use checks it first.
 */
package teldedor.radiovietnam;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The episode screen of podcast 26217. It shows one track of the playlist its list screen left in
 * Podcast26217_PlaylistManager (title, relative date, description), plays and pauses it through
 * AudioService, seeks with time and position, rewinds, and downloads, cancels or deletes its
 * stored file through AudioCacheService with the download's progress. The options menu shares the
 * episode and opens the settings. Up goes back to the list.
 */
public class Podcast26217_Episode extends AndromoActivity
{
    /**
     * One checker shared by all instances; isParentReachable passes it this screen and the key
     * "material".
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    /**
     * Static and false, as on the list screen: the download entry of the options menu stays
     * hidden; cancel and delete still follow the cache state.
     */
    private static boolean downloadsEnabled;

    /**
     * While false, onCreateOptionsMenu removes the share item; when true the item is pinned to the
     * toolbar with a share icon.
     */
    private boolean shareEnabled = false;

    /**
     * The playlist whose item at trackIndex is shown. On connecting, the service's instance of the
     * same playlist replaces it, so both then share one current index; onNewIntent may swap it for
     * the manager's newer one.
     */
    private Playlist playlist;

    /**
     * -1 until loadTrack shows a track; it is set only when the playlist has an item there.
     */
    private int trackIndex = -1;

    /**
     * The default play mode from the settings, read again on every start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Null whenever the service is not connected; every use checks it, often through
     * isPlayingCurrentTrack.
     */
    private AudioService audioService;
    /**
     * True only from a successful connect until onStop or a disconnect. audioBindRequested stops
     * onStart from binding again while a bind is pending, and onStop clears both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;

    private AudioCacheService audioCacheService;
    /**
     * Unlike the audio connection, cacheBound is set on connect even when the service reference is
     * gone; onStop then unbinds and clears both flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Non-null exactly while registered, from onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * The three menu items stay null until onCreateOptionsMenu runs, and onPrepareOptionsMenu
     * checks each.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The visibility the next blink tick applies; it flips on every tick.
     */
    private boolean timeTextVisible;

    private View.OnClickListener playClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Uses the default play mode read in onStart, which decides between streaming and
            // downloading a remote track.
            playTrack(playMode);

            // Logged on every click, also when playTrack finds no track and returns.
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast26217");
        }
    };

    private View.OnClickListener pauseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    };

    /**
     * Toggles the time label on each tick, so a paused position blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeText is filled in lazily by setCurrentTimeText, so ticks before any time
            // was shown do nothing.
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar every 1000 ms while the service plays the
     * shown track; it stops once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop nulls seekBar, and isPlayingCurrentTrack is false without a service, so the
            // chain ends by itself after onStop or once the service leaves the shown track.
            if ((seekBar != null) && isPlayingCurrentTrack())
            {
                showPosition(audioService.getPosition());

                // Rescheduled only while playing, so each chain ends on its own; updateSeekBar
                // removes pending runs before posting, so chains do not pile up.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * A change the user makes seeks the service when it is on the shown track, and is stored in
     * the cache either way, so play starts there later.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            // The setProgress calls in showPosition also reach here with fromUser false; returning
            // keeps displayed positions from being sent back to the player or stored again.
            if (!fromUser)
                return;

            // Progress is in milliseconds, since loadTrack and updateSeekBar set the max in
            // milliseconds, and that is the value seekTo receives.
            if (isPlayingCurrentTrack())
                audioService.seekTo(progress);

            setCurrentTimeText(FormatUtils.formatTime(progress));

            // Without a shown track the uri passed is the empty string.
            if (audioCacheService != null)
                audioCacheService.setPriority(getCurrentTrackUri(), progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds only a reference; if the service is gone the connection is ignored
            // and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            if (playlist != null)
            {
                // The service's instance of this playlist is adopted, so both share one current
                // index and state. A service with no tracks, or a stopped one, takes this
                // playlist; another playlist that is playing or paused is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: the list reopened on a playlist the service is already playing; the
                // service's instance is kept, so its current index stays in step with this screen.
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                }
                else if ((servicePlaylist == null) || (servicePlaylist.size() == 0) || audioService.isStopped())
                {
                    // Handing over replaces whatever the stopped or empty service held. Player
                    // type 2 is the value this screen also sends in its intents and expects in
                    // STATE_CHANGED broadcasts.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
            }
            else
            {
                // Opened with no playlist, as from the playback notification after the list has
                // gone: the service's list is shown when it was built for this screen.
                Playlist servicePlaylist = audioService.getPlaylist();
                String className = Podcast26217_Episode.this.getClass().getName();

                // The list must be non-empty, made for player type 2, and belong to this class,
                // either by its exact class name or by an activity tag the class name contains.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)
                        && (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityTag)))
                {
                    playlist = servicePlaylist;
                    // The intent's TRACK_INDEX wins when the playlist accepts it; a missing extra
                    // or an index the playlist rejects falls back to the service's current track.
                    int index = getIntent().getIntExtra("TRACK_INDEX", -1);
                    loadTrack(playlist.isValidIndex(index) ? index : playlist.getCurrentIndex());
                }
            }

            // Runs in every case, so the buttons and seek bar match the service even when no
            // playlist was found.
            syncPlaybackState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The binding stays when the service's process dies, and the system may connect again;
            // until then every use sees a null service.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // As with the audio service, the binder holds only a reference to the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // The same two calls, in the same order, run in onStart when already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast26217_cache.dat");

                // The shown track's stored status and position are known only now.
                if (getCurrentTrack() != null)
                    loadTrack(trackIndex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected void setContentView()
    {
        // onCreate fills this layout's music_controls stub with the episode controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names, from a resource array, of screens that may be this one's parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast26217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Inflates the controls and wires the buttons. The track is shown by onStart, which takes the
     * playlist from the manager; a saved "Track" index is kept for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for the registrations in onStart and the unregistrations in onStop, which must use
        // the same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26217_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The layout must be set before inflate, which replaces the stub with the inflated
            // view.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id of its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            controlsStub.inflate();
        }

        // Looked up after the stub is inflated; either button may be absent, and every later use
        // checks for null.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(playClickListener);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(pauseClickListener);

        // Restored before onStart, where a saved index takes precedence over the intent's
        // TRACK_INDEX.
        if (savedInstanceState != null)
            trackIndex = savedInstanceState.getInt("Track", -1);

        // onDelayedAdLoad requests the same banner again into the same layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys change the music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The controls take the toolbar's colours: its background when one is given (-1 is none),
     * and its theme's primary text colour for the icons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarTextColor)
    {
        if (windowColor != -1)
        {
            View controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(windowColor);

            View header = findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(windowColor);
        }

        // -1 means no toolbar text colour was given, so the primary text colour of the toolbar's
        // theme is used instead.
        int tintColor = toolbarTextColor;
        if (tintColor == -1)
            tintColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this,
                    ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme)));

        for (int id : new int[] { R.id.play, R.id.pause })
        {
            ImageView icon = (ImageView) findViewById(id);
            if (icon != null)
                icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        for (int id : new int[] { R.id.time_current, R.id.status_text, R.id.time_total, R.id.track_text, R.id.date_text })
        {
            TextView text = (TextView) findViewById(id);
            if (text != null)
                text.setTextColor(tintColor);
        }
    }

    /**
     * The playlist and track come first, so the binds below see them. Services are bound and
     * receivers registered only when onStop has released them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Only when none is held, so an instance adopted from the service or set by onNewIntent
        // survives a stop and start.
        if (playlist == null)
            playlist = Podcast26217_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
            loadTrack((trackIndex != -1) ? trackIndex : getIntent().getIntExtra("TRACK_INDEX", -1));

        // Read on every start, so a change made in the settings screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioBindRequested)
        {
            // Only bound here, not started: playing starts it.
            audioBindRequested = true;

            Intent intent = new Intent("teldedor.radiovietnam.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is what onServiceConnected and the receivers compare against.
            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            // Started as well as bound, so it keeps running when onStop unbinds.
            cacheBindRequested = true;

            Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);

            startService(intent);
            // BIND_IMPORTANT asks the system to raise the cache service to this screen's process
            // importance while bound.
            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && (audioCacheService != null))
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast26217_cache.dat");
        }

        // Each receiver is registered only when null, so a second onStart without onStop does not
        // register it twice.
        if (audioServiceReceiver == null)
        {
            audioServiceReceiver = new AudioServiceReceiver();
            register(audioServiceReceiver, "teldedor.radiovietnam.broadcast.STATE_CHANGED",
                    "teldedor.radiovietnam.broadcast.POSITION_CHANGED",
                    "teldedor.radiovietnam.broadcast.TRACK_CHANGED",
                    "teldedor.radiovietnam.broadcast.ERROR");
        }

        if (fileDownloaderReceiver == null)
        {
            fileDownloaderReceiver = new FileDownloaderReceiver();
            register(fileDownloaderReceiver, "teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS");
        }

        if (audioCacheServiceReceiver == null)
        {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            register(audioCacheServiceReceiver, "teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE",
                    "teldedor.radiovietnam.AudioCache.broadcast.DELETED",
                    "teldedor.radiovietnam.AudioCache.broadcast.ERROR");
        }
    }

    /**
     * Builds one filter per receiver holding all its actions.
     */
    private void register(BroadcastReceiver receiver, String... actions)
    {
        IntentFilter intentFilter = new IntentFilter();

        for (String action : actions)
            intentFilter.addAction(action);

        // An IntentFilter matches only intents whose categories it all contains; adding DEFAULT
        // lets broadcasts carrying that category match too.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Local broadcasts reach only receivers in this process.
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * The cache is saved while its service is still held; then both services are unbound and the
     * receivers unregistered, and the views are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Runs before the unbinds below clear audioCacheService.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound)
        {
            // Unbinding does not stop a service that was started, so playback begun with
            // startService goes on.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Null entries are skipped; all three are cleared below, so the next onStart registers
        // fresh ones.
        for (BroadcastReceiver receiver : new BroadcastReceiver[] { audioServiceReceiver, fileDownloaderReceiver, audioCacheServiceReceiver })
        {
            if (receiver != null)
                broadcastManager.unregisterReceiver(receiver);
        }

        audioServiceReceiver = null;
        fileDownloaderReceiver = null;
        audioCacheServiceReceiver = null;

        // Stopped so no ticks touch the views while the screen is not visible.
        blinkTimer.stop();

        // A null seekBar also ends the progressUpdater chain; currentTimeText, totalTimeText and
        // downloadProgress keep their cached views.
        statusText = null;
        seekBar = null;
    }

    /**
     * From the list or the playback notification: the manager's playlist replaces the shown one
     * when it has one, and TRACK_INDEX names the track; without it the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Stored so later getIntent calls, such as the fallback in onServiceConnected, read the
        // new TRACK_INDEX.
        setIntent(intent);

        Playlist newPlaylist = Podcast26217_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
            playlist = newPlaylist;

        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        // loadTrack ignores an index the playlist does not hold, leaving trackIndex as it was.
        if (newTrackIndex != -1)
            loadTrack(newTrackIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate, so a recreated screen reopens at the same track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps the download items for onPrepareOptionsMenu; share is removed unless enabled, and the
     * items this screen does not use are removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept so onPrepareOptionsMenu can change their visibility each time the menu is shown;
        // any may be null if the menu lacks it.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.stop);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Download is offered for a remote track with no stored file that is not already queued,
     * downloading or playing; cancel while it is queued or downloading; delete once its file is
     * stored.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        String uri = getCurrentTrackUri();
        AudioItem track = getCurrentTrack();
        // With no cache service or no track this is false, which hides both download and cancel.
        boolean remoteNotStored = (audioCacheService != null) && (track != null) && track.isRemote() && !audioCacheService.hasEntry(uri);
        // NONE while the cache service is missing, so neither QUEUED nor DOWNLOADING holds then.
        CacheItem.CacheStatus status = getCacheStatus(uri);
        boolean queuedOrDownloading = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);

        if (downloadItem != null)
            downloadItem.setVisible(downloadsEnabled && remoteNotStored && !queuedOrDownloading && (status != CacheItem.CacheStatus.PLAYING));
        if (cancelDownloadItem != null)
            cancelDownloadItem.setVisible(remoteNotStored && queuedOrDownloading);
        if (deleteItem != null)
            deleteItem.setVisible((audioCacheService != null) && audioCacheService.hasEntry(uri));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The empty string when no track is shown; each branch still passes it on.
        String uri = getCurrentTrackUri();

        if (id == R.id.download)
        {
            // Each cache call is skipped when the cache service is not bound.
            if (audioCacheService != null)
                audioCacheService.download(uri, false);
        }
        else if (id == R.id.cancel_download)
        {
            if (audioCacheService != null)
                audioCacheService.cancelDownload(uri);
        }
        else if (id == R.id.delete)
        {
            if (audioCacheService != null)
                audioCacheService.deleteCached(uri);
        }
        else if (id == R.id.rewind)
        {
            // The shown track goes back to its start: the player when it is on this track, and
            // the stored position either way.
            if (isPlayingCurrentTrack())
                audioService.seekTo(0);

            if (audioCacheService != null)
                audioCacheService.setPriority(uri, 0);

            // showPosition uses seekBar directly, so the lookup must succeed first.
            if (getSeekBar() != null)
                showPosition(0);
        }
        else if (id == R.id.share)
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The text sent is the listening_to string with the built share text inserted.
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, buildShareText()));

            // Started directly, without a chooser.
            startActivity(share);
        }
        else if (id == R.id.preferences)
        {
            startActivity(new Intent(this, PodcastPreferences.class));
        }
        else
            return super.onOptionsItemSelected(item);

        // Handled items report true even when the service was missing and nothing happened.
        return true;
    }

    /**
     * The title, then "(artist, album, date)" with whichever parts exist, then the uri: "Intro
     * (Ann, 3 Jan 2024) http://…". Without a track only the screen title is shared.
     */
    private String buildShareText()
    {
        AudioItem track = getCurrentTrack();
        if (track == null)
            return getTitle().toString();

        List<String> parts = new ArrayList<String>();
        if (!TextUtils.isEmpty(track.artist))
            parts.add(track.artist);
        if (!TextUtils.isEmpty(track.album))
            parts.add(track.album);

        // Unlike loadTrack, a date that does not parse is left out rather than shown as given.
        Date date = TextUtils.isEmpty(track.date) ? null : DateParser.parse(track.date);
        if (date != null)
            parts.add(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

        String text = track.title;
        if (!parts.isEmpty())
            text += " (" + TextUtils.join(", ", parts) + ")";

        return text + " " + track.uri;
    }

    /**
     * Shows the playlist's track at index: title, "x of y", relative date, description, the
     * stored status and position, and the duration. An index with no item changes nothing.
     */
    private void loadTrack(int index)
    {
        AudioItem track = (playlist != null) ? playlist.getItem(index) : null;
        if (track == null)
            return;

        // Set before the views, so the later calls and the menu see the new track.
        trackIndex = index;

        setText(R.id.title_text, track.title);
        // Example: index 0 of a five-item playlist passes 1 and 5 to x_of_y.
        setText(R.id.track_text, getString(R.string.x_of_y, trackIndex + 1, playlist.size()));
        // A null description shows the no_description text; an empty one hides the view through
        // setText.
        setText(R.id.description_text, (track.description != null) ? track.description : getString(R.string.no_description));

        // An unparseable date is shown as given; an empty or missing one hides the date.
        String dateText = track.date;
        Date date = TextUtils.isEmpty(dateText) ? null : DateParser.parse(dateText);
        if (date != null)
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        setText(R.id.date_text, dateText);

        // No album is shown for an episode.
        for (int id : new int[] { R.id.artist_heading, R.id.artist_line, R.id.artist_text })
        {
            View view = findViewById(id);
            if (view != null)
                view.setVisibility(View.GONE);
        }

        CacheItem.CacheStatus status = getCacheStatus(track.uri);
        // The cached status is shown first; syncPlaybackState below may replace it when the
        // service is on this track.
        setStatusText(status);
        // A running download keeps its progress bar, which FileDownloaderReceiver updates.
        if (status != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // The duration is in seconds; the seek bar counts milliseconds.
        if ((track.duration > 0) && (getSeekBar() != null))
        {
            setTotalTimeText(FormatUtils.formatSeconds(track.duration));
            seekBar.setMax(track.duration * 1000);
        }

        // Download, cancel and delete depend on the new track's status.
        supportInvalidateOptionsMenu();

        syncPlaybackState();
    }

    /**
     * Sets a text view's text and shows it, or hides it for empty text.
     */
    private void setText(int id, String text)
    {
        TextView view = (TextView) findViewById(id);
        if (view != null)
        {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Plays the shown track. Local files and assets play directly; a remote track plays its
     * stored file when there is one, streams in STREAM mode, and otherwise is queued for download
     * instead of played. Live streams are played from the list.
     */
    private void playTrack(PlayMode mode)
    {
        AudioItem track = getCurrentTrack();
        if (track == null)
            return;

        // The playlist is handed over before the play intent, so TRACK_INDEX refers to it.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            // When the service is not connected none of this runs and only the play intent below
            // is sent.
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
        }

        // Local files and assets need no cache, so they play even when the cache service is
        // missing.
        if (track.isLocalFile() || track.isAsset())
        {
            startPlayback(track, CacheItem.CacheStatus.PLAYING);
        }
        else if (!track.type.isLiveStream() && track.isRemote())
        {
            // Without the cache service nothing plays, since whether a stored file exists cannot
            // be checked.
            if (audioCacheService == null)
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            else if (audioCacheService.hasEntry(track.uri))
                startPlayback(track, CacheItem.CacheStatus.PLAYING);
            else if (mode == PlayMode.STREAM)
                startPlayback(track, CacheItem.CacheStatus.STREAMING);
            else
                downloadTrack(track);
        }
    }

    /**
     * Sends PLAY for the shown track from the seek bar's position, which is stored too, shows the
     * expected status, and binds with the same intent when not yet bound.
     */
    private void startPlayback(AudioItem track, CacheItem.CacheStatus expectedStatus)
    {
        // The bar counts milliseconds, so a bar at 60000 starts play one minute in; it shows the
        // stored position unless the user has moved it.
        int position = getSeekPosition();

        Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
        intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", position);

        // Stored before the service starts, so a reopened screen shows the same starting point.
        if (audioCacheService != null)
            audioCacheService.setPriority(track.uri, position);

        // Shown at once; the state and status broadcasts replace it as playback actually starts.
        setStatusText(expectedStatus);

        // Started, not only bound, so playback goes on after onStop unbinds.
        startService(intent);

        if (!audioServiceBound)
        {
            audioBindRequested = true;
            // When this bind connects, onServiceConnected adopts or hands over the playlist as
            // usual.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Queues the download of the shown track; the seek position is stored first, so a later play
     * of the stored file starts there.
     */
    private void downloadTrack(AudioItem track)
    {
        CacheItem.CacheStatus status = getCacheStatus(track.uri);
        // Nothing happens, and nothing is shown, when this file is already queued or downloading.
        if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
            return;

        if (!StorageUtils.isExternalStorageAvailable())
        {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            return;
        }

        // playTrack calls this only after checking audioCacheService, so it is not null here.
        audioCacheService.setPriority(track.uri, getSeekPosition());

        // A false result from download means it did not start, and is shown as a toast.
        if (!audioCacheService.download(track.uri, true))
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    }

    /**
     * Pauses only when the service is on the shown track; the cache records PAUSED at once.
     */
    private void pausePlayback()
    {
        if (!isPlayingCurrentTrack())
            return;

        if (audioCacheService != null)
            audioCacheService.setStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PAUSED);

        startService(new Intent("teldedor.radiovietnam.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }

    private AudioItem getCurrentTrack()
    {
        return (playlist != null) ? playlist.getItem(trackIndex) : null;
    }

    /**
     * "" without a shown track, so broadcasts for a file never match it.
     */
    private String getCurrentTrackUri()
    {
        AudioItem track = getCurrentTrack();
        return (track != null) ? track.uri : "";
    }

    private boolean isCurrentTrackFile(String uri)
    {
        // The empty-uri check keeps "" without a shown track from matching an empty extra, and a
        // missing extra never matches.
        return !TextUtils.isEmpty(uri) && uri.equals(getCurrentTrackUri());
    }

    private boolean isServicePlayingPlaylist()
    {
        // False without a connected service or a playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The service holds this playlist and is on the shown track.
     */
    private boolean isPlayingCurrentTrack()
    {
        // Example: the service on track 2 while track 3 is shown gives false, so the screen shows
        // the stored position instead.
        return isServicePlayingPlaylist() && (audioService.currentTrackIndex == trackIndex);
    }

    private CacheItem.CacheStatus getCacheStatus(String uri)
    {
        // NONE without the cache service, which every caller treats as no stored file and no
        // download.
        return (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Shows the service's state when it is on the shown track, and otherwise the play button and
     * the stored position.
     */
    private void syncPlaybackState()
    {
        // Used after loading a track and after connecting, whenever the service's state may differ
        // from what is shown.
        if (isPlayingCurrentTrack())
        {
            applyPlaybackState(audioService.getPlaybackState());
        }
        else
        {
            // Another track or playlist, or no service: play button, no blinking, and the stored
            // position.
            updatePlaybackButtons(false);
            stopBlinking();
            updateSeekBar();
        }
    }

    /**
     * Buttons, seek bar, blinking and status for a state of the shown track: Playing shows the
     * live position, Paused blinks the time, Stopped goes back to 0, and Preparing a remote track
     * with no stored file reads "Buffering". A stored file's status is shown in place of Playing
     * and Stopped.
     */
    private void applyPlaybackState(AudioService.PlaybackState state)
    {
        // Only Playing shows pause; Paused, Stopped and any other state show play.
        updatePlaybackButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing)
        {
            stopBlinking();
            updateSeekBar();
            // Example: playing a DOWNLOADED file shows its Downloaded text; streaming a track that
            // is not stored shows the PLAYING text.
            setStatusText(resolveCacheStatus(CacheItem.CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            updateSeekBar();
            blinkTimer.start();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            stopBlinking();
            // A stopped track shows 0 on the bar; the position stored in the cache is left as it
            // is.
            if (getSeekBar() != null)
                showPosition(0);
            // For a track with no stored file this resolves to STOPPED, which setStatusText shows
            // as blank.
            setStatusText(resolveCacheStatus(CacheItem.CacheStatus.STOPPED));
        }
        else
        {
            stopBlinking();
            AudioItem track = getCurrentTrack();
            if ((track != null) && track.isRemote() && ((audioCacheService == null) || !audioCacheService.hasEntry(track.uri)))
                setStatusMessage(getString(R.string.buffering));
        }
    }

    /**
     * The stored file's status (queued, downloading, downloaded) when it has one, otherwise the
     * playback status: a playback status the cache still holds from before is not shown.
     */
    private CacheItem.CacheStatus resolveCacheStatus(CacheItem.CacheStatus playbackStatus)
    {
        CacheItem.CacheStatus status = getCacheStatus(getCurrentTrackUri());
        boolean stored = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)
                || (status == CacheItem.CacheStatus.DOWNLOADED);
        return stored ? status : playbackStatus;
    }

    /**
     * The live position and duration when the service has this track prepared, with one-second
     * ticks while it plays; otherwise the stored position.
     */
    private void updateSeekBar()
    {
        if (getSeekBar() == null)
            return;

        // Set on each call, since the seek bar is looked up lazily and again after onStop nulls
        // it.
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        if (isPlayingCurrentTrack() && audioService.isPrepared())
        {
            // The service's duration is in milliseconds, as its positions are, and replaces the
            // max loadTrack set from the track's seconds.
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            setTotalTimeText(FormatUtils.formatTime(duration));
            showPosition(audioService.getPosition());

            // A pending run is cleared first, so repeated calls keep a single one-second chain.
            seekBar.removeCallbacks(progressUpdater);
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            // The stored position for the shown uri, or 0 without the cache service.
            showPosition((audioCacheService != null) ? audioCacheService.getProgress(getCurrentTrackUri()) : 0);
        }
    }

    /**
     * A negative position (none known) shows as 0. A position past the bar's end (a track whose
     * duration is not known yet) moves the end, so playing starts from the position itself.
     */
    private void showPosition(int position)
    {
        int shown = Math.max(position, 0);

        // Example: a max of 0 and a position of 30000 make the max 30000, so the bar shows full.
        if (shown > seekBar.getMax())
            seekBar.setMax(shown);
        seekBar.setProgress(shown);
        setCurrentTimeText(FormatUtils.formatTime(shown));
    }

    private SeekBar getSeekBar()
    {
        // Looked up on first use and again after onStop nulls it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * 0 without a seek bar.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Shows one of play and pause.
     */
    private void updatePlaybackButtons(boolean playing)
    {
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves the time visible, so stopping mid-blink does not leave it hidden.
     */
    private void stopBlinking()
    {
        blinkTimer.stop();

        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * STOPPED and READY show no text.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        // Example: a stopped track with no stored file resolves to STOPPED and clears the line.
        boolean blank = (status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY);

        // Any other status shows its own display text.
        setStatusMessage(blank ? "" : status.getDisplayText(this));
    }

    private void setStatusMessage(String message)
    {
        // Looked up again after onStop nulls it.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The bar hides itself once progress reaches max.
     */
    private void updateDownloadProgress(int progress, int max)
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
        {
            // The max goes first, as a ProgressBar clamps progress to its current max. Example: 50
            // of 100 shows the bar, 100 of 100 hides it.
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Player broadcasts. A state change updates the controls only for player type 2 and the shown
     * track being the playlist's current one; any other leaves the play button up. Positions of
     * the shown file move the seek bar and are stored, and a track change shows the new track
     * while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
                int playerType = intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("teldedor.radiovietnam.extra.CURRENT_ITEM");

                // Needs player type 2, and the playlist's current index and item both matching the
                // shown track. Example: the service moving on to track 4 while track 3 is shown
                // fails this, and the play button is shown.
                if ((playerType == 2) && (playlist != null) && (item != null)
                        && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem()))
                {
                    // STATE is the exact name of a PlaybackState constant.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(state));
                }
                else
                {
                    updatePlaybackButtons(false);
                    stopBlinking();
                }
            }
            else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");

                // Only broadcasts naming the shown file's uri count; positions of other tracks are
                // ignored.
                if (isCurrentTrackFile(file))
                {
                    // A missing position reads as 0.
                    int position = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                        showPosition(position);

                    // Stored, so the episode reopens at the same place.
                    if (audioCacheService != null)
                        audioCacheService.setPriority(file, position);
                }
            }
            else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action))
            {
                int index = intent.getIntExtra("teldedor.radiovietnam.extra.TRACK_INDEX", -1);

                // Example: the service advances from track 2 to track 3 of this playlist, so the
                // screen shows track 3; a change in another playlist, or to the index already
                // shown, is ignored.
                if ((index != trackIndex) && isServicePlayingPlaylist())
                    loadTrack(index);
            }
            else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the service is on the shown track.
                if (isPlayingCurrentTrack())
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Download progress of the shown file: "x of y" with the progress bar, or only the bytes so
     * far when the size is unknown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Progress names its file in FROM_URI; downloads of other files are ignored.
            if (!isCurrentTrackFile(intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI")))
                return;

            long progressBytes = intent.getLongExtra("teldedor.radiovietnam.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("teldedor.radiovietnam.extra.TOTAL_BYTES", 0);

            if (totalBytes > 0)
            {
                setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes,
                        getString(R.string.downloading_x_of_y_bytesize)));
                // The bar takes ints while the byte counts are longs; both pass through
                // bytesToProgress so they stay on one scale.
                updateDownloadProgress(FormatUtils.bytesToProgress(progressBytes), FormatUtils.bytesToProgress(totalBytes));
            }
            else
            {
                // With no total the bar is left as it was and only the text changes.
                setStatusMessage(FormatUtils.formatByteCount(context, progressBytes, getString(R.string.downloading_x_bytesize)));
            }
        }
    }

    /**
     * Cache broadcasts about the shown file: its new status (queued, downloading, downloaded,
     * cancelled, error, ready after a delete) with the menu brought in line, "Deleted" and a toast
     * once its stored file is deleted, and an error's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String status = intent.getStringExtra("teldedor.radiovietnam.extra.STATUS");

                // A missing status is ignored; the name must match a CacheStatus constant, as
                // valueOf requires.
                if (isCurrentTrackFile(intent.getStringExtra("teldedor.radiovietnam.extra.FILE")) && (status != null))
                {
                    CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);

                    setStatusText(cacheStatus);
                    if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                        hideDownloadProgress();

                    // Download, cancel and delete follow the new status.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action))
            {
                if (isCurrentTrackFile(intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI")))
                {
                    // Shown until the next status, after the READY that came first.
                    setStatusMessage(getString(R.string.status_deleted));
                    Toast.makeText(Podcast26217_Episode.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action))
            {
                // A download error names its file in FROM_URI, a failed delete in FILE.
                String file = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (file == null)
                    file = intent.getStringExtra("teldedor.radiovietnam.extra.FILE");

                String message = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                // An empty message changes nothing on screen.
                if (isCurrentTrackFile(file) && !TextUtils.isEmpty(message))
                    setStatusMessage(getString(R.string.error_message, message));
            }
        }
    }
}
