/*
 * A JUnit rule that stands in for the Android system around the app's services under Robolectric.
 * before() resets singletons and static caches. Each test then opts into mounted storage, the stub
 * HTTP server and stub media as it needs them. service() creates each service once and routes
 * binds to it. startServices drains the intents the app started into onStartCommand, and
 * runServicesUntil repeats that until no start is pending and every IntentService has called
 * stopSelf with its last start id. after() stops the server so the next test can bind the same
 * port.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app under Robolectric, as a JUnit rule
 * ({@code @Rule public final AppHarness harness = new AppHarness();}):
 * <ul>
 * <li>hosts one live instance of each of the app's services, which bindService connects to, and
 * hands them the intents the app starts (startService, PendingIntent.send) in {@link #runServices};
 * <li>serves stubs/ at http://127.0.0.1:8000/, the podcast host the track arrays name;
 * <li>lets the shadow MediaPlayer play the stubs' audio files and the app's assets;
 * <li>clears the static state one test would leave to the next.
 * </ul>
 * A screen test hosts the services the screen binds, {@code service(AudioService.class)} and
 * {@code service(AudioCacheService.class)}, then builds the activity
 * ({@code Robolectric.buildActivity(cls, intent).setup()}; the bind connects when the main looper
 * idles), clicks, and calls runServices() after each step to let the services act and their
 * broadcasts arrive.
 */
public class AppHarness extends ExternalResource {
    /** The stub server's address; the track arrays carry it. */
    public static final String HOST = "http://127.0.0.1:8000/";

    public final Application app = RuntimeEnvironment.getApplication();
    /** When set, every request to the stub server runs it first (on the server's thread). */
    public volatile Runnable onRequest;
    /** While set, the stub server answers 404 to every request. */
    public volatile boolean missing;

    /**
     * One controller per service class; restart removes an entry and service adds it back.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * For each IntentService, the stopSelf id that means it has handled its last start; any other
     * id counts as busy.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * A single counter shared by all services, so start ids keep rising across them as the
     * system's do.
     */
    private int startId;
    private HttpServer server;

    @Override
    protected void before() {
        // Dropping the singleton also drops every receiver an earlier test registered through
        // listen(), so those receivers can't record this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Cleared in place, so AudioService keeps the same map object but finds it empty.
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "loadedPlaylists").clear();
        // An asset opens as the resource file's descriptor at the asset's offset: the offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @Override
    protected void after() {
        if (server != null) {
            // A delay of 0 stops the server at once. A server left running would keep port 8000
            // bound, and the next serveStubs would wait for it.
            server.stop(0);
        }
    }

