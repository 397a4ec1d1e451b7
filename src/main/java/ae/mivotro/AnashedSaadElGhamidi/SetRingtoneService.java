/*
 * Sets a track as the default ringtone, notification or alarm sound on a worker thread.
 * onHandleIntent reads the track, folder and type from the intent and calls setSound. setSound
 * copies the bytes that open fetches into a public folder, named by the track title plus the
 * extension from extension. It then inserts a media store row and points the default of that type
 * at the new row. Every outcome, including a null item or any IOException or RuntimeException,
 * ends in exactly one local broadcast that carries the type.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder, registers it with the media store and makes
 * it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix for extra keys and result actions, so senders and receivers must build the
     * same strings from it.
     */
    private static final String PREFIX = "ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // The && stops at a null item, so set stays false and ERROR is sent without touching
            // storage.
            set = item != null && setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent on every path, so a listener always hears back once per request; the echoed type
        // tells it which sound was meant.
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs' result is ignored; if the folder cannot be made, the FileOutputStream below
        // throws and the request ends as ERROR.
        dir.mkdirs();
        // Any character outside A-Z, a-z, 0-9, dot, underscore and hyphen becomes an underscore,
        // e.g. "Track 1 (live)" plus ".mp3" gives "Track_1__live_.mp3". Two tracks with the same
        // cleaned title write the same file.
        File file = new File(dir, item.title.replaceAll("[^A-Za-z0-9._-]", "_") + extension(item.url));
        // The source is opened before the output file, so a failed fetch leaves an existing file
        // of that name untruncated.
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The inner finally closes the output before the outer one closes the input; the
                // input is still closed when creating the output throws.
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The table is chosen from the path; a null result makes setSound return false, which
        // becomes an ERROR broadcast.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null) {
            return false;
        }
        // A RuntimeException thrown here reaches the catch in onHandleIntent, so ERROR is sent
        // even though the file was written and inserted.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The track's bytes: a bundled asset, the cached copy of a remote file, the remote file, or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a null or empty folder the url is itself the asset path; otherwise it is joined
            // as "folder/url".
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        }
        if (item.isRemote()) {
            // The shared cache is looked up under the name AudioCacheService registers it by; a
            // null cache or a listed file that is gone falls through to the network.
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            if (cache != null && cache.isAvailable(item.url)) {
                File cached = new File(cache.getFilePath(item.url));
                if (cached.exists()) {
                    return new FileInputStream(cached);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            // getResponseCode sends the request; any status but 200 disconnects and throws, which
            // ends in an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            return connection.getInputStream();
        }
        // An absolute path becomes a file Uri; anything else, such as a content Uri, is parsed as
        // given.
        Uri uri = item.url.startsWith("/") ? Uri.fromFile(new File(item.url)) : Uri.parse(item.url);
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + item.url);
        }
        return in;
    }

    /** The extension of the url's last path part (".mp3" when it has none). */
    private static String extension(String url) {
        // Example: ".../b.ogg?x=1" gives the name "b.ogg?x=1", cut to "b.ogg" at the '?', so the
        // result is ".ogg".
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 rejects a leading-dot name such as ".mp3", and the second test rejects a
        // trailing dot; both give ".mp3".
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot) : ".mp3";
    }
}
