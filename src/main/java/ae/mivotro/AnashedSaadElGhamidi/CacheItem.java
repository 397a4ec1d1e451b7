/*
 * Holds one cache entry's state, its kept flag, its file name and a progress value, and is
 * Serializable so it can be stored whole. Each state carries a string resource that getLabel turns
 * into display text.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the download cache: its state, whether its file is kept, the file's name inside
 * the cache directory and the saved play position.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed version id, so stored entries still read back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error),
        PLAYING(R.string.status_playing), PAUSED(R.string.status_paused), STREAMING(R.string.status_streaming),
        STOPPED(0), READY(0);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            // NONE, STOPPED and READY have id 0, so they always show an empty label rather than
            // asking Context for resource 0.
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName;
    int progress = -1;

    /**
     * Returns a new instance on each call, unlike the shared DownloadResult.empty().
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
