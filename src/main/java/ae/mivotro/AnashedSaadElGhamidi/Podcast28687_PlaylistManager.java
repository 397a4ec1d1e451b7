/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. Every status change is written to shared preferences, so the
 * static helpers can report progress from anywhere without the service instance. A load stores its
 * result in a static field; expand and save then work from that field, so a load has to succeed
 * before either can do anything but report an error. Cancel requests arrive in onStartCommand on
 * the main thread and set volatile state that the worker checks between steps.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28687_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = 
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR = 
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.ERROR";	
	
	/**
	 * Extra keys, both for the request intents read in onHandleIntent and for the outgoing
	 * broadcasts.
	 */
	public static final String EXTRA_STATUS =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_MAX_AGE_MILLISECS =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
											"ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The name of the preferences file. PREF_STATUS is its single key and holds a PlaylistStatus
	 * constant's name().
	 */
	private static final String PREF =
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX =
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.";
	
	private static final String ACTION_LOAD =
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.action.SAVE";	
	private static final String ACTION_EXPAND =
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
											"ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.action.CANCEL";
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and mark them
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader = null;

	private volatile Playlist.Builder playlistExpander = null;

	/**
	 * Set by a cancel request. It is checked after a load and before an expansion is built.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The in-memory copy of the persisted status, so broadcasts can include it without reading
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Static so it outlives a single service instance. It passes the playlist from a load to a
	 * later expand or save in the same process.
	 */
	private static Playlist loadedPlaylist = null;

	public Podcast28687_PlaylistManager() {
		
		super("Podcast28687_PlaylistManager");
		
	}
	
	/**
	 * Returns a playlist only when the file is fresh. For example, with maxAgeMillis 86400000 and
	 * a file saved 90000000 ms before now, the age exceeds the limit, so the status becomes STALE
	 * and the method returns null. A maxAgeMillis of zero or less accepts any age. With a positive
	 * limit, a timestamp later than now (negative age) is rejected.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist returnPlaylist = null;

		playlistLoader = new Playlist.PlaylistFile();
		
		try {
			
			// Taken before load() so the time spent reading is not counted in the file's age.
			final long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			
			if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {

				final long age = now - playlistLoader.timestamp;
				
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					
					returnPlaylist = playlistLoader.toPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(returnPlaylist);
					
				}
				else {
					
					setStatus(PlaylistStatus.STALE);
					
				}					
				
			}
			else if (playlistLoader.hasFailed()) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}

		} catch (FileNotFoundException e) {
			
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {

			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
			
		}
		
		return returnPlaylist;

	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. The success
	 * path returns early, so the error lines after the catch run only when save() throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist == null 
				|| 
			filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
	
			broadcastError(filename, null);
			
			return;
			
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in playlistLoader so a cancel request can reach it. onDestroy, however, skips it
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		
		try {
			
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
			
			return;				// success
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
	}

	/**
	 * commit() in saveStatusPref writes synchronously, so getStatus callers see the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatusPref(PREF_STATUS, status);
		
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static Intent createLoadIntent(final Context context, final String filename) {
		
		final Intent intent = 
				new Intent(ACTION_LOAD, null, context, Podcast28687_PlaylistManager.class);
			
		intent.putExtra(EXTRA_FILENAME, filename);	
		
		// A max age of 0 makes loadPlaylist accept the file at any age. Without this extra,
		// onHandleIntent uses one day (86400000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		
		return intent;
		
	}
	
	private void saveStatusPref(final String key, final PlaylistStatus status) {
		
		final SharedPreferences prefs = 
				getSharedPreferences(PREF, MODE_PRIVATE);
		
		if (prefs != null) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(key, status.name());
				
				editor.commit();
				
			}
			
		}
		
	}
	
	/**
	 * A missing key gives UNKNOWN. Stored values come only from status.name(), so valueOf finds a
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = 
				context.getSharedPreferences(PREF, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
		
			returnStatus = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return returnStatus;
		
	}
	
	/**
	 * The current status is included so receivers can tell which failure happened.
	 * broadcastManager must already be set, which onCreate does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			
			intent.putExtra(EXTRA_FILENAME, filename);
			
		}
		
		if (playlistId != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}
		
		broadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
		
		
	}
		
	/**
	 * These read the persisted status rather than the field, so they work from any component
	 * holding a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return
				status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
		
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;		
		
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return
				status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	static void setLoadedPlaylist(final Playlist playlist) { loadedPlaylist = playlist; }
	
	@Override 
	public void onCreate() {
		
		super.onCreate();
		
		// Must run before onHandleIntent, because every broadcast helper uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override 
	public void onDestroy() {
		
		// An ongoing save is left to finish. Otherwise a loader still loading or saving is marked
		// cancelled, and an expander still adding tracks or building is cancelled.
		if (status != PlaylistStatus.SAVING) {
			
			if (playlistLoader != null) {

				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {

					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
					
				}

			}
			
		}

		if (playlistExpander != null) {

			if (playlistExpander.isAddingTracks() || playlistExpander.isBuilding()) {

				playlistExpander.cancel();

			}

		}

		super.onDestroy();
		
	}

	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);				
				
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
					
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel from any source, whether the flag, the loader or the expander, turns
				// the result into CANCELLED_LOADING even if a playlist was read.
				if ((!cancelled) 
						&& 
					(playlistLoader == null || !playlistLoader.isCancelled()) 
						&&
					(playlistExpander == null || !playlistExpander.isCancelled())) {
					
					if (playlist != null) {
						
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast so a receiver calling getLoadedPlaylist gets
						// this playlist.
						setLoadedPlaylist(playlist);
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
	
					}
					else {
						
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Here the status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
						broadcastManager.sendBroadcast(broadcastIntent);
	
					}
					
				}
				else {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				final Playlist loadedPlaylist = getLoadedPlaylist();
				
				if (loadedPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
					
				}
				
				// Captured up front so the later error broadcasts still carry the playlist's id.
				final String playlistId = loadedPlaylist.id;

				// All four resource ids must be supplied. A missing extra defaults to 0, which
				// getStringArray cannot resolve.
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	
				
				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					
				// An empty filename turns off saving. A null filename keeps the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding =
						"".equals(filename) ?
								false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, loadedPlaylist.id);
					
					return;
					
				}
				else {
					
					final Resources resources = getResources();
					
					if (resources != null) {
						
						playlistExpander = new Playlist.Builder(
								loadedPlaylist.id, loadedPlaylist.name);
						
						final String[] filenames = 
								resources.getStringArray(filesResId);
						
						final String[] titles = 
								resources.getStringArray(titlesResId);
						
						final String[] descriptions = 
								resources.getStringArray(descriptionsResId);
						
						final String[] trackTypes = 
								resources.getStringArray(trackTypesResId);
						
						// Metadata the Builder constructor does not take is copied from the loaded
						// playlist, so it survives the expansion.
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.author = loadedPlaylist.author;
						playlistExpander.imageUrl = loadedPlaylist.imageUrl;
						playlistExpander.link = loadedPlaylist.link;
						
						expandedPlaylist = playlistExpander
								.addTracks(filenames, titles, descriptions, trackTypes)
								.build();
						
					}
					
				}
			
				// A cancel during building outranks any result. If getResources returned null,
				// expandedPlaylist stays null and the status becomes ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
					
				}
				else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					final Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaces the static playlist before the broadcast, so a later ACTION_SAVE
					// writes the expanded version.
					setLoadedPlaylist(expandedPlaylist);
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
					// Saving comes after the expanded broadcast, so the status then moves from
					// EXPANDED to SAVING and on to SAVED or ERROR_SAVING, each with its own
					// broadcast.
					if (saveAfterExpanding) {
						
						savePlaylist(expandedPlaylist, filename);
						
					}						
					
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
					
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// With no earlier successful load, getLoadedPlaylist is null, and savePlaylist
				// turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist loadedPlaylist =
						getLoadedPlaylist();	
				
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);	
				
				savePlaylist(loadedPlaylist, filename);						
				
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
				
			}
			
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind the work it means to stop. super.onStartCommand
	 * still queues the cancel intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (playlistLoader != null) {
					
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
					
				}

				if (playlistExpander != null) {
					
					playlistExpander.cancel();
					
				}
				
				// Ends the service, so onDestroy also cancels any loader or expander still
				// running.
				stopSelf();
				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}


}
