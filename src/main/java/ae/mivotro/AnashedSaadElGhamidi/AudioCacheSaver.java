/*
 * Saves a registered AudioCacheMap to app-private storage on the IntentService worker and reports
 * SAVED or ERROR in a local broadcast that carries the file name. write and notification are
 * shared with AudioCacheUpdater. write locks the map with the same lock every AudioCacheMap method
 * takes, so a save never sees a half-applied change.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache registered under a file name to that app-private file. It is started as a
 * foreground service, so it enters the foreground before anything else.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Id 2 keeps this notification apart from AudioCacheUpdater's, which uses 3.
     */
    static final int NOTIFICATION_ID = 2;
    private static final String EXTRA_FILENAME = "ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification of the cache-file services, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    /** Writes the map to the app-private file, holding its lock so that nothing changes it meanwhile. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        synchronized (map) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                out.writeObject(map);
            } finally {
                out.close();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so the service is in the foreground before
        // onHandleIntent starts.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map already registered with AudioCacheService can be saved; an unknown name gives
        // ERROR and leaves the file untouched.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Leaves the foreground and removes the notification after each request.
        stopForeground(true);
    }
}
