/*
 * A single callback carrying the entry key and its new state.
 */
package ae.mivotro.AnashedSaadElGhamidi;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
