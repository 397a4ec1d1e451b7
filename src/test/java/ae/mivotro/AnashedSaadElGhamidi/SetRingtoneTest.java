/*
 * Runs SetRingtoneService on an asset track, a cached track and a remote track, then on an
 * unreachable url, and reads the outcome from the local broadcast the service sends. setSound
 * builds the intent with the service's extras, runs onHandleIntent synchronously, idles the main
 * looper so LocalBroadcastManager delivers, and takes the first recorded action. assertSoundSet
 * checks the copied file's bytes in the public folder, the newest media store insert's path and
 * type flag, and that the default sound for the type is a row under that insert's uri.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's extra names and broadcast actions; the receiver strips it before
     * recording an action.
     */
    private static final String PREFIX = "ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    /** Sends the intent a list screen sends (Podcast28685.setRingtone) and runs the service on it. */
    private String setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread instead of through startService, so
        // the work is done when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // remove(0) throws if no broadcast arrived. Removing the entry keeps the next call's
        // result at the front.
        return broadcasts.remove(0);
    }

    /** The copy in the shared folder holds the track's bytes, and the media store row made for it is the default. */
    private void assertSoundSet(String folder, String name, int type, byte[] bytes) throws Exception {
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the newest insert is checked; it belongs to the call just made.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, insert.getContentValues().getAsBoolean(
                type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                        : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                        : MediaStore.Audio.AudioColumns.IS_ALARM));
        String sound = RingtoneManager.getActualDefaultRingtoneUri(app, type).toString();
        // The default sound's uri must be the insert's content uri followed by "/" and a row id.
        assertTrue(sound, sound.startsWith(insert.getUri() + "/"));
    }

    @Test
    public void anAssetACachedOrARemoteTrackBecomesTheDefaultSoundAndAnUnreadableOneIsAnError() throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter must list CATEGORY_DEFAULT for broadcasts that carry that category to match
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // The app targets SDK 28, whose media store takes a file by its path; Robolectric's stand-in store is a
        // newer one that refuses the path, so inserts are only recorded here.
        ShadowContentResolver.registerProviderInternal("media", null);
        byte[] asset = "asset tone".getBytes(StandardCharsets.UTF_8);
        byte[] cached = "cached tone".getBytes(StandardCharsets.UTF_8);
        byte[] remote = "remote tone".getBytes(StandardCharsets.UTF_8);

        // A bundled track lives in the assets under its playlist folder; the app ships none, so a package holding
        // one is added to its assets.
        File apk = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/Podcast28685/intro.ogg"));
            out.write(asset);
        }
        // After addAssetPath, the asset name "Podcast28685/intro.ogg" resolves to the bytes
        // written above.
        app.getAssets().addAssetPath(apk.getPath());
        // The title "Intro (1)" yields the file name "Intro__1_.ogg": the space and both
        // parentheses each become an underscore, and the extension comes from the track's file
        // name.
        assertEquals("RINGTONE_SET", setSound(new AudioItem("Intro (1)", null, "intro.ogg", AudioItem.TrackType.ASSET),
                "Podcast28685", RingtoneManager.TYPE_RINGTONE));
        assertSoundSet(Environment.DIRECTORY_RINGTONES, "Intro__1_.ogg", RingtoneManager.TYPE_RINGTONE, asset);

        // Plain http requests go to this server through its proxy settings, whatever host the url
        // names.
        try (TestServer server = new TestServer()) {
            server.serve("/audio/remote.mp3", 200, "audio/mpeg", remote);
            // A downloaded track is copied from the cache, not fetched again.
            String cachedUrl = "http://media.example.com/audio/cached.mp3";
            AudioCacheMap cache = new AudioCacheMap(10, null);
            String path = cache.createPendingPath(cachedUrl);
            // The parent folders must exist before the bytes can be written to the pending path.
            // setFilePath and setPinned then record the entry as a finished, kept download.
            new File(path).getParentFile().mkdirs();
            Files.write(new File(path).toPath(), cached);
            cache.setFilePath(cachedUrl, path);
            cache.setPinned(cachedUrl, true);
            // Registering under this file name lets the service find this map. The finally block
            // registers null so later tests do not see it.
            AudioCacheService.registerCache("audio_cache.dat", cache);
            assertEquals("RINGTONE_SET", setSound(new AudioItem("Cached", null, cachedUrl, AudioItem.TrackType.FILE),
                    null, RingtoneManager.TYPE_NOTIFICATION));
            // Zero requests for the cached path show the file was copied from the cache.
            assertEquals(0, server.hits("/audio/cached.mp3"));
            assertSoundSet(Environment.DIRECTORY_NOTIFICATIONS, "Cached.mp3", RingtoneManager.TYPE_NOTIFICATION, cached);

            assertEquals("RINGTONE_SET", setSound(new AudioItem("Remote", null,
                    "http://media.example.com/audio/remote.mp3", AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_ALARM));
            assertSoundSet(Environment.DIRECTORY_ALARMS, "Remote.mp3", RingtoneManager.TYPE_ALARM, remote);

            // The current default alarm is saved first, to show that a failed call leaves it
            // unchanged.
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            // Nothing is served at gone.mp3, so the server answers 404 and the service broadcasts
            // ERROR.
            assertEquals("ERROR", setSound(new AudioItem("Gone", null,
                    "http://media.example.com/audio/gone.mp3", AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_ALARM));
            assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }
}
