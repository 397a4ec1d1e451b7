/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from four string-array resources plus the
 * metadata of the static currentPlaylist and can then save it, and SAVE writes currentPlaylist to
 * a file. Each phase goes through setStatus into both the status field and private
 * SharedPreferences, where the static is... helpers read it. Results go out as local broadcasts. A
 * loaded or expanded playlist becomes currentPlaylist and is also handed to AudioService. CANCEL
 * is intercepted in onStartCommand so it can flag the job in progress.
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

public class Podcast28688_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the file of the latest load or save so it can be marked CANCELLED.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Shared by every instance and the static accessors; the LOAD and EXPAND broadcast helpers
	 * replace it, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Builder of the latest EXPAND job, kept so CANCEL or onDestroy can cancel it; LOAD also
	 * checks it for cancellation.
	 */
	private volatile Playlist.Builder builder;
	/**
	 * Mirror of the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand; checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so broadcasts stay inside the
	 * app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
		
	// Actions and broadcasts use the Podcast28688 prefix, extras do not.
	private static final String
		ACTION_BASE = "ae.mivotro.AnashedSaadElGhamidi.Podcast28688.PlaylistManager.",
		EXTRA_BASE = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.",
		PREFS_NAME = "ae.mivotro.AnashedSaadElGhamidi.Podcast28688.PlaylistManager";
		private static final String
		    ACTION_LOAD = ACTION_BASE + "action.LOAD",
		    ACTION_EXPAND = ACTION_BASE + "action.EXPAND",
		    ACTION_SAVE = ACTION_BASE + "action.SAVE",
		    ACTION_CANCEL = ACTION_BASE + "action.CANCEL",
		    BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED",
		    BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED",
		    BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED",
		    BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED",
		    BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR",
		    EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME",
		    EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID",
		    EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID",
		    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID",
		    EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID",
		    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING",
		    EXTRA_MAX_AGE_MILLISECONDS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS",
		    EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID",
			EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
		/**
		 * 86,400,000 ms; the max age used when a LOAD intent has no EXTRA_MAX_AGE_MILLISECONDS
		 * extra.
		 */
		private static final long ONE_DAY = 1000 * 60 * 60 * 24;
		
	/**
	 * Every action and broadcast name starts with this prefix, so receivers can match on it.
	 */
	public static String getActionPrefix() {
			return ACTION_BASE;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the status field, so callers need no running instance
	 * and see the last phase written by any instance.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
    
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns;
	 * a null preferences object or editor skips the write silently.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		editor.commit();
    }
    
    /**
     * Returns UNKNOWN when nothing is stored under "STATUS"; a stored value that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
    }
    
    /**
     * Every phase change goes through here so the field and the preferences agree.
     */
    private void setStatus(final PlaylistStatus status)
    {
    	this.status = status;
        saveStatus("STATUS", status);
    }
    
	/**
	 * Sets a max age of 0, which loadPlaylist treats as accepting a file of any age, instead of
	 * the one-day default.
	 */
	static Intent buildLoadIntent(final Context context, final String filename)
    {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28688_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
    	return intent;
    }
    
    /**
     * Returns the playlist only when the file loaded, was not cancelled and is young enough,
     * otherwise null with the reason left in the status. Example with maxAge ONE_DAY: a file
     * stamped two days ago gives fileAge 172,800,000, above 86,400,000, so the status becomes
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		// Stored in the field before reading so CANCEL or onDestroy can mark this read as
		// cancelled.
		playlistFile = new Playlist.PlaylistFile();

		try
		{
			// Taken before the read, so time spent loading does not add to the file's age.
			final long now = System.currentTimeMillis();
    		playlistFile.load(this, filename);
    		// A cancelled read sets no new status and a failed one sets ERROR_LOADING; both
    		// return null, and onHandleIntent then reports it as cancelled or not loaded.
    		if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
    		{
    			// A timestamp later than now gives a negative age, which the check below rejects
    			// whenever maxAge is positive.
    			final long fileAge = now - playlistFile.timestamp;
    			// A non-positive maxAge accepts a file of any age
    			if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge)))
    			{
    				playlist = playlistFile.toPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);

    				// AudioService gets the playlist before onHandleIntent broadcasts it.
    				AudioService.onPlaylistLoaded(playlist);
    			}
    			else
    			{
    				setStatus(PlaylistStatus.STALE);
    			}
    		}
    		else if (playlistFile.hasFailed())
    		{
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		catch (final FileNotFoundException e)
		{
			// Caught before the broader IOException, so a missing file is reported as NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
    
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the status goes SAVING then SAVED with a saved broadcast, or
	 * ERROR_SAVING if save throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{			
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    	
		setStatus(PlaylistStatus.SAVING);
    	// Kept in the field, but onDestroy leaves it alone while the status is SAVING; only a
    	// CANCEL request marks a save as cancelled.
    	playlistFile = new Playlist.PlaylistFile(playlist);
    	try
    	{
    		playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(filename);
    	}
    	catch (final IOException e)
    	{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
	}
	
	public Podcast28688_PlaylistManager() {
		// The name given to super names the worker thread.
		super(Podcast28688_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();      
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// On destroy an unfinished load is marked cancelled, but a save in progress is not, and a
		// builder still adding tracks or building is cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
			(playlistFile.isLoading() || playlistFile.isSaving())) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if ((builder != null) && (builder.isAddingTracks() || builder.isBuilding())) builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent workIntent)
	{
		// Jobs run one at a time on the worker thread in arrival order.
		if (workIntent != null)
		{
			final String action = workIntent.getAction();
	
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// Intents without the extra get ONE_DAY; buildLoadIntent always sends 0.
				final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, ONE_DAY);
				
				if ((filename != null) && (!"".equals(filename)))
	    			playlist = loadPlaylist(filename, maxAge);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation wins over the result, so a playlist that did load is still reported
				// as CANCELLED_LOADING; the builder checked here is whatever an earlier EXPAND
				// left. A null result otherwise goes out as PLAYLIST_NOT_LOADED carrying the
				// status set by loadPlaylist, such as STALE or NOT_FOUND.
				if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((builder != null) && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}	
				else if (playlist != null)
					broadcastPlaylistLoaded(playlist, filename);
				else
					broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist expPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole job uses one playlist even if the static
				// field is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String basePlaylistID = playlist.id;
				// Missing extras leave 0; all four ids must name string-array resources, since
				// getStringArray throws Resources.NotFoundException for an unknown id.
				final int tracksResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
				final int titlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
				final int descsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
				final int trackTypesResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// With no filename extra, "".equals(null) is false, so the flag alone decides; a
				// true flag then reaches savePlaylist with null, which reports ERROR_SAVING after
				// the EXPANDED broadcast.
				final boolean save = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before building so CANCEL or onDestroy can stop it;
						// the new playlist keeps the base playlist's id and name.
						builder = new Playlist.Builder(playlist.id, playlist.name);
						final String[] trackFiles = resources.getStringArray(tracksResID), trackTitles =
							resources.getStringArray(titlesResID), trackDescs =
								resources.getStringArray(descsResID), trackTypes =
									resources.getStringArray(trackTypesResID);
						
						final Playlist.Builder localBuilder = builder;
						localBuilder.author = playlist.author;
						localBuilder.link = playlist.link;
						localBuilder.description = playlist.description;
						localBuilder.imageUrl = playlist.imageUrl;
						expPlaylist = localBuilder.addTracks(trackFiles, trackTitles, trackDescs, trackTypes).build();
					}
				}
				
				// Checked after build so a cancel during building wins over a result;
				// basePlaylistID is the id the builder was given.
				if ((builder != null) && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistID);
				}
				else if (expPlaylist != null)	
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, as the broadcast does.
					AudioService.onPlaylistExpanded(expPlaylist);
					broadcastPlaylistExpanded(expPlaylist);
					// Saving runs after the expanded broadcast, so listeners see EXPANDED before
					// SAVING and then SAVED or ERROR_SAVING.
					if (save) savePlaylist(expPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its arguments are valid; with a null
				// currentPlaylist or filename it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Besides broadcasting, this makes the loaded playlist the static currentPlaylist; a null
	 * playlist sends nothing and changes nothing.
	 */
	private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, final String filename)
	{

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (loadedPlaylist != null)
		{
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		    broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Also replaces currentPlaylist with the expanded playlist, and sends only its id.
	 */
	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (expandedPlaylist != null)
		{
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Carries the status name so receivers can tell why nothing was loaded.
	 */
	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must allow for
	 * either being absent; the status extra is always present.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Cancel requests are handled here so they take effect while a job is still running
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag and the direct marks on the file and builder let a read or build in
				// progress notice the cancel while the worker thread is still busy with it.
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by super, so onHandleIntent later receives it and,
		// having no branch for that action, does nothing.
		return super.onStartCommand(intent, flags, startID);
	}
}
