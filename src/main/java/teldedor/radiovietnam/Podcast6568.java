/*
 * Shows a podcast's episode list in a RecyclerView and controls playback and downloads by binding
 * to AudioService and AudioCacheService. The playlist is built straight from the Podcast6568
 * resource arrays, or, when those arrays need expanding, it comes from
 * Podcast6568_PlaylistManager. That manager takes LOAD, EXPAND and SAVE intents and answers
 * through local broadcasts, which PlaylistManagerReceiver turns into setupList calls. onStart
 * binds both services and registers four local receivers; onStop saves state, unbinds the services
 * and unregisters the receivers. The connection callbacks hand each service to the list adapter
 * and start a CacheRefreshTask, while a per-episode context menu dispatches play, download, cache
 * and ringtone actions. Track details are fetched by async tasks behind managed dialogs whose
 * content survives recreation through the saved instance state.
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
 * Serves as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so every user action on the list ends up in a method of this activity.
 */
public class Podcast6568
extends AndromoActivity
implements View.OnClickListener, EpisodeListAdapter.OnItemClickListener, EpisodeListAdapter.OnItemContextMenuListener
{
    /**
     * Gates the download-and-play and download-only entries built in onCreateItemContextMenu;
     * cancel, stream and playback entries are offered regardless of it.
     */
    private static boolean downloadEnabled = false;

    /**
     * Assigned once in onCreate from the audio_main layout; later code such as onStop, playTrack
     * and the receivers calls getAdapter on it without a null check, so it must be set before any
     * of them run.
     */
    protected RecyclerView recyclerView;

    /**
     * Used both to lay out the list and to read and restore the first fully visible row, which is
     * persisted under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It is replaced when the playlist manager reports a loaded or
     * expanded playlist, and by the audio service's own instance when that service already holds a
     * list that isSamePlaylist reports as equal.
     */
    private Playlist playlist;

    /**
     * Set from the binder in audioConnection and cleared only in onDestroy, so most callers test
     * it for null before sending intents to the service.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection and cleared in onStop right after unbinding; while null, download and
     * delete requests go to AudioCacheService as started-service intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheSource;
    /**
     * Obtained in onCreate; every receiver registered in onStart and unregistered in onStop goes
     * through this local manager, so only in-process broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Request to start the first track once both the playlist and the audio service exist;
     * consumed and cleared by setupList or onServiceConnected, whichever sees both first.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay,
     * and it is reset to -1 as soon as it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * The bound and binding flags form a pair: onStart binds only when both are false, so a bind
     * already in flight is not started twice, and onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Same pair for the cache service; they are left false by default, so the first onStart starts
     * and binds it.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the manager; this
     * enables the load, expand and save round trips and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item is kept in the options menu; it follows playlistExpandable
     * in onCreate and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean retainedInstance;

    /**
     * -1 marks a theme colour not yet read; onCreate then fills it from AppUtils, and the share
     * fallback passes it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made on the preferences
     * screen applies when the user comes back.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Filled in onCreate from the default display's rotation; -1 means it was not available.
     */
    private int displayRotation = -1;

    /**
     * Created while the activity object is constructed, so it posts to the main thread's looper;
     * the track-info listeners post their dialog work through it, since dialogs must be touched on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * One checker shared by all instances of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    /**
     * The manager uses the saved file only if it is no older than maxAgeMillis milliseconds. It
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The action and the FILENAME extra route the request to the podcast's own manager and
        // name the JSON file it checks against the age limit.
        Intent loadIntent = new Intent("teldedor.radiovietnam.Podcast6568.PlaylistManager.action.LOAD", null, this, Podcast6568_PlaylistManager.class);
        loadIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6568_playlist.json");
        loadIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The answer arrives later in PlaylistManagerReceiver; a not-loaded answer there leads to
        // expandPlaylist, so a missing or too old file ends in a fresh expansion.
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An expander with the
     * fixed id, modes and episode activity name, but no tracks added here, is built and installed
     * as the manager's current playlist. The manager is then asked to expand the four arrays and
     * save the result; the EXPANDED or ERROR broadcast that follows stops the spinner started at
     * the end.
     */
    private void expandPlaylist()
    {
        Intent importIntent = new Intent("teldedor.radiovietnam.Podcast6568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast6568_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is given to the playlist built directly in onCreate, so both paths yield
        // playlists with one identity.
        expander.id = "Podcast6568/podcast_playlist_0";
        expander.kind = Playlist.PlaylistKind.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Podcast6568.this.playlistRepeatModeOff();
        expander.activityClassName = "teldedor.radiovietnam.Podcast6568_Episode";
        Playlist createdPlaylist = expander.build();
        // Installed before the request is sent; PlaylistManagerReceiver later reads
        // getCurrentPlaylist() for the expanded result.
        Podcast6568_PlaylistManager.setCurrentPlaylist(createdPlaylist);

        importIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6568_track_files);
        importIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6568_track_titles);
        importIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6568_track_descriptions);
        importIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6568_track_types);
        importIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6568_playlist.json");
        // Asks the manager to write the expanded playlist to the same JSON file, which a later
        // loadPlaylist on restart or recreation can read.
        importIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(importIntent);
        // The spinner may only be deferred here when the options menu is not built yet; see
        // startRefreshSpinner.
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list and then carries out any pending autoplay. It is called
     * whenever a playlist becomes ready: from onCreate for fixed playlists and from the manager
     * receiver after a load or an expansion. Nothing happens before onCreate has found the
     * RecyclerView.
     */
    private void setupList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed twice as listener, once for item clicks and once for context
            // menus; cacheService may still be null here, in which case cacheConnection attaches
            // it when the service binds.
            EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast6568);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // An existing adapter is reused and only repointed at the new playlist, so the
            // RecyclerView keeps its layout manager state across refreshes.
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                // A null cache service does not clear a controller already set; detaching happens
                // only in onStop and onServiceDisconnected.
                if (cacheService != null)
                {
                    adapter.setCacheController(cacheService);
                }
            }
        }
        // Runs on each setup, so after a refresh the list jumps back to the row saved under
        // "listIndex" rather than the top.
        restoreScrollPosition();
        // Autoplay needs both a playlist and a bound service; if the service binds later,
        // onServiceConnected performs the same check.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist p = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(p);
                // && binds tighter than ||, so the test is "preparing, or paused on a different
                // playlist". Example: a service paused on this same playlist does not restart, and
                // the request is still cleared below, so it is dropped.
                if (audioService.isPreparing() || audioService.isPaused() && !isSame)
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so one launch intent causes at most one
                // autoplay attempt.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                Playlist p = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(p);
                // Same condition as the explicit-track case, but the first track (index 0) is
                // played.
                if (audioService.isPreparing() || audioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode given to each playlist built or loaded here; the local starts as
     * SEQUENTIAL, and that is the value returned.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Supplies the repeat mode stamped onto built and loaded playlists; the result is OFF, so user
     * repeat choices live in the playlist and service objects, not in what these builders receive.
     */
    private Playlist.RepeatMode playlistRepeatModeOff()
    {
        Playlist.RepeatMode repeatMode = null;
        if (repeatMode == null)
        {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the activity-private preference written by savePlaybackState; with no saved value the
     * list goes to position 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row plus, when a playlist exists, its playback state name
     * and current index. It runs on each onPause and before a manual refresh, and nothing at all
     * is written while the layout manager is missing.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is completely visible, for example while the
            // list is empty or one row is taller than the screen; it is stored as 0.
            if (firstPos == RecyclerView.NO_POSITION)
            {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", firstPos);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is stopped or the refresh starts.
                    e.commit();
                }
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen. The result code carries no grant,
     * so canWriteSettings is asked again; on success the saved ringtone request goes on to the
     * storage permission step, and otherwise it is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both pending values must be set; -1 in either means the request was already
                // finished or cancelled.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the transport buttons and the repeat indicator. Play, pause and stop are sent to
     * the audio service as started-service intents built from the service's own action strings;
     * without a bound service these buttons do nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist first, so the TRACK_INDEX extra below
                    // refers to positions in it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the request asks for track 0.
                    int currentTrack = playlist != null? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast6568");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this playlist the request goes to the service;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    // recyclerView is assumed non-null here because onCreate sets it before any
                    // click can arrive.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    // MANUAL marks the step as user-driven for Playlist.advance, in contrast to an
                    // automatic advance at the end of a track.
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // A playlist with no repeat mode counts as OFF, so the first tap yields ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, and shows the matching message.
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
    }

    /**
     * Applies a repeat mode to the service and the playlist and persists its enum name under
     * REPEAT_MODE. The preferences file used is the one named after SoundBoardActivity, not this
     * activity's own. A null or empty message, as the options menu passes, changes the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("teldedor.radiovietnam.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            // One Toast is created and then reused, so quick repeated taps replace the text on
            // screen instead of queueing several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Holds the last toolbar colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast6568_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The class names in activity_000_classes are what the base class gets as possible parents of
     * this screen.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared checker whether a "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch colour was found; the previous toolbarColor is then kept.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the event name from the activity type; "Podcast" lowercased gives "podcast", so the
     * result is "podcast_event".
     */
    private static String analyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Shows progress by expanding the refresh item's action view. When the menu has not been
     * created, refreshItem is null and the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and clears the deferred flag too, so a menu built later does not
     * restart a spinner that is no longer wanted.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ends a stream lookup and shows its result. It may run on whatever thread the task calls back
     * on, so everything that touches dialogs is posted to the main-thread handler. The task and
     * pending item are cleared first so onSaveInstanceState and onDestroy no longer see a lookup
     * in progress.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult mediaResult)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, mediaResult);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on lastBadHtml, which the stream listener sets
                    // to this uri when the lookup failed, so failures are logged as "Invalid
                    // 7.html".
                    Analytics.logEvent("Podcast", "Show Track Info", isNewTrackInfo(item.uri)? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream from its title and, when present, the stream
     * server's status. Artist, album and year are emptied so that onPrepareDialog hides those
     * sections, and the description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, MediaResult mediaResult)
    {
        String shoutcast;
        // MediaResult.empty() is compared by identity and treated like null: only the item's own
        // title is shown.
        if (mediaResult != null && mediaResult != MediaResult.empty())
        {
            String lineSep = System.getProperty("line.separator");
            // A non-empty stream song title is appended after a blank line, for example "Title",
            // a line separator twice, then "Song title".
            infoTitle = mediaResult.getTitle().length() > 0? item.title + lineSep + lineSep + mediaResult.getTitle() : item.title;
            // Builds one block of five lines: online or offline status (any nonzero online value
            // counts as online), current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            shoutcast = getString(mediaResult.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners, mediaResult.currentListeners, mediaResult.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, mediaResult.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, mediaResult.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, mediaResult.bitrate);
        }
        else
        {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Tells whether a lookup is worth trying: false for a null uri and for the uri whose last
     * stream lookup failed. A second request for a failed stream then shows only the item's own
     * title and description, without another network fetch.
     */
    private boolean isNewTrackInfo(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Wraps a play request in a service PendingIntent for the cache to fire after a download.
     * PendingIntents are matched by intent identity plus request code, with extras ignored, so
     * callers pass a fresh IdGenerator code to keep each track's extras from being reused by an
     * earlier one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        Intent playIntent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0); // 0 = no flags
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when known, the manager's action prefix and an optional title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        Intent playIntent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", index);
        playIntent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_MANAGER_PREFIX", Podcast6568_PlaylistManager.getActionPrefix());
        // A null or empty title is left out entirely rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("teldedor.radiovietnam.extra.TITLE", title);
        }

        // A PendingIntent for loading the saved playlist file travels with the play intent, so
        // whoever receives the play request can start that load without this activity.
        Intent loadIntent = Podcast6568_PlaylistManager.createLoadIntent(context, "Podcast6568_playlist.json");
        // A separate fresh request code keeps this load PendingIntent from matching one made for
        // another track.
        int reqCode = IdGenerator.nextId();
        PendingIntent pi = PendingIntent.getService(context, reqCode, loadIntent, 0);
        playIntent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_LOAD_INTENT", pi);

        return playIntent;
    }

    /**
     * Builds the share text for an episode inside the listening_to string. With a title the form
     * is "Title (album, artist, date) uri", where only the parts present are listed; for example,
     * artist "Host" plus a date gives "Ep 1 (Host, <short date>) <uri>", and no album, artist or
     * date gives "Ep 1 <uri>". Without a title the uri alone is used.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                if (haveAlbum || haveArtist || haveDate)
                {
                    String details = title + " (";
                    if (haveAlbum)
                    {
                        details += album;
                        if (haveArtist)
                        {
                            details += ", " + artist;
                        }
                        if (haveDate)
                        {
                            // The raw date string is parsed by DateParser and rendered with
                            // FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, giving a short date with an
                            // abbreviated month in the device locale.
                            Date d = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveArtist)
                    {
                        details += artist;
                        if (haveDate)
                        {
                            Date d = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveDate)
                    {
                        Date d = DateParser.parse(date);
                        details += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // The title part, with or without details, is separated from the uri by a single
                // space.
                description = (title.length() > 0? title + " " : title) + item.uri;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    // Context menu group ids; the ringtone ones also serve as permission request codes.
    private static final int SET_RINGTONE_ITEM = 1;
    private static final int SET_RINGTONE_ITEM_FOR_MESSAGES = 2;
    private static final int SET_RINGTONE_ITEM_FOR_ALARMS = 3;
    private static final int SHARE_ITEM = 4;
    private static final int SHOW_INFO_ITEM = 6;

    /**
     * The download and playback actions use group ids 11 to 19, apart from the ringtone and share
     * ids; onContextItemSelected switches on the group id and reads the row position from the item
     * id.
     */
    private static final int DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int DOWNLOAD_ONLY_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_ITEM = 13;
    private static final int STREAM_ONLY_ITEM = 14;
    private static final int PLAY_ITEM = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int REWIND_ITEM = 18;
    private static final int DELETE_ITEM = 19;

    /**
     * Chosen outside the ringtone codes 1 to 3 so onActivityResult can tell the write-settings
     * return apart from them.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The ringtone request waiting on permissions: the menu group id and the row position. -1 in
     * either means nothing is pending. They are cleared on denial, cancellation and after each
     * permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags gate the ringtone, notification, alarm and share actions in
     * onContextItemSelected and the share entry in the context menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean showShareAction = false;

    /**
     * From Android 6.0 (API 23) writing system settings needs an explicit user grant that
     * Settings.System.canWrite reports; earlier versions are treated as always allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a Wi-Fi-only tablet,
     * makes setAsRingtone refuse a call ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage makes setAsRingtone show
     * the no-external-storage message.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Remembers the ringtone request and asks the user, through a rationale dialog, to grant
     * write-settings access. OK opens the system screen for this package, whose return arrives in
     * onActivityResult under WRITE_SETTINGS_REQUEST. Cancel, back or any other button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int desiredRequestCode, final int trackIndex)
    {
        pendingRequestCode = desiredRequestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(Podcast6568.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "teldedor.radiovietnam"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second permission step for a ringtone request. With storage access already granted, the
     * action runs at once and the pending values are cleared. Otherwise the request goes to the
     * system, with a rationale first when ActivityCompat advises one, and
     * onRequestPermissionsResult finishes it using the same request code.
     */
    private void requestStoragePermission(int desiredRequestCode, final int trackIndex)
    {
        pendingRequestCode = desiredRequestCode;
        pendingTrackIndex = trackIndex;
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermission == PackageManager.PERMISSION_GRANTED)
        {
            // The request code is the context menu group id, which maps one to one onto the
            // RingtoneManager type.
            switch (desiredRequestCode)
            {
                case SET_RINGTONE_ITEM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_RINGTONE_ITEM_FOR_MESSAGES:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_RINGTONE_ITEM_FOR_ALARMS:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(Podcast6568.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast6568.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, desiredRequestCode);
            }
        }
    }

    /**
     * Runs the checks for setting an episode as a ringtone in a fixed order: mounted external
     * storage, a playlist, a valid index, not a live stream, and, for call ringtones only,
     * telephony support. Notification and alarm sounds may be set on devices without telephony.
     * The work itself goes to SetRingtoneService along with the playlist folder.
     */
    private void setAsRingtone(int track, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(track)? playlist.getItem(track) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name of a RingtoneManager type for the error messages; any other type
     * throws, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Opens the episode detail screen for a tapped row; negative positions such as
     * RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            Intent i = new Intent(this, Podcast6568_Episode.class);
            // CLEAR_TOP brings an existing episode activity in the back stack to the front instead
            // of stacking another copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", position);
            // The playlist reaches the episode screen through the manager's static current
            // playlist, not through the intent; only the index is sent.
            Podcast6568_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch waits for AdLoader, which may show an interstitial ad first and then runs
            // the ActivityLaunchTask.
            AdLoader.showInterstitialThen(this, new ActivityLaunchTask(this, i));
        }
    }

    /**
     * Builds the per-row context menu. Nothing is added for an invalid position; without a bound
     * cache service only the header and, when enabled, the share item appear. Remote episodes with
     * no cache entry get download and stream choices, and other episodes get play, pause, stop,
     * rewind and delete choices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null)
            {
                // playingThis is true only when the service holds this same playlist and the row
                // is its current index.
                boolean playingList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingThis = playingList && playlist.isCurrentIndex(position);
                // Remote, not a local file and not yet in the cache: the download and stream
                // branch.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasEntry(item.uri))
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheStatus downloadStatus = cacheService != null? cacheService.getStatus(item.uri) : null;
                        boolean canDownload = cacheService != null
                                && downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload)
                        {
                            // Download-and-play is hidden while the item streams, leaving
                            // download-only.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(DOWNLOAD_AND_PLAY_ITEM, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_ONLY_ITEM, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the status is DOWNLOADING.
                    boolean canCancel = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (canCancel)
                    {
                        menu.add(CANCEL_DOWNLOAD_ITEM, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = cacheService != null? cacheService.getStatus(item.uri) : null;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing; QUEUED, STOPPED or no status still allow it.
                    boolean canStream = cacheService != null
                            && streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream)
                    {
                        menu.add(STREAM_ONLY_ITEM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the service to be playing this row; stop and rewind also accept
                    // the paused state.
                    if (playingThis && audioService.isPlaying())
                    {
                        menu.add(PAUSE_ITEM, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playingThis && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(STOP_ITEM, position, Menu.NONE, R.string.audio_context_menu_stop);
                        // Rewind is offered only when the playback position is past 0.
                        boolean canRewindFromHere = audioService != null && audioService.getPosition() > 0;
                        if (canRewindFromHere)
                        {
                            menu.add(REWIND_ITEM, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // For rows that are not playing, rewind depends on the progress the cache
                        // keeps for the uri; a value of 0 or less hides it.
                        int progress = cacheService.getProgress(item.uri);
                        boolean canRewindFromHere = progress > 0;
                        if (canRewindFromHere)
                        {
                            menu.add(REWIND_ITEM, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // The playback state stored on the playlist is used here; syncServicePlaylist
                    // copies it from the service when the playlist is handed over.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is shown unless this row is the current one and already Playing, so a
                    // paused or stopped current row can be resumed from the menu.
                    if (!playingThis || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(PLAY_ITEM, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (playingThis)
                    {
                        // Pause also covers Preparing, so a track still buffering can be paused
                        // before sound starts.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(PAUSE_ITEM, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(STOP_ITEM, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        boolean canRewindFromHere = audioService != null && audioService.getPosition() > 0;
                        if (canRewindFromHere)
                        {
                            menu.add(REWIND_ITEM, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int progress = cacheService.getProgress(item.uri);
                        boolean canRewindFromHere = progress > 0;
                        if (canRewindFromHere)
                        {
                            menu.add(REWIND_ITEM, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache has an entry for the uri, covering
                    // downloaded and partly cached items alike.
                    if (item != null && cacheService.hasEntry(item.uri))
                    {
                        menu.add(DELETE_ITEM, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
            {
                menu.add(SHARE_ITEM, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Carries out a context menu choice: the group id selects the action and the item id is the
     * row position. Cases whose gate fails, such as a disabled ringtone flag, still count as
     * handled and return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case SHOW_INFO_ITEM:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // The item is parked in pendingItem; showing the progress dialog runs
                        // onPrepareDialog, which starts the lookup for it.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case SET_RINGTONE_ITEM:
                if (ringtoneEnabled)
                {
                    // When settings are already writable the write-settings step is skipped and
                    // the flow goes straight to the storage permission check.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_RINGTONE_ITEM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_RINGTONE_ITEM, position);
                    }
                }
                break;
            case SET_RINGTONE_ITEM_FOR_MESSAGES:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_RINGTONE_ITEM_FOR_MESSAGES, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_RINGTONE_ITEM_FOR_MESSAGES, position);
                    }
                }
                break;
            case SET_RINGTONE_ITEM_FOR_ALARMS:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_RINGTONE_ITEM_FOR_ALARMS, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_RINGTONE_ITEM_FOR_ALARMS, position);
                    }
                }
                break;
            case SHARE_ITEM:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String c = describeItem(selectedItem);
                            if (c.length() == 0)
                            {
                                c = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            // ACTION_SEND with text/plain is handed to startActivity without a
                            // chooser.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, c);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and local items cannot be downloaded; for them the choice does
                    // nothing.
                    boolean canDownload = audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream();
                    if (canDownload)
                    {
                        int reqCode = IdGenerator.nextId();
                        // The pending play intent is what the cache service receives as the
                        // autoplay action for when the download finishes.
                        PendingIntent pi = createPlayPendingIntent(this, playlist, position, audioItem.title, reqCode);
                        if (pi != null)
                        {
                            if (cacheService != null)
                            {
                                // With a bound service the download is requested directly; without
                                // one the same request goes as a DOWNLOAD intent with AUTOPLAY
                                // true and the pending intent attached.
                                cacheService.download(audioItem.uri, false, true, pi);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast6568");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_ONLY_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    boolean canDownload = audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream();
                    if (canDownload)
                    {
                        if (cacheService != null)
                        {
                            // Download only: the direct call passes no autoplay intent, and the
                            // intent form sets AUTOPLAY to false.
                            cacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_ITEM:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Streaming and playing share one path; playTrack sends the cached progress as
            // SEEK_TO, so a partly heard episode resumes where it stopped.
            case STREAM_ONLY_ITEM:
            case PLAY_ITEM:
            {
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast6568");
                break;
            }
            case PAUSE_ITEM:
            {
                // The check is repeated because playback may have moved on between opening the
                // menu and choosing an entry.
                boolean playingThis = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (playingThis)
                {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case STOP_ITEM:
            {
                boolean playingThis = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (playingThis)
                {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case REWIND_ITEM:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean needsUpdate = false;
                    if (playingThis)
                    {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        // The current track is sought to 0 and the cache's priority value for its
                        // uri is set to 0; for other rows only that cache value changes, and the
                        // list is redrawn so progress indicators update.
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getUri(position), 0);
                        }
                        needsUpdate = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPriority(playlist.getUri(position), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DELETE_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Deletion goes to the bound service or, without one, to a DELETE
                            // intent; the DELETED broadcast later shows a toast when the uri is in
                            // this playlist.
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("teldedor.radiovietnam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Starts playback of one row through the service. The playlist's current index moves even if
     * playback cannot start. The item is taken from the adapter, so without an adapter or a bound
     * service nothing is sent. After sending, the method binds to the service if no binding exists
     * yet, using the play intent itself.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null? (AudioItem)adapter.getItem(index) : null;
        if (selectedItem == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        // Marking the playlist active and setting player type 2 before the PLAY intent ensures the
        // service treats the index as a position in this list.
        audioService.setPlaylistActive(true);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast6568.this, audioService.getClass());
        playIntent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", index);

        if (cacheService != null)
        {
            int progress = cacheService.getProgress(selectedItem.uri);
            // A progress of 0 or more is passed as SEEK_TO; a negative value leaves the extra out.
            if (progress >= 0)
            {
                playIntent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", progress);
            }
        }

        startService(playIntent);
        // Clearing the cached view makes the next setStatusText look the title view up again.
        titleText = null;

        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Inflates the podcast menu and trims it: the share item is pinned with an icon or removed,
     * and the refresh item is kept only for expandable playlists. A spinner requested before the
     * menu existed is started once the refresh item has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // refreshItem is cleared so the spinner helpers do not act on an item that has been
            // removed.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The refresh menu item whose action view serves as the spinner; null until the options menu
     * is created and whenever refresh is not offered.
     */
    private MenuItem refreshItem;

    /**
     * Runs before each display of the menu; supportInvalidateOptionsMenu calls made after binding
     * or loading lead here again, so the "go to current track" item follows playback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean show = false;
            if (playlist != null && audioService != null)
            {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                boolean validCurrent = current != -1;
                // Example: a service playing this playlist with current index 4 shows the item,
                // while a current index of -1 or another playlist in the service hides it.
                show = playingList && validCurrent;
            }
            menuItem.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Preferences and the current-track screen are opened through the
     * shared intent at the end; the repeat items need a playlist, otherwise they fall through to
     * the superclass. Refresh saves the scroll state and rebuilds the playlist from resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemID = item.getItemId();
        Intent intent = null;
        switch (itemID)
        {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();
                    boolean validCurrent = current != -1;
                    if (playingList && validCurrent)
                    {
                        // Same launch as a row tap, with the playing index sent as TRACK_INDEX and
                        // the playlist shared through the manager.
                        intent = new Intent(this, Podcast6568_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast6568_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast6568");
                Analytics.logEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String c = "";
                // Share text prefers what the service reports: the now-playing text inside
                // listening_to, followed by the track uri. Example: text "Song" and uri "u" give
                // the listening_to text for "Song", then " u". The no_track placeholder is not
                // used as a title.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                    {
                        c = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null)
                    {
                        if (c.length() > 0)
                        {
                            c += " ";
                        }
                        c += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    c = describeItem(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the app through listening_to
                // instead.
                if (c.length() == 0)
                {
                    c = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, c);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (intent != null)
        {
            handled = true;
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On return to a stopped activity with an expandable playlist, the ad state is reset and the
     * manager's status is checked. EXPANDED triggers a new expansion; SAVED loads the file if it
     * is at most a day old, and an older file comes back as not loaded and is then expanded. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast6568_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves everything needed to rebuild the track-info dialogs and the menu flags after
     * recreation; onCreate reads the same keys back, so the key names in both places must match.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while track info is showing;
        // otherwise no TrackInfoScrollY is stored and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * cancelListener covers dismissal by back or an outside touch.
     */
    private void showPermissionRationale(String requestText,
                                         DialogInterface.OnClickListener requestListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(requestText)
                .setPositiveButton(android.R.string.ok, requestListener)
                .setNegativeButton(android.R.string.cancel, requestListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Last status message shown in the title view, saved so an error text reappears after
     * rotation.
     */
    private String statusText;

    /**
     * Stores the text and shows it in track_title, finding the view lazily; titleText is dropped
     * in onStop and playTrack, which forces a fresh lookup.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleText == null)
        {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(text);
        }
    }

    /**
     * Finishes a storage permission request for a ringtone. The request code is the context menu
     * group id, and only the first result is checked because only one permission is requested. An
     * empty result array, as when the request is interrupted, counts as a denial, and the pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_RINGTONE_ITEM_FOR_MESSAGES:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_RINGTONE_ITEM_FOR_ALARMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Creates the two managed dialogs used by the track-info flow. The info dialog keeps its
     * inflated view in infoView so onPrepareDialog can fill it and onSaveInstanceState can read
     * its scroll offset. OK or cancel clears showingTrackInfo so the dialog is not brought back
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog creates a fresh one and onPrepareDialog starts a new lookup.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Root view of the track-info dialog; replaced each time that dialog is created.
     */
    private View infoView;

    /**
     * Runs each time a managed dialog is shown. For track info it fills the view from the info
     * fields; for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && infoView != null)
                {
                    TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleText.setText((infoTitle != null && infoTitle.length() > 0)? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                    boolean haveArtist = (infoArtist != null && infoArtist.length() > 0);
                    // Each section (artist, album, year, stream status, description) follows one
                    // rule: a non-empty value shows heading, divider line and text, and an empty
                    // one hides all three with GONE so no blank space remains.
                    if (haveArtist)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                    boolean haveAlbum = (infoAlbum != null && infoAlbum.length() > 0);
                    if (haveAlbum)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                    boolean haveYear = (infoYear != null && infoYear.length() > 0);
                    if (haveYear)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    boolean haveShoutcast = (infoShoutcast != null && infoShoutcast.length() > 0);
                    if (haveShoutcast)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                    boolean haveDescription = (infoDescription != null && infoDescription.length() > 0);
                    if (haveDescription)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // The scroll is posted so it runs after the dialog's layout pass;
                                // scrolling before the content is measured would have no effect.
                                // The saved offset is applied only when a description is shown.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    // Live streams are queried for server status with StreamStatusTask; other
                    // items are read for metadata from an asset or a remote uri.
                    if (item.type.isLiveStream())
                    {
                        if (isNewTrackInfo(item.uri))
                        {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(MediaResult mediaResult)
                                {
                                    // A null or empty result records the uri as failed before
                                    // showTrackInfo runs, so the analytics label and later
                                    // isNewTrackInfo checks see the failure.
                                    if (mediaResult == null || mediaResult == MediaResult.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, mediaResult);
                                }
                            };

                            StreamStatusTask streamStatusTask = new StreamStatusTask(listener);
                            // The task is kept so that cancelling the progress dialog or
                            // destroying the activity can stop it.
                            trackInfoTask = streamStatusTask;
                            streamStatusTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, MediaResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final MediaResult mediaResult)
                            {
                                // Clearing the task and item first means a later save or destroy
                                // does not treat this finished lookup as still running.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (mediaResult != null && mediaResult != MediaResult.empty())
                                            {
                                                String lineSep = System.getProperty("line.separator");
                                                // Metadata title and description are appended to the
                                                // item's own values after a blank line; for example,
                                                // item title "Ep 1" plus metadata title "Intro"
                                                // gives "Ep 1", two line separators, then "Intro".
                                                infoTitle = mediaResult.getTitle().length() > 0? item.title + lineSep + lineSep + mediaResult.getTitle() : item.title;
                                                infoArtist = mediaResult.getArtist();
                                                infoAlbum = mediaResult.getAlbum();
                                                infoYear = mediaResult.getYear();
                                                infoDescription = mediaResult.getDescription().length() > 0? item.description + lineSep + lineSep + mediaResult.getDescription() : item.description;
                                            }
                                            else
                                            {
                                                infoTitle = item.title;
                                                infoArtist = "";
                                                infoAlbum = "";
                                                infoYear = "";
                                                infoDescription = item.description;
                                            }
                                            infoShoutcast = "";
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            Analytics.logEvent("Podcast", "Show Track Info", isNewTrackInfo(item.uri)? "Valid 7.html" : "Invalid 7.html");
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder; for example,
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while a
                                // null or empty folder uses the uri as it is.
                                String folder = playlist != null? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetInfoTask.execute(fd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            infoTitle = item.title;
                                            infoArtist = "";
                                            infoAlbum = "";
                                            infoYear = "";
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example after a restore that carried none, the
                    // progress dialog is dismissed on the UI thread and the case is logged.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dismissDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saving the list position and playback state on each pause means they are stored before the
     * activity can be stopped or killed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * The info fields hold the content of the track-info dialog between the lookup and
     * onPrepareDialog, and across recreation through the saved state.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The episode whose details are being fetched; it is saved as a Parcelable, and its presence
     * in onCreate forces a fresh playlist load with max age 0.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the stream listener may write it from the task's callback thread while the
     * main thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; saved so onCreate knows the dialog is being
     * restored.
     */
    boolean showingTrackInfo;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Cancelling the lookup keeps its callback from posting dialog work into a destroyed activity;
     * the service reference is dropped as well.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Connects this screen to its services and broadcasts each time it becomes visible. The audio
     * service is bound with a START intent, and the cache service is both started and bound, so it
     * keeps running after this activity unbinds. When the cache is already bound, its file
     * selection is redone here. Each receiver is registered only if it is not yet, and onStop
     * nulls them all, so every start registers a fresh set.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("teldedor.radiovietnam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            Intent intent = new Intent("teldedor.radiovietnam.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to that of this foreground
            // activity while bound.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && cacheService != null)
        {
            // Selects the shared cache file and merges the podcast-specific one into it, as
            // cacheConnection does on first binding.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast6568_cache.dat");
        }

        if (cacheReceiver == null)
        {
            // The cache receiver covers download completion, status changes, already-cached items,
            // deletions, cache file loads, cancellations and errors.
            IntentFilter cacheFilter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null)
        {
            // The playback receiver covers state, now-playing text, position, track changes and
            // errors; it ignores all of them unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.radiovietnam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("teldedor.radiovietnam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // The playlist manager's answers to LOAD, EXPAND and SAVE, plus its errors, arrive
            // through this receiver.
            IntentFilter playlistFilter = new IntentFilter("teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Releases what onStart acquired and persists state. An expandable playlist is saved unless
     * the manager is busy saving or expanding. Then the cache refresh task is cancelled, both
     * services are unbound and all four receivers are unregistered.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast6568_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter loses its cache controller before the service is unbound, so no row queries
        // a service this activity no longer holds.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheController(null);
        }

        // The save request runs while cacheService still holds the bound service, since the field
        // is nulled just after.
        AudioCacheService.requestSave(this, cacheService);

        if (audioCacheBound)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views and the spinner are dropped, so the next start looks the views up again and
        // shows no stale progress.
        titleText = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sets up the list view, restores the track-info state, reads the autoplay request and chooses
     * where the playlist comes from. When the manager is idle, an expandable playlist is loaded
     * from its saved file and any other is built directly from the resource arrays and shown. When
     * the manager is already loading or expanding, the result comes through the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast6568_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was in progress before recreation; this forces a fresh load below so the
            // dialogs use an up-to-date playlist.
            gettingTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        boolean isLoadingOrExpanding = Podcast6568_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding)
        {
            // Expandability is decided from the track types and files arrays; non-expandable
            // playlists skip the manager and the refresh action entirely.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6568_track_types, R.array.Podcast6568_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day is the normal maximum age of the saved playlist file; 0 is used when
                // track info is open or pending.
                loadPlaylist(showingTrackInfo || gettingTrackInfo? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast6568/podcast_playlist_0";
                // The fixed playlist gets the same id, kind, modes and episode activity as an
                // expanded one, so both are handled alike by the services.
                expander = expander.addTracks(this,
                        R.array.Podcast6568_track_files,
                        R.array.Podcast6568_track_titles,
                        R.array.Podcast6568_track_descriptions,
                        R.array.Podcast6568_track_types);
                expander.kind = Playlist.PlaylistKind.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Podcast6568.this.playlistRepeatModeOff();
                expander.activityClassName = "teldedor.radiovietnam.Podcast6568_Episode";
                playlist = expander.build();
                setupList();
            }
        }
        else
        {
            // Without saved state the flags are computed here; with saved state the restored
            // values are kept, because the manager's work for this playlist is still running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6568_track_types, R.array.Podcast6568_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the spinner, which is deferred until the menu
            // exists.
            if (Podcast6568_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Loads the banner into the same content ad layout as onCreate when the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout group = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, group);
    }

    /**
     * Ids for showDialog, removeDialog and onCreateDialog; they must not clash with ids the
     * superclass handles in its own onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Brings cache entries in line with the files on storage and with current playback, off the
     * main thread. For each playlist track in the cache, protection and the DOWNLOADED status are
     * checked against the file's presence, and queued downloads are restarted when allowed. With
     * the audio service bound, stale PLAYING or STREAMING marks are stopped and the current
     * track's status is set from the service. onPostExecute redraws the list only if something
     * changed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // A local copy is read once, so onStop clearing the field while the pass runs does not
            // turn later calls in this loop into null dereferences.
            final AudioCacheService cacheService = Podcast6568.this.cacheService;
            if (playlist != null && cacheService != null)
            {
                boolean available = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty(); playingTrack is then only read together with playingList,
                    // so no row is treated as current.
                    AudioItem item = playingList? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on every step, so cancelling from onStop stops the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean playingTrack = track.isSameAs(item);

                            if (cacheService.isInCache(url))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.isProtected)
                                {
                                    // A protected entry loses protection when storage is
                                    // unavailable or its file is gone.
                                    if (!(available && cachedFileExists(cacheItem.fileName)))
                                    {
                                        cacheService.setProtected(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A downloaded but unprotected entry becomes protected when
                                    // its file exists, and falls back to NONE when it does not.
                                    if (available && cachedFileExists(cacheItem.fileName))
                                    {
                                        cacheService.setProtected(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Queued entries are restarted only when StorageUtils allows
                                    // downloads and the track is remote and not a live stream.
                                    if (track.isRemote() && !track.type.isLiveStream())
                                    {
                                        cacheService.download(track.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingList || !playingTrack))
                                {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise (for
                            // example while stopped or preparing).
                            if (playingList && playingTrack)
                            {
                                CacheItem.CacheStatus status;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the storage checks run: protection and the
                    // DOWNLOADED status are reconciled, and playback statuses are left as they
                    // are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (cacheService.isInCache(url))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.isProtected)
                                {
                                    if (available && cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.setProtected(url, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (available && cachedFileExists(cacheItem.fileName))
                                    {
                                        cacheService.setProtected(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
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
        protected final void onPostExecute(Object result)
        {
            // The background result is a Boolean; onPostExecute runs on the main thread, so
            // redrawing here is allowed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The most recently started refresh task, kept so onStop can cancel it.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Starts a new refresh each time a service binds or the cache file loads; earlier tasks are
     * not cancelled, and tasks queued with execute run one after another on AsyncTask's default
     * serial executor.
     */
    private void startCacheRefresh()
    {
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null)
        {
            cacheTask.execute();
        }
    }

    /**
     * Resolves a cached file name through the bound service's getFilePath; a null or empty name or
     * an unbound service gives false.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Installs the current playlist as the manager's and asks it to save that list to the JSON
     * file; the PLAYLIST_SAVED answer triggers nothing in PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("teldedor.radiovietnam.Podcast6568.PlaylistManager.action.SAVE", null, this, Podcast6568_PlaylistManager.class);
        saveIntent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME", "Podcast6568_playlist.json");
        Podcast6568_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist target)
    {
        // Nothing happens until both the service and a target exist; a service with no playlist
        // simply receives the target.
        if (audioService != null && target != null)
        {
            Playlist ap = audioService.getPlaylist();
            if (ap != null)
            {
                Playlist.prepare();
                // When the service's list equals the current playlist field, index matching is
                // skipped and only the playback state is copied.
                if (!ap.isEqualTo(playlist))
                {
                    // A different playlist in the service is left in place, and the target is not
                    // handed over.
                    if (!ap.isSamePlaylist(target))
                    {
                        return;
                    }
                    int ci = ap.getCurrentIndex();
                    // The service playlist's current index is kept only if its item matches what
                    // the service is actually playing; otherwise the playing item is searched in
                    // the target, first as an item and then by uri. Example: service index -1
                    // while playing episode X, found at 5 in the target, sets the target's current
                    // index to 5.
                    if (ci == -1 || !AudioItem.areSame(ap.getItem(ci), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            ci = target.indexOf(ai);
                            if (ci == -1)
                            {
                                ci = target.indexOf(ai.uri);
                            }
                        }
                        else
                        {
                            ci = -1;
                        }
                    }
                    // An index of -1 or one outside the target leaves the target's current index
                    // unchanged.
                    if (target.isValidIndex(ci))
                    {
                        target.setCurrentIndex(ci);
                    }
                }
                target.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the audio service binding. It adopts the service's playlist when that playlist is
     * the same as this one, or hands ours over when the service has none or an empty one; a
     * different non-empty playlist in the service is left alone. Cache refresh, any pending
     * autoplay and a menu rebuild follow, but only once this activity has a playlist; otherwise
     * setupList takes care of autoplay later.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                else if (playlist.isSamePlaylist(p))
                {
                    // The service's instance replaces ours, so the list shows the service's
                    // current index and state, and the adapter is repointed to that same object.
                    playlist = p;
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);

                    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(p);
                    }
                }
                startCacheRefresh();

                if (autoPlayTrack >= 0)
                {
                    // Unlike setupList, this path plays the requested track without checking
                    // whether the service is preparing or paused.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the "go to current track"
            // item now that the service is known.
            Podcast6568.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is reset; audioService keeps its reference, and onStart's next
            // bind is allowed once binding is false as well.
            audioServiceBound = false;
        }
    };

    /**
     * Handles the cache service binding: it selects the shared cache file, merges the
     * podcast-specific one into it, reactivates the playlist in the audio service if that service
     * is playing this list, attaches the cache to the adapter and starts a refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            audioCacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast6568_cache.dat");

            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setPlaylistActive(true);
                }
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheController(cacheService);
            }
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            cacheSource = null;
            // The adapter is detached from the cache when the service connection drops, so rows
            // stop querying it.
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Turns cache broadcasts into list updates and messages. Status changes redraw the list. A
     * deletion toasts only when the uri belongs to this playlist. A reload of either cache file
     * starts a refresh, and a non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null)
                {
                    playlist.indexOf(url);
                }
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action))
            {
                String url = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null && playlist.indexOf(url) != -1)
                {
                    Toast.makeText(Podcast6568.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                if (filename != null)
                {
                    // Both the shared file and the podcast-specific one count, since onStart and
                    // cacheConnection merge the latter into the former.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast6568_cache.dat"))
                    {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast6568.this,
                            error,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the screen from playback broadcasts, but only while the service holds this playlist,
     * so broadcasts from other players do not touch this list.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
                intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is null after onStop, so position updates are skipped until the view is
                // set again.
                if (seekBar != null)
                {
                    int offset = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setPositionText(FormatUtils.formatTime(offset));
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
                // Error messages go to the title view through setStatusText, which also keeps them
                // for the saved instance state.
                String message = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "teldedor.radiovietnam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's answers. A loaded or expanded playlist replaces the current one,
     * receives this screen's repeat and shuffle modes, is synced with the audio service and is
     * shown. A not-loaded answer starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field changes: true when the service has no
                // playlist or holds the one being replaced, in which case the new list is handed
                // to it after the swap.
                boolean audioServiceHadOriginal = audioService != null? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
                Playlist.RepeatMode repeatMode = playlistRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast6568_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // The loaded list is written back to the JSON file through the manager.
                    savePlaylist();
                    if (audioServiceHadOriginal)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast6568.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same takeover as for a load, without the extra save, since the expand request
                // already asked the manager to save its result.
                boolean audioServiceHadOriginal = audioService != null? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
                Playlist.RepeatMode repeatMode = playlistRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast6568_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (audioServiceHadOriginal)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast6568.this.supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            }
            else if (!"teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "teldedor.radiovietnam.Podcast6568.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String extra = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status)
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

    /**
     * Cached track_title view for setStatusText; null means it has to be found again.
     */
    private TextView titleText;

    /**
     * Progress bar for playback position; onStop clears it, and the position updaters do nothing
     * while it is null.
     */
    private SeekBar seekBar;
    private TextView positionText;
    private boolean blinkVisible = false;

    /**
     * Each tick applies the current blinkVisible value to the position text and then flips it, so
     * the text alternates between visible and invisible, the first tick hiding it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (positionText != null)
            {
                positionText.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and position text to the service's position and reposts itself every 1000
     * ms while the service is playing; the loop stops when playback stops, or when the seek bar or
     * the service is gone.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setPositionText(FormatUtils.formatTime(position));
                    }
                    else
                    {
                        // A position of -1 is shown as "0:00".
                        seekBar.setProgress(position);
                        setPositionText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Finds time_current lazily on first use and caches it for later updates.
     */
    private void setPositionText(String text)
    {
        if (positionText == null)
        {
            positionText = (TextView)findViewById(R.id.time_current);
        }
        if (positionText != null)
        {
            positionText.setText(text);
        }
    }

    /**
     * True when the service is bound and its playlist counts as the same as this screen's;
     * transport buttons and the playback receiver use it to decide whether the service or the
     * local list is acted on.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

}
