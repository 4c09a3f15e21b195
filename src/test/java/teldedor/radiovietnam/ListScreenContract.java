/*
 * Holds the shared tests for a podcast's episode list screen, opened through openList from
 * ScreenContract. Context menu choices go through select: it builds the real menu a long press
 * fills for the row and looks up the item by group id. When the family left that item out, it
 * falls back to a RoboMenuItem with the same group. pick adds settle for the cases that should
 * finish before the checks. Subclasses can override soundFlags and shareFlag where their
 * configuration uses other names. Tests check row status text, the shared player, toasts, dialogs,
 * stored preferences and the intents the screen starts.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a podcast's episode list screen, each tried through the screen as the main screen
 * opens it. Context menu choices are made on the menu a long press builds for the row; a choice
 * the family's configuration leaves out of that menu is made as the same menu item, which the
 * screen handles all the same. Where the screen's handler itself checks a configuration flag (the
 * sounds, share), the test sets that flag on the one screen it opened.
 */
public abstract class ListScreenContract extends ScreenContract {
    /** Context menu groups, the same in every family. */
    protected static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6,
            DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, STREAM = 14, PLAY = 15, REWIND = 18, DELETE = 19;

    /** The flags that let the ringtone, notification sound and alarm sound items act, in that order. */
    protected String[] soundFlags() {
        // Indexed in step with the RINGTONE, NOTIFICATION and ALARM groups, and the sound test
        // enables every entry.
        return new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"};
    }

    /** The flag that lets the share item act. */
    protected String shareFlag() {
        return "shareEnabled";
    }

    /** The context menu a long press on the row builds. */
    protected ContextMenu contextMenu(Activity list, int position) throws Exception {
        // ContextMenuBuilder is not public API, so it is loaded by name through reflection.
        // createContextMenu on the row then has the screen fill it, leaving exactly the items the
        // screen offers for that row.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(list);
        row(list, position).createContextMenu(menu);
        return menu;
    }

