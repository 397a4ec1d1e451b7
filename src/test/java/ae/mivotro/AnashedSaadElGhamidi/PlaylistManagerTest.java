/*
 * Drives each of five playlist manager services through Robolectric with the intents a list screen
 * sends, then checks the broadcasts they answer with and the playlist they leave behind. Each
 * parameter row gives a manager class plus a static setter and getter for its current playlist, so
 * one test body covers all five. Before every test, a local receiver collects the manager's
 * broadcasts into a list and the shared current playlist is cleared. The run method starts the
 * service, and await pumps the main looper until one of the expected broadcasts arrives. Every
 * started controller is kept so teardown can destroy it.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** The five playlist managers, driven with the intents the list screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix for all managers, while action and broadcast names carry the
     * podcast name (see prefix).
     */
    static final String EXTRA = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.";
    /**
     * Three items: two with an enclosure, one without. The first takes its author from the
     * channel; the second has its own author and a summary instead of a description. The two
     * durations use the h:mm:ss and plain-seconds forms.
     */
    static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Anasheed</title><itunes:author>Saad</itunes:author>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://media.podcasts.example/feed/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><itunes:summary>Second</itunes:summary><itunes:author>Guest</itunes:author>"
            + "<itunes:duration>75</itunes:duration><enclosure url=\"http://media.podcasts.example/feed/ep2.mp3\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    /**
     * The first column becomes the test name. The third row differs: that manager exposes
     * setLoadedPlaylist and getLoadedPlaylist rather than the current-playlist pair.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Podcast28685", Podcast28685_PlaylistManager.class,
                (Consumer<Playlist>) Podcast28685_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Podcast28685_PlaylistManager::getCurrentPlaylist},
            {"Podcast28686", Podcast28686_PlaylistManager.class,
                (Consumer<Playlist>) Podcast28686_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Podcast28686_PlaylistManager::getCurrentPlaylist},
            {"Podcast28687", Podcast28687_PlaylistManager.class,
                (Consumer<Playlist>) Podcast28687_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Podcast28687_PlaylistManager::getLoadedPlaylist},
            {"Podcast28688", Podcast28688_PlaylistManager.class,
                (Consumer<Playlist>) Podcast28688_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Podcast28688_PlaylistManager::getCurrentPlaylist},
            {"Podcast28689", Podcast28689_PlaylistManager.class,
                (Consumer<Playlist>) Podcast28689_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Podcast28689_PlaylistManager::getCurrentPlaylist},
        });
    }

    /**
     * Built in the constructor; for Podcast28685 the load action becomes
     * "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.action.LOAD".
     */
    private final String prefix;
    private final Class<? extends IntentService> manager;
    /**
     * Static method references, so the playlist they set and get outlives a single test and must
     * be reset in listen.
     */
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper; only await's idle call lets deliveries land here.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<? extends IntentService>> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(String podcast, Class<? extends IntentService> manager,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.prefix = "ae.mivotro.AnashedSaadElGhamidi." + podcast + ".PlaylistManager.";
        this.manager = manager;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // The filter lists every broadcast a manager can send, so an unexpected one still lands in
        // received and shows up in the actions() comparisons.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts sent
        // with the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Clears whatever playlist an earlier test left in the manager's static state.
        setCurrent.accept(null);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Destroys every service a test created, including those started directly through start.
        for (ServiceController<? extends IntentService> c : started) {
            c.destroy();
        }
    }

    @Test
    public void loadGivesFreshStaleOrNotFound() throws Exception {
        Playlist saved = resourcePlaylist();
        // Writes the fixture through the same file class the manager reads, so the load below
        // finds a current file.
        new Playlist.PlaylistFile(saved).save(context, "list.json");

        // ERROR is listed as an end so a failing manager stops the wait and fails the assertion
        // rather than timing out after twenty seconds.
        Intent loaded = run(load("list.json", 60000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(saved.matches(getCurrent.get()));

        JSONObject json = new JSONObject(read("list.json"));
        // Backdates the saved timestamp by 120000 ms, twice the 60000 ms maximum age, so the next
        // load must report STALE instead of loading.
        json.put("timestamp", System.currentTimeMillis() - 120000L);
        try (FileOutputStream out = context.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        Intent stale = run(load("list.json", 60000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(load("other.json", 60000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist current = resourcePlaylist();
        setCurrent.accept(current);
        Intent save = new Intent(prefix + "action.SAVE", null, context, manager);
        save.putExtra(EXTRA + "FILENAME", "saved.json");

        // The broadcast echoes the filename back; the file is then read independently and compared
        // with the playlist that was current.
        Intent saved = run(save, "PLAYLIST_SAVED", "ERROR");
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("saved.json", saved.getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "saved.json");
        assertTrue(current.matches(file.toPlaylist(context)));
    }

    @Test
    public void expandFetchesTheFeedAndSavesIt() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/podcast28689.rss", "application/rss+xml", FEED);
            setCurrent.accept(feedTemplate());

            // run returns at PLAYLIST_SAVED, and actions() must then be exactly EXPANDED followed
            // by SAVED, which proves the save came after the expansion and that no ERROR came
            // between them.
            run(expand(), "PLAYLIST_SAVED", "ERROR");
            assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
                    actions());
            // The expanded broadcast carries the name of the template that was current.
            assertEquals("Podcast28689/podcast_playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        Playlist expanded = getCurrent.get();
        // The third feed item has no enclosure, so only two items are kept.
        assertEquals(2, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Episode 1", first.title);
        assertEquals("First", first.description);
        assertEquals("Mon, 01 Jan 2024 10:00:00 +0000", first.date);
        // "1:02:03" is read as 1 × 3600 + 2 × 60 + 3 = 3723 seconds.
        assertEquals(3723, first.durationSeconds);
        assertEquals("http://media.podcasts.example/feed/ep1.mp3", first.url);
        // The first item has no author of its own, so artist and album come from the channel's
        // author and title.
        assertEquals("Saad", first.artist);
        assertEquals("Anasheed", first.album);
        AudioItem second = expanded.getItem(1);
        // The second item has only a summary, which fills description; its own author overrides
        // the channel's, giving "Guest".
        assertEquals("Second", second.description);
        assertEquals(75, second.durationSeconds);
        assertEquals("Guest", second.artist);

        // Clearing first means the following check can only pass if LOAD restores the playlist
        // that SAVE_AFTER_EXPANDING wrote to feed.json.
        setCurrent.accept(null);
        Intent loaded = run(load("feed.json", 60000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertTrue(expanded.matches(getCurrent.get()));
    }

    @Test
    public void expandOfAnUnreachableFeedEndsInError() throws Exception {
        try (TestServer server = new TestServer()) {
            setCurrent.accept(feedTemplate());
            Intent error = run(expand(), "PLAYLIST_EXPANDED", "ERROR");
            assertEquals(prefix + "broadcast.ERROR", error.getAction());
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            // Nothing is served at the feed path, yet exactly one hit is expected there, so the
            // manager made a single request before reporting the error.
            assertEquals(1, server.hits("/podcast28689.rss"));
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // A feed host that accepts the request and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The standard HTTP proxy properties route the manager's feed request to the silent
            // socket, wherever the feed URL points.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // Bounds the accept and the reads below to ten seconds, so a manager that never
            // connects fails the test instead of hanging.
            silent.setSoTimeout(10000);
            setCurrent.accept(feedTemplate());
            ServiceController<? extends IntentService> controller = start(expand());
            try (Socket request = silent.accept()) {
                // The request has been sent once its blank line arrives; the manager now waits.
                java.io.InputStream in = request.getInputStream();
                // Stops after four line-end characters in a row, the CR LF CR LF that ends HTTP
                // request headers; any other byte resets the count.
                for (int c, n = 0; n < 4 && (c = in.read()) >= 0; ) {
                    n = (c == '\r' || c == '\n') ? n + 1 : 0;
                }
                long begin = System.currentTimeMillis();
                // The worker thread is blocked on the request, so CANCEL goes straight to the live
                // service with start id 2 instead of through a new controller.
                controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 2);
                Intent cancelled = await("PLAYLIST_EXPANDED", "ERROR");
                assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
                // The limit matches the socket timeout, so the broadcast must come from the cancel
                // and not from a wait running out.
                assertTrue(System.currentTimeMillis() - begin < 10000);
            }
        } finally {
            // Cleared in finally so later tests connect directly even if this one fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnce() throws Exception {
        setCurrent.accept(feedTemplate());
        received.clear();
        // CANCEL arrives while nothing is expanding; the following expand (start id 2) must still
        // report CANCELLED_EXPANDING, and the queued save (start id 3) must run after it.
        IntentService service = start(new Intent(prefix + "action.CANCEL", null, context, manager)).get();
        service.onStartCommand(expand(), 0, 2);
        Intent save = new Intent(prefix + "action.SAVE", null, context, manager);
        save.putExtra(EXTRA + "FILENAME", "saved.json");
        service.onStartCommand(save, 0, 3);
        await("PLAYLIST_SAVED");
        // Exactly one ERROR and no PLAYLIST_EXPANDED: the pending cancel ends that one expand, and
        // it does not reach the save.
        assertEquals(Arrays.asList(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private Playlist resourcePlaylist() {
        // Every manager is tested with the same track arrays, those of Podcast28686.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Podcast28686/podcast_playlist_1";
        return builder.addTracks(context, R.array.Podcast28686_track_files, R.array.Podcast28686_track_titles,
                R.array.Podcast28686_track_descriptions, R.array.Podcast28686_track_types).build();
    }

    /** The template a list screen hands the manager before its EXPAND. */
    private static Playlist feedTemplate() {
        // Static, so the application context comes from RuntimeEnvironment rather than the
        // instance field; the result has a name but no tracks.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = "Podcast28689/podcast_playlist_1";
        return builder.build();
    }

    private Intent expand() {
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28689_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28689_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28689_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28689_track_types);
        intent.putExtra(EXTRA + "FILENAME", "feed.json");
        // Tells the manager to save the expanded playlist under feed.json, which the expand test
        // reloads.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(String filename, long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD", null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private String read(String filename) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(context.getFileStreamPath(filename).toPath());
        return new String(bytes, "UTF-8");
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            list.add(i.getAction());
        }
        return list;
    }

    private ServiceController<? extends IntentService> start(Intent intent) {
        // create runs before startCommand, as in a real start; start id 1 is why direct
        // onStartCommand calls elsewhere use 2 and 3.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intent).create();
        started.add(controller);
        controller.startCommand(0, 1);
        return controller;
    }

    /** Starts the manager with the intent, as startService does, and waits for one of the broadcasts. */
    private Intent run(Intent intent, String... ends) throws InterruptedException {
        // Clearing first keeps a broadcast from an earlier step, such as the first PLAYLIST_LOADED
        // in the load test, from satisfying this wait.
        received.clear();
        start(intent);
        return await(ends);
    }

    /** The manager works on its own thread; its broadcasts arrive on the main looper. */
    static Intent await(List<Intent> received, String prefix, String... ends) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Runs pending main-looper work, which is where LocalBroadcastManager delivers to the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // Intents are scanned in arrival order, so the earliest intent matching any end wins,
            // whatever order the ends are given in.
            for (Intent i : received) {
                for (String end : ends) {
                    if ((prefix + "broadcast." + end).equals(i.getAction())) {
                        return i;
                    }
                }
            }
            Thread.sleep(10);
        }
        // Reached after twenty seconds with no match.
        throw new AssertionError("no broadcast of " + Arrays.toString(ends));
    }

    private Intent await(String... ends) throws InterruptedException {
        // Binds the instance's own list and prefix to the static search.
        Intent intent = await(received, prefix, ends);
        assertNotNull(intent);
        return intent;
    }
}
