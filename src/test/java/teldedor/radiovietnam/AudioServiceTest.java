/*
 * Drives AudioService through the intents a screen's buttons send and checks the broadcasts it
 * answers with. setUp registers the stub WAV files as playable media, hosts the service and hands
 * it a two-episode playlist from the stub host before any PLAY. send starts the service and runs
 * it until quiet. broadcasts then renders what arrived since its last call as short strings, so
 * each assertion sees one step's broadcasts in order.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioService driven as the screens drive it, its broadcasts received as a screen's receiver gets them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String B = "teldedor.radiovietnam.broadcast.", X = "teldedor.radiovietnam.extra.";
    /**
     * Both addresses name files under stubs/podcast6562, which addStubMedia registers under
     * exactly these URLs.
     */
    private static final String EP1 = AppHarness.HOST + "podcast6562/episode1.wav", EP2 = AppHarness.HOST + "podcast6562/episode2.wav";

    @Rule
    public final AppHarness harness = new AppHarness();
    private AudioService service;
    private List<Intent> received;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        harness.addStubMedia();
        service = harness.service(AudioService.class);
        received = harness.listen(B + "STATE_CHANGED", B + "POSITION_CHANGED", B + "TRACK_CHANGED", B + "ERROR");
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(harness.app);
        builder.id = "Podcast6562/podcast_playlist_5";
        builder.activityClassName = "teldedor.radiovietnam.Podcast6562_Episode";
        // Four parallel arrays with one entry per track: its address, its title, an empty string
        // and the word remote.
        playlist = builder.addTracks(new String[] {EP1, EP2}, new String[] {"Episode 1", "Episode 2"},
                new String[] {"", ""}, new String[] {"remote", "remote"}).build();
        // As a screen hands over its list before it sends PLAY.
        service.setPlaylist(playlist);
        // The value 2 reappears as PLAYER_TYPE in every STATE_CHANGED broadcast the tests expect.
        service.playerType = 2;
        service.setPlaylistActive(true);
    }

    @Test
    public void playsMovesSeeksPausesAndStopsTellingTheScreens() throws Exception {
        send("PLAY", 0);
        // The shadow player prepares at once, so Playing follows Preparing within one runServices.
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "Preparing 2 Episode 1", "Playing 2 Episode 1"), broadcasts());
        assertSame(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isStreaming());
        // The notification's tap target leads back to the playlist's activity and carries
        // fromNotification and the track index.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("teldedor.radiovietnam.Podcast6562_Episode", back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        assertEquals(0, back.getIntExtra("TRACK_INDEX", -1));

        send("NEXT", -1);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "Preparing 2 Episode 2", "Playing 2 Episode 2"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "Preparing 2 Episode 1", "Playing 2 Episode 1"), broadcasts());

        // seekTo is a direct call; runServices lets its broadcast be delivered.
        service.seekTo(250);
        harness.runServices();
        assertEquals(Arrays.asList("POSITION_CHANGED 250 " + EP1), broadcasts());
        send("PAUSE", -1);
        // PAUSE broadcasts the position again ahead of the Paused state.
        assertEquals(Arrays.asList("POSITION_CHANGED 250 " + EP1, "Paused 2 Episode 1"), broadcasts());
        assertEquals(250, service.getPosition());
        send("STOP", -1);
        assertEquals(Arrays.asList("POSITION_CHANGED 250 " + EP1, "Stopped 2 Episode 1"), broadcasts());
        assertTrue(shadowOf(service).isForegroundStopped());
        // After STOP the position reads -1, where it read 250 while paused.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aSourceThatCannotBePreparedIsReportedAsAnError() throws Exception {
        // Preparing the second episode now fails, so the service goes to Stopped and sends an
        // ERROR naming the track's title.
        harness.addUnplayable(EP2);
        send("PLAY", 1);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "Preparing 2 Episode 2", "Stopped 2 Episode 2",
                "ERROR Unable to play Episode 2"), broadcasts());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aStoredCopyIsPlayedInsteadOfTheStream() throws Exception {
        // Builds a cache map by hand and registers it under audio_cache.dat, as if episode 1 had
        // already been stored.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        String path = cache.generateFilePath(EP1);
        cache.setPath(EP1, path);
        cache.setProtected(EP1, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        harness.addMedia(path, 500);
        // EP1 itself is made unplayable, so playback can only succeed from the stored path.
        harness.addUnplayable(EP1);

        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
    }

    /** Starts the service with an action, as a screen's button does, and lets it act. */
    private void send(String action, int trackIndex) throws Exception {
        Intent intent = new Intent("teldedor.radiovietnam.audio.action." + action, null, harness.app, AudioService.class);
        // A negative index sends no extras. Otherwise the intent carries the track index and
        // player type 2.
        harness.app.startService(trackIndex < 0 ? intent : intent.putExtra(X + "TRACK_INDEX", trackIndex).putExtra(X + "PLAYER_TYPE", 2));
        harness.runServices();
    }

    /** The broadcasts since the last call: a state with its player type and current item, or the action and its extras. */
    private List<String> broadcasts() {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the common prefix, so teldedor.radiovietnam.broadcast.STATE_CHANGED becomes
            // STATE_CHANGED.
            String action = intent.getAction().substring(B.length());
            Parcelable item = intent.getParcelableExtra(X + "CURRENT_ITEM");
            // STATE_CHANGED becomes state, player type and the current item's title, as in Playing
            // 2 Episode 1. Any other action not named here is read as a position broadcast: its
            // seek position and file, with -1 for a missing position.
            result.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(X + "STATE") + " "
                    + intent.getIntExtra(X + "PLAYER_TYPE", 0) + " " + ((AudioItem) item).title
                    : action.equals("TRACK_CHANGED") ? action + " " + intent.getIntExtra(X + "TRACK_INDEX", -1)
                    : action.equals("ERROR") ? action + " " + intent.getStringExtra(X + "ERROR_MESSAGE")
                    : action + " " + intent.getIntExtra(X + "SEEK_POSITION", -1) + " " + intent.getStringExtra(X + "FILE"));
        }
        // The receiver keeps adding to this same list, so clearing it here limits the next call to
        // newer broadcasts.
        received.clear();
        return result;
    }
}
