/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. A LOAD reads a saved file
 * and checks its age. An EXPAND rebuilds the static current playlist with tracks taken from
 * string-array resources. A SAVE writes the current playlist to a file. Every state change goes
 * through setStatus, which also commits it to private SharedPreferences so the static helpers can
 * query it from other components. CANCEL is acted on in onStartCommand on the main thread, which
 * flags the running file or builder; the worker checks those flags after each step.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28689_PlaylistManager extends IntentService {

    private static Playlist currentPlaylist; // shared by instances of this manager
    /**
     * The file and builder of the request in progress are volatile because onStartCommand and
     * onDestroy run on the main thread and flag them as cancelled while the worker thread is using
     * them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Builder builder;
    /**
     * Set by a CANCEL intent and not cleared here, so after it is true, later LOAD and EXPAND
     * requests handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. The broadcasts put its name in their extras, and
     * onDestroy checks it so that a save in progress is not flagged.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast28689_PlaylistManager() {
        super("Podcast28689_PlaylistManager");
    }

    /**
     * Returns the saved playlist only when it is fresh, after setting FRESH and handing it to
     * AudioService. Otherwise it returns null with STATUS set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as it was if the load was cancelled. A maxAgeMillis of zero or less
     * skips the age check.
     */
    private Playlist loadPlaylist(String savedFilename, long maxAgeMillis) {

        // Kept in the field rather than a local so that a CANCEL or onDestroy on the main thread
        // can flag this load as cancelled.
        playlistFile = new Playlist.PlaylistFile();

        Playlist playlist = null;
        try {
            // Taken before loading, so the time spent reading the file does not count toward its
            // age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, savedFilename);

            // A cancelled load leaves the status unchanged and a failed one sets ERROR_LOADING;
            // both return null.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } else {
                long fileAgeMillis = now - playlistFile.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a file saved 3,600,000 ms ago, the age
                // is 3,600,000, so the file is fresh. A timestamp later than now gives a negative
                // age, which counts as stale.
                if (maxAgeMillis <= 0L ||
                        (fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis)) {

                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }

        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass. A missing file is therefore reported as NOT_FOUND, not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status last committed by any instance, so callers need no running service. Returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {

            String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * The intent names this class explicitly, and the filename and zero max age ride as extras
     * that onHandleIntent reads back under the same keys.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(
                "ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.LOAD",
                null, ctx, Podcast28689_PlaylistManager.class);
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", filename);
        long maxAgeMillis = 0L;// 0 means the saved file never counts as stale
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * Matches the start of this class's action and broadcast strings, but not the extra keys,
     * which use a shorter prefix without the Podcast28689 part.
     */
    public static String getIntentPrefix() {
        return "ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so only receivers registered with it
        // inside this app's process get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Any other load or save still running is flagged
        // cancelled, and a builder still adding tracks or building is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isAddingTracks() || builder.isBuilding()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is committed before the file is read, so isLoadingOrExpanding reports it
                // during the read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to 86,400,000 ms, one day.
                // Intents from buildLoadIntent carry 0, which skips the age check.
                long maxAgeMillis = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // check if cancelled
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {

                        // Cancellation is checked before the result, so even a playlist that did
                        // load is not broadcast and does not become current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // This call also makes the loaded playlist the current one before
                        // receivers are told.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                String filename = "";
                // Read once into a local so the source stays the same for the whole build even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {

                    sourcePlaylistId = sourcePlaylist.id;

                    // resource IDs list of files and other properties related to tracks
                    int filesResID = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test and reads the flag; savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // check if cancelled
                    if (cancelled) {

                        // This check runs before the builder exists, so it only catches a CANCEL
                        // that arrived earlier. A cancel during the build is seen through
                        // builder.isCancelled below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else {

                        Resources res = getResources();
                        if (res != null) {

                            // Stored in the field so a CANCEL can reach it. The new playlist keeps
                            // the source's id and name, and the lines after this copy author,
                            // category, description and image.
                            builder = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);

                            // get the actual resource lists
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);

                            // build and expand the playlist based on the resources
                            builder.author = sourcePlaylist.author;
                            builder.category = sourcePlaylist.category;
                            builder.description = sourcePlaylist.description;
                            builder.imageUrl = sourcePlaylist.imageUrl;
                            // The four arrays are passed together; how their entries pair into
                            // tracks is up to Builder.addTracks.
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // check if cancelled
                if (builder != null && builder.isCancelled()) {
                    // A cancelled builder wins even if build returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which currentPlaylist becomes in
                    // the broadcast below.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);

                    // The save starts only after the expansion has been announced, so a failed
                    // save sets ERROR_SAVING but the expanded playlist stays current.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else { // playlist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.SAVE".equals(action)) {

                // Setting SAVING here means onDestroy, which tests for it, will not flag this save
                // as cancelled.
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist is current when this intent is handled, not when it was
                // sent.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent arrives, before the worker reaches it, so a
        // CANCEL can flag the request being handled right now. The CANCEL intent is still queued
        // by super and does nothing in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it writes
     * through a new PlaylistFile held in the field so onDestroy can see it, and broadcasts the
     * filename on success.
     */
    private void savePlaylist(Playlist playlist, String savedFilename) {

        if (playlist == null || savedFilename == null || "".equals(savedFilename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedFilename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, savedFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(savedFilename);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(savedFilename, null);
            }
        }
    }

    /**
     * Every status is kept in memory and committed to preferences. Callers set the status before
     * broadcasting, because the broadcasts read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String loadedFilename) {

        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The static current playlist is replaced before sending, so a receiver calling
        // getCurrentPlaylist sees the loaded one.
        currentPlaylist = playlist;

        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", loadedFilename);
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status name.
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String savedFilename) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", savedFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or id is left out of the intent, but the current status name always goes in,
     * which is why each caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void saveStatus(String key, PlaylistStatus state) {
        SharedPreferences preferences = getSharedPreferences(
                "ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit writes synchronously, so the new status is stored before the worker
                // continues and the static getters see it.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, it reads the committed status rather than a running instance, so
     * any component with a ContextWrapper can call it.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus state = getStatus(context);
        return (state == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = getStatus(context);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = getStatus(context);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }
}
