/*
 * Drives AudioService directly under Robolectric. Each test gives it a playlist built from the
 * app's string-array resources, calls onStartCommand with action intents built from X, then idles
 * the main looper and checks the local broadcasts the service sent. A receiver registered before
 * the service is created collects those broadcasts into received. send and endTrack clear that
 * list first, so each assertion sees only what the last step caused. ShadowMediaPlayer gives every
 * track URL a 5000 ms duration, so moving the clock 5000 ms ends a track. The last test goes
 * through a PendingIntent and a playlist manager service that loads a saved playlist.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService started and driven with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every name used here: an action is X + "audio.action." + name, a broadcast is X +
     * "broadcast." + name, and an extra is X + "extra." + name. It is also handed to
     * PlaylistManagerTest.await.
     */
    static final String X = "ae.mivotro.AnashedSaadElGhamidi.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. Indexes such as received.get(3) count from the last clear, so a
     * step that skips the clear shifts every index after it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void start() {
        // The filter admits only these five broadcasts, so actions() never meets another prefix.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "ERROR"}) {
            filter.addAction(X + "broadcast." + b);
        }
        // An intent that carries categories matches a filter only if the filter lists each of
        // them, so without DEFAULT any broadcast sent with that category would never arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so broadcasts sent while it is set up are also
        // caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Every track of both podcasts gets a 5000 ms, prepared-at-once MediaInfo. Podcast28685 is
        // included for the PendingIntent test, and an unregistered data source makes the shadow
        // player fail.
        for (String podcast : new String[] {"Podcast28685", "Podcast28686"}) {
            for (String url : context.getResources().getStringArray(
                    context.getResources().getIdentifier(podcast + "_track_files", "array", context.getPackageName()))) {
                ShadowMediaPlayer.addMediaInfo(toDataSource(url), new MediaInfo(5000, 0));
            }
        }
        // Only create() runs; each test delivers its commands by calling onStartCommand on this
        // same instance.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void playsPausesStepsAndStops() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // PLAY with TRACK_INDEX 1 and PLAYER_TYPE 2. The same intent is reused below to resume the
        // paused track.
        Intent play = command("PLAY");
        play.putExtra(X + "extra.TRACK_INDEX", 1);
        play.putExtra(X + "extra.PLAYER_TYPE", 2);
        send(play);
        // Order seen: the track change, Preparing, the now-playing text, then Playing. So index 0
        // carries TRACK_INDEX and index 3 is the Playing broadcast with PLAYER_TYPE and
        // CURRENT_ITEM.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED"),
                actions());
        assertEquals(1, received.get(0).getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = received.get(3);
        assertEquals(2, playing.getIntExtra(X + "extra.PLAYER_TYPE", 0));
        assertEquals(playlist.getUri(1),
                ((AudioItem) playing.getParcelableExtra(X + "extra.CURRENT_ITEM")).url);
        // The playlist object itself mirrors the service: its current index and state follow the
        // command.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);

        received.clear();
        // 1000 ms is less than the 5000 ms duration, so the track keeps playing and only a
        // POSITION_CHANGED arrives, naming the playing file's URL under FILE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("POSITION_CHANGED"), actions());
        assertEquals(playlist.getUri(1), received.get(0).getStringExtra(X + "extra.FILE"));

        send(command("PAUSE"));
        assertEquals(Arrays.asList("Paused"), states());
        // Index 1 is already current and paused, so the service resumes without preparing again:
        // Playing alone, with no Preparing.
        send(play);
        assertEquals("a paused track resumes", Arrays.asList("Playing"), states());
        // NEXT moves from 1 to 2 and prepares the new source, hence Preparing then Playing.
        send(command("NEXT"));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        send(command("PREVIOUS"));
        assertEquals(1, service.currentTrackIndex);
        send(command("STOP"));
        assertEquals(Arrays.asList("Stopped"), states());
        // STOP leaves the playlist's current index where PREVIOUS put it.
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void theRepeatModeDecidesWhatPlaysAtATracksEnd() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        Intent play = command("PLAY");
        play.putExtra(X + "extra.TRACK_INDEX", 2);
        send(play);
        // With ONE_TRACK, the end of track 2 prepares track 2 again.
        endTrack();
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(2, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 is the last, so ALL_TRACKS wraps to index 0.
        endTrack();
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, a track's end moves on from 0 to 1 while a next track remains.
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        // The reused intent still asks for index 2, the last track, whose end then stops playback.
        send(play);
        endTrack();
        assertEquals("the last track ends the list", Arrays.asList("Stopped"), states());
    }

    @Test
    public void aDownloadedTrackPlaysItsFileAndABadSourceGivesAnError() throws IOException {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // External storage is reported mounted, so the cache's file path can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // Track 0 is pinned with a file name, and an empty file is created at its cache path. That
        // path is registered with the shadow player, so only the local copy can be played.
        cache.setPinned(playlist.getUri(0), true);
        cache.getCacheItem(playlist.getUri(0)).fileName = "nasheed1.mp3";
        File file = new File(cache.getFilePath(playlist.getUri(0)));
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(toDataSource(file.getPath()), new MediaInfo(5000, 0));
        // The service finds this cache under the name "audio_cache.dat". The finally block
        // unregisters it with null so later tests see no cached files.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            // No TRACK_INDEX is given. The track played is track 0, the only one with a local
            // file, as isPlayingLocal shows.
            send(command("PLAY"));
            assertEquals(Arrays.asList("Preparing", "Playing"), states());
            assertTrue(service.isPlayingLocal());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        // Preparing track 2's URL now throws. The service broadcasts Preparing, then Stopped, and
        // an ERROR whose message is the exception's own text.
        ShadowMediaPlayer.addException(toDataSource(playlist.getUri(2)), new IOException("Connection refused"));
        Intent play = command("PLAY");
        play.putExtra(X + "extra.TRACK_INDEX", 2);
        send(play);
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("Connection refused", last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void thePlayPendingIntentOfAListLoadsThePlaylistAndPlays() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Podcast28685/podcast_playlist_3";
        // The same tracks the pending intent's playlist names; saved is compared with what the
        // service ends up holding.
        Playlist saved = builder.addTracks(context, R.array.Podcast28685_track_files, R.array.Podcast28685_track_titles,
                R.array.Podcast28685_track_descriptions, R.array.Podcast28685_track_types).build();
        PendingIntent play = createPlayPendingIntent(saved, 1, "Nasheed 2");

        // Nothing saved yet: the manager does not load it, and the service has no playlist.
        ServiceController<?> manager = deliver(play);
        assertEquals("No playlist", PlaylistManagerTest.await(received, X, "ERROR", "STATE_CHANGED")
                .getStringExtra(X + "extra.ERROR_MESSAGE"));
        manager.destroy();

        // Saved under the file name the load intent names, so the second delivery can load it.
        new Playlist.PlaylistFile(saved).save(context, "Podcast28685_playlist.json");
        received.clear();
        manager = deliver(play);
        PlaylistManagerTest.await(received, X, "ERROR", "STATE_CHANGED");
        // Lets the service's prepare work and broadcasts run before the manager is destroyed and
        // the states are read.
        shadowOf(Looper.getMainLooper()).idle();
        manager.destroy();
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(saved.matches(service.getPlaylist()));
        assertEquals(1, service.currentTrackIndex);
        // The now-playing text is the TITLE extra the pending intent carried.
        assertEquals("Nasheed 2", service.getNowPlayingText());
    }

    /** Built as Podcast28685.createPlayPendingIntent builds it. */
    private PendingIntent createPlayPendingIntent(Playlist playlist, int index, String title) {
        // Explicit intent to AudioService. Every extra the service reads from a list screen's play
        // request is set on it.
        Intent i = new Intent(X + "audio.action.PLAY", null, context, AudioService.class);
        i.putExtra(X + "extra.TRACK_INDEX", index);
        i.putExtra(X + "extra.PLAYER_TYPE", 2);
        i.putExtra(X + "extra.PLAYLIST_ID", playlist.id);
        i.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Podcast28685_PlaylistManager.getPackagePrefix());
        i.putExtra(X + "extra.TITLE", title);
        Intent loadIntent = Podcast28685_PlaylistManager.createLoadIntent(context, "Podcast28685_playlist.json");
        // The load request travels inside the PLAY intent as a PendingIntent. deliver() shows the
        // service starting the manager with it.
        i.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, loadIntent, 0));
        return PendingIntent.getService(context, 8, i, 0);
    }

    /** Sends the PendingIntent; the PLAY reaches the service, and its LOAD the manager. */
    private ServiceController<?> deliver(PendingIntent play) throws PendingIntent.CanceledException {
        // Under Robolectric, sending records the start in the shadow application and does not run
        // the service.
        play.send();
        // The recorded PLAY goes to the existing service instance, so the test keeps reading the
        // same object.
        service.onStartCommand(shadowOf(context).getNextStartedService(), 0, 1);
        // Handling PLAY started the nested load intent; this asserts that it is aimed at the
        // manager.
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(Podcast28685_PlaylistManager.class.getName(), load.getComponent().getClassName());
        // The manager runs its start command once. The caller must destroy the returned
        // controller.
        return Robolectric.buildService(Podcast28685_PlaylistManager.class, load).create().startCommand(0, 1);
    }

    private Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Podcast28686/podcast_playlist_1";
        return builder.addTracks(context, R.array.Podcast28686_track_files, R.array.Podcast28686_track_titles,
                R.array.Podcast28686_track_descriptions, R.array.Podcast28686_track_types).build();
    }

    private Intent command(String action) {
        return new Intent(X + "audio.action." + action, null, context, AudioService.class);
    }

    /**
     * Clears received so only this command's broadcasts remain.
     */
    private void send(Intent intent) {
        received.clear();
        service.onStartCommand(intent, 0, 1);
        // Local broadcasts and the shadow player's callbacks are posted to the main looper, so
        // nothing reaches received until it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        received.clear();
        // 5000 ms equals the MediaInfo duration, so the playing track completes during this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            // Strips X + "broadcast.", leaving names such as "STATE_CHANGED".
            list.add(i.getAction().substring((X + "broadcast.").length()));
        }
        return list;
    }

    /**
     * Only STATE_CHANGED broadcasts count, read as their STATE strings, e.g. ["Preparing",
     * "Playing"].
     */
    private List<String> states() {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            if ((X + "broadcast.STATE_CHANGED").equals(i.getAction())) {
                list.add(i.getStringExtra(X + "extra.STATE"));
            }
        }
        return list;
    }

    /**
     * The latest matching broadcast wins; null if none arrived since the last clear.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : received) {
            if ((X + "broadcast." + broadcast).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }
}
