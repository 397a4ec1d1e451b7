/*
 * Runs a TrackInfoTask over one AssetFileDescriptor. The background step reads the tags with a
 * MediaMetadataRetriever through UrlInfoTask.readTags, and onPostExecute hands the result,
 * possibly null, to the callback.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any further ones are left alone.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return UrlInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives null, which still reaches the callback.
            return null;
        } finally {
            try {
                afd.close();
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
