/*
 * Shows one podcast's episodes in a RecyclerView and keeps that list, an audio playback service
 * and an audio cache service in step. onStart binds both services and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them, so service references and
 * receivers exist only between those two calls. The playlist is either built inline from resource
 * arrays in onCreate, or loaded or expanded by a separate playlist manager service whose
 * broadcasts install it and rebuild the adapter. After each service connection or cache load,
 * CacheSyncTask reconciles cache entries with storage and the playback state in the background.
 * Buttons, options items and per-row context menu entries turn into intents or direct calls on the
 * two services, and ringtone requests pass through write-settings and storage permission steps
 * that keep their pending request in two fields.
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

public class Podcast26217 extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.OnItemClickListener, EpisodeListAdapter.OnItemContextMenuListener
{
    /**
     * Starts at -1 to mean "not resolved yet"; onCreate fills it from AppUtils once, and it is
     * later passed to AppUtils.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Last text put in the track title view; it is written to the instance state and pushed back
     * into the view by onCreate after recreation.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise, which
     * is how startRefreshSpinner tells whether the spinner can be shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for while refreshMenuItem did not exist, so
     * onCreateOptionsMenu can start it once the menu is built; it is also saved across recreation.
     */
    private boolean progressSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * True when the episode list comes from the playlist manager (load or expand) instead of being
     * built inline; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the audio service are available;
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /**
     * Static, so it is shared by every instance of the activity; it gates the download and
     * download-and-play entries of the row context menu.
     */
    private static boolean downloadsEnabled;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none;
     * whichever of the service connection or setupAdapter sees it first plays it and resets it to
     * -1, so it fires once.
     */
    private int autoPlayTrack = -1;

    /**
     * The three tone flags gate context menu groups 1, 2 and 3; shareEnabled gates group 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Tone type (1 ringtone, 2 notification, 3 alarm) and row position held while a permission
     * dialog or the system settings screen is open; both go back to -1 once the request is done,
     * denied or cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingItemPosition = -1;

    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Episode list shown by the adapter; it is replaced by the manager's playlist on load or
     * expand, and by the service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;

    /**
     * Latest reconciliation task; a new one is created for each run because an AsyncTask executes
     * once, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController pendingCacheTask;

    /**
     * Static, so one checker instance is shared by every instance of the activity and used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    /**
     * Root view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; the trackInfo strings below are the values shown there and are saved and
     * restored across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched or about to be fetched; it is saved under GettingTrackInfo
     * so a fetch in progress can be noticed after recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;          // non-null if a task is running
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose status lookup came back empty, so repeated requests for
     * that stream skip the lookup and show plain info.
     */
    volatile String lastBadHtml;

    /**
     * A single Toast reused for repeat mode messages, so a new message replaces the text of the
     * one already on screen.
     */
    private Toast toast = null;
    private int lastPlayedPosition = -536870913;
    private int lastSeekPosition = -536870913;

    /**
     * Bound flags are set in onServiceConnected, while the BindStarted flags are set as soon as
     * bindService is called so onStart does not bind twice while a connection is pending; onStop
     * clears both.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindStarted;

    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBindStarted = false;

    /**
     * Receives the playback service once bound, aligns its playlist with this activity's playlist,
     * starts a cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; the result is checked for null
            // below before the playlist is touched.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioServiceBound = true;

            if ((playlist != null) && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist for the same podcast is adopted so the activity and
                // the service share one instance, current index and playback state; otherwise the
                // service is given this activity's playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // 2 is the player type this class sends with every play request, here and
                        // in the PLAYER_TYPE extra of its intents.
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        EpisodeListAdapter rowAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (rowAdapter != null)
                            rowAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }

                // Each connection starts a fresh reconciliation so row statuses reflect the
                // service's current track.
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit track from the launching intent takes precedence over autoPlayFirst,
                // and both are cleared so auto-play happens once per launch.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The goto-current-track item's visibility depends on audioService, so the menu is
            // rebuilt now that it is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service once bound, points it at the shared cache file, gives it to the
     * adapter and starts a reconciliation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // audio_cache.dat is made the current file first, then the activity's own
            // Podcast26217_cache.dat is passed to mergeAndDelete; onStart repeats this pair when
            // the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast26217_cache.dat");

            // When the audio service is already connected and playing this playlist, the playlist
            // is marked active again now that cache data exists.
            if ((audioService != null) && (playlist != null))
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setPlaylistActive(true);
            }

            EpisodeListAdapter rowAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
            // The adapter reads download and play status per row from the cache controller.
            if (rowAdapter != null)
                rowAdapter.setCacheController(audioCacheService);

            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // The pending cache task and the adapter's controller are dropped so nothing calls the
            // lost service.
            pendingCacheTask = null;

            EpisodeListAdapter rowAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (rowAdapter != null)
                rowAdapter.setCacheController(null);
        }
    };

    /**
     * Makes position the current index, then, when both the row's item and the audio service
     * exist, hands the playlist to the service and starts it with the play action and the index.
     * If the cache has saved progress for the item, that value goes along as SEEK_TO: a progress
     * of 45000 adds SEEK_TO 45000, while -1 adds nothing. With no item or no service only the
     * index changes. The service is bound with the same intent when no binding exists yet.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        EpisodeListAdapter rowAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (rowAdapter != null)
            item = (AudioItem) rowAdapter.getItem(position);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", position);

            int seekPosition;

            if (audioCacheService != null)
            {
                seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0)
                    intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekPosition);
            }

            startService(intent);

            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;

            if (!audioServiceBound)
            {
                audioServiceBindStarted = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Toggles the time label on each tick so it blinks; currentTimeVisible records what the next tick
     * shows.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Value the next blink tick applies to the time label.
     */
    private boolean currentTimeVisible = false;
    /**
     * Built during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    final private Handler handler = new Handler();

    /**
     * Copies the service's playback position into the seek bar and time label, then reposts itself
     * on the seek bar every 1000 ms while the service reports playing, so updates stop by
     * themselves when playback stops. A position of -1 is passed to the seek bar as is and the
     * label shows 0:00. With no service or no seek bar it does nothing and does not reschedule.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Screen rotation at creation time, read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Reconciles every playlist item's cache entry with what is on storage and with the playback
     * service's state, in the background, and refreshes the list on the UI thread only when some
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // Both services are copied into locals because onStop can null the fields while this
            // runs in the background.
            AudioCacheService audioCacheService = Podcast26217.this.audioCacheService;
            AudioService audioService = Podcast26217.this.audioService;

            if ((playlist != null) && (audioCacheService != null))
            {
                boolean persistentStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean persistentStorageWriteable = StorageUtils.isDownloadAllowed();
                String uri;
                CacheItem cacheItem;
                AudioItem playlistItem;

                int playlistSize;

                if (audioService != null)
                {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row of this playlist matches it below.
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    boolean sameAudioItem;

                    playlistSize = playlist.size();

                    // The loop checks isCancelled each step so onStop's cancel ends it early.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        playlistItem = playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            uri = playlistItem.uri;

                            sameAudioItem = playlistItem.isSameAs(currentItem);

                            if (audioCacheService.isInCache(uri))
                            {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                // A protected entry loses protection when storage is unavailable
                                // or its file is gone; an unprotected DOWNLOADED entry becomes
                                // protected if its file exists, or falls back to NONE otherwise,
                                // and both outcomes count as a change.
                                if (cacheItem.isProtected)
                                {
                                    if (!(persistentStorageAvailable && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        audioCacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (persistentStorageAvailable && isCachedFilePresent(cacheItem.fileName))
                                        audioCacheService.setProtected(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued items restart their download only when downloads are
                                // allowed and the item is remote and not a live stream.
                                if (persistentStorageWriteable && (cacheStatus == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                                        audioCacheService.download(playlistItem.uri, false);
                                }
                                else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING))
                                        && (!playlistPlaying || !sameAudioItem))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item the service is playing gets a status from the service
                            // state: playing and streaming gives STREAMING, playing from a file
                            // gives PLAYING, paused gives PAUSED; a stopped service leaves the
                            // entry as it is.
                            if (playlistPlaying && sameAudioItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the storage part of the reconciliation runs,
                    // since nothing is known about what is playing.
                    playlistSize = playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            uri = playlistItem.uri;

                            if (audioCacheService.isInCache(uri))
                            {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.isProtected)
                                {
                                    if (!(persistentStorageAvailable && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        audioCacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (persistentStorageAvailable && isCachedFilePresent(cacheItem.fileName))
                                        audioCacheService.setProtected(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when at least one entry was altered; onPostExecute uses it to decide whether to
            // redraw.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // A cancelled task leaves the UI alone even if it finished its loop.
            if (!isCancelled() && changed.booleanValue())
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * requestCode gives each pending intent its own request code. PendingIntent matching ignores
     * extras, so two plays of different tracks that shared a request code would collapse into one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index,
            String itemTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, itemTitle), 0);
    }

    /**
     * Builds the play request for AudioService carrying the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix and an optional title. It
     * also carries a PendingIntent that asks the playlist manager to load
     * Podcast26217_playlist.json; each one gets a fresh request code from IdGenerator so
     * PendingIntents built for different plays stay separate.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String itemTitle)
    {
        Intent playIntent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, context, AudioService.class);

        playIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", index);
        playIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_ID", playlist.id);

        playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_MANAGER_PREFIX", Podcast26217_PlaylistManager.getActionPrefix());

        // Null or empty titles add no TITLE extra.
        if (itemTitle != null && !itemTitle.isEmpty())
            playIntent.putExtra("teldedor.radiovietnam.extra.TITLE", itemTitle);

        Intent intent = Podcast26217_PlaylistManager.createLoadIntent(context, "Podcast26217_playlist.json");

        playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), intent, 0));

        return playIntent;
    }

    /**
     * Lower-cases "Podcast" and appends _event, giving podcast_event.
     */
    private static String getAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast26217_activity_title);
    }

    /**
     * True only for a non-null url that differs from the last stream whose lookup failed; with
     * lastBadHtml "a", url "b" gives true, url "a" gives false, null gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Clears the running-task state at once, then on the UI thread closes the progress dialog,
     * fills the trackInfo fields from the item and the stream result, and opens the info dialog. A
     * null or empty result leaves only the item title and no stream block; otherwise the stream
     * title is appended after two line separators and status, listeners, peak, maximum and bitrate
     * lines form the stream block. The analytics label reads Invalid when this uri is the recorded
     * failed stream, which the live-stream callback sets before calling here on an empty result.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog so the next showDialog(3) creates
                    // it again and reruns onPrepareDialog, which starts the fetch.
                    removeDialog(3);

                    String shoutcast = "";

                    if ((result == null) || (result == MediaResult.empty()))
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // An empty stream title leaves only the item title, without separators.
                        if (result.getTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();

                        sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        shoutcast = sb.toString();
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied here, so their sections of the
                    // dialog are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item starts at the top; a restored scroll offset only comes through
                    // onSaveInstanceState and onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    String eventName = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";

                    Analytics.logEvent("Podcast", "Show Track Info", eventName);
                }
            });
        }
    }

    /**
     * Dialog 2 copies the trackInfo fields into the info layout, and dialog 3 starts the
     * background lookup each time the progress dialog is about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing to fill when the dialog is not meant to be showing or the layout has not
                // been inflated yet.
                if ((!showingTrackInfo) || (trackInfoView == null))
                    return;

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String titleText;
                    // An empty or null title is replaced by the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        titleText = trackInfoTitle;
                    else
                        titleText = getString(R.string.track_has_no_title);

                    titleTextView.setText(titleText);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown together when its value is
                // non-empty and removed with GONE otherwise, so empty sections take no space; the
                // same pattern repeats for album, year, stream and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text is laid out;
                        // trackInfoScrollY carries the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

                break;
            }
            case 3:
            {
                // trackInfoItem is set by the context menu before showDialog(3), or restored from
                // instance state.
                final AudioItem item = trackInfoItem;
                if (item == null)
                {
                    // The removal is posted to run after the current show call finishes instead of
                    // closing the dialog during its own preparation.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }

                    Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");

                    break;
                }

                // Live streams get a status lookup unless this uri already failed, in which case
                // the info is shown at once with an empty result.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(MediaResult result)
                            {
                                // An empty result records this uri so later requests skip the
                                // lookup.
                                if ((result == null) || (result == MediaResult.empty()))
                                    lastBadHtml = item.uri;

                                showTrackInfo(item, result);
                            }
                        };

                        StreamStatusTask statusTask = new StreamStatusTask(callback);
                        infoTask = statusTask;
                        statusTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, MediaResult.empty());
                    }
                }
                else
                {
                    // Other items look up asset or remote info, but the callback ignores that
                    // result and shows only the item's own fields.
                    trackInfoItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(MediaResult result)
                        {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri: folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
                            // leaves "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened the task state is cleared and plain
                            // info is shown, so the progress dialog does not stay up.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }

                            return;
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds "title (artist, album, date) uri" inside the listening_to string, leaving out parts
     * that are empty. Title "Ep 1", artist "A", album "B", no date gives "Ep 1 (A, B) " plus the
     * uri; title with only a date gives "Ep 1 (formatted date) " plus the uri. With no title the
     * uri alone is used, and with neither the empty string is passed to listening_to.
     */
    private String buildListeningToText(AudioItem audioItem)
    {
        String shareText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveDate = (date != null) && (date.length() > 0);

                if (haveArtist || haveAlbum || haveDate)
                {
                    title += " (";
                    Date theDate;

                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;

                        if (haveDate)
                        {
                            // Dates are parsed with DateParser and formatted with abbreviated
                            // month and day names for the device locale.
                            theDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, theDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;

                        if (haveDate)
                        {
                            theDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, theDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveDate)
                    {
                        theDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, theDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                shareText = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                shareText = audioItem.uri;
            }
        }

        // The text is always wrapped in the listening_to resource.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Remembers the tone request, then asks the user to allow system-settings access; OK opens
     * this package's Manage Write Settings screen with request code 50, and Cancel, any other
     * button or backing out clears the pending request.
     */
    private void requestWriteSettings(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingItemPosition = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:teldedor.radiovietnam"));

                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions allow it.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Request 50 is the return from the write-settings screen: with the grant, the stored request
     * moves on to the storage permission step; without it, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if ((pendingRequestType != -1) && (pendingItemPosition != -1))
                        requestStorageAndSetTone(pendingRequestType, pendingItemPosition);
                }
                else
                {
                    pendingRequestType = -1;
                    pendingItemPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves both buttons, so it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name in shared
     * preferences, and shows status in the reused toast when it is non-empty; menu items pass null
     * and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String status)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        // Stored in the teldedor.radiovietnam.SoundBoardActivity preferences file, not in this
        // activity's own preferences.
        SharedPreferences prefs = getSharedPreferences("teldedor.radiovietnam.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // name() is stored so the value can be turned back into the enum with valueOf.
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0))
        {
            if ((status != null) && (status.length() > 0))
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(status);
                    toast.show();
                }
            }
        }
    }

    /**
     * Remembers the text for instance state and shows it in the track title view, looking the view
     * up again if the cached reference was cleared.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
            titleView.setText(text);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activities come from the activity_000_classes string array resource.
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
    protected void onToolbarSwatchReady(int windowColor, int toolbarTextColor)
    {
        // -1 stands for no window colour, in which case the last toolbar colour is kept.
        if (windowColor != -1)
            toolbarColor = windowColor;
    }

    /**
     * True only when the service is bound, there is a playlist, and the service's playlist is the
     * same playlist as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False when the cache service is gone or the name is null or empty; otherwise it checks that
     * the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        AudioCacheService cache = audioCacheService;
        return (cache != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Performs a tone request once external storage permission is held, asking for it first when
     * it is not. The permission request uses the tone type (1, 2 or 3) as its request code, so
     * onRequestPermissionsResult knows which tone to set, and the pending fields stay filled until
     * that result arrives. When permission is already granted the tone is set at once and the
     * pending fields are cleared.
     */
    private void requestStorageAndSetTone(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingItemPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRequestType is the tone type stored above and
                                        // becomes the request code.
                                        ActivityCompat.requestPermissions(Podcast26217.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // 1, 2 and 3 are the same type codes as context menu groups 1, 2 and 3.
            switch (requestType)
            {
                case 1:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the tone types used in requestStorageAndSetTone; a grant in the
     * first result sets that tone for the stored position, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not, so a denial ends the request.
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager to load Podcast26217_playlist.json, passing maxAge with it; the
     * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers a full expand.
     */
    private void loadPlaylistFromFile(long maxAge)
    {
        Intent intent = new Intent("teldedor.radiovietnam.Podcast26217.PlaylistManager.action.LOAD", null, this,
                Podcast26217_PlaylistManager.class);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast26217_playlist.json");
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Binds the audio and cache services unless a bind is already pending, then registers each
     * local receiver once; onStop undoes all of it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBindStarted)
        {
            audioServiceBindStarted = true;

            // The audio service is only bound here with the START action; playback begins later
            // through play intents sent with startService.
            Intent intent = new Intent("teldedor.radiovietnam.audio.action.START", null, this, AudioService.class);

            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindStarted)
        {
            cacheBindStarted = true;

            // The application context is used for the cache service intent.
            Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);

            // Starting the cache service as well as binding keeps it running after onStop unbinds,
            // until it is stopped.
            startService(intent);

            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && (audioCacheService != null))
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast26217_cache.dat");
        }

        // Each receiver is created only if its field is null, so a second onStart without onStop
        // does not register it twice.
        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.LOADED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");

            intentFilter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("teldedor.radiovietnam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("teldedor.radiovietnam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Releases what onStart acquired. The playlist is saved first when it came from the manager
     * and the manager is not already saving or expanding. The running sync is cancelled before the
     * services go away, and the adapter is detached from the cache service before requestSave runs
     * and the reference is nulled.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast26217_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindStarted = false;
        }

        EpisodeListAdapter rowAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (rowAdapter != null)
            rowAdapter.setCacheController(null);

        // requestSave is called while audioCacheService still holds the reference, since it is set
        // to null just below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so later lookups find them again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // List position and playback state are stored on every pause, so they survive the activity
        // being killed.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Runs only for manager-driven playlists: EXPANDED re-expands from resources, and SAVED
     * reloads the file if it is at most one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast26217_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Registers an empty playlist with the same id, kind, modes and episode activity as the inline
     * path in onCreate as the manager's current playlist, then sends EXPAND with the resource
     * array ids and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("teldedor.radiovietnam.Podcast26217.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26217_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast26217/podcast_playlist_6";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "teldedor.radiovietnam.Podcast26217_Episode";

        // setCurrentPlaylist is called before startService, so the manager sees this playlist when
        // it handles the intent.
        Podcast26217_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26217_track_files);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26217_track_titles);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26217_track_descriptions);
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26217_track_types);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast26217_playlist.json");

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist and cache
     * controller, then restores the list position and handles pending auto-play. Auto-play runs
     * only when the service is stopped, or is paused on a different playlist, because && binds
     * tighter than ||; a paused service on this same playlist is left alone.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast26217);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheController(audioCacheService);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying)
                    playTrackAt(autoPlayTrack);

                // The explicit track request is cleared whether or not it played, so it is not
                // retried.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying)
                    playTrackAt(0);
            }
            else
                return;

            autoPlayFirst = false;
        }
    }

    // Brings the given playlist in line with the one the audio service is playing and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The comparison is with the playlist field, which both callers set to newPlaylist
                // just before. When the contents differ but the service holds the same playlist,
                // the service's current track is carried over: its own index is kept if it still
                // points at the service's current item, otherwise newPlaylist is searched by item
                // and then by uri.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playlist of another podcast is left untouched and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or one out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied so rows show the right play or pause
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or 0 when none is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first completely visible row, 0 when no row is completely visible, together with
     * the playlist's playback state name and current index, in this activity's own preferences.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause sets it back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the refresh and playlist flags so onCreate can restore
     * them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // The live scroll offset is read from the dialog now, because trackInfoScrollY
                // only holds the value set when the dialog was filled.
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under StartProgressWhenActionReady so a spinner requested before the menu existed
        // is started again after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the info task keeps its callback from opening a dialog for a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the info task, and dialog 2
     * is the track info dialog whose inflated layout is kept in trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled; the dialog is then removed so the next
                        // show recreates it and starts a new lookup.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = pd;

                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // A null parent is passed because the view is handed to the AlertDialog builder.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so recreation does not reopen
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same container after the delay.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores the saved state, reads the auto-play track from the intent, then obtains the
     * playlist: if the manager is idle, an expandable playlist is loaded from file and any other
     * is built inline from resource arrays and shown at once. If the manager is busy loading or
     * expanding, its broadcast will install the playlist later, so only the refresh flags are
     * recomputed and the spinner started for an expand.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26217_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip relayout when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppUtils.getThemeColor(this);

        boolean trackInfoPending = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // Info is pending when the dialog was open or a lookup was in progress when the state
            // was saved.
            trackInfoPending = trackInfoPending || (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Podcast26217_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26217_track_types, R.array.Podcast26217_track_files);

            if (playlistExpandable)
            {
                // A playlist from the manager can be refreshed, so the refresh item appears in the
                // menu.
                needRefreshAction = true;

                // Normally a file up to DAY_IN_MILLIS (86,400,000 ms) old is requested; when track
                // info was showing or pending, maxAge is 0.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylistFromFile(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast26217/podcast_playlist_6";

                // The inline path builds every track from the four parallel resource arrays with
                // the same id, kind and modes that refreshPlaylist uses.
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast26217_track_files,
                        R.array.Podcast26217_track_titles, R.array.Podcast26217_track_descriptions,
                        R.array.Podcast26217_track_types);
                trackBuilder.kind = Playlist.PlaylistKind.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "teldedor.radiovietnam.Podcast26217_Episode";

                playlist = trackBuilder.build();

                setupAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on first creation, not when recreated after a configuration change
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26217_track_types, R.array.Podcast26217_track_files);
            }

            if (Podcast26217_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Read once at creation and kept in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Inflates the list menu, keeping share only when shareMenuVisible and refresh only when
     * needRefreshAction. A spinner requested before the menu existed starts now that
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for items handled here and falls back to the superclass otherwise; repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before a refresh so the reloaded list can return to
                // it.
                saveScrollPosition();
                refreshPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast26217");

                Analytics.logEvent("Podcast", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;

                // The episode screen opens only when the service plays this playlist and has a
                // current index; the break inside skips the no-current-track toast.
                if ((playlist != null) && (audioService != null))
                {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (playlistPlaying && (index != -1))
                    {
                        intent = new Intent(this, Podcast26217_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        // The episode activity reads the playlist from the manager's current
                        // playlist, so it is set before starting it.
                        Podcast26217_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
            case R.id.share:
            {
                Intent share;
                AudioItem audioItem;

                String shareText = "";

                // A current service track takes precedence: the service's now-playing text is used
                // unless it equals the no_track string, and the item's uri is appended.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlayingText);

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    audioItem = playlist.getCurrentItem();
                    shareText = buildListeningToText(audioItem);
                }

                // With nothing to describe, the app name is shared.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Goto-current-track is visible only when the service plays this playlist and the playlist
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            boolean visible = (playlist != null) && (audioService != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1);

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the player buttons: play, pause and stop go to the audio service, and previous or
     * next go to the service when it plays this playlist, or else only move the local current
     * index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        Intent intent;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts from the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast26217");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceSource.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = currentShuffleMode();
            String msg;
            Playlist.ShuffleMode newMode;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // A missing playlist or repeat mode counts as OFF, and each tap moves OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF, with a toast for the new mode.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a row's context menu, where each entry's group id names the action and its item id
     * carries the row position for onContextItemSelected. Remote items with no cache entry get
     * download, cancel, stream and player entries; cached or local items get play, player entries
     * and delete. Nothing is added for an invalid position, and only share can appear without the
     * cache service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        boolean allowed;
        CacheItem.CacheStatus status;

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            // This branch covers items that must come from the network: remote, not a local file,
            // and not yet in the cache.
            if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasEntry(item.uri))
            {
                if (downloadsEnabled)
                {
                    // status is assigned inside the condition; downloading is offered only while
                    // the item is not queued, downloading, downloaded or playing, and
                    // download-and-play is also hidden while streaming.
                    allowed = (audioCacheService != null)
                            && ((status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING);
                    if (allowed)
                    {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);

                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only during an active download.
                if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING))
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);

                allowed = (audioCacheService != null)
                        && ((status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING)
                        && (status != CacheItem.CacheStatus.DOWNLOADING)
                        && (status != CacheItem.CacheStatus.DOWNLOADED)
                        && (status != CacheItem.CacheStatus.PLAYING);
                if (allowed)
                {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // allowed means this row is the service's current item in this same playlist.
                allowed = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                if (allowed && audioService.isPlaying())
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                if (allowed && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                    // Rewind appears for the current item once playback has moved past 0.
                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                else
                {
                    // For other rows, rewind appears when the cache holds progress above 0 for the
                    // item.
                    if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                allowed = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is offered unless this row is the current item and already playing.
                if (!allowed || (playbackState != AudioService.PlaybackState.Playing))
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);

                if (allowed)
                {
                    // Pause also covers the Preparing state, and stop appears for any state other
                    // than Stopped.
                    if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);

                    if (playbackState != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                else
                {
                    if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache has an entry for the uri.
                if ((item != null) && audioCacheService.hasEntry(item.uri))
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }

        if (shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Registers the playlist as the manager's current playlist before sending SAVE, so the manager
     * writes this instance to Podcast26217_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("teldedor.radiovietnam.Podcast26217.PlaylistManager.action.SAVE", null, this,
                Podcast26217_PlaylistManager.class);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast26217_playlist.json");

        Podcast26217_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * With the refresh item present its action view is expanded; without it progressSpinning is
     * set instead. From onCreate, refreshMenuItem is still null, so the flag becomes true,
     * onCreateOptionsMenu calls here again with the item set, and the flag drops back to false.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        progressSpinning = refreshMenuItem == null;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressSpinning = false;
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the string value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that it is not a live
     * stream, and telephony for ringtones, showing a toast and returning at the first failure.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the tone type.
     */
    private void setAsRingtone(int position, final int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
        // devices without it.
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private String ringtoneTypeName(int ringtoneType)
    {
        int id;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A null TelephonyManager is treated as having telephony.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reads the row position from the item id and the action from the group id set in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass. When the
     * cache service is not bound, delete and download are sent as intents to it instead of direct
     * calls.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent;

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            // startService with the DELETE action starts the cache service if
                            // needed and passes the uri as FROM_URI.
                            intent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                            audioCacheService.deleteCached(audioItem.uri);
                    }
                }

                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            audioCacheService.download(audioItem.uri, false);
                    }
                }

                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request id keeps this PendingIntent separate from earlier plays,
                        // as the buildPlayPendingIntent comment explains; it goes to the cache
                        // service along with the download request and the autoplay flag.
                        int requestId = IdGenerator.nextId();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, audioItem.title, requestId);
                        if (playIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                intent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                                intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast26217");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            // Play and stream both go through playTrackAt, which passes any saved cache progress
            // as the seek position.
            case 15:
            case 14:
            {
                playTrackAt(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast26217");
                break;
            }
            case 13:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;
            }
            case 16:
            {
                if ((audioService != null) && (playlist != null))
                {
                    // Pause, rewind and stop act on the player only when this row is the service's
                    // current item of this playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        // For the current item, rewind seeks to 0 and also calls setPriority with
                        // 0 for the uri; for other rows only the setPriority call is made.
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setPriority(playlist.getUri(position), 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPriority(playlist.getUri(position), 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case 17:
            {
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    Intent share = null;
                    AudioItem audioItem;
                    String shareText;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            shareText = buildListeningToText(audioItem);

                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");

                            // Add data to the intent, the receiving app will decide
                            // what to do with it.
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (share != null)
                        startActivity(share);
                }

                break;
            }
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // trackInfoItem is set before showDialog(3) because onPrepareDialog reads
                        // it to pick and start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Tones need write-settings access first, then storage permission, each step
                    // carrying the type and position.
                    if (canWriteSettings())
                        requestStorageAndSetTone(1, position);
                    else
                        requestWriteSettings(1, position);
                }

                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStorageAndSetTone(2, position);
                    else
                        requestWriteSettings(2, position);
                }

                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStorageAndSetTone(3, position);
                    else
                        requestWriteSettings(3, position);
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Opens the episode screen for the tapped row after any interstitial ad; the playlist reaches
     * that screen through the manager's current playlist, and CLEAR_TOP reuses an instance already
     * on the back stack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            Intent intent = new Intent(this, Podcast26217_Episode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast26217_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.showInterstitialThen(this, new ActivityLaunchTask(this, intent));
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("teldedor.radiovietnam.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while it plays this playlist: a state change
     * redraws the rows, a position change moves the seek bar and time label, and an error message
     * goes to the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // ignore broadcasts for playlists we are not viewing
            if (!isPlayingThisPlaylist())
                return;

            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
                int playerType = intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                }
            }
            else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");

                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Redraws rows on status changes, warns when a deleted file belongs to this playlist, resyncs
     * when either cache file finishes loading, and shows non-empty error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String filePath = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0) && (playlist != null))
                    playlist.indexOf(filePath);
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action))
            {
                String filePath = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                if ((filePath != null) && (filePath.length() > 0) && (playlist != null)
                        && (playlist.indexOf(filePath) != -1))
                    Toast.makeText(Podcast26217.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");

                if ((fileName != null) && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast26217_cache.dat")))
                {
                    // A finished cache load can change every entry, so a new reconciliation runs
                    // and the list is redrawn.
                    cacheSyncTask = new CacheSyncTask();

                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");

                if ((message != null) && (message.length() > 0))
                    Toast.makeText(Podcast26217.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Installs playlists produced by the playlist manager. On LOADED or EXPANDED the manager's
     * current playlist replaces the field with repeat OFF and the current shuffle mode, is matched
     * to the service's playlist, and rebuilt into the adapter. NOT_LOADED falls back to a full
     * expand, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as the same.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast26217_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    setupAdapter();
                    // A freshly loaded playlist is written back to file at once.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                refreshPlaylist();
            }
            else if ("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast26217_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    setupAdapter();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("teldedor.radiovietnam.Podcast26217.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);

                    switch (code)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
