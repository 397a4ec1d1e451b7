/*
 * Checks how StreamInfoTask reads a stream server's status page and which error codes it reports.
 * Also checks the tag lookups of AssetInfoTask and UrlInfoTask against metadata registered with
 * Robolectric's MediaMetadataRetriever. Each task goes through run, which waits for the background
 * work and then idles the main looper so the callback fires. Listener records stream results and
 * errors in arrival order. Status-page requests reach TestServer through its proxy settings, so
 * the stream url's host and port only need to be well formed.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Runs the task's lookup, then its callback on the main looper, as the list screens start it. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get waits up to 20 s for the background work. The result callback is posted to the main
        // looper, so the idle is needed before anything is recorded.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a stream lookup reports, in order. */
    private static final class Listener implements StreamInfoTask.DownloadListener {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onDownloadResult(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onDownloadError(String url, int code) {
            // An error is recorded as the url and the code joined by a space.
            calls.add(url + " " + code);
        }
    }

    private static Listener streamInfo(String url) throws Exception {
        Listener listener = new Listener();
        run(new StreamInfoTask(listener), url);
        return listener;
    }

    @Test
    public void streamStatusComesFromTheStatusPageOrEndsInAnErrorCode() throws Exception {
        String stream = "http://radio.example.com:8000/live";
        try (TestServer server = new TestServer()) {
            // The page body is comma-separated. The assertions below trace it: 12 current
            // listeners, status 1, peak 40, maximum 100, unique 30, bitrate 128, and everything
            // after that is the song, commas included, with &amp; decoded to &.
            server.serve("/7.html", "text/html",
                    "<html><body>12,1,40,100,30,128,Qasida &amp; Nasheed, Part 2</body></html>");
            Listener ok = streamInfo(stream);
            assertEquals(1, ok.calls.size());
            DownloadResult result = (DownloadResult) ok.calls.get(0);
            assertEquals("Qasida & Nasheed, Part 2", result.getCurrentSong());
            assertEquals(1, result.status);
            assertEquals(12, result.currentListeners);
            assertEquals(40, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(30, result.uniqueListeners);
            assertEquals(128, result.bitrate);

            // The error string is the stream url, which the screens remember so as not to ask again.
            server.serve("/7.html", "text/html", "<html><body>Shoutcast Administrator</body></html>");
            Listener notStatus = streamInfo(stream);
            assertEquals(stream + " -1", notStatus.calls.get(0));
            assertSame(DownloadResult.empty(), notStatus.calls.get(1));

            // An empty 403 answer makes the error code the HTTP status itself.
            server.serve("/7.html", 403, "text/html", new byte[0]);
            assertEquals(stream + " 403", streamInfo(stream).calls.get(0));

            int port;
            // Opening and closing a socket on port 0 gives a port where nothing listens. localhost
            // is among the JVM's default non-proxy hosts, so the request goes there directly, is
            // refused, and ends in -3.
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
            String silent = "http://localhost:" + port + "/live";
            Listener noAnswer = streamInfo(silent);
            assertEquals(silent + " -3", noAnswer.calls.get(0));
            assertSame(DownloadResult.empty(), noAnswer.calls.get(1));
        }
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFileReachTheCallbackOrNullWithoutTags() throws Exception {
        final List<TrackInfo> loaded = new ArrayList<>();
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfoLoaded(TrackInfo info) {
                loaded.add(info);
            }
        };

        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 bytes, so the range starting at offset 16 with length 32 lies inside the file.
            out.write(new byte[64]);
        }
        // A descriptor of part of a file, as the asset manager hands out; closing a real descriptor needs
        // java.io opened to Robolectric, so this one only records its close.
        final boolean[] closed = new boolean[1];
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The retriever's metadata is keyed by descriptor, offset and length. These must equal
        // what AssetInfoTask passes on, or no tags are found.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        // No artist or year tag: the album artist and the year of the date stand in.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Saad");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Anashed");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "20090501");
        run(new AssetInfoTask(callback), afd);
        // The date 20090501 gives the year 2009.
        assertEquals("Saad|Anashed|2009", loaded.get(0).artist + "|" + loaded.get(0).album + "|" + loaded.get(0).year);
        // The task must close the descriptor it was given after the lookup.
        assertTrue(closed[0]);

        String remote = "http://media.example.com/audio/one.mp3";
        // The empty header map must match the data source the task sets, or the registered tags
        // are not found.
        DataSource url = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ghamidi");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        run(new UrlInfoTask(callback), remote);
        assertEquals("Ghamidi|Live|2011", loaded.get(1).artist + "|" + loaded.get(1).album + "|" + loaded.get(1).year);

        // A url with no registered metadata still reaches the callback, with null instead of being
        // skipped, so three results are recorded.
        run(new UrlInfoTask(callback), "http://media.example.com/audio/untagged.mp3");
        assertEquals(3, loaded.size());
        assertNull(loaded.get(2));
    }
}
