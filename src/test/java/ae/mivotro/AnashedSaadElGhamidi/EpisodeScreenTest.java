/*
 * Opens each of the five podcasts' episode screens the way a user reaches them: launch the list
 * activity, wait for its rows, tap one, and start the episode activity that tap requested. Each
 * test gets a new ScreenTestSupport and a TestServer from ListScreenTest.serveFeed, and both are
 * closed afterwards. The tests act through buttons, seek-bar drags and the options menu, or send
 * commands to AudioService, then compare the screen's views with the service's state and the
 * cache's saved progress. Time moves only when the main looper is idled, so positions are checked
 * within a window by assertNear.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.X;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.idle;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.text;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.titles;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** What the episode screens do, each opened by tapping a row of its list screen, with the real services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * Each name is used as X + podcast for the list class and X + podcast + "_Episode" for the
     * episode class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] {
            {"Podcast28685"}, {"Podcast28686"}, {"Podcast28687"}, {"Podcast28688"}, {"Podcast28689"},
        });
    }

    private final String podcast;
    private ScreenTestSupport s;
    private TestServer server;
    private Activity list;

    public EpisodeScreenTest(String podcast) {
        this.podcast = podcast;
    }

    @Before
    public void start() throws Exception {
        s = new ScreenTestSupport();
        server = ListScreenTest.serveFeed();
    }

    @After
    public void stop() {
        s.close();
        server.close();
    }

    /** Starts the list screen from the launcher, taps the track's row and starts the episode screen it opens. */
    @SuppressWarnings("unchecked")
    private Activity openEpisode(int index) throws ClassNotFoundException {
        // X must end with the package dot for Class.forName to find the class.
        list = s.launch((Class<? extends Activity>) Class.forName(X + podcast));
        // Rows can fill after launch, for example from the feed, so the wait keeps running started
        // work until row index exists.
        waitFor(() -> {
            s.runStarted();
            return titles(list).size() > index;
        });
        ScreenTestSupport.rows(list).get(index).performClick();
        // The row's click only requests the episode activity; startNext creates it from that
        // request.
        Activity screen = s.startNext((Class<? extends Activity>) Class.forName(X + podcast + "_Episode"));
        s.runStarted();
        return screen;
    }

    private static boolean shown(Activity screen, int id) {
        // False for both INVISIBLE and GONE.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        s.runStarted();
    }

    /** Sends AudioService a command, as the list screen's buttons or the notification do. */
    private void command(String action) {
        // Goes through startService instead of onStartCommand, so the command arrives like one
        // from outside the screen.
        s.app.startService(new Intent(X + "audio.action." + action, null, s.app, AudioService.class));
        s.runStarted();
    }

    private static Intent last(List<Intent> intents) {
        // Throws on an empty list.
        return intents.get(intents.size() - 1);
    }

    /** Positions read off the player move on with the clock. */
    private static void assertNear(int expected, int actual) {
        // The window is [expected, expected + 500), because the clock can move a little past the
        // point being checked. For expected 3000, values 3000 to 3499 pass.
        assertTrue(actual + " is not about " + expected, actual >= expected && actual < expected + 500);
    }

    /** Play, seek (saved), pause, resume there; the controls follow state, position, track change, error. */
    @Test
    public void playPauseSeekAndTheControlsFollowTheService() throws Exception {
        Activity screen = openEpisode(0);
        click(screen, R.id.play);
        AudioService audio = s.audio;
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(0, audio.currentTrackIndex);
        String url = audio.getCurrentItem().url;
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        // Once prepared, the seek bar's max is taken from the player's duration.
        assertEquals("the max is the track's duration once prepared", 5000, seek.getMax());

        // One second of clock gives progress of about 1000 and the formatted time "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNear(1000, seek.getProgress());
        assertEquals("0:01", text(screen, R.id.time_current));

        // Read before the looper runs: Robolectric's player reports the old position until its seek completes,
        // so the POSITION_CHANGED that seekTo sends carries it (a device reports the new one).
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
        assertEquals(3000, s.cache.getProgress(url));
        assertEquals("0:03", text(screen, R.id.time_current));
        // Only after idling does the player report the sought position.
        idle();
        assertNear(3000, audio.getPosition());

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertTrue(shown(screen, R.id.play));
        assertEquals("Paused", text(screen, R.id.status_text));
        // Pausing saves the current position, still about 3000, as the track's progress.
        assertNear(3000, s.cache.getProgress(url));

        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        // The resume command the screen sent carries that saved position as SEEK_TO.
        assertNear(3000, last(s.audioCommands).getIntExtra(X + "extra.SEEK_TO", -1));
        assertNear(3000, audio.getPosition());

        AudioItem second = audio.getPlaylist().getItem(1);
        // Preparing the second track's URL now fails, so NEXT shows its track change and then the
        // error.
        ShadowMediaPlayer.addException(toDataSource(second.url), new IOException("Unreachable"));
        command("NEXT");
        assertEquals(second.title, text(screen, R.id.title_text));
        // The track line counts from 1: index 1 reads "2 of N".
        assertEquals("2 of " + audio.getPlaylist().size(), text(screen, R.id.track_text));
        assertEquals("Error", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play));
    }

    /** In the Download play mode, Play downloads the remote track with its progress shown, then plays it. */
    @Test
    public void inDownloadModePlayDownloadsTheTrackWithItsProgressThenPlaysIt() throws Exception {
        // commit writes synchronously, so the screen sees DOWNLOAD as it opens.
        PreferenceManager.getDefaultSharedPreferences(s.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Activity screen = openEpisode(0);
        String url = s.audio.getPlaylist().getItem(0).url;
        String path = Uri.parse(url).getPath();
        CountDownLatch rest = new CountDownLatch(1);
        // The server sends part of the 200000 bytes and holds the rest until the latch opens.
        server.serveHeld(path, "audio/mpeg", new byte[200000], rest);
        // Every text the status line takes, in order, so intermediate download messages can be
        // checked afterwards.
        List<String> status = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence t, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence t, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable t) {
                status.add(t.toString());
            }
        });

        click(screen, R.id.play);
        // The download writes into path + ".part" until it is complete.
        File part = new File(s.cache.getFilePath(url) + ".part");
        // Registers the final cache path with the player so the downloaded file can be prepared.
        ScreenTestSupport.media(s.cache.getFilePath(url));
        // 100000 bytes, half the body, have arrived and the server is now holding.
        waitFor(() -> part.length() == 100000);
        // Gives a progress update time to reach the status line while the download is half done.
        Thread.sleep(300);
        rest.countDown();
        waitFor(() -> {
            s.runStarted();
            return s.audio.isPlaying();
        });
        // The status text for a complete 200000-byte download, built with the same formatter the
        // screen uses.
        String whole = TimeFormatter.formatProgress(s.app, 200000, 200000, s.app.getString(R.string.downloading_x_of_y_bytesize));
        // The entry just before the complete message must be a different, partial "Downloading ...
        // of ..." line, and the one after it "Downloaded".
        String half = status.get(status.indexOf(whole) - 1);
        assertTrue(status.toString(), half.matches("Downloading .+ of .+") && !half.equals(whole));
        assertEquals("Downloaded", status.get(status.indexOf(whole) + 1));
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
        // The progress bar's max is the byte size after scaleBytes.
        assertEquals(TimeFormatter.scaleBytes(200000), bar.getMax());
        assertFalse(shown(screen, R.id.download_progress));
        assertTrue(s.audio.isPlayingLocal());
        assertEquals(0, s.audio.currentTrackIndex);
        // The play request after the download is the list's PendingIntent form, which carries
        // PLAYLIST_ID.
        assertTrue("the list's play PendingIntent", last(s.audioCommands).hasExtra(X + "extra.PLAYLIST_ID"));
        assertTrue(shown(screen, R.id.pause));

        click(screen, R.id.pause);
        click(screen, R.id.play);
        assertTrue("a downloaded track plays from the cache", s.audio.isPlayingLocal());
        // Playing again uses the cached file, so the server saw only one request.
        assertEquals(1, server.hits(path));
    }

    private static MenuItem menuItem(Activity screen, int id) {
        // Null when the toolbar's menu has no item with that id.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(Activity screen, int id) {
        // Fails if the screen does not report the item as handled.
        assertTrue(screen.onOptionsItemSelected(menuItem(screen, id)));
        s.runStarted();
    }

    /** The options menu's Go to current track, Rewind, Stop and Preferences. */
    @Test
    public void theOptionsMenuGoesToTheCurrentTrackRewindsStopsAndOpensThePreferences() throws Exception {
        Activity first = openEpisode(0);
        click(first, R.id.play);
        String title = text(first, R.id.title_text);
        // With track 0 playing, track 1's episode screen is opened from the list, so the shown
        // track is not the current one.
        ScreenTestSupport.rows(list).get(1).performClick();
        Activity screen = s.startNext(first.getClass());
        s.runStarted();
        assertFalse(title.equals(text(screen, R.id.title_text)));
        // Go to current track is offered only while the shown track differs from the playing one;
        // it hides after jumping.
        assertTrue(menuItem(screen, R.id.goto_current_track).isVisible());
        select(screen, R.id.goto_current_track);
        assertEquals(title, text(screen, R.id.title_text));
        assertFalse(menuItem(screen, R.id.goto_current_track).isVisible());

        // Two seconds of playback put the seek bar at about 2000 before Rewind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        assertNear(2000, seek.getProgress());
        // Read before the looper runs, as with the drag in the play test.
        assertTrue(screen.onOptionsItemSelected(menuItem(screen, R.id.rewind)));
        // Rewind clears the seek bar, time text and saved progress at once; the player's position
        // follows after idling.
        assertEquals(0, seek.getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, s.cache.getProgress(s.audio.getCurrentItem().url));
        idle();
        assertNear(0, s.audio.getPosition());

        select(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, s.audio.getState());
        assertTrue(shown(screen, R.id.play));

        // Preferences must start PodcastPreferences, or startNext fails.
        select(screen, R.id.preferences);
        s.startNext(PodcastPreferences.class);
    }

    /** The controls act on and follow the service only for the shown track: another track's position, a drag and a download. */
    @Test
    public void anotherTracksBroadcastsAndDragsLeaveThePlayingTrackAlone() throws Exception {
        Activity first = openEpisode(0);
        click(first, R.id.play);
        ScreenTestSupport.rows(list).get(1).performClick();
        Activity screen = s.startNext(first.getClass());
        s.runStarted();
        String url = s.audio.getPlaylist().getItem(1).url;
        // Track 0 plays for a second, but its position broadcasts do not move track 1's seek bar
        // or swap its play button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(0, seek.getProgress());
        assertTrue(shown(screen, R.id.play));

        int half = seek.getMax() / 2;
        // A drag to half the max is stored as track 1's resume point; the player keeps playing
        // track 0 near 1000.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, half, true);
        idle();
        assertEquals(half, s.cache.getProgress(url));
        assertNear(1000, s.audio.getPosition());
        assertEquals(0, s.audio.currentTrackIndex);

        server.serve(Uri.parse(url).getPath(), 200, "audio/mpeg", new byte[1000]);
        s.download(url);
        s.runStarted();
        // Completing track 1's download leaves the resume point from the drag in place.
        assertEquals("the playing track's position is no resume point of this one", half, s.cache.getProgress(url));
    }

    /** With the build's downloads flag set, the options menu offers Delete for an episode downloaded into the cache. */
    @Test
    public void theOptionsMenuOffersDeleteForADownloadedEpisode() throws Exception {
        // The static flag's field name differs for Podcast28686; the lookup uses each class's own
        // name.
        Field enabled = Class.forName(X + podcast + "_Episode")
                .getDeclaredField(podcast.equals("Podcast28686") ? "downloadEnabled" : "downloadsEnabled");
        enabled.setAccessible(true);
        // A static field takes null as its target; setAccessible lets the test write it whatever
        // its access.
        enabled.set(null, true);
        try {
            Activity screen = openEpisode(0);
            String url = s.audio.getPlaylist().getItem(0).url;
            server.serve(Uri.parse(url).getPath(), 200, "audio/mpeg", new byte[1000]);
            s.download(url);
            s.runStarted();
            assertTrue(menuItem(screen, R.id.delete).isVisible());
        } finally {
            // Reset even on failure, so later runs start with the flag off.
            enabled.set(null, false);
        }
    }

    /** Download mode's error paths: the server's error shows and nothing plays; without storage Play says so. */
    @Test
    public void aFailedDownloadShowsTheServersErrorAndWithoutStoragePlaySaysSo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(s.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Activity screen = openEpisode(0);
        String url = s.audio.getPlaylist().getItem(0).url;
        // The server answers with status 500, and its reason phrase ends up in the status line.
        server.serve(Uri.parse(url).getPath(), 500, "text/plain", "down".getBytes());
        click(screen, R.id.play);
        waitFor(() -> {
            s.runStarted();
            return text(screen, R.id.status_text).startsWith("Error");
        });
        assertEquals("Error: HTTP 500 Internal Server Error", text(screen, R.id.status_text));
        assertFalse(shown(screen, R.id.download_progress));
        // A failed download plays nothing; the service stays Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, s.audio.getState());

        // With storage removed, Play only shows the toast. The hit count stays at 1 from the
        // failed download, so no new request is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(screen, R.id.play);
        assertEquals(s.app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.hits(Uri.parse(url).getPath()));
    }
}
