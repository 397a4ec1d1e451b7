/*
 * A single callback that delivers the result of UrlInfoTask, including null on failure.
 */
package ae.mivotro.AnashedSaadElGhamidi;

/**
 * Receives the tags of a track on the main thread. The info is null when the file has none or can't be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
