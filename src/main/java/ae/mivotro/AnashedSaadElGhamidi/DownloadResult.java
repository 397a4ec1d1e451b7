/*
 * Holds listener counts, bitrate, online status and the current song of a live stream. The fields
 * are public and mutable, while empty() hands out one shared instance so callers can test for "no
 * status" with ==.
 */
package ae.mivotro.AnashedSaadElGhamidi;

/**
 * The status of a live stream read from its server's status page. {@link #empty()} is one shared instance that
 * stands for "no status", compared by reference.
 */
public class DownloadResult {
    /**
     * Built with all zeros and an empty song, so it also reads as offline.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    private final String currentSong;

    /**
     * The parameter order (currentListeners before status) differs from the field order, so
     * callers must pass arguments in this order.
     */
    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null song is stored as "", so getCurrentSong never returns null.
        this.currentSong = currentSong == null ? "" : currentSong;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
