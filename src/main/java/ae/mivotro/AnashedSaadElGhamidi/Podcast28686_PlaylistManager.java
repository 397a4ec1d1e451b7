/*
 * Runs playlist loading, expansion and saving as queued intents on the worker thread of an
 * IntentService, while a CANCEL intent is intercepted earlier on the main thread in
 * onStartCommand. Each step records its progress through setStatus, which keeps a volatile field
 * and a shared-preferences entry in step so other components can poll getStatus. Loading and
 * saving go through a Playlist.PlaylistFile held in storage, and expansion goes through a
 * Playlist.Builder held in expander; both fields let the cancel path and onDestroy reach the
 * running operation. Results are announced by local broadcasts, and a successful load or expansion
 * first publishes the playlist through the static currentPlaylist so receivers can fetch it.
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

/**
 * Loads, expands and saves playlists on a background thread. The current state is
 * stored in the shared preferences and reported through local broadcasts.
 */
public class Podcast28686_PlaylistManager extends IntentService {
    /**
     * Replaced at the start of each load and each save, so cancellation from another thread always
     * targets the most recent file operation.
     */
    private volatile Playlist.PlaylistFile     storage;
    /**
     * Created per expansion and kept afterwards, so its cancelled state is also consulted by the
     * next LOAD check.
     */
    private volatile Playlist.Builder          expander;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread; once set it stays
     * set for this instance, so later LOAD and EXPAND intents handled by it end as cancelled.
     */
    private volatile boolean                   cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Copy of the last status, used for the STATUS extra in broadcasts and by onDestroy to decide
     * whether a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast28686_PlaylistManager () {
        super ( Podcast28686_PlaylistManager.class.getSimpleName () );
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance ( this );
    }

