/*
 * Holds the shared tests for a podcast's episode screen. Each test reaches the screen as a user
 * would: openList from ScreenContract, a tap on a row, then a check that the intent the tap queued
 * names episodeClass before that same intent is opened. openEpisode, pausedAt, shown and status
 * set up the starting state and read the views. The tests then drive the screen by clicks, by
 * choose, or by direct onOptionsItemSelected calls, and check the views against the shared player
 * and harness. Checks that depend on background work come only after settle or
 * harness.runServicesUntil.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a podcast's episode screen, each tried through the screen as its list opens it: a
 * tap on the list's row. Menu items the family's configuration hides are chosen all the same,
 * since the screen handles them.
 */
public abstract class EpisodeScreenContract extends ScreenContract {

    /** Opens the list and taps the row, which opens the episode screen. */
    protected Activity openEpisode(int position) throws Exception {
        Activity list = openList();
        row(list, position).performClick();
        // The tap only queues the start, and the shadow hands back that intent. Opening exactly
        // this intent means the extras the list put on it reach the episode screen.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeClass().getName(), started.getComponent().getClassName());
        return open(started);
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden. An id the layout
     * lacks makes findViewById return null, and the call then throws.
     */
    protected static boolean shown(Activity episode, int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The text is compared with CacheStatus display text or with string resources, never with a
     * fixed literal.
     */
    protected String status(Activity episode) {
        return text(episode, R.id.status_text);
    }

    @Test
    public void showsTheEpisodesTitleDateAndDescription() throws Exception {
        Activity episode = openEpisode(NEXT_EPISODE);
        AudioItem item = managerPlaylist().getItem(NEXT_EPISODE);
        assertEquals(rowTitles()[NEXT_EPISODE], text(episode, R.id.title_text));
        assertEquals(item.description, text(episode, R.id.description_text));
        // The expected text uses the same relative-span call as the screen: the item's parsed date
        // against the current clock, at minute resolution, with abbreviated month and relative
        // words. It therefore matches only while both calls fall in the same minute.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse(item.date).getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(),
                text(episode, R.id.date_text));
    }

    @Test
    public void playsAndPausesTheEpisode() throws Exception {
        Activity episode = openEpisode(EPISODE);
        click(episode, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(uri(EPISODE), player.getCurrentItem().uri);
        // Play and pause swap visibility, so exactly one of the two buttons is on screen at a
        // time.
        assertTrue(shown(episode, R.id.pause) && !shown(episode, R.id.play));
        assertEquals(CacheItem.CacheStatus.PLAYING.getDisplayText(episode), status(episode));
        click(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(episode, R.id.play) && !shown(episode, R.id.pause));
        assertEquals(CacheItem.CacheStatus.PAUSED.getDisplayText(episode), status(episode));
    }

    /** Plays the episode, 90 s long here, pauses it and moves the seek bar to ms as a user does. */
    protected Activity pausedAt(int ms) throws Exception {
        Activity episode = openEpisode(EPISODE);
        // Registers a 90000 ms length for the episode before play, so the total time reads 1:30
        // and the seek bar's range covers the 65000 ms the tests move to.
        harness.addMedia(uri(EPISODE), 90000);
        click(episode, R.id.play);
        click(episode, R.id.pause);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        seekBar.setProgress(ms);
        // setProgress alone reports the change with fromUser false. The listener is then called
        // again with true, as a drag would call it, so the screen treats it as the user's seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        // Lets the screen's seek reach the player and the time views refresh before pausedAt
        // returns.
        settle(episode);
        return episode;
    }

    @Test
    public void seekMovesThePlayerWithTimeAndProgress() throws Exception {
        Activity episode = pausedAt(65000);
        // 65000 ms becomes 1:05 on the current-time view, and the 90000 ms total becomes 1:30.
        assertEquals(65000, player.getPosition());
        assertEquals("1:05", text(episode, R.id.time_current));
        assertEquals("1:30", text(episode, R.id.time_total));
        assertEquals(65000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void rewindGoesBackToTheStart() throws Exception {
        Activity episode = pausedAt(65000);
        // Rewind is an options menu choice here, unlike the list, where it is a context menu
        // group.
        choose(episode, R.id.rewind);
        assertEquals(0, player.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void downloadStoresTheEpisodeShowingItsProgress() throws Exception {
        Activity episode = openEpisode(BONUS);
        // The status line moves through progress texts and ends on DOWNLOADED. Every text it shows
        // is collected so the full-size progress line can still be found afterwards.
        List<String> said = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                said.add(s.toString());
            }
        });
        choose(episode, R.id.download);
        // Keeps the uri from the last character of AppHarness.HOST onward and puts it after
        // "stubs". The size is therefore that of the file the harness serves for this episode.
        long size = new File("stubs" + uri(BONUS).substring(AppHarness.HOST.length() - 1)).length();
        // Progress reading size of size shows that the last report counted every byte.
        // said.toString() becomes the failure message, so a failure lists every status the screen
        // showed.
        assertTrue(said.toString(), said.contains(FormatUtils.formatProgress(episode, size, size, string(R.string.downloading_x_of_y_bytesize))));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The bar's range is the byte size passed through bytesToProgress, not the raw size, and a
        // finished download fills it completely.
        assertEquals(FormatUtils.bytesToProgress(size), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getDisplayText(episode), status(episode));
        // After the download the progress bar is hidden and a real file sits at the cache path for
        // the uri.
        assertTrue(!shown(episode, R.id.download_progress) && storedFile(uri(BONUS)).isFile());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        Activity episode = openEpisode(BONUS);
        // The latch is counted down only after the cancel is chosen and the services are started.
        // The held request is therefore released only once the cancel is in place, and settle then
        // brings the CANCELLED status to the screen.
        CountDownLatch answer = holdRequests();
        episode.onOptionsItemSelected(menuItem(episode, R.id.download));
        awaitRequest();
        episode.onOptionsItemSelected(menuItem(episode, R.id.cancel_download));
        harness.startServices();
        answer.countDown();
        settle(episode);
        assertEquals(CacheItem.CacheStatus.CANCELLED.getDisplayText(episode), status(episode));
        assertTrue(!storedFile(uri(BONUS)).exists());
    }

    @Test
    public void deleteRemovesTheStoredFile() throws Exception {
        Activity episode = openEpisode(BONUS);
        // Recorded before the download, because after it the menu can change. Delete must be
        // visible only in families that offered the download.
        boolean offered = menuItem(episode, R.id.download).isVisible();
        choose(episode, R.id.download);
        File stored = storedFile(uri(BONUS));
        assertTrue(stored.isFile());
        // Where the family offers downloads, Delete is offered for the stored file.
        assertTrue(!offered || menuItem(episode, R.id.delete).isVisible());
        choose(episode, R.id.delete);
        // The file goes on a worker thread; the screen hears DELETED from the cache after that.
        harness.runServicesUntil(() -> string(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stored.exists());
        assertEquals(string(R.string.status_deleted), status(episode));
    }

    @Test
    public void shareSendsTheEpisode() throws Exception {
        Activity episode = openEpisode(EPISODE);
        // A bare RoboMenuItem with the share id, so the screen's handler runs whether or not the
        // family's menu holds a share item.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(rowTitles()[EPISODE]) && text.contains(uri(EPISODE)));
        String date = DateUtils.formatDateTime(episode, DateParser.parse(managerPlaylist().getItem(EPISODE).date).getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        // The abbreviated date must appear, and appear exactly once: its first and last index are
        // the same.
        assertTrue(text, text.indexOf(date) >= 0 && text.indexOf(date) == text.lastIndexOf(date));
    }

    @Test
    public void menuOpensTheSettings() throws Exception {
        Activity episode = openEpisode(EPISODE);
        choose(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationReturnsToThePlayingEpisode() throws Exception {
        // Playing from the list starts EPISODE, as controlsPlayPauseAndStop also shows, so the
        // notification must lead back to that row's screen.
        Activity list = openList();
        click(list, R.id.play);
        // The foreground notification's content PendingIntent is unwrapped to the intent it would
        // send, and the screen is opened from it as a tap on the notification would open it.
        Intent back = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(episodeClass().getName(), back.getComponent().getClassName());
        Activity episode = open(back);
        assertEquals(rowTitles()[EPISODE], text(episode, R.id.title_text));
        assertTrue(shown(episode, R.id.pause) && !shown(episode, R.id.play));
    }

    @Test
    public void upReturnsToTheList() throws Exception {
        Activity episode = openEpisode(EPISODE);
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up only finishes the screen and starts nothing, so the way back is the list still under
        // it.
        assertTrue(episode.isFinishing());
        assertNull(shadowOf(episode).getNextStartedActivity());
    }
}
