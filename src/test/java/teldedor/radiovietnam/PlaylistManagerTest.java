/*
 * Tests the playlist manager service by calling onHandleIntent directly with intents built as the
 * screens build them, then reading the broadcasts that harness.listen caught. setUp installs a
 * template playlist as the current one before each test, because an expansion fills that playlist
 * from the podcast's track arrays. serveStubs makes the feed's addresses answer from the stubs
 * directory. broadcasts() idles the main looper so queued broadcasts are delivered, then empties
 * the list, so each check sees only what the call just before it sent.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast6562_PlaylistManager driven with the screens' intents, its feed served from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file that saves write and loads read in the app's private files, where getFileStreamPath
     * finds it.
     */
    private static final String FILE = "Podcast6562_playlist.json";
    /**
     * Written in the same action-then-space-then-status form that broadcasts() builds.
     */
    private static final String ERROR = "broadcast.ERROR ";

    @Rule
    public final AppHarness harness = new AppHarness();
    private List<Intent> received;
    private Podcast6562_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        manager = harness.service(Podcast6562_PlaylistManager.class);
        // Every action the manager sends starts with its action prefix followed by "broadcast.",
        // and all five kinds are caught.
        String b = Podcast6562_PlaylistManager.getActionPrefix() + "broadcast.";
        received = harness.listen(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_SAVED", b + "PLAYLIST_EXPANDED", b + "ERROR");
        // The template the screen's reloadPlaylist hands over before it asks for EXPAND.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(manager);
        builder.id = "Podcast6562/podcast_playlist_5";
        builder.activityClassName = "teldedor.radiovietnam.Podcast6562_Episode";
        Podcast6562_PlaylistManager.setCurrentPlaylist(builder.build());
        // The address the track arrays carry: the stand-in podcast host.
        harness.serveStubs();
    }

    @Test
    public void feedIsExpandedSavedAndLoadedBackWithTheSameItems() {
        manager.onHandleIntent(expandIntent());
        // With the save flag set, an expansion sends EXPANDED and then SAVED, neither with a
        // status, hence the trailing space.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED ", "broadcast.PLAYLIST_SAVED "), broadcasts());
        Playlist expanded = Podcast6562_PlaylistManager.getCurrentPlaylist();
        String host = "http://127.0.0.1:8000/";
        // Each row is uri, title, description, date, artist, album, duration and type. Feed
        // episodes come with the feed's metadata and duration 1, newest first. Items only in the
        // app's arrays keep null metadata and duration 0, and the asset keeps a bare file name.
        assertEquals(Arrays.asList(
                host + "podcast6562/episode2.wav|Episode 2|The second episode.|Tue, 02 Jan 2024 08:30:00 +0000|Radio Vietnam|Podcast 6562|1|REMOTE",
                host + "podcast6562/episode1.wav|Episode 1|The first episode.|Mon, 01 Jan 2024 08:30:00 +0000|Radio Vietnam|Podcast 6562|1|REMOTE",
                host + "podcast6562/bonus.wav|Bonus episode|An extra episode outside the feed|null|null|null|0|REMOTE",
                host + "live/stream.wav|Live radio|The station's live stream|null|null|null|0|LIVE_STREAM",
                "intro.wav|Introduction|A short introduction that comes with the app|null|null|null|0|ASSET"), items(expanded));
        // The feed's date text must parse to this exact instant, so DateParser reads the feed's
        // format, time zone included.
        assertEquals(1704184200000L, DateParser.parse(expanded.getItem(0).date).getTime());

        manager.onHandleIntent(Podcast6562_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED "), broadcasts());
        Playlist loaded = Podcast6562_PlaylistManager.getCurrentPlaylist();
        // A load builds a new playlist object rather than reusing the expanded one, yet every item
        // matches field for field.
        assertNotSame(expanded, loaded);
        assertEquals(items(expanded), items(loaded));
        assertEquals("Podcast6562/podcast_playlist_5", loaded.folder);
        assertEquals("Podcast6562", loaded.activityTag);
        // After a load the stored status reads FRESH.
        assertSame(PlaylistStatus.FRESH, Podcast6562_PlaylistManager.readStatus(manager));
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws InterruptedException {
        // With no file saved yet, the load reports NOT_FOUND.
        manager.onHandleIntent(loadIntent(1L));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

        manager.onHandleIntent(new Intent(Podcast6562_PlaylistManager.ACTION_SAVE).putExtra(Podcast6562_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED "), broadcasts());
        // Waits 10 ms so the file just saved is older than the 1 ms max age, and the next load
        // reports STALE instead of loading it.
        Thread.sleep(10);
        manager.onHandleIntent(loadIntent(1L));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), broadcasts());
    }

    @Test
    public void feedThatFailsOrACancelEndsTheExpansionWithAnError() {
        harness.missing = true;
        manager.onHandleIntent(expandIntent());
        assertEquals(Arrays.asList(ERROR + "ERROR_EXPANDING"), broadcasts());
        // A failed expansion saves nothing, even with the save flag set.
        assertFalse(manager.getFileStreamPath(FILE).exists());

        // The cancel arrives while the feed is being read.
        harness.missing = false;
        // The cancel goes through onStartCommand, as a second start would arrive, while
        // onHandleIntent is still busy with the expansion.
        harness.onRequest = () -> manager.onStartCommand(new Intent(Podcast6562_PlaylistManager.ACTION_CANCEL), 0, 2);
        manager.onHandleIntent(expandIntent());
        assertEquals(Arrays.asList(ERROR + "CANCELLED_EXPANDING"), broadcasts());
        // A cancelled expansion leaves no saved file either.
        assertFalse(manager.getFileStreamPath(FILE).exists());
    }

    /** As the screen's reloadPlaylist sends it. */
    private static Intent expandIntent() {
        // Passes the resource ids of the four track arrays, the file to write, and the request to
        // save once the expansion is done.
        return new Intent(Podcast6562_PlaylistManager.ACTION_EXPAND)
                .putExtra(Podcast6562_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast6562_track_files)
                .putExtra(Podcast6562_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast6562_track_titles)
                .putExtra(Podcast6562_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast6562_track_descriptions)
                .putExtra(Podcast6562_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast6562_track_types)
                .putExtra(Podcast6562_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Podcast6562_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** As the screen's loadPlaylist sends it. */
    private static Intent loadIntent(long maxAge) {
        // The max age is in milliseconds, and a saved file older than that loads as STALE.
        return new Intent(Podcast6562_PlaylistManager.ACTION_LOAD)
                .putExtra(Podcast6562_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Podcast6562_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /** The broadcasts sent since the last call: each action, then its status if any. */
    private List<String> broadcasts() {
        // Broadcasts sent by the last call are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<String>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(Podcast6562_PlaylistManager.EXTRA_STATUS);
            // Strips the prefix so only "broadcast." and the action name stay. A missing status
            // becomes the empty string after the space.
            result.add(intent.getAction().substring(Podcast6562_PlaylistManager.getActionPrefix().length())
                    + " " + (status == null ? "" : status));
        }
        // Emptied so the next call reports only broadcasts sent after this one.
        received.clear();
        return result;
    }

    private static List<String> items(Playlist playlist) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // String concatenation writes a null field as "null", which is how the checks above
            // expect missing dates and metadata.
            result.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.date + "|" + item.artist
                    + "|" + item.album + "|" + item.duration + "|" + item.type);
        }
        return result;
    }
}
