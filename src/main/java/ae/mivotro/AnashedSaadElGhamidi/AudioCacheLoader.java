/*
 * Loads a serialized AudioCacheMap on the IntentService's worker thread and registers it with
 * AudioCacheService. It then announces the outcome with a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a saved cache file and registers it with AudioCacheService under its file name before it
 * reports LOADED, so the service finds it there.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "ae.mivotro.AnashedSaadElGhamidi.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // A null or empty name counts as a missing file, and the files directory is not consulted.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, read(file));
            } catch (Exception e) {
                // Catches I/O errors, unknown classes and a stored object that is not an
                // AudioCacheMap alike; nothing is registered in any of these cases.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and the merge flag are sent back unchanged, so the receiver can tell which
        // request this answers and what to do with the loaded map.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads a cache file that AudioCacheSaver.write wrote. */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // The stream is closed whether or not reading succeeds.
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