    /** External storage is mounted (downloads need it). */
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Serves the repository's stubs/ folder at {@link #HOST}. */
    public void serveStubs() throws IOException {
        // Another test run on this machine may hold the port for a moment: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (java.net.BindException e) {
                // 600 tries with a 100 ms pause between them give up after about 60 s and rethrow
                // the last BindException.
                if (tries == 600) {
                    throw e;
                }
                java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
            }
        }
        server.createContext("/", exchange -> {
            // Read once into a local, because another thread may set or clear the volatile field
            // meanwhile.
            Runnable hook = onRequest;
            if (hook != null) {
                hook.run();
            }
            // The request path maps onto the working directory's stubs folder:
            // /podcast6562/episode1.wav reads stubs/podcast6562/episode1.wav. A path that names a
            // folder or nothing fails isFile and is answered with 404.
            File file = new File("stubs" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() && !missing ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 tells HttpServer there is no body; a 200 sends the exact length, so
            // the client knows where the file ends.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    /** The live instance of a service, created and made the target of bindService on first use. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate once, and the instance then lives until restart destroys it.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            // Robolectric's plain form keeps one service for every bind: each one is told by its bind intents.
            for (String action : new String[] {"teldedor.radiovietnam.audio.action.START", "teldedor.radiovietnam.audio.action.PLAY",
                    "teldedor.radiovietnam.AudioCache.action.START"}) {
                // One rule per action the app binds with. Each rule returns a binder from this
                // instance's onBind, so binds with any of these actions reach this one live
                // service.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                        new ComponentName(app, cls), controller.get().onBind(new Intent(app, cls)));
            }
        }
        return cls.cast(controller.get());
    }

    /** Destroys the service's instance, if any, and hosts a new one, as after a restart. */
    public <T extends Service> T restart(Class<T> cls) {
        ServiceController<? extends Service> old = services.remove(cls);
        if (old != null) {
            // Removing the old instance from the busy check keeps runServices from waiting for its
            // stopSelf.
            lastStartIds.remove(old.get());
            old.destroy();
        }
        return service(cls);
    }

    /**
     * Idles the main looper and hands every service start the app made since to its service's
     * onStartCommand, once, without waiting (an IntentService queues the work on its thread).
     *
     * @return whether any start was handed over
     */
    public boolean startServices() throws ClassNotFoundException {
        // Idling first runs posted main-thread work, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        boolean any = false;
        // getNextStartedService removes each intent as it reads it, so every start is handed over
        // exactly once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            // The started intent's component names the class. service() creates an instance even
            // when the app starts a service the test never asked for.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // An IntentService calls stopSelf with the id of each intent it finishes. The id
                // about to be given, startId + 1, is therefore the one that marks it done.
                lastStartIds.put(service, startId + 1);
            }
            // A plain service does its work here, on the calling thread; an IntentService only
            // queues the intent and returns.
            service.onStartCommand(intent, 0, ++startId);
        }
        return any;
    }

    /** Runs services until all is quiet: no new start, every IntentService done, the main looper idle. */
    public void runServices() throws Exception {
        runServicesUntil(() -> true);
    }

    /** Runs services as {@link #runServices} does, until done also holds (at most 20 s). */
    public void runServicesUntil(BooleanSupplier done) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            boolean busy = false;
            for (Map.Entry<Service, Integer> e : lastStartIds.entrySet()) {
                // The Integer unboxes for the comparison. A service still working on an earlier
                // intent reports a lower stopSelf id.
                busy |= shadowOf(e.getKey()).getStopSelfId() != e.getValue();
            }
            // Returns only after a pass that handed over no start, found no IntentService busy,
            // and had done return true. A pass that handed something over always loops again,
            // because that work may start more.
            if (!startServices() && !busy && done.getAsBoolean()) {
                return;
            }
            // Fails the test instead of looping forever. The 5 ms sleep gives IntentService
            // threads and the stub server time to run.
            assertTrue("services still busy after 20 s", System.nanoTime() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Lets the shadow MediaPlayer play every WAV file of stubs/ at its address and every asset of
     * the app, each for the length of its sound, prepared at once.
     */
    public void addStubMedia() throws IOException {
        for (Path path : files("stubs")) {
            addMedia(HOST + Paths.get("stubs").relativize(path).toString().replace('\\', '/'), lengthOf(path));
        }
        Path assets = Paths.get("src/main/assets");
        for (Path path : files(assets.toString())) {
            // openFd takes the path relative to the assets folder. The data source built from the
            // descriptor's offset passes through the transform set in before(), which yields the
            // key the app's own setDataSource call with that descriptor produces.
            try (AssetFileDescriptor fd = app.getAssets().openFd(assets.relativize(path).toString().replace('\\', '/'))) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(lengthOf(path), 0));
            }
        }
    }

    /** Lets the shadow MediaPlayer play source (a URL or a file path) for durationMs, prepared at once. */
    public void addMedia(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** source (a URL or a file path) can't be prepared: setting it as a data source fails. */
    public void addUnplayable(String source) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("Prepare failed."));
    }

    /** Collects the local broadcasts with these actions as a screen's receiver gets them. */
    public List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Android matches an intent only if all of its categories are in the filter. A broadcast
        // with no category therefore passes, as does one marked DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered until before() drops the manager in the next test. The
        // returned list keeps growing until the caller clears it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private static List<Path> files(String dir) throws IOException {
        try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
            // Only .wav files count, found in folders at any depth. try-with-resources closes the
            // stream because Files.walk holds directory handles.
            return paths.filter(p -> p.toString().endsWith(".wav")).collect(Collectors.toList());
        }
    }

    /** The length in ms of a plain 44-byte-header WAV file: its data over the header's byte rate. */
    private static int lengthOf(Path wav) throws IOException {
        byte[] bytes = Files.readAllBytes(wav);
        // The WAV header's byte rate is the little-endian int at offset 28. A 44,144-byte file at
        // 88,200 bytes per second lasts 44,100 × 1000 / 88,200 = 500 ms. The long multiply keeps
        // files over about 2 MB from overflowing int.
        return (int) ((bytes.length - 44) * 1000L / ByteBuffer.wrap(bytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
}
