/*
 * Reads a track's tags on a worker thread and returns them on the main thread. doInBackground
 * picks the data source form from the url scheme and calls readTags. It returns null on failure,
 * then always releases the retriever; onPostExecute hands the result, null or not, to the
 * callback. readTags is package-visible, so any configured retriever can reuse its fallback rules.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (http or https) or local audio file.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https urls take the network form with an empty header map; every other
            // string goes to the path form.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path; its IOException is swallowed because the result is already
                // decided.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // On the main thread; a cancelled task skips this and never reaches the callback.
        callback.onTrackInfoLoaded(info);
    }

    /** Artist (else album artist), album and year (else the year of the date), or null when none is there. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (info.artist == null) {
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Only the first four characters are kept, e.g. "20150314T000000" gives "2015"; a
            // shorter date leaves year null.
            if (date != null && date.length() >= 4) {
                info.year = date.substring(0, 4);
            }
        }
        // A result with all three fields null is turned into null.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
