/*
 * An IntentService that loads a playlist from a named file, adds tracks to the current playlist
 * from string-array resources ("expand"), and saves the current playlist to a file. It handles one
 * Intent at a time on its worker thread. Each step records a PlaylistStatus in a volatile field
 * and in shared preferences, so other components can query progress through readStatus and the
 * static isX helpers. Results go out as local broadcasts. A loaded or expanded playlist is stored
 * in the static currentPlaylist, which later expand and save intents read. Cancel intents are
 * caught in onStartCommand on the main thread and set flags that the worker checks after a load or
 * build returns.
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

/**
 * Loads and save playlist through Intents that specify the name of the playlist.
 * 
 * Broadcasts Intents to indicate when a playlist is loaded or saved.
 * 
 */
public class Podcast28685_PlaylistManager extends IntentService {
	/**
	 * Extra keys use the PlaylistManager prefix without the Podcast28685 segment that the action
	 * and broadcast names carry, so receivers must match these exact strings.
	 */
	private static final String EXTRA_FILENAME = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_LOAD = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_SAVE_AFTER = "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives the service instance. Load and expand set it on success, and expand
	 * and save read it. The worker thread writes it with no synchronization.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether the persisted status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the persisted status says a playlist is being loaded or
	 * expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Matches the prefix of the action and broadcast names, not of the extra keys.
	 */
	public static String getPackagePrefix() {
		return "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.";
	}

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and read
	 * these fields while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Mirrors the last persisted status; broadcastError reports this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Nothing in this class clears it, so once a cancel arrives it affects every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast28685_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(
				EXTRA_MAX_AGE, 0L);

		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Podcast28685_PlaylistManager() {
		super("Podcast28685_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish because status SAVING skips this branch. A running
		// load is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			// Unless saving, cancel the running file operation.
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isAddingTracks() || playlistExpander
						.isBuilding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so an invalid name still
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				Intent broadcast;
				// Cancellation is checked only after loadPlaylist returns. playlistExpander may be
				// left over from an earlier expand, and if that one was cancelled, this load also
				// reports CANCELLED_LOADING.
				if (cancelled
						|| (playlistLoader != null && playlistLoader
								.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast
							.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
					// nothing loaded.
					broadcast.putExtra(Podcast28685_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast
							.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so receivers can read it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing id extra yields 0. That is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int filesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. If SAVE_AFTER is true, savePlaylist then
					// sets ERROR_SAVING and sends an error after the EXPANDED broadcast.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before addTracks and build run, so that
							// onStartCommand or onDestroy can cancel it mid-build.
							playlistExpander = new Playlist.Builder(
									playlist.id, playlist.name);
							String[] files = resources
									.getStringArray(filesId);
							String[] titles = resources
									.getStringArray(titlesId);
							String[] descriptions = resources
									.getStringArray(descriptionsId);
							String[] types = resources
									.getStringArray(trackTypesId);
							Playlist.Builder builder = playlistExpander;
							builder.author = playlist.author;
							builder.category = playlist.category;
							builder.description = playlist.description;
							builder.imageUrl = playlist.imageUrl;
							newPlaylist = builder.addTracks(files, titles,
									descriptions, types).build();
						} else {
							newPlaylist = null;
						}
					}

					// A cancel during addTracks or build is caught here. The method returns
					// without replacing currentPlaylist or notifying AudioService.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and before
						// receivers are notified.
						AudioService.onPlaylistExpanded(newPlaylist);

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);

						if (saveAfterExpanding){
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached only when there is no current playlist; the error broadcast then carries
				// only the status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, which matters for the save-after-expand
				// path.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Podcast28685_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the running intent.
			// super.onStartCommand still queues the intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * An absent key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string is
	 * not a constant name, but persistStatus always writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper app) {
		SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		return prefs != null && prefs.contains(PREFS_KEY_STATUS) ? PlaylistStatus
				.valueOf(prefs.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null on cancel, failure, stale data or a missing file. Cancel leaves the status at
	 * LOADING, and a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		try {
			// now is taken before load, so the time spent reading the file does not add to the
			// age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				final long age = now - playlistLoader.timestamp;
				// Example with maxAge 86400000: a timestamp 2 hours old gives age 7200000, which
				// is FRESH. One 25 hours old gives 90000000, which is STALE. A timestamp in the
				// future gives a negative age, which is also STALE.
				if (maxAge <= 0
						|| (age >= 0 && age <= maxAge)) {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error;
		// The null or empty checks skip creating a PlaylistFile and go straight to ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			error = false;
			// Replacing playlistLoader lets onDestroy see the save; the SAVING status keeps it
			// from being cancelled there.
			playlistLoader = new Playlist.PlaylistFile(
					playlist);
			try {
				playlistLoader.save(this,
						filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus on another thread sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFS_KEY_STATUS, status);
	}
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reports the current status field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
