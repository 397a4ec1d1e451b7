package ae.mivotro.AnashedSaadElGhamidi;

import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.titles;
import static ae.mivotro.AnashedSaadElGhamidi.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.IntentService;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of the list screens, each screen started as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreenTest {

    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Anasheed</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://media.podcasts.example/feed/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://media.podcasts.example/feed/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    static final List<String> EPISODES = Arrays.asList("Episode 1", "Episode 2");

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Podcast28685.class, Podcast28685_PlaylistManager.class, false},
            {Podcast28686.class, Podcast28686_PlaylistManager.class, false},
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
        server = new TestServer();
        server.serve("/podcast28689.rss", "application/rss+xml", FEED);
        ScreenTestSupport.media("http://media.podcasts.example/feed/ep1.mp3");
        ScreenTestSupport.media("http://media.podcasts.example/feed/ep2.mp3");
    }

    @After
    public void stop() {
        s.close();
        server.close();
    }

    private List<String> arrayTitles() {
        return Arrays.asList(s.app.getResources().getStringArray(s.app.getResources()
                .getIdentifier(type.getSimpleName() + "_track_titles", "array", s.app.getPackageName())));
    }

    private static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Job 1: direct tracks show at once; the FEED loads through its manager, expanding (with the spinner) when it has no file. */
    @Test
    public void opensFromTheLauncherAndListsItsTracks() {
        Activity screen = s.launch(type);
        if (!feed) {
            assertEquals(arrayTitles(), titles(screen));
            assertNull(menuItem(screen, R.id.refresh));
            return;
        }
        assertTrue(titles(screen).isEmpty());
        s.runStarted();
        waitFor(() -> menuItem(screen, R.id.refresh).getActionView() != null);
        waitFor(() -> {
            s.runStarted();
            return EPISODES.equals(titles(screen));
        });
        assertNull(menuItem(screen, R.id.refresh).getActionView());
        assertEquals(1, server.hits("/podcast28689.rss"));

        Activity again = s.launch(type);
        waitFor(() -> {
            s.runStarted();
            return EPISODES.equals(titles(again));
        });
        assertEquals("loaded from its file", 1, server.hits("/podcast28689.rss"));
    }
}
