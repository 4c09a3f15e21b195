/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloads, sharing,
 * sound settings and info dialogs. The list is built directly from resource arrays or, when
 * expandable, obtained from Podcast6574_PlaylistManager through LOAD, EXPAND and SAVE intents.
 * Results return as local broadcasts, and the list itself arrives through the manager's static
 * loaded-playlist slot. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop releases them, so the service fields are set only between those calls.
 * Player and cache events redraw the adapter, while CacheSyncTask reconciles cache statuses with
 * files and playback in the background.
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
 * Podcast episode list with playback, download cache, sharing and ringtone actions.
 */
public class Podcast6574 extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.OnItemClickListener,
        EpisodeListAdapter.OnItemContextMenuListener {

    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityParentChecker navigationChecker = new AndromoActivity.ActivityParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * True only between cacheConnection's onServiceConnected and onStop or a disconnect. Together
     * with cacheBindStarted it keeps onStart from binding the cache service a second time while a
     * bind is still pending.
     */
    private boolean cacheConnected;
    private boolean cacheBindStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest cache reconciliation task. startCacheSync replaces it on each call, and
     * onStop cancels whichever one is held.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them and onPrepareDialog
     * copies them into the views. onSaveInstanceState and onCreate carry them across recreation,
     * so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream statistics text built by showTrackInfo (online status, listeners, bitrate),
     * which is shown in the dialog's shoutcast section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. Context group 6 sets it before
     * showDialog(3), onPrepareDialog reads it, and showTrackInfo or a cancel clears it. onCreate
     * treats a restored non-null value as an interrupted fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfo compares an item's URL against this value, and a live stream whose URL equals
     * it skips the status fetch. It is saved and restored under its own bundle key. It is volatile
     * so that a write on one thread is visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the list is filled by the playlist manager rather than straight from resource
     * arrays. It decides onStop's save and onRestart's reload, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean configChanging;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. When this is false, onCreateOptionsMenu removes
     * the item.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * -1 means not yet read. onCreate fills it from AppUtils.getThemeColor, and it is passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeColor = -1;
    private String statusText;
    /**
     * Pending sound request: code 1, 2 or 3 selects ringtone, notification or alarm, and the index
     * names the episode. Both are -1 when nothing waits. They outlive the trip through the
     * settings screen and the permission prompt, whose callbacks read them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * A single toast reused by setRepeatMode, so quick repeated taps replace the message instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Static, so it is shared by all instances. It gates the download entries (groups 11 and 12)
     * in the item context menu.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * The current episode list. When the service holds the same playlist, this field may be
     * replaced by the service's own instance, so the screen and the player then share one current
     * index.
     */
    private Playlist playlist;
    private AudioCacheController cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private int flagsX = 0xdfffffff;
    private int flagsY = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBindRequested is set whenever a
     * bind is issued. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate context-menu actions: groups 1-3 need the matching can-set flag and group 4
     * needs canShare. showShareItem decides whether the toolbar share action is kept.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareItem = false;
    private boolean currentTimeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * The episode index taken from the launching intent's AutoPlayTrack extra, or -1 for none.
     * refreshAdapter or onServiceConnected plays it at most once and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. Once connected, the screen adopts or hands over the playlist,
     * starts a cache sync and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read from the binder's serviceRef. The cast assumes every
            // binder arriving here is a ServiceBinder. If get() yields null, the playlist block is
            // skipped, but the connection still counts as bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no list, it is given ours. If the service has the same
                // playlist, its instance is taken so index and state are shared, and the adapter
                // is pointed at it. A different playlist in the service is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);

                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The sync runs here because cache statuses for the playing item depend on
                // audioService, which was null until now.
                startCacheSync();

                // autoPlayTrack wins over autoPlayOnStart. Both are cleared once used, so a later
                // rebind does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // Rebuilds the options menu, because goto_current_track's visibility depends on
            // audioService.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset here. audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService, which tracks download and playback status per URL.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            // audio_cache.dat is made the current cache file before Podcast6574_cache.dat is
            // passed to mergeAndDelete. onStart repeats the same pair when the service is already
            // connected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast6574_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                // Gives the adapter the controller so that rows can show each episode's cache
                // status.
                adapter.setCacheController(cacheService);
            }

            // Resyncs now that cacheService is set; without it, CacheSyncTask does nothing.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheSource = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Detaches the controller from the rows once the service is gone.
                adapter.setCacheController(null);
            }
        }
    };
    /**
     * Each run flips the current-time label. currentTimeVisible starts false, so the first run
     * hides the label and sets the flag, the second run shows it, and so on.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run sets the seek bar and the time
     * label, then re-posts itself only if isPlaying, so the loop ends by itself when playback
     * stops.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 from getPosition means there is no position, and the label
                    // then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast6574.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Android treats PendingIntents as one object when they share a request code and have Intents
     * equal under filterEquals, which ignores extras. With flags 0, the first set of extras is
     * kept. A distinct requestCode per call, taken from IdGenerator.nextId() at the callers, keeps
     * each track index and playlist apart.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds the AudioService PLAY intent. It carries the track index, player type 2, the playlist
     * id when a playlist is given, the playlist manager's action prefix, and a title only when
     * non-empty. It also carries a PendingIntent that starts the manager's load of
     * Podcast6574_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("teldedor.radiovietnam.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", index);
        intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_MANAGER_PREFIX", Podcast6574_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("teldedor.radiovietnam.extra.TITLE", title);
        }

        Intent loadIntent = Podcast6574_PlaylistManager.loadIntent(context, "Podcast6574_playlist.json");
        // IdGenerator.nextId() keeps each load PendingIntent distinct, for the reason given at
        // getPlayPendingIntent.
        intent.putExtra("teldedor.radiovietnam.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text. With a title, the text is the title, then album, artist and date in
     * parentheses (each only if non-empty), then a space and the URI. Without a title, it is the
     * URI alone. Example: title Ep 1 with artist Host and no album or date gives Ep 1 (Host), a
     * space, then the URI. The result is always wrapped in the listening_to string, even for a
     * null item.
     */
    private String buildListeningText(AudioItem item) {

        String track = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                String details;

                if (hasAlbum || hasArtist || hasDate) {
                    details = title + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasDate) {
                            // DateParser parses the date string, and it is shown as a short date
                            // with an abbreviated month in the device locale.
                            Date theDate = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this,
                                    theDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        details += artist;

                        if (hasDate) {
                            Date theDate = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this,
                                    theDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date theDate = DateParser.parse(date);
                        details += DateUtils.formatDateTime(this,
                                theDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    details += ")";
                } else {
                    details = title;
                }

                if (details.length() > 0) {
                    track = details + " ";
                }

                track += item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is available. Without
     * WRITE_EXTERNAL_STORAGE it asks for that permission, showing a rationale dialog first when
     * Android suggests one. It uses requestCode as the permission request code, so
     * onRequestPermissionsResult knows which sound type to set; that callback takes the track from
     * pendingTrackIndex. If the permission is already granted, it sets the sound at once and
     * clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode, which holds the same code
                                        // stored at the top of this method.
                                        ActivityCompat.requestPermissions(Podcast6574.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request, so
                                        // a later result does not act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast6574.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The actual setting happens later, in onRequestPermissionsResult.
            return;
        }

        // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code does nothing
        // but still clears the pending pair.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is no
     * older than maxAgeMilliSecs. The answer arrives at PlaylistManagerReceiver: PLAYLIST_LOADED
     * adopts the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadSavedPlaylist(long maxAgeMilliSecs) {

        Intent intent = new Intent(
                "teldedor.radiovietnam.Podcast6574.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast6574_PlaylistManager.class);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME",
                "Podcast6574_playlist.json");

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Called from a TrackInfoTask listener or from onPrepareDialog. It clears the task and the
     * pending item right away. Then, on the main thread, it removes progress dialog 3, fills the
     * trackInfo fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast6574.this.removeDialog(3);

                    // MediaResult.empty() is compared by identity. It is the no-data result that
                    // onPrepareDialog passes for live streams that skip the fetch.
                    if (info != null && info != MediaResult.empty()) {
                        final String NEW_LINE = System.getProperty("line.separator");

                        // With a stream title, the dialog title is the episode title, a blank
                        // line, then the stream title. For example, Radio and Song A give Radio,
                        // two line breaks, then Song A.
                        trackInfoTitle = (info.getTitle().length() > 0)
                                ? (item.title + NEW_LINE + NEW_LINE + info.getTitle())
                                : item.title;

                        // Builds the stream statistics one per line: online status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoDescription =
                                (info.online != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);

                        trackInfoDescription += NEW_LINE +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);

                        trackInfoDescription += NEW_LINE +
                                getString(R.string.metadata_peak_listeners, info.peakListeners);

                        trackInfoDescription += NEW_LINE +
                                getString(R.string.metadata_max_listeners, info.maxListeners);

                        trackInfoDescription += NEW_LINE +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoDescription = "";
                    }

                    // trackInfoDescription served as scratch space for the statistics. They move
                    // to trackInfoShoutcast, and the field then takes the item's own description.
                    // Artist, album and year are blanked so that those dialog sections hide.
                    trackInfoShoutcast = trackInfoDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isNewTrackInfo for the item's URL.
                    Analytics.logEvent("Podcast", "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, and the preference
     * file under REPEAT_MODE as the enum name. A null or empty message shows no toast; the menu
     * items call it that way, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("teldedor.radiovietnam.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml, and true otherwise, including when
     * lastBadHtml is null.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the text in statusText so onSaveInstanceState can keep it, then shows it in the track
     * title view. The view is looked up lazily because playTrack and onStop drop the cached
     * reference.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the label on first use and keeps it. The seek updater and position broadcasts call
     * this on every update.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * First step of setting a sound when write-settings access is missing. It explains the need,
     * then opens the system write-settings screen for this package with request code 50.
     * onActivityResult continues with setRingtoneWithPermission, using the pending pair stored
     * here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:teldedor.radiovietnam"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Carries playback state from the service's current playlist into a newly loaded one. Callers
     * assign the field before calling, so this.playlist and the argument are the same object. If
     * the service holds a different playlist, nothing changes, not even the service's list. If it
     * is the same playlist with different contents, the current index is copied, or it is found by
     * item and then by URI when the service's index no longer points at its current item.
     */
    private void setPlaylistState(Playlist playlist) {

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service index is 3, but its item 3 is not the playing item. The
                    // playing item is looked up in the new list, first as an item and then by URI,
                    // and if it is not found the index stays -1.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            trackIndex = playlist.indexOf(item);

                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 leaves the new playlist's own index in
                    // place.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // Playback state is copied whenever the service has any list, and the new playlist
                // is then handed to the service.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Selects an episode and asks AudioService to play it. The item comes from the adapter, so
     * nothing plays before the adapter exists or before the service is connected; in that case
     * only the playlist index changes. A saved cache position, if present, is sent as SEEK_TO so
     * playback resumes where it stopped.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX", trackIndex);

                if (cacheService != null) {
                    int seekPosition = cacheService.getProgress(item.uri);

                    // Only a position of 0 or more is sent, so a negative result from getProgress
                    // adds no seek.
                    if (seekPosition >= 0) {
                        intent.putExtra("teldedor.radiovietnam.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(intent);
                // Dropped so that showStatusText looks the view up again.
                trackTitleView = null;

                // Binding here covers a play issued while no binding exists. The flag keeps
                // onStart from binding a second time.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Third step of setting a sound. It checks, in order, external storage, the playlist, a valid
     * item, that the item is not a live stream, and telephony, and it toasts the first failure.
     * When all checks pass, SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // A ringtone needs a phone, while notification and alarm sounds are allowed on
                    // devices without telephony.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted. Any other value
     * throws, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Returns podcast_event: the lowercased activity type followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The repeat mode applied to every playlist the manager delivers; it is OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and then save it. A
     * skeleton is placed in the manager's static slot first, with the same id, kind, modes and
     * episode activity as the list built in onCreate. Completion arrives as PLAYLIST_EXPANDED and
     * failure as ERROR with ERROR_EXPANDING; both stop the refresh animation started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "teldedor.radiovietnam.Podcast6574.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast6574_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast6574/podcast_playlist_4";
        expander.kind = Playlist.PlaylistKind.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "teldedor.radiovietnam.Podcast6574_Episode";
        Podcast6574_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast6574_track_files);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast6574_track_titles);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast6574_track_descriptions);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast6574_track_types);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME",
                "Podcast6574_playlist.json");

        // Asks the manager to write the expanded list to Podcast6574_playlist.json itself. The
        // EXPANDED handler below does not call savePlaylist, unlike the LOADED handler.
        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs or updates the adapter for the current playlist and cache controller, restores the
     * saved scroll position, then handles pending auto-play. This activity is passed as both the
     * click listener and the context-menu listener.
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
                            R.layout.podcast_list_row_podcast6574));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCacheController(cacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // A pending track plays only if the service is stopped, or is paused on a different
        // playlist; a pause on this playlist is left in place. autoPlayTrack is cleared either
        // way. Example: paused on this list with autoPlayTrack 2, nothing plays and the field
        // becomes -1.
        if (autoPlayTrack >= 0) {
            boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    audioService.isPaused() && !playingPlaylist) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;

        } else if (autoPlayOnStart) {
            boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    audioService.isPaused() && !playingPlaylist) {

                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayOnStart = false;
    }

    /**
     * Supplies the shuffle mode given to built, expanded and loaded playlists; the starting value
     * is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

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
     * Scrolls to the row saved by saveListState under listIndex, or to row 0 if none was saved.
     * getPreferences returns a file private to this activity class.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 stored as 0, along with the player state and
     * current index. playbackState must be non-null here.
     */
    private void saveListState() {

        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and playing this playlist. It gates the player broadcasts
     * and the prev and next buttons.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Starts the refresh progress now, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {

        startProgressWhenReady = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears startProgressWhenReady, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Publishes the current list through the manager's static loaded playlist and asks the manager
     * to write it to Podcast6574_playlist.json. expandPlaylist, onItemClick and
     * goto_current_track set the same static slot.
     */
    private void savePlaylist() {

        Intent intent = new Intent("teldedor.radiovietnam.Podcast6574.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast6574_PlaylistManager.class);

        intent.putExtra("teldedor.radiovietnam.PlaylistManager.extra.FILENAME",
                "Podcast6574_playlist.json");

        Podcast6574_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh reconciliation. Earlier tasks are not cancelled here; onStop cancels only the
     * one held in cacheSyncTask.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored. The episode
     * screen reuses an existing instance through CLEAR_TOP and opens through
     * AdLoader.showInterstitialThen.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast6574_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen receives the list through the static slot; the intent carries only
        // the index.
        Podcast6574_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitialThen(this, new ActivityLaunchTask(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action code read by
     * onContextItemSelected, and its item id is the row position. Remote items not in the cache
     * get download and stream entries, while local or cached items get play, pause, stop, rewind
     * and delete. Without a connected cache service, only share is offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean isPlayingItem;

            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasEntry(item.uri)) {

                if (downloadOptionsEnabled) {
                    CacheItem.CacheStatus downloadStatus;
                    // Download entries appear only when the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is also withheld while the item
                    // streams.
                    boolean hasDownloadOptions = cacheService != null
                            && (downloadStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheStatus.PLAYING;

                    if (hasDownloadOptions) {
                        if (cacheService.getStatus(item.uri) !=
                                CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                if (cacheService != null && cacheService.getStatus(item.uri) ==
                        CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus;
                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing, so a QUEUED item can still be streamed.
                boolean canStream = cacheService != null
                        && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;

                if (canStream) {
                    menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                }

                // A row is the player's item only when the service plays this playlist and the row
                // is its current index.
                isPlayingItem = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                if (isPlayingItem && audioService.isPlaying()) {
                    menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                }

                // Stop needs the item to be playing or paused, and rewind needs a position past 0.
                // For any other row, rewind is offered when the cache holds a saved position past
                // 0.
                if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                isPlayingItem = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                // This branch takes the state from playlist.playbackState, which setPlaylistState
                // copies from the service, instead of asking the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is offered on every row except the one that is already playing.
                if (!isPlayingItem || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                }

                if (isPlayingItem) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the playing row in any state except Stopped.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items that have a cache entry.
                if (item != null && cacheService.hasEntry(item.uri)) {
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (canShare) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6574_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that count as parents for navigation, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only code 50, the write-settings screen, is handled. If access was granted, the pending
     * request resumes; otherwise it is dropped. The result code is ignored because
     * canWriteSettings is checked directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:

                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play starts the playlist's current index, or 0 without a
     * playlist, and pause and stop go straight to the service. Prev and next drive the service
     * when it plays this playlist; otherwise they only move the local selection and redraw the
     * list.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("teldedor.radiovietnam.extra.TRACK_INDEX",
                        playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);

                intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                        "Play",
                        "Podcast6574");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intentPause = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intentPause);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intentStop = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intentStop);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intentPrev = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intentPrev);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intentNext = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intentNext);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL;

            String toastMessage = shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    ? getString(R.string.audio_shuffle_is_on)
                    : getString(R.string.audio_shuffle_is_off);
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's mode
            // (or OFF when it is unknown), and shows a toast naming the new mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a context-menu action. The item id is the row position, and the group id is the action
     * set in onCreateItemContextMenu: 15 play, 14 stream, 16 pause, 17 stop, 18 rewind, 11
     * download and play, 12 download, 13 cancel download, 19 delete, 1-3 set a sound, 4 share, 6
     * track info. Unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 15:
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                        "Play",
                        "Podcast6574");
                break;
            case 17:
                // Stop and pause act only on the row the service is playing from this playlist.
                // Other rows are ignored, but the event still counts as handled.
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingItem = playingPlaylist && playlist.isCurrentIndex(trackIndex);

                    if (playingItem) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent intentStop = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intentStop);
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingItem = playingPlaylist && playlist.isCurrentIndex(trackIndex);

                    if (playingItem) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent intentPause = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intentPause);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingItem = playingPlaylist && playlist.isCurrentIndex(trackIndex);
                    boolean handled = false;

                    // For the playing row, playback seeks to the start. In both cases the entry's
                    // cache priority is set to 0 and the list redraws. Without a cache service,
                    // only the playing row is handled.
                    if (playingItem) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being merged with one
                        // made for another track.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = getPlayPendingIntent(this,
                                playlist,
                                trackIndex,
                                audioItem.title,
                                requestCode);

                        if (playIntent != null) {
                            // If the service is bound, it is called directly. Otherwise a DOWNLOAD
                            // intent with autoplay is sent, which starts the service when needed.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent download = new Intent(
                                        "teldedor.radiovietnam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                download.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                                download.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", true);
                                download.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast",
                                    "Play",
                                    "Podcast6574");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Downloads without autoplay; live streams and local files are skipped.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent download = new Intent(
                                    "teldedor.radiovietnam.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            download.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            download.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                        "Play",
                        "Podcast6574");
                break;
            case 1:
                // Each sound type needs its can-set flag. Without write-settings access the flow
                // starts at requestWriteSettingsPermission; otherwise it starts at
                // setRingtoneWithPermission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Showing dialog 3 makes onPrepareDialog start the info fetch for
                        // pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                if (canShare) {

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);

                            // The fallback share text names the app.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent delete = new Intent(
                                    "teldedor.radiovietnam.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            delete.putExtra("teldedor.radiovietnam.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and menu state from a saved bundle, then obtains the
     * playlist. If the manager is idle, an expandable list is loaded from the saved file and any
     * other list is built straight from the resource arrays. If the manager is still working, the
     * screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast6574_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as unread, so it is fetched once per instance.
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;

        // While the manager is loading, no new request is sent, and the receiver registered in
        // onStart delivers the result.
        if (!Podcast6574_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast6574_track_types,
                    R.array.Podcast6574_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 is passed while track info is showing or a fetch was interrupted.
                long maxAge = showingTrackInfo || trackInfoPending
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS;

                loadSavedPlaylist(maxAge);
            } else {
                // Non-expandable: the list is built synchronously from the four track arrays, with
                // the same id, kind and modes that expandPlaylist uses, and it is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast6574/podcast_playlist_4";
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                        R.array.Podcast6574_track_files,
                        R.array.Podcast6574_track_titles,
                        R.array.Podcast6574_track_descriptions,
                        R.array.Podcast6574_track_types);
                tracks.kind = Playlist.PlaylistKind.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "teldedor.radiovietnam.Podcast6574_Episode";

                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation it came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast6574_track_types,
                        R.array.Podcast6574_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running keeps its refresh animation on this instance.
            if (Podcast6574_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs: 2 shows track info, and 3 is the progress dialog shown while
     * info loads. Android caches created dialogs and calls onPrepareDialog before each show, which
     * is where the content is filled in. Cancelling dialog 3 cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:

                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // saved as showing.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Only a running task is cancelled. pendingItem is then dropped so a later
                        // save does not restart the fetch, and the dialog is removed so it is
                        // rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items. When the refresh item is kept, an animation
     * that was requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without showShareItem, the toolbar share action is removed from the inflated menu.
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the service reference; the bindings and receivers
     * were already released in onStop.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track opens the episode screen for the playing row, or toasts no_current_track.
     * share builds text from the service's now-playing text and URI, else from the playlist's
     * current item, else from the app name. Refresh saves the scroll position and then expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Intent intent = null;

                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (playingPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast6574_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast6574_PlaylistManager.setLoadedPlaylist(playlist);
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG)
                            .show();
                }

                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                consumed = true;
                break;
            case R.id.share:

                String text = "";

                // The service's data is preferred whenever it has a current track, even if that
                // track belongs to another playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        // Joins with a space: for example, the listening_to text, a space, then
                        // the URI. Without a title, the URI stands alone.
                        text = text.length() > 0 ? text + " " : text;
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // The repeat menu items act only when there is a playlist, and they show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.refresh:
                // Saved first, so refreshAdapter, which runs when the expanded list arrives,
                // scrolls back to the same row.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                        "Refresh",
                        "Podcast6574");
                Analytics.logEvent("Podcast", "Refresh", null);
                consumed = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                consumed = true;
                break;
        }

        // Unhandled items, and those left unconsumed, go to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // The list position and player state are saved on every pause, so restoreListPosition
        // finds them on the next load.
        saveListState();
        configChanging = false;
    }

    /**
     * Fills a dialog before each show. For 2, each section of the info view is shown with its
     * text, or hidden together with its heading and divider when empty. For 3, the info fetch for
     * pendingItem starts: live streams use StreamStatusTask, assets use AssetInfoTask, and
     * anything else uses RemoteInfoTask. Each result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                // Skipped unless the info is meant to be showing and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    trackTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                {

                    View trackArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackArtistHeadingView != null) {
                            trackArtistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (trackArtistLineView != null) {
                            trackArtistLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackArtistView != null) {
                            trackArtistView.setText(trackInfoArtist);
                            trackArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackArtistHeadingView != null) {
                            trackArtistHeadingView.setVisibility(View.GONE);
                        }

                        if (trackArtistLineView != null) {
                            trackArtistLineView.setVisibility(View.GONE);
                        }

                        if (trackArtistView != null) {
                            trackArtistView.setVisibility(View.GONE);
                        }
                    }

                    View trackAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackAlbumHeadingView != null) {
                            trackAlbumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (trackAlbumLineView != null) {
                            trackAlbumLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackAlbumView != null) {
                            trackAlbumView.setText(trackInfoAlbum);
                            trackAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackAlbumHeadingView != null) {
                            trackAlbumHeadingView.setVisibility(View.GONE);
                        }

                        if (trackAlbumLineView != null) {
                            trackAlbumLineView.setVisibility(View.GONE);
                        }

                        if (trackAlbumView != null) {
                            trackAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View trackYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackYearHeadingView != null) {
                            trackYearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (trackYearLineView != null) {
                            trackYearLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackYearView != null) {
                            trackYearView.setText(trackInfoYear);
                            trackYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackYearHeadingView != null) {
                            trackYearHeadingView.setVisibility(View.GONE);
                        }

                        if (trackYearLineView != null) {
                            trackYearLineView.setVisibility(View.GONE);
                        }

                        if (trackYearView != null) {
                            trackYearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // An empty description hides the section and leaves the case, skipping the
                    // scroll restore.
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }

                        break;
                    }

                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out and
                            // the content has its full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:

                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {

                        // A live stream whose URL matches lastBadHtml gets no fetch and is shown
                        // with the empty result.
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingItem = audioItem;

                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(MediaResult info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };

                            StreamStatusTask streamTask = new StreamStatusTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                            // Returns right after starting the task; showTrackInfo removes dialog
                            // 3 when the result arrives.
                            return;
                        }

                        showTrackInfo(audioItem, MediaResult.empty());
                        return;
                    }

                    pendingItem = audioItem;

                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(MediaResult info) {
                            showTrackInfo(audioItem, info);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;

                        try {
                            String assetFilename = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;

                            // Assets sit under the playlist folder when one is set. For example,
                            // folder audio and uri ep1.mp3 give audio/ep1.mp3.
                            assetFilename =
                                    audioFolder != null &&
                                            !"".equals(audioFolder)
                                            ? audioFolder + "/" + assetFilename
                                            : assetFilename;

                            task.execute(getAssets().openFd(assetFilename));
                            return;

                        } catch (IOException ex) {
                            // If the asset cannot be opened, the info dialog still opens with a
                            // null result, showing the item's own title and description.
                            ex.printStackTrace();

                            trackInfoTask = null;

                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(audioItem.uri);
                    return;
                }

                // With no pending item, the progress dialog is removed on the next pass of the
                // main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast6574.this.removeDialog(3);
                        }
                    });
                }

                Analytics.logEvent(
                        "Podcast",
                        "Show Track Info",
                        "Error (AudioItem null)");
                break;
        }
    }

    /**
     * goto_current_track shows only when the service plays this playlist and the playlist has a
     * current index, matching the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                if (playingPlaylist && (trackIndex != -1)) {
                    visible = true;
                }
            }

            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the storage permission request made by setRingtoneWithPermission. The request
     * code picks the sound type and pendingTrackIndex picks the episode. The pending pair is
     * cleared in every case, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * On return from the background, an expandable list is refreshed according to the manager's
     * last status: EXPANDED leads to expanding again, and SAVED reloads the file if it is under a
     * day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status =
                    Podcast6574_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. pendingItem is stored only when set, so its
     * presence on restore signals an interrupted fetch. The dialog scroll offset is read from the
     * live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // Captured from the live view, because trackInfoScrollY is otherwise set only when
                // info is first shown.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Acquires what onStop releases: the play mode preference, the AudioService binding, a started
     * and bound AudioCacheService, and four local receivers. Each step checks its own flag or null
     * field, so a repeated onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Uses the START action with player type 2, the same type that every intent from this
            // screen uses.
            Intent intent = new Intent("teldedor.radiovietnam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindStarted) {
            cacheBindStarted = true;

            Intent intent = new Intent(
                    "teldedor.radiovietnam.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // Started as well as bound, so the cache service keeps running after onStop unbinds.
            startService(intent);
            // BIND_IMPORTANT raises the service's priority to match that of this client.
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheConnected && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast6574_cache.dat");
        }

        // Cache events: status changes, finished downloads, already cached, deletions, cache file
        // loads, cancels and errors.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.LOADED");
            filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Player events: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.radiovietnam.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.radiovietnam.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.radiovietnam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.radiovietnam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Releases what onStart acquired. The playlist is saved first unless the manager is already
     * saving. The sync task is cancelled before the services go, and the adapter loses its cache
     * controller before the cache binding ends.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable &&
                !Podcast6574_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Asks the cache service to persist its data while the reference is still set; this runs
        // even when the service is not connected.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindStarted = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no color, in which case the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarSecondaryColor) {

        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base class to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache service's entries with the playlist and the current playback state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and reads the activity's playlist and audioService fields
         * directly. For each item in the cache, protection is dropped when the file is gone or
         * storage is unavailable, and a DOWNLOADED entry becomes protected if its file exists or
         * NONE if not. With the service connected, queued items are re-queued, stale PLAYING or
         * STREAMING marks become STOPPED, and the playing item gets PLAYING, STREAMING or PAUSED.
         * Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            // A local copy, so onStop clearing the field does not change the reference mid-loop.
            AudioCacheService cacheService = Podcast6574.this.cacheService;

            if (playlist != null && cacheService != null) {
                boolean canUseCache = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When another playlist plays, sameItem is computed against AudioItem.empty()
                    // instead of the service's item.
                    AudioItem playingItem = playingPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean sameItem = audioItem.isSameAs(playingItem);

                        if (cacheService.isInCache(url)) {
                            CacheItem item = cacheService.getCacheItem(url);

                            // Example: a downloaded entry whose file exists is protected on the
                            // first pass, which counts as a change. On the next pass it is already
                            // protected with the file present, so nothing changes.
                            if (item.isProtected) {
                                if (!canUseCache ||
                                        cacheService == null ||
                                        item.fileName == null ||
                                        item.fileName.length() == 0 ||
                                        !new File(
                                                cacheService.getFilePath(item.fileName)).exists()) {

                                    cacheService.setProtected(url, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (!canUseCache ||
                                        cacheService == null ||
                                        item.fileName == null ||
                                        item.fileName.length() == 0 ||
                                        !new File(
                                                cacheService.getFilePath(item.fileName)).exists()) {

                                    cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                } else {
                                    cacheService.setProtected(url, true);
                                }

                                changed = true;
                            }

                            CacheItem.CacheStatus status = item.status;

                            // Re-queueing happens only when StorageUtils.isDownloadAllowed() allows it.
                            // Live streams and local items are never queued.
                            if (canDownload &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() &&
                                        !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark on any row other than the player's
                                // current one becomes STOPPED.
                                if (!playingPlaylist ||
                                        !sameItem) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The player's current row mirrors the service as streaming, playing or
                        // paused. When the service is stopped, the row is skipped without counting
                        // a change.
                        if (playingPlaylist && sameItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }

                    return changed;
                }

                // Without the service, only the file checks run and playback statuses are left as
                // they are.
                int itemCount = playlist.size();

                for (int i = 0; i < itemCount; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(i);

                    if (audioItem == null) {
                        continue;
                    }

                    String url = audioItem.uri;

                    if (cacheService.isInCache(url)) {
                        CacheItem item = cacheService.getCacheItem(url);

                        if (item.isProtected) {
                            if (!canUseCache ||
                                    cacheService == null ||
                                    item.fileName == null ||
                                    item.fileName.length() == 0 ||
                                    !new File(
                                            cacheService.getFilePath(item.fileName)).exists()) {

                                cacheService.setProtected(url, false);
                                changed = true;
                            }
                        } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                            if (!canUseCache ||
                                    cacheService == null ||
                                    item.fileName == null ||
                                    item.fileName.length() == 0 ||
                                    !new File(
                                            cacheService.getFilePath(item.fileName)).exists()) {

                                cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                            } else {
                                cacheService.setProtected(url, true);
                            }

                            changed = true;
                        }
                    }
                }

                return changed;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {

            // Redraws only for an uncancelled task that changed something, and only while the list
            // still exists.
            if (isCancelled() || !changed || recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives player broadcasts; all of them are ignored unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("teldedor.radiovietnam.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("teldedor.radiovietnam.extra.STATE");
                int type = intent.getIntExtra("teldedor.radiovietnam.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radiovietnam.broadcast.POSITION_CHANGED".equals(action)) {

                // The position updates only while a seek bar is attached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("teldedor.radiovietnam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                }
            } else if ("teldedor.radiovietnam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                return;
            } else if ("teldedor.radiovietnam.broadcast.TRACK_CHANGED".equals(action)) {

                return;
            } else if ("teldedor.radiovietnam.broadcast.ERROR".equals(action)) {

                // Errors replace the track title text, which onSaveInstanceState then keeps.
                String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts and redraws or resyncs rows. Unlike the player receiver,
     * it does not check which playlist is playing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");

                // The toast appears only for URIs that belong to this playlist.
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int itemIndex = playlist.indexOf(fromUri);

                        if (itemIndex != -1) {
                            Toast.makeText(Podcast6574.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");

                // A load of either the shared file or this screen's file triggers a resync and a
                // redraw.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast6574_cache.dat"))) {

                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("teldedor.radiovietnam.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast6574.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers to LOAD, EXPAND and SAVE.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced. The service counts as following this
                // screen when it has no list or holds the same playlist, and in that case it
                // receives the new instance.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the list through its static slot, not through the
                // broadcast.
                Playlist loadedPlaylist = Podcast6574_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // On each delivery, repeat resets to getRepeatMode and shuffle to
                    // getShuffleMode, before state is copied from the service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    refreshAdapter();
                    // Writes the freshly loaded list back to the file.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list came back, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast6574_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    refreshAdapter();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Expansion is done, so the animation started by expandPlaylist ends.
                stopRefreshAnimation();
            } else if ("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("teldedor.radiovietnam.Podcast6574.PlaylistManager.broadcast.ERROR".equals(action)) {

                String playlistStatus = intent.getStringExtra("teldedor.radiovietnam.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_EXPANDING:

                            // Only an expansion error stops the refresh animation; other statuses
                            // are ignored.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
}