    /**
     * Matches by group rather than item id because the groups are the same in every family.
     * Returns the first match, or null when the menu has no item of that group.
     */
    protected static MenuItem find(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses the row's context menu item of the group and lets the services act. */
    protected void pick(Activity list, int position, int group) throws Exception {
        select(list, position, group);
        settle(list);
    }

    /** Chooses the row's context menu item of the group; one the menu leaves out is made as the screen makes it. */
    protected void select(Activity list, int position, int group) throws Exception {
        MenuItem item = find(contextMenu(list, position), group);
        if (item == null) {
            // The made item carries the row position as its id and the wanted group, since the
            // screen picks its action by group.
            RoboMenuItem made = new RoboMenuItem(position);
            made.setGroupId(group);
            item = made;
        }
        // The screen's handler is called directly with the item, as the framework would call it
        // after a tap on the menu.
        list.onContextItemSelected(item);
    }

    protected String status(Activity list, int position) {
        // Read from within the row's own view. Empty once playback stops.
        return text(row(list, position), R.id.episode_status);
    }

    @Test
    public void opensFromTheMainScreenWithTheFeedExpandedAndSaved() throws Exception {
        List<Boolean> spinning = new ArrayList<>();
        // Reads screen rather than list because list is assigned only after openList returns. The
        // lambda records whether the refresh spinner was expanded at the moment the harness got
        // the feed request.
        harness.onRequest = () -> spinning.add(menuItem(screen, R.id.refresh).isActionViewExpanded());
        Activity list = openList();
        assertEquals(string(titleRes()), ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        // Exactly one request, made while the spinner showed. The next line checks that the
        // spinner is collapsed once the feed has arrived.
        assertEquals("[true]", spinning.toString());
        assertFalse(menuItem(list, R.id.refresh).isActionViewExpanded());
        String[] titles = new String[rowTitles().length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = text(row(list, i), R.id.episode_title);
        }
        assertArrayEquals(rowTitles(), titles);

        // The saved list comes back while the host is away.
        harness.missing = true;
        assertEquals(rowTitles()[LIVE], text(row(openList(), LIVE), R.id.episode_title));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Activity list = openList();
        List<Boolean> spinning = new ArrayList<>();
        // Here list already exists, so the lambda checks the refresh item of this screen.
        harness.onRequest = () -> spinning.add(menuItem(list, R.id.refresh).isActionViewExpanded());
        choose(list, R.id.refresh);
        assertEquals("[true]", spinning.toString());
        assertFalse(menuItem(list, R.id.refresh).isActionViewExpanded());
        assertEquals(rowTitles()[EPISODE], text(row(list, EPISODE), R.id.episode_title));
    }

    @Test
    public void controlsPlayPauseAndStop() throws Exception {
        Activity list = openList();
        click(list, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(uri(EPISODE), player.getCurrentItem().uri);
        assertEquals(string(R.string.status_playing), status(list, EPISODE));
        click(list, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(string(R.string.status_paused), status(list, EPISODE));
        click(list, R.id.stop);
        assertTrue(player.isStopped());
        // Stop clears the row's status to the empty string, not to a stopped text.
        assertEquals("", status(list, EPISODE));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        Activity list = openList();
        click(list, R.id.play);
        click(list, R.id.next);
        assertEquals(uri(NEXT_EPISODE), player.getCurrentItem().uri);
        assertEquals(string(R.string.status_playing), status(list, NEXT_EPISODE));
        // Moving on clears the old row's status, so only the current track's row says playing.
        assertEquals("", status(list, EPISODE));
        click(list, R.id.prev);
        assertEquals(uri(EPISODE), player.getCurrentItem().uri);
        assertEquals(string(R.string.status_playing), status(list, EPISODE));

        // A track that cannot be played says so in the status line.
        harness.addUnplayable(uri(NEXT_EPISODE));
        click(list, R.id.next);
        // The failure shows on the track title view, formatted with the row's title, not on the
        // row's status.
        assertEquals(harness.app.getString(R.string.unable_to_play, rowTitles()[NEXT_EPISODE]), text(list, R.id.track_title));
    }

    @Test
    public void rewindFromTheContextMenuGoesBackToTheStart() throws Exception {
        Activity list = openList();
        click(list, R.id.play);
        // Advances the main looper's clock by 200 ms so playback moves past 0 before the pause.
        // Otherwise a rewind to 0 would prove nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        click(list, R.id.pause);
        assertTrue(player.getPosition() > 0);
        // Checks that a paused track's real menu holds Rewind, so pick does not fall back to a
        // made item.
        assertTrue(find(contextMenu(list, EPISODE), REWIND) != null);
        pick(list, EPISODE, REWIND);
        assertEquals(0, player.getPosition());
    }

    @Test
    public void shuffleKeepsTheOrderAndRepeatIsToldAndStored() throws Exception {
        Activity list = openList();
        click(list, R.id.indicator_shuffle);
        choose(list, R.id.shuffle_mode_on);
        assertNull(ShadowToast.getLatestToast());
        // Turning shuffle on leaves the order SEQUENTIAL and shows no toast.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        click(list, R.id.indicator_repeat);
        // A tap on the repeat indicator announces the new mode in a toast. The same mode is stored
        // in preferences and applied to the player's playlist.
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", repeatMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        choose(list, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", repeatMode());
        choose(list, R.id.repeat_mode_off);
        assertEquals("OFF", repeatMode());
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        // Menu choices of a repeat mode store it silently: across all these steps only the
        // indicator tap showed a toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // The indicator goes on from the mode in force: one track, all tracks, then off.
        click(list, R.id.indicator_repeat);
        click(list, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", repeatMode());
        click(list, R.id.indicator_repeat);
        assertEquals("OFF", repeatMode());
    }

    private String repeatMode() {
        // The stored mode name from the private preferences file named after SoundBoardActivity.
        // null when no mode was ever stored.
        return harness.app.getSharedPreferences("teldedor.radiovietnam.SoundBoardActivity", 0).getString("REPEAT_MODE", null);
    }

    @Test
    public void contextMenuPlaysATrack() throws Exception {
        Activity list = openList();
        assertTrue(find(contextMenu(list, ASSET), PLAY) != null);
        pick(list, ASSET, PLAY);
        assertEquals(uri(ASSET), player.getCurrentItem().uri);
        // An ASSET row plays as a local file, not as a stream.
        assertTrue(player.isPlayingLocalFile());
        assertEquals(string(R.string.status_playing), status(list, ASSET));
    }

    @Test
    public void contextMenuStreamsAnEpisode() throws Exception {
        Activity list = openList();
        assertTrue(find(contextMenu(list, BONUS), STREAM) != null);
        pick(list, BONUS, STREAM);
        assertEquals(uri(BONUS), player.getCurrentItem().uri);
        // STREAM plays the remote uri directly, with no download first.
        assertTrue(player.isStreaming());
    }

    @Test
    public void contextMenuDownloadsAnEpisode() throws Exception {
        Activity list = openList();
        pick(list, BONUS, DOWNLOAD);
        assertTrue(storedFile(uri(BONUS)).isFile());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getDisplayText(list), status(list, BONUS));
        // DOWNLOAD alone stores the file and leaves playback stopped.
        assertFalse(player.isPlaying());
    }

    @Test
    public void contextMenuDownloadsAndThenPlaysAnEpisode() throws Exception {
        Activity list = openList();
        // Registers a 500 ms length under the path the cache will write for the uri, so the player
        // can open the downloaded copy when the download ends.
        harness.addMedia(AudioCacheService.getCache("audio_cache.dat").generateFilePath(uri(NEXT_EPISODE)), 500);
        pick(list, NEXT_EPISODE, DOWNLOAD_AND_PLAY);
        assertTrue(storedFile(uri(NEXT_EPISODE)).isFile());
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingLocalFile());
        assertEquals(uri(NEXT_EPISODE), player.getCurrentItem().uri);
    }

    @Test
    public void contextMenuCancelsADownload() throws Exception {
        Activity list = openList();
        CountDownLatch answer = holdRequests();
        // select, not pick: nothing settles, so the download is still waiting on its held request
        // when the cancel comes.
        select(list, BONUS, DOWNLOAD);
        awaitRequest();
        // While the download is under way, the row's real menu offers Cancel.
        assertTrue(find(contextMenu(list, BONUS), CANCEL_DOWNLOAD) != null);
        select(list, BONUS, CANCEL_DOWNLOAD);
        harness.startServices();
        answer.countDown();
        settle(list);
        assertEquals(CacheItem.CacheStatus.CANCELLED.getDisplayText(list), status(list, BONUS));
        assertFalse(storedFile(uri(BONUS)).exists());
    }

    @Test
    public void contextMenuDeletesTheStoredFile() throws Exception {
        Activity list = openList();
        pick(list, BONUS, DOWNLOAD);
        File stored = storedFile(uri(BONUS));
        // Once the file is stored, the real menu offers Delete for the row.
        assertTrue(find(contextMenu(list, BONUS), DELETE) != null);
        pick(list, BONUS, DELETE);
        // The file goes on a worker thread; the toast follows once the cache says DELETED.
        harness.runServicesUntil(() -> string(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stored.exists());
    }

    @Test
    public void contextMenuSharesAnEpisode() throws Exception {
        Activity list = openList();
        // The share handler checks this flag itself, so it is switched on for this one screen
        // before the choice.
        enable(list, shareFlag());
        pick(list, BONUS, SHARE);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(rowTitles()[BONUS]) && text.contains(uri(BONUS)));
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteFile() throws Exception {
        Activity list = openList();
        Dialog live = trackInfo(list, LIVE);
        assertEquals(rowTitles()[LIVE] + "\n\nRadio Vietnam live", text(live, R.id.title_text));
        // A live row's info also shows stream status text that starts with the online status.
        assertTrue(text(live, R.id.shoutcast_text).startsWith(string(R.string.metadata_status_online)));
        Dialog asset = trackInfo(list, ASSET);
        assertEquals(rowTitles()[ASSET], text(asset, R.id.title_text));
        // An asset's info dialog shows the playlist item's own description.
        assertEquals(managerPlaylist().getItem(ASSET).description, text(asset, R.id.description_text));
        assertEquals(rowTitles()[EPISODE], text(trackInfo(list, EPISODE), R.id.title_text));

        // A lookup under way when the screen is turned ends in the new one, though its playlist is not back yet.
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the managed dialog makes the next showing prepare it again, as trackInfo does
        // before each lookup.
        list.removeDialog(2);
        // select without settle, so the lookup is still under way when the activity is rebuilt.
        select(list, ASSET, TRACK_INFO);
        // Rebuilds the screen as a configuration change would, and the checks continue on the new
        // instance.
        Activity turned = controller.recreate().get();
        // Taken before the wait so that a toast from the new screen can be told apart from earlier
        // ones.
        int toasts = ShadowToast.shownToastCount();
        // A device shows the saved progress dialog (number 3) again, which prepares it; Robolectric keeps no managed dialogs.
        turned.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        // It ends with the info dialog, or with a toast where the family finds no info to show.
        harness.runServicesUntil(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > toasts);
    }

    /**
     * Asks for the row's track info and waits for the dialog that shows it. Robolectric prepares a
     * managed dialog only when it makes it, so the last one is closed and removed first: each
     * showing is then prepared, as on a device. The info dialog is number 2 in every family.
     */
    protected Dialog trackInfo(Activity list, int position) throws Exception {
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
            list.removeDialog(2);
        }
        // Waits for the newest dialog that is both shown and holds title_text. A dialog without
        // that view, such as a progress dialog, does not end the wait.
        pick(list, position, TRACK_INFO);
        harness.runServicesUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsAfterTheWriteSettingsGrant() throws Exception {
        Activity list = openList();
        for (String flag : soundFlags()) {
            // The sound handlers check these flags themselves, so all three are switched on for
            // this screen.
            enable(list, flag);
        }
        // Collects every success and error result of the ringtone service, in the order they
        // arrive.
        List<Intent> results = harness.listen("teldedor.radiovietnam.SetRingtoneService.RINGTONE_SET",
                "teldedor.radiovietnam.SetRingtoneService.ERROR");
        AppOpsManager appOps = (AppOpsManager) list.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings op for this app's uid makes canWrite false, so the first
        // sound choice has to ask for the grant.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), list.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(list));
        pick(list, ASSET, RINGTONE);
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.write_settings_permission_request),
                ((TextView) request.findViewById(android.R.id.message)).getText().toString());
        // Accepting the request dialog must start the system write-settings screen for a result,
        // addressed to this package.
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:" + list.getPackageName(), asked.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), list.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The op is allowed, storage permission is granted, and then RESULT_OK is delivered. The
        // screen then carries out the ringtone choice it held back before asking.
        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, null);
        settle(list);
        pick(list, ASSET, NOTIFICATION);
        pick(list, ASSET, ALARM);
        List<String> told = new ArrayList<>();
        for (Intent result : results) {
            // Each result becomes the last segment of its action, the type extra (-1 when missing)
            // and the error message (null when missing).
            told.add(result.getAction().substring(result.getAction().lastIndexOf('.') + 1) + " "
                    + result.getIntExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_TYPE", -1)
                    + " " + result.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE"));
        }
        // Three successes, one per type, in the order chosen. This includes the ringtone chosen
        // before the grant.
        assertEquals("[RINGTONE_SET " + RingtoneManager.TYPE_RINGTONE + " null, RINGTONE_SET " + RingtoneManager.TYPE_NOTIFICATION
                + " null, RINGTONE_SET " + RingtoneManager.TYPE_ALARM + " null]", told.toString());
        // The third result's uri matches the alarm sound now stored in system settings, so the
        // setting was really written.
        assertEquals(Settings.System.getString(list.getContentResolver(), Settings.System.ALARM_ALERT),
                results.get(2).getParcelableExtra("teldedor.radiovietnam.SetRingtoneService.RINGTONE_URI").toString());
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        Activity list = openList();
        pick(list, ASSET, PLAY);
        // Go to current track appears only once something is playing.
        assertTrue(menuItem(list, R.id.goto_current_track).isVisible());
        choose(list, R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeClass().getName(), started.getComponent().getClassName());
        // The started episode screen gets the playing row's index. A missing extra would read -1
        // and fail.
        assertEquals(ASSET, started.getIntExtra("TRACK_INDEX", -1));
        // The player keeps the playlist the manager holds, so the episode screen and the list
        // share one playlist.
        assertTrue(managerPlaylist().isSamePlaylist(player.getPlaylist()));
    }

    @Test
    public void menuOpensTheSettings() throws Exception {
        Activity list = openList();
        choose(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** The playback notification opens the episode screen; the list reads the same fromNotification extra. */
    @Test
    public void reopenedFromTheNotificationShowsThePlayingTrack() throws Exception {
        Activity list = openList();
        pick(list, ASSET, PLAY);
        // The list is finished and then opened afresh with fromNotification and CLEAR_TOP with
        // SINGLE_TOP set, as a return from the notification would open it.
        list.finish();
        Activity back = open(new Intent(harness.app, listClass()).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertEquals(string(R.string.status_playing), status(back, ASSET));
        assertTrue(player.isPlaying());
        assertEquals(uri(ASSET), player.getCurrentItem().uri);
    }

    @Test
    public void upReturnsToTheMainScreen() throws Exception {
        Activity list = openList();
        // The action bar shows the up arrow.
        assertTrue((((AppCompatActivity) list).getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up starts the main screen explicitly and finishes the list.
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
