/*
 * Drives AudioCacheService under Robolectric, the way the app's screens do. setUp collects every
 * cache and downloader broadcast into received, then starts, binds and loads the service. Services
 * the code under test starts are queued by the shadow application. The helpers next and run take
 * them off that queue and run them, and await pumps the main looper until a wanted broadcast shows
 * up. Each test covers one path: download and its broadcasts, download-then-play, cancel, delete,
 * saving and merging caches, and the map's own rules.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import ae.mivotro.AnashedSaadElGhamidi.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache as the screens use it: AudioCacheService started and bound with their intents,
 * the services it starts run as the system would run them, audio served by TestServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "ae.mivotro.AnashedSaadElGhamidi.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A second cache file in the shared format, written by the merge test and expected to be
     * removed once it is merged.
     */
    private static final String OLD_CACHE_FILE = "Podcast28685_cache.dat";
    private static final String URL = "http://audio.example.com/podcast/episode1.mp3";
    private static final String URL2 = "http://audio.example.com/podcast/episode2.mp3";

    private Application app;
    private TestServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;
    /**
     * Every broadcast in arrival order; tests clear it before a phase so await cannot match an
     * older broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted before the service starts, ahead of any code under test that
        // asks for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent filter matches only if it holds every category of the intent, so broadcasts
        // tagged DEFAULT need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Destroying first lets the service finish before the receiver goes away.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears the shared registry so the next test's service loads the file again instead of
        // reusing this map.
        AudioCacheService.registerCache(CACHE_FILE, null);
        server.close();
    }

    /** Starts and binds the service with the screens' START intent and selects the shared cache file. */
    private void startCacheService() throws InterruptedException {
        Intent start = new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class);
        // Flags 0 and start id 1; later commands to the same service use start id 2.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // The strong reference from the weak binder is taken right away, while the controller
        // still holds the service.
        acs = (AudioCacheService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        acs.selectFile(CACHE_FILE);
        // selectFile queues an AudioCacheLoader start, which must be run by hand; on a first run
        // LOADED or ERROR both end the wait.
        run(AudioCacheLoader.class);
        await(X + "AudioCache.broadcast.LOADED", X + "AudioCache.broadcast.ERROR");
        received.clear();
    }

    /** The next service the app started, of the given class (others started meanwhile are passed over). */
    private Intent next(String className) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents of other classes
        // skipped here are gone for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (className.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + className);
    }

    /** Runs the next started service of that class as the system would: create, then the start command. */
    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        return Robolectric.buildService(cls, next(cls.getName())).create().startCommand(0, 1);
    }

    /** Lets the main looper deliver broadcasts until one with one of these actions has arrived. */
    private Intent await(String... actions) throws InterruptedException {
        // Up to 2000 rounds of 5 ms, about 10 s, because downloads and loaders finish on other
        // threads and post their broadcasts to the main looper.
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                // Searches the whole list, not only new arrivals, hence the clears before each
                // phase.
                if (Arrays.asList(actions).contains(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no broadcast " + Arrays.toString(actions));
    }

    private static byte[] audio(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes cycle through 0..255, so a misplaced or missing chunk changes the content and
            // fails the array comparison.
            body[i] = (byte) i;
        }
        return body;
    }

    private File download(String url, byte[] body) throws Exception {
        // Serves the body at the url's path, so the server and the cache agree on the same key.
        server.serve(android.net.Uri.parse(url).getPath(), 200, "audio/mpeg", body);
        assertTrue(acs.download(url, false));
        run(FileDownloader.class);
        // DOWNLOADED must name the url that was asked for.
        assertEquals(url, await(X + "AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        return new File(acs.getFilePath(url));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndAnswersAlreadyInCacheOrTheServerError() throws Exception {
        // 300000 bytes, enough for several progress broadcasts before the end.
        byte[] body = audio(300000);
        File file = download(URL, body);

        List<String> actions = new ArrayList<>();
        Intent lastProgress = null;
        for (Intent intent : received) {
            actions.add(intent.getAction());
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                lastProgress = intent;
            }
        }
        assertTrue(actions.indexOf(X + "FileDownloader.broadcast.DOWNLOADING")
                < actions.indexOf(X + "FileDownloader.broadcast.PROGRESS"));
        assertTrue(actions.indexOf(X + "FileDownloader.broadcast.PROGRESS")
                < actions.indexOf(X + "FileDownloader.broadcast.DOWNLOADED"));
        // The last progress reports the full size as both bytes done and total.
        assertEquals(300000L, lastProgress.getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(300000L, lastProgress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        CacheItem item = acs.getCacheItem(URL);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // A completed download is pinned.
        assertTrue(item.pinned);
        assertTrue(file.getPath().startsWith(acs.getCacheDirectory()));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The foreground notification is dropped once no download runs.
        assertTrue(shadowOf(acs).isForegroundStopped());

        received.clear();
        assertTrue(acs.download(URL, false));
        ShadowLooper.idleMainLooper();
        // A second request for a cached url answers from the cache with the existing path.
        assertEquals(file.getPath(), await(X + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertNotEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        }
        // One hit on the server proves the second request never fetched.
        assertEquals(1, server.hits("/podcast/episode1.mp3"));
        assertTrue("no download runs, so no foreground notification", shadowOf(acs).isForegroundStopped());

        server.serve("/podcast/episode2.mp3", 500, "text/plain", "down".getBytes());
        acs.download(URL2, false);
        run(FileDownloader.class);
        Intent error = await(X + "AudioCache.broadcast.ERROR");
        assertEquals(URL2, error.getStringExtra(X + "extra.FROM_URI"));
        // A 500 reply reaches the screens as "HTTP <code> <reason>" with no file left behind.
        assertEquals("HTTP 500 Internal Server Error", error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(CacheState.ERROR, acs.getStatus(URL2));
        assertFalse(new File(acs.getFilePath(URL2)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenTheDownloadEnds() throws Exception {
        server.serve("/podcast/episode1.mp3", 200, "audio/mpeg", audio(1000));
        Intent play = new Intent(X + "audio.action.PLAY").setClassName(app, X + "AudioService")
                .putExtra(X + "extra.TRACK_INDEX", 2);
        // A service PendingIntent that the cache must fire once the download ends.
        PendingIntent playIntent = PendingIntent.getService(app, 1000, play, PendingIntent.FLAG_UPDATE_CURRENT);
        assertTrue(acs.startDownload(URL, false, true, playIntent));
        run(FileDownloader.class);
        await(X + "AudioCache.broadcast.DOWNLOADED");
        // The play intent arrives as an ordinary started service with its extras intact.
        Intent started = next(X + "AudioService");
        assertEquals(X + "audio.action.PLAY", started.getAction());
        assertEquals(2, started.getIntExtra(X + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        CountDownLatch rest = new CountDownLatch(1);
        // The server holds part of the body until rest is counted down, so the download stalls in
        // the middle.
        server.serveHeld("/podcast/episode1.mp3", "audio/mpeg", audio(200000), rest);
        acs.download(URL, false);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await(X + "AudioCache.broadcast.DOWNLOADING");
        File part = new File(acs.getFilePath(URL) + ".part");
        for (int i = 0; i < 2000 && part.length() < 100000; i++) {
            Thread.sleep(5);
        }
        // Exactly 100000 bytes in the .part file shows the download is stalled at the held point.
        assertEquals(100000, part.length());

        acs.cancelDownload(URL);
        // cancelDownload queues a new FileDownloader start; it is delivered to the already running
        // downloader as start id 2, as the system would.
        downloader.get().onStartCommand(next(FileDownloader.class.getName()), 0, 2);
        // Releasing the server lets the blocked read return so the downloader can notice the
        // cancel.
        rest.countDown();
        await(X + "FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheState.CANCELLED, acs.getStatus(URL));
        // A cancelled download removes both the partial file and the final file.
        assertFalse(part.exists());
        assertFalse(new File(acs.getFilePath(URL)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() throws Exception {
        File file = download(URL, audio(1000));
        Intent delete = new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", URL);
        // DELETE is sent as a further start command to the service that is already running.
        controller.withIntent(delete).startCommand(0, 2);
        assertEquals(URL, await(X + "AudioCache.broadcast.DELETED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(file.exists());
        // The entry stays in the map but is unpinned and no longer available.
        assertFalse(acs.getCacheItem(URL).pinned);
        assertFalse(acs.isAvailable(URL));
    }

    @Test
    public void theCacheIsSavedReadBackByANewServiceAndAnOldPodcastCacheIsMergedIn() throws Exception {
        acs.onProgress(URL, 42000);
        acs.setStatus(URL, CacheState.PAUSED);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(save).startCommand(0, 2);
        run(AudioCacheSaver.class);
        assertEquals(CACHE_FILE, await(X + "AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));

        controller.destroy();
        // Clears the registry so the new service must read the saved file back.
        AudioCacheService.registerCache(CACHE_FILE, null);
        startCacheService();
        assertEquals(42000, acs.getProgress(URL));
        assertEquals(CacheState.PAUSED, acs.getStatus(URL));

        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setProgressAndStatus(URL2, 7000, CacheState.STOPPED);
        File oldFile = app.getFileStreamPath(OLD_CACHE_FILE);
        // Writes the old map with plain Java serialization, the format the loader reads.
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(oldFile.toPath()))) {
            out.writeObject(old);
        }
        // preload adds a second file; when it is loaded its entries are merged into the shared
        // cache and the file is removed.
        acs.preload(OLD_CACHE_FILE);
        run(AudioCacheLoader.class);
        assertEquals(OLD_CACHE_FILE, await(X + "AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
        // The removal happens after LOADED, so the loop pumps the looper until the file is gone.
        for (int i = 0; i < 2000 && oldFile.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertFalse(oldFile.exists());
        AudioCacheMap shared = AudioCacheService.findCache(CACHE_FILE);
        assertEquals(7000, shared.getProgress(URL2));
        // Merging keeps the entries already in the shared map.
        assertEquals(42000, shared.getProgress(URL));
        assertEquals(7000, acs.getProgress(URL2));
    }

    @Test
    public void cacheRules() throws Exception {
        // The content type carries a charset parameter; the error below names only the bare type.
        server.serve("/podcast/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String page = "http://audio.example.com/podcast/page.mp3";
        acs.download(page, false);
        run(FileDownloader.class);
        assertEquals("Unacceptable content type: text/html",
                await(X + "AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertFalse(new File(acs.getFilePath(page)).exists());

        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that logs each eviction that touches a file.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheListener() {
            @Override
            public void onFileDeleted(String key, String filePath, boolean done) {
                deleted.add(key + (done ? " deleted" : " kept"));
            }
        });
        String path = map.createPendingPath(URL);
        assertTrue(path.endsWith(".mp3"));
        assertTrue(map.createPendingPath("http://audio.example.com/a.ogg").endsWith(".ogg"));
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        // A second pending path for the same url differs once the first file exists.
        assertNotEquals(path, map.createPendingPath(URL));
        map.setFilePath(URL, path);
        map.setPinned(URL, true);
        map.setStatus("b", CacheState.DOWNLOADED);
        // Touching URL makes "b" the least recently used entry, so adding "c" evicts "b" rather
        // than URL.
        map.getStatus(URL);
        map.setStatus("c", CacheState.QUEUED);
        assertFalse("the least recently used entry goes", map.isCached("b"));
        // Adding "d" now evicts URL even though it is pinned, and its file is deleted.
        map.setStatus("d", CacheState.QUEUED);
        for (int i = 0; i < 2000 && deleted.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // "b" had no file, so only URL's eviction reaches the listener, and with done true.
        assertEquals("[" + URL + " deleted]", deleted.toString());
        assertFalse(new File(path).exists());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgressAndStatus("c", 5000, CacheState.PAUSED);
        other.setStatus("e", CacheState.DOWNLOADED);
        map.mergeFrom(other);
        assertEquals(5000, map.getProgress("c"));
        // The merge takes progress from the other map but keeps an entry's existing status;
        // entries only in the other map come in whole.
        assertEquals(CacheState.QUEUED, map.getStatus("c"));
        assertEquals(CacheState.DOWNLOADED, map.getStatus("e"));
    }
}
