/*
 * Exercises AudioCacheService end to end against a private HttpServer on a free port that serves 3
 * MiB of seeded random bytes. Each test lets the harness run the service's started work. It then
 * checks the broadcasts collected by listen(), the service's status queries and the files left in
 * the cache directory. setUp restarts the service against a fresh registry before every test.
 * tearDown opens the latch, so a handler blocked on slow.mp3 can finish before the server stops.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloads, cancels, errors, deletes and the saved cache map, against an in-process HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "audio_cache.dat", CACHE_ACTION = "teldedor.radiovietnam.AudioCache.broadcast.";
    private static final String FD_ACTION = "teldedor.radiovietnam.FileDownloader.broadcast.", X = "teldedor.radiovietnam.extra.";

    @Rule
    public final AppHarness harness = new AppHarness();
    private final Application app = harness.app;
    /**
     * 3 << 20 is 3,145,728 bytes, enough for the download to report progress more than once.
     */
    private final byte[] audio = new byte[3 << 20];
    /**
     * entered opens once slow.mp3's first 1000 bytes are sent; release lets its handler send the
     * rest.
     */
    private final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
    private List<Intent> received;
    private HttpServer server;
    private String base;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same bytes on every run, so the stored file can be compared byte for
        // byte.
        new Random(1).nextBytes(audio);
        // Port 0 picks a free port, so this server never contends with the harness's port 8000.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            boolean missing = name.equals("/missing.mp3");
            // Only /missing.mp3 and .html paths are typed text/html. page.html is therefore
            // answered 200 but with a content type the downloader rejects.
            exchange.getResponseHeaders().set("Content-Type", missing || name.endsWith(".html") ? "text/html" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                // Even the 404 announces and sends the full audio length, so the reported error
                // can only come from the status code.
                exchange.sendResponseHeaders(missing ? 404 : 200, audio.length);
                if (name.equals("/slow.mp3")) {
                    out.write(audio, 0, 1000);
                    out.flush();
                    entered.countDown();
                    release.await();
                    out.write(audio, 1000, audio.length - 1000);
                } else {
                    out.write(audio);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        harness.mountStorage();
        received = harness.listen(CACHE_ACTION + "DOWNLOADED", CACHE_ACTION + "ERROR",
                CACHE_ACTION + "DELETED", FD_ACTION + "PROGRESS", FD_ACTION + "CANCELLED");
        startCacheService();
    }

    @After
    public void tearDown() {
        // Opens the latch in case a test ended before releasing it, so the handler thread isn't
        // left waiting.
        release.countDown();
        server.stop(0);
    }

    /** A new process: the registry of maps is empty, and a fresh service loads the saved map. */
    private void startCacheService() throws Exception {
        cacheService = harness.restart(AudioCacheService.class);
        // A null entry removes the map from the registry, so the fresh service has to read CACHE
        // from storage instead of reusing one in memory.
        AudioCacheService.putCache(CACHE, null);
        cacheService.setCurrentFile(CACHE);
        harness.runServices();
    }

    private Intent last(String action, String uri) {
        Intent found = null;
        for (Intent intent : received) {
            // Later matches overwrite earlier ones, so the newest broadcast for the uri wins. The
            // result is null when none arrived.
            if (intent.getAction().equals(action) && uri.equals(intent.getStringExtra(X + "FROM_URI"))) {
                found = intent;
            }
        }
        return found;
    }

    private File storedFile(String uri) {
        return new File(cacheService.getFilePath(cacheService.getCacheItem(uri).fileName));
    }

    private String download(String name) throws Exception {
        String uri = base + name;
        // true means the request was accepted. runServices then waits until the IntentService has
        // finished the download.
        assertTrue(cacheService.download(uri, true));
        harness.runServices();
        return uri;
    }

    @Test
    public void downloadArrivesWholeWithProgressAndIsRecorded() throws Exception {
        String uri = base + "episode%201.mp3";
        assertTrue(cacheService.download(uri, true));
        assertEquals(R.id.audio_download_notification, shadowOf(cacheService).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(cacheService).getLastForegroundNotification().extras.getString("android.title"));
        harness.runServices();

        Intent progress = last(FD_ACTION + "PROGRESS", uri);
        // The last progress broadcast carries the whole length both as bytes done and as total:
        // 3,145,728 each.
        assertEquals(audio.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        // At least two progress broadcasts show that progress was reported during the transfer,
        // not only at its end.
        assertTrue(received.stream().filter(i -> i.hasExtra(X + "PROGRESS_BYTES")).count() >= 2);
        assertNotNull(last(CACHE_ACTION + "DOWNLOADED", uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cacheService.getStatus(uri));
        assertTrue(cacheService.hasEntry(uri));
        assertArrayEquals(audio, Files.readAllBytes(storedFile(uri).toPath()));
        // Foreground ends once the download has finished.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        // Asking again for the stored file answers at once and leaves no notification behind.
        assertTrue(cacheService.download(uri, true));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentOnceTheFileIsStored() throws Exception {
        String uri = base + "episode.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cacheService.download(uri, false, true, play));
        // Nothing is sent before the service has run, so the intent waits for the stored file.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        harness.runServices();
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(storedFile(uri).exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        assertTrue(cacheService.download(uri, true));
        // startServices hands the start over without waiting, so the download runs on the
        // service's thread while the test goes on.
        harness.startServices();
        // Waiting for entered makes sure the transfer is under way, with 1000 bytes sent, before
        // the cancel.
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        cacheService.cancelDownload(uri);
        // Hands the cancel over while the server is still holding back the rest of the file.
        harness.startServices();
        // Lets the server finish writing, so the downloader's blocked read returns and it can see
        // the cancel.
        release.countDown();
        harness.runServices();

        assertNotNull(last(FD_ACTION + "CANCELLED", uri));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cacheService.getStatus(uri));
        assertFalse(cacheService.hasEntry(uri));
        // An empty directory shows that the partial file was removed along with the entry.
        assertEquals(0, new File(cacheService.getCacheDirectory()).list().length);
    }

    @Test
    public void errorsAreBroadcastWithTheirMessage() throws Exception {
        String missing = download("missing.mp3");
        String page = download("page.html");

        assertTrue(last(CACHE_ACTION + "ERROR", missing).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals("Unacceptable content-type.", last(CACHE_ACTION + "ERROR", page).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheStatus.ERROR, cacheService.getStatus(missing));
        assertEquals(0, new File(cacheService.getCacheDirectory()).list().length);
        // With storage removed, download refuses at once and never enters foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cacheService.download(base + "episode.mp3", true));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void cacheMapSurvivesARestart() throws Exception {
        String uri = download("episode.mp3");
        String fileName = cacheService.getCacheItem(uri).fileName;
        Thread.sleep(5); // changes made in the millisecond of the last save count as saved
        // The 4200 set here reads back through getProgress after the restart.
        cacheService.setPriorityAndStatus(uri, 4200, CacheItem.CacheStatus.PAUSED);
        // requestSave starts the write of the map; runServices waits until the service has done
        // it.
        AudioCacheService.requestSave(app, cacheService);
        harness.runServices();

        startCacheService();
        assertEquals(CacheItem.CacheStatus.PAUSED, cacheService.getStatus(uri));
        assertEquals(4200, cacheService.getProgress(uri));
        assertTrue(cacheService.hasEntry(uri));
        // The same fileName shows that the reloaded entry still points at the file downloaded
        // earlier.
        assertEquals(fileName, cacheService.getCacheItem(uri).fileName);
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        String uri = download("episode.mp3");
        File file = storedFile(uri);
        assertTrue(file.exists());

        assertTrue(cacheService.deleteCached(uri));
        // Keeps running services until the DELETED broadcast for uri has arrived, not merely until
        // the services are quiet.
        harness.runServicesUntil(() -> last(CACHE_ACTION + "DELETED", uri) != null);
        assertFalse(file.exists());
        assertFalse(cacheService.hasEntry(uri));
    }
}
