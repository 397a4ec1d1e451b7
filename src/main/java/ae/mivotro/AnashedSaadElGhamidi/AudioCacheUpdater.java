/*
 * On a worker thread it takes the map for the given cache file from the registry, or else from
 * disk, or else makes a new one at the default size, and registers it. It records the download's
 * path as a pinned DOWNLOADED entry and writes the file. It then broadcasts SAVED with the path
 * and the autoplay extras, or ERROR on failure.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in the cache file it was started for, when that is not the file
 * AudioCacheService has selected, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    static final int NOTIFICATION_ID = 3;
    private static final String EXTRA_KEY = "ae.mivotro.AnashedSaadElGhamidi.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null && file.exists()) {
                map = AudioCacheLoader.read(file);
            }
            if (map == null) {
                // A new map has no cache listener, so files it evicts are deleted without any
                // report.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Registering before the changes makes other readers of the registry see the same
            // object that is then saved.
            AudioCacheService.registerCache(filename, map);
            // The path is set before the pin because isAvailable needs both, and each setter may
            // evict old entries on its own.
            map.setFilePath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            broadcast = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PATH", path);
            broadcast.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY",
                    intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT");
            broadcast.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (Exception e) {
            // Any failure, from reading the old file to writing the new one, yields ERROR with no
            // path or autoplay extras.
            broadcast = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key goes on both outcomes so the receiver can match the broadcast to its download.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