    @Override
    protected void onHandleIntent ( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction ();
            if ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.action.LOAD".equals ( action ) ) {
                this.setStatus ( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME" );
                // Defaults to 86400000 ms, one day; a value of 0 or less disables the age check in
                // loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if ( filename == null || "".equals ( filename ) ) {
                    this.setStatus ( PlaylistStatus.ERROR_LOADING );
                    // The filename may be null here, in which case broadcastError leaves the
                    // FILENAME extra out.
                    this.broadcastError ( filename, null );
                    return;
                }

                // loadPlaylist has already set a status by now, such as FRESH, STALE or NOT_FOUND,
                // and the branch below may overwrite it with CANCELLED_LOADING.
                final Playlist playlist = this.loadPlaylist ( filename, maxAgeMillis );
                // A cancelled load makes loadPlaylist return null with status still LOADING, so
                // this check is what turns it into CANCELLED_LOADING instead of a not-loaded
                // broadcast.
                if ( this.cancelled || ( this.storage != null && this.storage.isCancelled () ) || ( this.expander != null && this.expander.isCancelled () ) ) {
                    setStatus ( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError ( filename, null );
                    return;
                }
                if ( playlist != null ) {
                    broadcastPlaylistLoaded ( filename, playlist );
                } else {
                    // The not-loaded broadcast carries the status set inside loadPlaylist, so
                    // receivers can tell a stale file from a missing or unreadable one.
                    broadcastPlaylistNotLoaded ( filename );
                }
            } else if ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.action.EXPAND".equals ( action ) ) {
                this.setStatus ( PlaylistStatus.EXPANDING );
                // Expansion works on the playlist published by an earlier load or expansion, so a
                // LOAD must have succeeded first.
                final Playlist                        playlist                    = getCurrentPlaylist ();
                if ( playlist == null ) {
                    this.setStatus ( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError ( null, null );
                    return;
                }
                final String                          playlistId                  = playlist.id;
                // Each of the four ids must name a string array resource, because all four are
                // passed to getStringArray below.
                final int                             filesResId                  = intent.getIntExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILES_RES_ID", 0 );
                final int                             titlesResId                 = intent.getIntExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TITLES_RES_ID", 0 );
                final int                             descriptionsResId           = intent.getIntExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                final int                             trackTypesResId             = intent.getIntExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                final String                          filename                    = intent.getStringExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME" );
                // An empty filename turns saving off; a null filename keeps the extra's value, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean                         saveAfterExpanding          = "".equals ( filename ) ? false : intent.getBooleanExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                Playlist expandedPlaylist = null;
                if ( this.cancelled ) {
                    setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError ( null, playlist.id );
                    return;
                } else {
                    final Resources resources = this.getResources ();
                    if ( resources != null ) {
                        // Stored in the field before addTracks runs so that onStartCommand and
                        // onDestroy can cancel it while tracks are being added.
                        this.expander = new Playlist.Builder ( playlist.id, playlist.name );
                        final String[] files        = resources.getStringArray ( filesResId );
                        final String[] titles       = resources.getStringArray ( titlesResId );
                        final String[] descriptions = resources.getStringArray ( descriptionsResId );
                        final String[] trackTypes   = resources.getStringArray ( trackTypesResId );
                        // A local copy keeps the rest of this block on one builder even if the
                        // field is replaced.
                        final Playlist.Builder expander = this.expander;
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = expander.addTracks ( files, titles, descriptions, trackTypes ).build ();
                    }
                }
                // Expansion can be cancelled while addTracks or build runs, so the result is
                // checked only after this.
                if ( this.expander != null && this.expander.isCancelled () ) {
                    setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError ( null, playlistId );
                    return;
                }
                if ( expandedPlaylist != null ) {
                    setStatus ( PlaylistStatus.EXPANDED );
                    // AudioService receives the playlist before the broadcast goes out, and status
                    // is EXPANDED before any save changes it to SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded ( expandedPlaylist );
                    broadcastPlaylistExpanded ( expandedPlaylist );
                    if ( saveAfterExpanding ) {
                        this.savePlaylist ( expandedPlaylist, filename );
                    }
                } else {
                    setStatus ( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError ( null, playlistId );
                }
            } else if ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.action.SAVE".equals ( action ) ) {
                // savePlaylist sets the status again, to SAVING or, for a null playlist or empty
                // filename, ERROR_SAVING.
                this.setStatus ( PlaylistStatus.SAVING );
                final Playlist playlist = getCurrentPlaylist ();
                final String   filename = intent.getStringExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME" );
                this.savePlaylist ( playlist, filename );
            } else if ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.action.CANCEL".equals ( action ) ) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand ( Intent intent, int flags, int startId ) {
        // This runs on the main thread, unlike onHandleIntent, so it can flag a running operation
        // at once instead of waiting in the queue; the intent is still passed to super and later
        // reaches onHandleIntent, where it does nothing.
        if ( intent != null && "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.action.CANCEL".equals ( intent.getAction () ) ) {
            this.cancelled = true;
            if ( this.storage != null ) {
                // Marks the file operation as cancelled through its state field; the load or save
                // itself notices the change.
                this.storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if ( this.expander != null ) {
                this.expander.cancel ();
            }
            // Stopping the service leads to onDestroy, which cancels a loading file or a building
            // expander again unless a save is in progress.
            stopSelf ();
        }
        return super.onStartCommand ( intent, flags, startId );
    }

    private Playlist loadPlaylist ( String filename, long maxAgeMillis ) {
        this.storage = new Playlist.PlaylistFile ();
        try {
            // Taken before load runs, so the time spent reading is not counted in the age.
            final long now = System.currentTimeMillis ();
            this.storage.load ( this, filename );
            // On a cancelled load without failure the status is left unchanged here; the caller
            // sets CANCELLED_LOADING.
            if ( this.storage.isCancelled () || this.storage.hasFailed () ) {
                if ( this.storage.hasFailed () ) {
                    this.setStatus ( PlaylistStatus.ERROR_LOADING );
                }
                return null;
            }
            final long age = now - this.storage.timestamp;
            // A timestamp in the future counts as stale. Example: now = 10000, timestamp =
            // 4000, max = 5000 gives age 6000 > 5000, so STALE.
            if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
                setStatus ( PlaylistStatus.STALE );
                return null;
            }
            // Only a fresh file reaches this point, and it is reported to AudioService before
            // being returned for broadcasting.
            final Playlist playlist = this.storage.toPlaylist ( this );
            setStatus ( PlaylistStatus.FRESH );
            AudioService.onPlaylistLoaded ( playlist );
            return playlist;
        } catch ( FileNotFoundException fnfe ) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND rather than ERROR_LOADING.
            this.setStatus ( PlaylistStatus.NOT_FOUND );
        } catch ( IOException ioe ) {
            ioe.printStackTrace ();
            this.setStatus ( PlaylistStatus.ERROR_LOADING );
        }
        return null;
    }

    private void savePlaylist ( Playlist playlist, String filename ) {
        if ( playlist == null || filename == null || "".equals ( filename ) ) {
            this.setStatus ( PlaylistStatus.ERROR_SAVING );
            this.broadcastError ( filename, null );
            return;
        }
        this.setStatus ( PlaylistStatus.SAVING );
        // Replaces storage so that cancel and onDestroy act on this save rather than on an earlier
        // load.
        this.storage = new Playlist.PlaylistFile ( playlist );
        try {
            this.storage.save ( this, filename );
            this.setStatus ( PlaylistStatus.SAVED );
            broadcastPlaylistSaved ( filename );
        } catch ( IOException ioe ) {
            ioe.printStackTrace ();
            this.setStatus ( PlaylistStatus.ERROR_SAVING );
            this.broadcastError ( filename, null );
        }
    }

    private void setStatus ( PlaylistStatus status ) {
        this.status = status;
        // Each status change is written at once, so the stored value always matches the field.
        this.saveStatus ( "STATUS", status );
    }

    private void saveStatus ( final String key, final PlaylistStatus status ) {
        final SharedPreferences settings = this.getSharedPreferences ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager", Context.MODE_PRIVATE );
        if ( settings != null ) {
            final SharedPreferences.Editor editor = settings.edit ();
            if ( editor != null ) {
                editor.putString ( key, status.name () );
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit ();
            }
        }
    }

    private void broadcastPlaylistSaved ( final String filename ) {
        final Intent intent = new Intent ();
        intent.setAction ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", filename );
        this.broadcaster.sendBroadcast ( intent );
    }

    private void broadcastPlaylistLoaded ( final String filename, final Playlist playlist ) {
        if ( playlist != null ) {
            final Intent intent = new Intent ();
            intent.setAction ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intent.addCategory ( Intent.CATEGORY_DEFAULT );
            // Published before sending so receivers that call getCurrentPlaylist get this
            // playlist.
            setCurrentPlaylist ( playlist );
            intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", filename );
            intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
            this.broadcaster.sendBroadcast ( intent );
        }
    }

    private void broadcastPlaylistNotLoaded ( final String filename ) {
        final Intent intent = new Intent ();
        intent.setAction ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        // Receivers read this status to learn why nothing was loaded.
        intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS", this.status.name () );
        intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", filename );
        this.broadcaster.sendBroadcast ( intent );
    }

    private void broadcastPlaylistExpanded ( final Playlist playlist ) {
        if ( playlist != null ) {
            final Intent intent = new Intent ();
            intent.setAction ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intent.addCategory ( Intent.CATEGORY_DEFAULT );
            // Published before sending, as in broadcastPlaylistLoaded, and it replaces the loaded
            // playlist with the expanded one.
            setCurrentPlaylist ( playlist );
            intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
            this.broadcaster.sendBroadcast ( intent );
        }
    }

    /**
     * Either argument may be null; each missing one leaves its extra out, while STATUS is always
     * included.
     */
    private void broadcastError ( String filename, String playlistId ) {
        final Intent intent = new Intent ();
        intent.setAction ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.broadcast.ERROR" );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS", this.status.name () );
        if ( filename != null ) {
            intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null ) {
            intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        this.broadcaster.sendBroadcast ( intent );
    }

    @Override
    public void onDestroy () {
        // do not cancel if storage.save() is running
        if ( this.status != PlaylistStatus.SAVING ) {
            // The file is cancelled only while it is loading or saving; a finished operation is
            // left as is.
            if ( this.storage != null && ( this.storage.isLoading () || this.storage.isSaving () ) ) {
                this.storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // Cancelled only while work is in progress, so a finished builder keeps its state.
        if ( this.expander != null && ( this.expander.isAddingTracks () || this.expander.isBuilding () ) ) {
            this.expander.cancel ();
        }
        super.onDestroy ();
    }

    /**
     * Shared by the action and broadcast names, but not by the extra keys, which use a shorter
     * prefix.
     */
    public static String getNamePrefix () {
        return "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist () {
        return Podcast28686_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist ( Playlist currentPlaylist ) {
        Podcast28686_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Intent createLoadIntent ( final Context context, String filename ) {
        // A null data URI and the explicit class route the intent to this service.
        final Intent intent = new Intent ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager.action.LOAD", null, context, Podcast28686_PlaylistManager.class );
        intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", filename );
        // A max age of 0 turns off the staleness check, so any readable file counts as fresh.
        intent.putExtra ( "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Reads the stored status rather than the field, so it works from any component, even while
     * the service is not running.
     */
    static PlaylistStatus getStatus ( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences ( "ae.mivotro.AnashedSaadElGhamidi.Podcast28686.PlaylistManager", Context.MODE_PRIVATE );
        if ( settings != null ) {
            if ( settings.contains ( "STATUS" ) ) {
                // The stored name must match a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException otherwise.
                status = PlaylistStatus.valueOf ( settings.getString ( "STATUS", PlaylistStatus.UNKNOWN.name () ) );
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding ( final ContextWrapper context ) {
        final PlaylistStatus status = getStatus ( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding ( final ContextWrapper context ) {
        final PlaylistStatus status = getStatus ( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding ( final ContextWrapper context ) {
        final PlaylistStatus status = getStatus ( context );
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it is shared by all instances of the service and kept after the service is
     * destroyed, for as long as the process lives; it is written on the worker thread by the
     * broadcast helpers.
     */
    private static Playlist currentPlaylist;
}
