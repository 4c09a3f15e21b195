/*
 * Base of the list and episode screen contracts. It drives a family's screens through Robolectric
 * against the harness's stub host and services. Before each test, startHost() serves the stubs,
 * adds media, mounts storage and fetches the player and cache services. The helpers then open
 * screens the way a user reaches them: openList() taps the main screen's entry, and open() builds
 * whatever activity an intent names. Every action ends in settle(), which runs the services and
 * lays the window out, so assertions see the result. holdRequests() and awaitRequest() share the
 * requested latch so a test can freeze the host in mid-request.
 */
package teldedor.radiovietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the list and episode screen contracts share: the hooks that name a family's classes, and
 * helpers that open its screens as the app does, with the services and the stub podcast host the
 * harness provides. A family's test names its classes (listClass, episodeClass, managerClass,
 * titleRes); it overrides another hook (rowTitles, managerPlaylist, and the list's soundFlags and
 * shareFlag) only where its code differs from family 6562's.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenContract {
    /** The rows once the feed is expanded: two feed episodes, a remote file, the live stream, an asset. */
    protected static final int EPISODE = 0, NEXT_EPISODE = 1, BONUS = 2, LIVE = 3, ASSET = 4;

    /**
     * A JUnit rule, so each test gets a fresh harness. The fields below are all taken from it in
     * startHost().
     */
    @Rule
    public final AppHarness harness = new AppHarness();
    /**
     * The harness's AudioService instance, fetched once stubs and storage are ready.
     */
    protected AudioService player;
    /**
     * The harness's AudioCacheService. storedFile() and the download checks ask it for items and
     * paths.
     */
    protected AudioCacheService cache;
    /** The screen open() built last, set before its services act. */
    protected volatile Activity screen;
    /**
     * The controller behind screen. Tests keep it to drive further lifecycle steps on the last
     * opened screen.
     */
    protected ActivityController<? extends Activity> controller;

    /** The family's episode list screen, e.g. Podcast6562. */
    protected abstract Class<? extends Activity> listClass();

    /** The family's episode screen, e.g. Podcast6562_Episode. */
    protected abstract Class<? extends Activity> episodeClass();

    /** The family's playlist manager, e.g. Podcast6562_PlaylistManager. */
    protected abstract Class<? extends Service> managerClass();

    /** The family's title, R.string.PodcastN_activity_title. */
    protected abstract int titleRes();

    /** The titles of the rows once the feed is expanded: the feed's episodes, then the arrays' other tracks. */
    protected String[] rowTitles() {
        // The order must match EPISODE through ASSET above. For example, rowTitles()[ASSET] is
        // index 4, "Introduction".
        return new String[] {"Episode 2", "Episode 1", "Bonus episode", "Live radio", "Introduction"};
    }

    /** The playlist the manager holds, which the list hands to the episode screen. */
    protected Playlist managerPlaylist() throws Exception {
        // The method is static, so it is invoked with a null receiver. staticMethod() opens access
        // in case it is private.
        return (Playlist) staticMethod("getCurrentPlaylist").invoke(null);
    }

    /** Sets a flag of the screen's configuration on this one screen, to reach the code it guards. */
    protected void enable(Activity screen, String flag) throws Exception {
        // getDeclaredField searches only the screen's own class, not its superclasses. setBoolean
        // needs the field to be a boolean primitive.
        Field field = screen.getClass().getDeclaredField(flag);
        field.setAccessible(true);
        field.setBoolean(screen, true);
    }

    /**
     * Looks the method up on the family's manager class by name and exact parameter types, and
     * makes it callable whatever its access.
     */
    protected Method staticMethod(String name, Class<?>... parameters) throws Exception {
        Method method = managerClass().getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    @Before
    public void startHost() throws Exception {
        // Test runs of other checkouts on this machine may hold the host's port for a while.
        for (int tries = 0; ; tries++) {
            try {
                harness.serveStubs();
                break;
            } catch (BindException e) {
                assertTrue("port of " + AppHarness.HOST + " in use", tries < 600);
                Thread.sleep(200);
            }
        }
        // Media, storage and services come after the host is serving, in this order, before any
        // test body runs.
        harness.addStubMedia();
        harness.mountStorage();
        player = harness.service(AudioService.class);
        cache = harness.service(AudioCacheService.class);
    }

    /** Opens the list from the main screen's entry, as a user does, and waits for its rows. */
    protected Activity openList() throws Exception {
        // The main activity is fully set up, so its entry list is populated before the search.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) main.findViewById(R.id.list);
        String title = main.getString(titleRes());
        int position = 0;
        // Compares each entry with the family's title string and stops at the first equal one.
        while (!title.equals(entries.getItemAtPosition(position))) {
            position++;
        }
        // The position is passed as the row id too, and the click goes to the list's item
        // listener.
        entries.performItemClick(null, position, position);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Checks that the main screen's entry started this family's list class before building it.
        assertEquals(listClass().getName(), started.getComponent().getClassName());
        return open(started);
    }

    /** Builds the screen the intent names, lets the services act, and lays it out. */
    protected Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component by name, so any activity works, including
        // the notification's saved intent.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        // Assigned before settle() runs the services. Being volatile, it is seen current from
        // threads other than the test's.
        screen = controller.get();
        settle(screen);
        return screen;
    }

    /** Lets the services act and their broadcasts arrive, then lays the screen out as shown. */
    protected void settle(Activity screen) throws Exception {
        // Services run first so their broadcasts reach the screen before layout.
        harness.runServices();
        View root = screen.getWindow().getDecorView();
        // An exact 480 by 2000 window is tall enough to lay out all five rows, which row() needs
        // in order to find their holders.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
    }

    protected MenuItem menuItem(Activity screen, int id) {
        // The menu is read from the toolbar, so items must be inflated there.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Chooses an options menu item, as a tap on it does, and lets the services act. */
    protected void choose(Activity screen, int id) throws Exception {
        // Calls the screen's handler directly, as the framework would on a tap.
        screen.onOptionsItemSelected(menuItem(screen, id));
        settle(screen);
    }

    protected void click(Activity screen, int id) throws Exception {
        // performClick() runs the view's listener synchronously. settle() then lets the services
        // answer.
        screen.findViewById(id).performClick();
        settle(screen);
    }

    protected String string(int id) {
        // Resolved against the harness's application, not a screen.
        return harness.app.getString(id);
    }

    protected String uri(int position) throws Exception {
        // Row positions index the manager's playlist, so uri(BONUS) is item 2's uri.
        return managerPlaylist().getItem(position).uri;
    }

    /** The stored copy of a remote file. */
    protected File storedFile(String uri) {
        // When the cache has no item for the uri, the name "-" is used in place of item.fileName,
        // so callers still get a File to test with isFile().
        CacheItem item = cache.getCacheItem(uri);
        return new File(cache.getFilePath(item == null ? "-" : item.fileName));
    }

    /**
     * Counted down once, on the first request the host holds. Further countdowns have no effect.
     * JUnit builds a new instance per test, so it starts fresh in each one.
     */
    private final CountDownLatch requested = new CountDownLatch(1);

    /** Holds every request to the host until the latch returned is counted down. */
    protected CountDownLatch holdRequests() {
        // Each call makes a new answer latch. The hook replaces any earlier one, so only the last
        // returned latch releases requests.
        CountDownLatch answer = new CountDownLatch(1);
        // Runs on the host's request thread. It signals requested, then blocks that request until
        // the test counts answer down or 20 seconds pass.
        harness.onRequest = () -> {
            requested.countDown();
            try {
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt surfaces as an unchecked exception, because the hook cannot throw
                // checked ones.
                throw new IllegalStateException(e);
            }
        };
        return answer;
    }

    /** Hands the services their starts until the host has a held request, then delivers what they broadcast. */
    protected void awaitRequest() throws Exception {
        // Polls the latch every 50 ms and hands the services their starts each time. After 200
        // empty polls, about 10 seconds, the assertion fails.
        for (int i = 0; !requested.await(50, TimeUnit.MILLISECONDS); i++) {
            assertTrue(i < 200);
            harness.startServices();
        }
        // One more pass after the request is held, so whatever the services queued meanwhile is
        // handed over.
        harness.startServices();
    }

    /** The text a view of the screen shows, "" when it is hidden. */
    protected static String text(View parent, int id) {
        // Both INVISIBLE and GONE count as hidden. Only the view's own visibility is checked, not
        // its parents'.
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    protected static String text(Activity screen, int id) {
        // Searches the screen's whole window, the toolbar included.
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Searches the dialog's own window, which is separate from the screen that showed it.
     */
    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The view of a list row. */
    protected static View row(Activity list, int position) {
        // A holder exists only for rows that are laid out, which settle()'s tall layout provides.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
