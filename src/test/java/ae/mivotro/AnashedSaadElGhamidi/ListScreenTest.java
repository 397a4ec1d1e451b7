/*
 * Runs every podcast's list activity. Each is paired with its playlist-manager IntentService and a
 * flag saying whether its tracks come from the RSS FEED that TestServer serves rather than from
 * the app's string arrays. Each test launches the screen with the launcher's intent, waits for
 * rows, then works the rows' long-press menus, the player buttons and the toolbar options. It
 * checks the effect on AudioService, the audio cache and the screen's own views. Only the feed
 * screen starts its manager at launch, and serveFeed is shared with the episode screen tests.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.X;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.row;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.rows;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.text;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.titles;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** What the list screens do, each screen started as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreenTest {

    /**
     * Two items, both with a pubDate so the episode screen shows a date. The second has no
     * description, so its screen shows the no_description string.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Anasheed</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://media.podcasts.example/feed/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://media.podcasts.example/feed/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /**
     * The titles the feed screen must show once loaded, in feed order.
     */
    static final List<String> EPISODES = Arrays.asList("Episode 1", "Episode 2");

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The flag is true only for the screen whose tracks come from the feed.
        return Arrays.asList(new Object[][] {
            {Podcast28685.class, Podcast28685_PlaylistManager.class, false},
            {Podcast28686.class, Podcast28686_PlaylistManager.class, false},
            {Podcast28687.class, Podcast28687_PlaylistManager.class, false},
            {Podcast28688.class, Podcast28688_PlaylistManager.class, false},
            {Podcast28689.class, Podcast28689_PlaylistManager.class, true},
        });
    }

    private final Class<? extends Activity> type;
    private final Class<? extends IntentService> manager;
    private final boolean feed;
    private ScreenTestSupport s;
    private TestServer server;

    public ListScreenTest(Class<? extends Activity> type, Class<? extends IntentService> manager, boolean feed) {
        this.type = type;
        this.manager = manager;
        this.feed = feed;
    }

    @Before
    public void start() throws Exception {
        s = new ScreenTestSupport();
        server = serveFeed();
    }

    /** A server with the FEED and its two episodes, for the list screens and the episode screens they open. */
    static TestServer serveFeed() throws Exception {
        TestServer server = new TestServer();
        // The path the hit counts below refer to.
        server.serve("/podcast28689.rss", "application/rss+xml", FEED);
        // Both enclosures are registered as playable media so the feed's tracks can be prepared.
        ScreenTestSupport.media("http://media.podcasts.example/feed/ep1.mp3");
        ScreenTestSupport.media("http://media.podcasts.example/feed/ep2.mp3");
        return server;
    }

    @After
    public void stop() {
        s.close();
        server.close();
    }

    /** Direct tracks show at once; the FEED loads through its manager, expanding (with the spinner) when it has no file. */
    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        Activity screen = s.launch(type);
        List<String> toManager = new ArrayList<>();
        // Keeps only the starts aimed at this screen's manager, by their actions.
        for (Intent intent : shadowOf(s.app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(manager.getName())) {
                toManager.add(intent.getAction());
            }
        }
        // Resource-backed screens show their array's titles at once, have no refresh item and
        // never start their manager.
        if (!feed) {
            assertEquals(array("titles"), titles(screen));
            assertNull(menuItem(screen, R.id.refresh));
            assertTrue(toManager.isEmpty());
            return;
        }
        // The feed screen starts empty with exactly one LOAD to its manager.
        assertTrue(titles(screen).isEmpty());
        assertEquals(Arrays.asList(X + "Podcast28689.PlaylistManager.action.LOAD"), toManager);
        s.runStarted();
        // While the feed loads, the refresh item holds an action view; it goes away when the
        // titles arrive.
        waitFor(() -> menuItem(screen, R.id.refresh).getActionView() != null);
        waitFor(() -> {
            s.runStarted();
            return EPISODES.equals(titles(screen));
        });
        assertNull(menuItem(screen, R.id.refresh).getActionView());
        assertEquals(1, server.hits("/podcast28689.rss"));

        // A second launch loads the stored list, so the feed is still fetched only once.
        Activity again = s.launch(type);
        waitFor(() -> {
            s.runStarted();
            return EPISODES.equals(titles(again));
        });
        assertEquals("loaded from its file", 1, server.hits("/podcast28689.rss"));
    }

    /** A tap opens the podcast's episode screen at that track. */
    @Test
    public void tappingATrackOpensItsEpisodeScreenAtThatTrack() throws Exception {
        Activity screen = open();
        List<String> titles = titles(screen);
        // The second row is tapped, so the episode screen must show index 1 as "2 of N".
        row(screen, titles.get(1)).performClick();
        Activity episode = s.startNext(Class.forName(type.getName() + "_Episode").asSubclass(Activity.class));
        assertEquals(titles.get(1), text(episode, R.id.title_text));
        assertEquals("2 of " + titles.size(), text(episode, R.id.track_text));
        View date = episode.findViewById(R.id.date_text);
        if (feed) {
            assertEquals(View.VISIBLE, date.getVisibility());
            // Feed items show their pubDate, so the text contains its year. The feed's second item
            // has no description, hence the fallback text.
            assertTrue(text(episode, R.id.date_text).contains("2024"));
            assertEquals(s.app.getString(R.string.no_description), text(episode, R.id.description_text));
        } else {
            // Resource tracks have no date, so the date view is GONE.
            assertEquals(View.GONE, date.getVisibility());
            assertEquals(array("descriptions").get(1), text(episode, R.id.description_text));
        }
    }

    /** The long-press entries follow the track's state, and each reaches AudioService or AudioCacheService. */
    @Test
    public void longPressEntriesFollowTheStateAndReachTheServices() {
        Activity screen = open();
        Playlist playlist = s.audio.getPlaylist();
        // An idle, never-played track offers only Stream.
        assertEquals(Arrays.asList("Stream"), entries(screen, 0));
        choose(screen, 0, "Stream");
        assertTrue(s.audio.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        // While the track plays, its menu includes Pause and Stop.
        assertTrue(entries(screen, 0).containsAll(Arrays.asList("Pause", "Stop")));
        choose(screen, 0, "Pause");
        assertTrue(s.audio.isPaused());
        choose(screen, 0, "Stop");
        assertTrue(s.audio.isStopped());

        String url = playlist.getUri(1);
        // Saved progress on track 1 adds Rewind, which clears it back to 0.
        s.cache.onProgress(url, 3000);
        assertEquals(Arrays.asList("Stream", "Rewind"), entries(screen, 1));
        choose(screen, 1, "Rewind");
        assertEquals(0, s.cache.getProgress(url));

        server.serve(URI.create(url).getPath(), 200, "audio/mpeg", new byte[2048]);
        s.download(url);
        // Once downloaded, the entries become Play and Delete download.
        assertEquals(Arrays.asList("Play", "Delete download"), entries(screen, 1));
        choose(screen, 1, "Delete download");
        String file = s.cache.getFilePath(url);
        // Deletion finishes in the background, so the file check waits until the cache no longer
        // lists the track.
        waitFor(() -> !s.cache.isAvailable(url));
        assertFalse(new File(file).exists());
    }

    /** The player buttons reach AudioService; its ERROR shows in the title line. */
    @Test
    public void playerButtonsReachAudioServiceAndItsErrorShows() throws Exception {
        Activity screen = open();
        Playlist playlist = s.audio.getPlaylist();
        // Play starts from the playlist's current index, so it is set to 0 first.
        playlist.setCurrentIndex(0);
        click(screen, R.id.play);
        assertTrue(s.audio.isPlaying());
        click(screen, R.id.pause);
        assertTrue(s.audio.isPaused());
        click(screen, R.id.next);
        assertEquals(1, s.audio.currentTrackIndex);
        click(screen, R.id.prev);
        assertEquals(0, s.audio.currentTrackIndex);
        click(screen, R.id.stop);
        assertTrue(s.audio.isStopped());
        // Each click on the repeat indicator moves the mode on, in the order ONE_TRACK,
        // ALL_TRACKS, OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(screen, R.id.indicator_repeat);
            assertEquals(mode, s.audio.getPlaylist().repeatMode);
        }
        // Each shuffle click toggles the play order and shows a toast naming the new state.
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SHUFFLE, s.audio.getPlaylist().playOrder);
        assertEquals(s.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, s.audio.getPlaylist().playOrder);
        assertEquals(s.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Preparing track 1 now fails; the ERROR message shows in the title line.
        ShadowMediaPlayer.addException(toDataSource(playlist.getUri(1)), new IOException("Connection refused"));
        click(screen, R.id.next);
        assertEquals("Connection refused", text(screen, R.id.track_title));
    }

    /** The options menu. */
    @Test
    public void optionsMenuDoesWhatItSays() {
        Activity screen = open();
        select(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(s.app).getNextStartedActivity().getComponent().getClassName());

        // Repeat choices are stored by enum name under REPEAT_MODE in this preferences file.
        SharedPreferences prefs = s.app.getSharedPreferences(X + "SoundBoardActivity", 0);
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        String[] modes = {"ALL_TRACKS", "ONE_TRACK", "OFF"};
        for (int i = 0; i < items.length; i++) {
            select(screen, items[i]);
            assertEquals(modes[i], s.audio.getPlaylist().repeatMode.name());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }

        select(screen, R.id.goto_current_track);
        // With nothing playing, Go to current track only shows a toast.
        assertEquals(s.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        choose(screen, 1, "Stream");
        select(screen, R.id.goto_current_track);
        Intent episode = shadowOf(s.app).getNextStartedActivity();
        assertEquals(type.getName() + "_Episode", episode.getComponent().getClassName());
        // After track 1 is streamed, the started episode intent carries TRACK_INDEX 1 under an
        // unprefixed key.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        select(screen, R.id.stop);
        assertTrue(s.audio.isStopped());

        if (feed) {
            // Refresh fetches the feed again, so the hit count reaches 2 and the spinner ends.
            select(screen, R.id.refresh);
            assertNotNull(menuItem(screen, R.id.refresh).getActionView());
            waitFor(() -> {
                s.runStarted();
                return menuItem(screen, R.id.refresh).getActionView() == null;
            });
            assertEquals(2, server.hits("/podcast28689.rss"));
        }
    }

    /** The track-info lookup, started as the screen starts it, fills the info dialog; a failure says so. */
    @Test
    public void trackInfoShowsTheLookupOrTheFailure() {
        Activity screen = open();
        Playlist playlist = s.audio.getPlaylist();
        // Picks the last live-stream track, or 0 when there is none.
        int index = 0;
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type.isLiveStream()) {
                index = i;
            }
        }
        AudioItem item = playlist.getItem(index);
        // A status page for live streams and artist metadata for a file track, so either kind has
        // a lookup to show.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Qasida</body></html>");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saad");
        // A menu item standing in for the long-press choice: its item id is the track index and
        // its group id is 6.
        RoboMenuItem info = new RoboMenuItem(index);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // The lookup runs in the background, so the check waits until the dialog shows with its
        // title view inflated.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (item.type.isLiveStream()) {
            // For a live stream, the title gets a blank line and the text the status page ends
            // with, and the status line begins with "Online".
            assertEquals(item.title + "\n\nQasida", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
        } else {
            assertEquals(item.title, text(dialog, R.id.title_text));
            assertEquals("Saad", text(dialog, R.id.artist_text));
        }
        assertEquals(item.description, text(dialog, R.id.description_text));

        // Dialog 3 prepared with no lookup pending (as after a recreation): the failure toast.
        screen.showDialog(3);
        waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        if (type != Podcast28685.class) {
            assertEquals(s.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    /** A service busy with another playlist is left alone: prev/next move only the list's cursor, its errors don't show; Play takes it over. */
    @Test
    public void anotherPlaylistInTheServiceIsLeftAloneUntilPlay() {
        // A second playlist from Podcast28688's arrays, loaded and started in the service before
        // the screen opens.
        Playlist.Builder builder = new Playlist.Builder(s.app);
        builder.name = "Other/podcast_playlist_9";
        Playlist other = builder.addTracks(s.app, R.array.Podcast28688_track_files, R.array.Podcast28688_track_titles,
                R.array.Podcast28688_track_descriptions, R.array.Podcast28688_track_types).build();
        s.audio.setPlaylist(other);
        s.audio.onStartCommand(new Intent(s.audio.getPlayAction()).putExtra(X + "extra.TRACK_INDEX", 0), 0, 1);
        ScreenTestSupport.idle();
        Activity screen = open();
        // Opening the screen does not replace the service's playlist.
        assertTrue(s.audio.getPlaylist() == other && s.audio.isPlaying());

        // Next leaves the service on track 0; the first row is the one shown activated.
        click(screen, R.id.next);
        assertEquals(0, s.audio.currentTrackIndex);
        assertTrue(rows(screen).get(0).isActivated());
        // An error from the other playlist's next track does not reach this screen's title line.
        ShadowMediaPlayer.addException(toDataSource(other.getUri(1)), new IOException("Connection refused"));
        s.audio.onStartCommand(new Intent(s.audio.getNextAction()), 0, 2);
        ScreenTestSupport.idle();
        assertEquals("", text(screen, R.id.track_title));

        // Play puts the screen's own playlist into the service and starts the first row's track.
        click(screen, R.id.play);
        assertTrue(s.audio.getPlaylist() != other && s.audio.isPlaying());
        assertEquals(titles(screen).get(0), s.audio.getCurrentItem().title);
    }

    /** Closed while two cache syncs wait in their loop (onStop cancels the later only), the earlier ends without a crash. */
    @Test
    public void closingDuringACacheSyncLetsItEnd() throws Exception {
        List<Thread> workers = Collections.synchronizedList(new ArrayList<>());
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        // Every AsyncTask runs on its own new thread, and anything it throws is kept so the test
        // can fail on it afterwards.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(() -> {
                try {
                    task.run();
                } catch (Throwable e) {
                    thrown.add(e);
                }
            });
            workers.add(worker);
            worker.start();
        });
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, s.launcherIntent(type)).setup();
        waitFor(() -> {
            s.runStarted();
            return !titles(controller.get()).isEmpty();
        });
        // Streaming and stopping a track ends with every worker thread finished before the sync is
        // staged.
        choose(controller.get(), 1, "Stream");
        choose(controller.get(), 1, "Stop");
        waitFor(() -> workers.stream().noneMatch(Thread::isAlive));
        Intent loaded = new Intent(X + "AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "extra.FILENAME", "audio_cache.dat");
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        // Holding the cache's monitor makes both syncs started by the LOADED broadcasts block on
        // it. The screen is torn down while both are BLOCKED.
        synchronized (cache) {
            LocalBroadcastManager.getInstance(s.app).sendBroadcast(loaded);
            LocalBroadcastManager.getInstance(s.app).sendBroadcast(loaded);
            waitFor(() -> workers.stream().filter(w -> w.getState() == Thread.State.BLOCKED).count() == 2);
            controller.pause().stop().destroy();
        }
        // After the monitor is released, the workers are joined so any throwable is recorded
        // before the assertion.
        for (Thread worker : new ArrayList<>(workers)) {
            worker.join();
        }
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    /** A FEED that can't be fetched ends the spinner and leaves the list empty. */
    @Test
    public void anUnreachableFeedStopsTheSpinner() {
        // Only the feed screen has a feed to fail.
        if (!feed) {
            return;
        }
        // A 404 replaces the feed. The spinner must still appear and then clear with the list
        // empty.
        server.serve("/podcast28689.rss", 404, "text/plain", new byte[0]);
        Activity screen = s.launch(type);
        s.runStarted();
        waitFor(() -> menuItem(screen, R.id.refresh).getActionView() != null);
        waitFor(() -> {
            s.runStarted();
            return menuItem(screen, R.id.refresh).getActionView() == null;
        });
        assertTrue(titles(screen).isEmpty());
        assertEquals(1, server.hits("/podcast28689.rss"));
    }

    /** A live stream without a status page is remembered: the next lookup opens the dialog without asking again. */
    @Test
    public void aStreamWithoutStatusIsNotAskedAgain() {
        Activity screen = open();
        Playlist playlist = s.audio.getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type.isLiveStream()) {
                // A page with no status fields for a live stream.
                server.serve("/7.html", "text/html", "<html><body>Shoutcast Administrator</body></html>");
                for (int n = 0; n < 2; n++) {
                    RoboMenuItem info = new RoboMenuItem(i);
                    info.setGroupId(6);
                    screen.onContextItemSelected(info);
                    // Counts the dialogs shown so far, so the wait sees a new one each round.
                    int shown = ShadowDialog.getShownDialogs().size();
                    waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
                            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
                    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
                    assertEquals(playlist.getItem(i).title, text(dialog, R.id.title_text));
                    // Without status, the status line is GONE.
                    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                    ShadowDialog.getLatestDialog().dismiss();
                }
                // Two lookups fetched the page once; the second used the remembered result.
                assertEquals(1, server.hits("/7.html"));
            }
        }
    }

    private Activity open() {
        Activity screen = s.launch(type);
        // Waits until at least one row is listed, which for the feed screen is after loading.
        waitFor(() -> {
            s.runStarted();
            return !titles(screen).isEmpty();
        });
        return screen;
    }

    private List<String> array(String name) {
        // Builds the resource name from the screen's class name, e.g. Podcast28685_track_titles.
        return Arrays.asList(s.app.getResources().getStringArray(s.app.getResources()
                .getIdentifier(type.getSimpleName() + "_track_" + name, "array", s.app.getPackageName())));
    }

    private static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses the row: the menu the screen builds through the adapter's listener. */
    private static ContextMenuBuilder longPress(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu lets the row's context-menu listener fill the builder, as a real
        // long-press would.
        rows(screen).get(index).createContextMenu(menu);
        return menu;
    }

    private static List<String> entries(Activity screen, int index) {
        ContextMenuBuilder menu = longPress(screen, index);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the long-press entry, then runs what it started. */
    private void choose(Activity screen, int index, String entry) {
        ContextMenuBuilder menu = longPress(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(entry)) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                s.runStarted();
                return;
            }
        }
        // Fails when no entry has that exact title.
        throw new AssertionError("no entry " + entry);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        s.runStarted();
    }

    private void select(Activity screen, int id) {
        // Unlike the episode test's select, this does not assert that the item was handled.
        screen.onOptionsItemSelected(menuItem(screen, id));
        s.runStarted();
    }
}
