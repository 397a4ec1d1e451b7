/*
 * Gates the download cache on external storage being mounted. isCacheAllowed adds no other
 * condition, and auto-download is always reported off.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.os.Environment;

/**
 * Whether the download cache may be used. The cache lives on external storage, and the app has no
 * setting that limits it further.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheAllowed() {
        return isExternalStorageAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
