/*
 * Lets playlist rows ask for a track's download state and progress by key.
 */
package ae.mivotro.AnashedSaadElGhamidi;

/**
 * What the playlist rows ask the download cache about a track.
 */
public interface AudioCacheController {
    CacheItem.CacheState getStatus(String key);

    int getProgress(String key);
}
