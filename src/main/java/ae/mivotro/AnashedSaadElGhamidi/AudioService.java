/*
 * Plays one playlist through a single MediaPlayer on the main thread. Commands arrive as start
 * intents or through the bound instance. PLAY either plays from the held playlist or, for another
 * playlist id, sends a manager's load PendingIntent and waits for onPlaylistLoaded. startTrack
 * replaces the player and prepares it asynchronously, onPrepared starts playback, and onCompletion
 * picks the next track by repeat mode and play order. Every state change and track change goes out
 * as a local broadcast with category DEFAULT, and the position goes out once a second while
 * playing.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer. Clients bind to it, or start it
 * with PLAY, PAUSE, STOP, PREVIOUS and NEXT; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "ae.mivotro.AnashedSaadElGhamidi.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = PREFIX + "extra.FILE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** The live instance, for the managers' onPlaylistLoaded hook. */
	private static volatile AudioService instance;

	public int playerType;
	/**
	 * -1 until a track is started; startTrack and setPlaylist keep it equal to the playlist's
	 * current index.
	 */
	public int currentTrackIndex = -1;
	public PlaybackState state = PlaybackState.Stopped;

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; getPosition, getDuration and seekTo touch the
	 * player only while it is true.
	 */
	private boolean prepared;
	/**
	 * Whether the current source is on the device (a downloaded file, a local path or an asset)
	 * rather than streamed.
	 */
	private boolean local;
	/** The item loaded in the player; kept after a stop so STATE_CHANGED still names it. */
	private AudioItem loadedItem;
	private String playTitle;
	/**
	 * Applied in onPrepared; only a value above 0 seeks, so -1 from PLAY means the track starts at
	 * the beginning.
	 */
	private int seekOnPrepared;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean clientActive;
	private LocalBroadcastManager broadcaster;
	private Handler handler;

	/** A PLAY that waits for its playlist to be loaded by a manager. */
	private volatile String pendingPlaylistId;
	/**
	 * The index, seek and title of the waiting PLAY, which onPlaylistLoaded replays.
	 */
	private int pendingIndex;
	private int pendingSeek;
	private String pendingTitle;
	/**
	 * Registered only while a PLAY waits; dropPendingPlay unregisters it.
	 */
	private BroadcastReceiver loadReceiver;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// The ticker stops itself once the state leaves Playing; pause and releasePlayer also
			// remove it.
			if (state == PlaybackState.Playing) {
				sendPosition();
				handler.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Work posted from the managers' threads runs on the main looper through this handler.
		handler = new Handler(Looper.getMainLooper());
		// Reads the repeat mode saved by the sound board screen; a stored name that is not a
		// RepeatMode constant makes valueOf throw.
		repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
				"ae.mivotro.AnashedSaadElGhamidi.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", "OFF"));
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first so onPlaylistLoaded stops handing work to a destroyed service.
		instance = null;
		dropPendingPlay();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				onPlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				dropPendingPlay();
				releasePlayer();
				// A STOP while already stopped sends no second STATE_CHANGED.
				if (state != PlaybackState.Stopped) {
					setState(PlaybackState.Stopped);
				}
				stopSelf();
			} else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))
					&& playlist != null && playlist.size() > 0) {
				if (ACTION_NEXT.equals(action)) {
					playlist.next(Playlist.AdvanceType.MANUAL);
				} else {
					playlist.previous();
				}
				// Clears the PLAY title so the now-playing text falls back to the new item's own
				// title.
				playTitle = null;
				startTrack(playlist.getCurrentIndex(), 0);
			}
		}
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed unless a new command arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Called on a manager's worker thread when it has loaded a playlist. If a PLAY waits for it,
	 * the playlist is adopted and played on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist p) {
		final AudioService service = instance;
		// The check runs here on the worker thread to avoid posting for unrelated playlists. It
		// runs again on the main thread because a later PLAY or STOP may have replaced or cleared
		// the pending id by then.
		if (service != null && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (p.id.equals(service.pendingPlaylistId)) {
						int index = service.pendingIndex;
						int seek = service.pendingSeek;
						String title = service.pendingTitle;
						// The pending values are read first because dropPendingPlay ends the wait;
						// the playlist must be set before play reads it.
						service.dropPendingPlay();
						service.setPlaylist(p);
						service.playTitle = title;
						service.play(index, seek);
					}
				}
			});
		}
	}

	/** The list screens hand the expanded playlist over themselves. */
	public static void onPlaylistExpanded(Playlist expanded) {
	}

	private void onPlay(Intent intent) {
		if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			// Without the extra, the previous player type stays.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// For example, while holding playlist "a", a PLAY for "b" with a load intent and a manager
		// prefix loads "b" first. A PLAY for "a", or one missing either extra, plays the held
		// playlist at once.
		if (id != null && (playlist == null || !id.equals(playlist.id)) && loadIntent != null
				&& managerPrefix != null) {
			requestPlaylist(id, index, seek, title, managerPrefix, loadIntent);
		} else if (playlist == null) {
			sendError(getString(R.string.error_no_playlist));
		} else {
			playTitle = title;
			play(index, seek);
		}
	}

	/** Sends the manager's LOAD and waits for onPlaylistLoaded, NOT_LOADED or ERROR. */
	private void requestPlaylist(String id, int index, int seek, String title, String managerPrefix,
			PendingIntent loadIntent) {
		// Only one PLAY can wait, so an older wait is cancelled and its receiver unregistered
		// first.
		dropPendingPlay();
		pendingIndex = index;
		pendingSeek = seek;
		pendingTitle = title;
		pendingPlaylistId = id;
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A failure broadcast that arrives after onPlaylistLoaded has already taken the
				// wait is ignored.
				if (pendingPlaylistId != null) {
					dropPendingPlay();
					sendError(getString(R.string.error_no_playlist));
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			dropPendingPlay();
			sendError(getString(R.string.error_no_playlist));
		}
	}

	private void dropPendingPlay() {
		pendingPlaylistId = null;
		if (loadReceiver != null) {
			broadcaster.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	/** Plays index i of the held playlist, or resumes it when it is already loaded. */
	private void play(int i, int seek) {
		if (!playlist.isValidIndex(i)) {
			// An invalid index falls back to the playlist's current index, or to 0; for example,
			// PLAY with index -1 while track 3 is current plays track 3.
			i = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(i);
		if (item == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// With the same index, the same url and a prepared player, Paused resumes where it stopped
		// and Playing only seeks. Preparing or Stopped falls through to a fresh start.
		if (prepared && i == currentTrackIndex && item.isSameItem(loadedItem)) {
			if (state == PlaybackState.Paused) {
				if (seek >= 0) {
					// seek is -1 when PLAY carried no position, and that skips the seek.
					seekTo(seek);
				}
				player.start();
				setState(PlaybackState.Playing);
				handler.postDelayed(positionTicker, 1000L);
				return;
			} else if (state == PlaybackState.Playing) {
				if (seek >= 0) {
					seekTo(seek);
				}
				return;
			}
		}
		startTrack(i, seek);
	}

	/** Loads index i into a new player and prepares it; the order of the broadcasts matters. */
	private void startTrack(int i, int seek) {
		// The old player is released first, and the mp != player checks then ignore its late
		// callbacks.
		releasePlayer();
		// Replaying the same index sends no TRACK_CHANGED.
		boolean changed = i != currentTrackIndex;
		playlist.setCurrentIndex(i);
		currentTrackIndex = i;
		// Set before setState so that the Preparing broadcast already carries the new item.
		loadedItem = playlist.getItem(i);
		seekOnPrepared = seek;
		if (changed) {
			Intent track = broadcast(BROADCAST_TRACK_CHANGED);
			track.putExtra(EXTRA_TRACK_INDEX, i);
			broadcaster.sendBroadcast(track);
		}
		setState(PlaybackState.Preparing);
		broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(loadedItem);
			// Returns at once; onPrepared or onError follows through the player's callbacks.
			player.prepareAsync();
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	private void setDataSource(AudioItem item) throws IOException {
		local = false;
		switch (item.type) {
		case FILE:
			if (item.isRemote()) {
				String path = findCachedFile(item.url);
				// A remote FILE plays from its downloaded copy when there is one; otherwise it
				// streams the url.
				local = path != null;
				player.setDataSource(local ? path : item.url);
			} else {
				local = true;
				player.setDataSource(item.url.startsWith("file://") ? item.url.substring(7) : item.url);
			}
			break;
		case ASSET:
			String folder = playlist.folder;
			// Asset urls are relative to the playlist's folder: folder "audio" and url "x.mp3"
			// open "audio/x.mp3".
			AssetFileDescriptor fd = getAssets().openFd(
					folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
			local = true;
			break;
		case LIVE_STREAM:
			player.setDataSource(item.url);
			break;
		default:
			// FEED items land here and end in fail, with this message in the ERROR broadcast.
			throw new IOException("Not a playable track: " + item.url);
		}
	}

	/** The downloaded file of a remote track, or null. */
	private String findCachedFile(String url) {
		// Only the cache registered as "audio_cache.dat" is consulted.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		if (cache != null && cache.isAvailable(url)) {
			String path = cache.getFilePath(url);
			// The record alone is not enough: the file must still exist on disk, or the track
			// streams.
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		prepared = true;
		if (seekOnPrepared > 0 && !loadedItem.type.isLiveStream()) {
			mp.seekTo(seekOnPrepared);
		}
		mp.start();
		setState(PlaybackState.Playing);
		handler.postDelayed(positionTicker, 1000L);
	}

	/** At a track's end the repeat mode decides what plays next. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// For example, with OFF, SEQUENTIAL and 5 tracks, finishing index 4 stops playback while
		// finishing index 2 moves on; any order other than SEQUENTIAL, or any mode other than OFF
		// and ONE_TRACK, always moves on.
		if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			startTrack(currentTrackIndex, 0);
		} else if (repeatMode == Playlist.RepeatMode.OFF && playlist.playOrder == Playlist.PlayOrder.SEQUENTIAL
				&& currentTrackIndex == playlist.size() - 1) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		} else {
			playlist.next(Playlist.AdvanceType.MANUAL);
			playTitle = null;
			startTrack(playlist.getCurrentIndex(), 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail("Playback error (" + what + ", " + extra + ")");
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendError(message);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			handler.removeCallbacks(positionTicker);
			setState(PlaybackState.Paused);
			// Sent after the ticker stops so receivers get the exact paused position.
			sendPosition();
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		// From here until the next onPrepared, getPosition reports -1 and getDuration reports 0.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so its holders can read the state without the service.
			playlist.state = newState;
		}
		Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcaster.sendBroadcast(intent);
	}

	private void sendPosition() {
		Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, getCurrentItem().url);
		intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
		broadcaster.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Holds p; the loaded item, if any, keeps its place in it. */
	public void setPlaylist(Playlist p) {
		playlist = p;
		if (p == null) {
			return;
		}
		p.state = state;
		// While a track is loaded and not stopped, its place in the new playlist is found by item,
		// and then by url when indexOf gives a negative value. The index therefore follows the
		// track rather than the old number.
		if (state != PlaybackState.Stopped && loadedItem != null) {
			int i = p.indexOf(loadedItem);
			currentTrackIndex = i >= 0 ? i : p.indexOfUri(loadedItem.url);
			p.setCurrentIndex(currentTrackIndex);
		} else {
			// When stopped, the service takes the playlist's own current index.
			currentTrackIndex = p.getCurrentIndex();
		}
	}

	public void setClientActive(boolean active) {
		clientActive = active;
	}

	public int getPlayerType() {
		return playerType;
	}

	public AudioItem getCurrentItem() {
		return loadedItem != null ? loadedItem : AudioItem.empty();
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		// 0 for live streams and while nothing is prepared.
		return prepared && !loadedItem.type.isLiveStream() ? player.getDuration() : 0;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		// True while a non-local source is preparing, playing or paused; isPlayingLocal is its
		// counterpart for local sources.
		return state != PlaybackState.Stopped && player != null && !local;
	}

	public boolean isPlayingLocal() {
		return state != PlaybackState.Stopped && player != null && local;
	}

	public boolean hasNowPlaying() {
		return state != PlaybackState.Stopped;
	}

	public String getNowPlayingText() {
		if (!hasNowPlaying()) {
			return getString(R.string.no_track);
		}
		// A title from PLAY takes precedence over the item's own title until next, previous or an
		// automatic advance clears it.
		return playTitle != null ? playTitle : getCurrentItem().title;
	}

	public void seekTo(int ms) {
		// Ignored for live streams and before preparation; otherwise POSITION_CHANGED goes out at
		// once.
		if (prepared && !loadedItem.type.isLiveStream()) {
			player.seekTo(ms);
			sendPosition();
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Held in memory only; onCreate reads the saved mode again.
		repeatMode = mode;
	}

	public Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
