/*
 * Shows a podcast episode list in a RecyclerView, drives playback through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves state and undoes all of it, so the service
 * fields may be null whenever a handler runs. The playlist is built either directly from resource
 * arrays or by Podcast28689_PlaylistManager. That manager loads, expands and saves it in the
 * background and answers with broadcasts, which replace the playlist field and re-sync the
 * service. Menu, button and context actions mostly become intents started on the audio or cache
 * service, and a CacheRefreshTask reconciles cached-file state with the list. Track info runs as a
 * chain: a progress dialog starts a lookup task, and its callback fills the saved fields and opens
 * the info dialog.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Displays a list of episodes 
 */
public class Podcast28689 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Found in onCreate. Its adapter is a PlaylistAdapter that refreshList creates on first use,
	 * so every reader of getAdapter() checks for null until a playlist has arrived.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Saves and restores the first fully visible row under the activity preference key listIndex.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet resolved; onCreate fills it with the id of this screen's title string.
	 */
	int titleId = -1;
	/**
	 * Holds the last swatch color; a swatch of -1 from onToolbarSwatchReady leaves the previous
	 * value in place.
	 */
	private int toolbarColor;
	/**
	 * Null while the refresh action is absent from the menu or the menu is not yet inflated;
	 * startRefreshAnimation then only records startProgressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * setStatusText looks this up on first use. onStop and playTrack clear it, so the next status
	 * message finds the view again.
	 */
	private TextView titleView;
	/**
	 * progressUpdater and the POSITION_CHANGED handler skip all seek-bar work while this is null;
	 * onStop clears it.
	 */
	private SeekBar seekBar;
	/**
	 * Found on first use by setCurrentTime and by the position receiver; blinkTimer toggles its
	 * visibility.
	 */
	private TextView currentTimeView;

	/**
	 * Set by cacheConnection and cleared in onStop. Cache actions check it and, when it is null,
	 * start AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	/**
	 * cacheBinding marks a bind request in flight and cacheBound a live connection. onStart binds
	 * only when both are false, which keeps repeated onStart calls from binding twice.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;


	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it with
	 * the style name "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Gates the download and download-and-play context items. Being static, its value is shared by
	 * all instances.
	 */
	private static boolean downloadEnabled;

	// Saved member variables
	boolean showingTrackInfo;
	/**
	 * Item whose track info is being looked up. It is non-null from the context choice until
	 * showTrackInfo, resetTrackInfo or a failed asset open clears it, and it is saved as a
	 * parcelable across recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll of the description in the info dialog. onSaveInstanceState captures it while
	 * the dialog shows, onPrepareDialog(2) re-applies it, and each new lookup result resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are what onPrepareDialog(2) shows. A null or empty one hides its section,
	 * except the title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text that showTrackInfo builds from live-stream metadata; empty for
	 * other items.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last status or error message shown in the track title view; it is saved and shown again
	 * after recreation.
	 */
	private String statusText;
	/**
	 * Compared by isNewFailedUrl, where a null value makes every non-null URL count as new. It
	 * survives recreation through the saved bundle.
	 */
	volatile String lastFailedUrl;

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Group (1 to 3) and track index of a sound request waiting on a permission; -1 in both means
	 * nothing is pending. They outlive the permission dialogs and are read back in
	 * onActivityResult and onRequestPermissionsResult, then reset.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Current episode list. A playlist-manager broadcast replaces it wholesale, and on service
	 * connect it is swapped for the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheController cachedItemSource;
	/**
	 * Read again from PodcastPreferences on every onStart; STREAM until then.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * One shared toast for setRepeatMode, so each new repeat message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;
	private int pendingFlags = -536870913;
	private int savedFlags = -536870913;

	/**
	 * Set when a refresh spinner is requested before the menu exists. onCreateOptionsMenu then
	 * starts it, and the flag survives recreation through the bundle.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true for expandable
	 * playlists.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True when the resource arrays make the playlist expandable. It decides whether onRestart
	 * reloads or expands and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Asks for track 0 to play once both the service and a playlist exist. onCreate sets it false,
	 * and each consumer clears it after use.
	 */
	private boolean playFirstPending;

	/**
	 * Each flag gates one context-menu group: ringtone 1, notification 2, alarm 3 and share 4.
	 * shareActionEnabled instead decides whether the toolbar share action stays.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareInContextMenu = false;
	private boolean shareActionEnabled = false;

	/**
	 * Same pair pattern as the cache flags: serviceBinding guards against a second bind while one
	 * is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * On connect, the playlist is handed to the service only when the service holds none or an
	 * empty one. If the service holds the same playlist, the activity adopts the service's
	 * instance. A different non-empty playlist stays in the service until the user plays something
	 * here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the audio service; get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries the service through serviceRef, and the null check below covers a
			// get() that yields null.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				final Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					// Set our playlist
					audioService.setPlaylist(playlist);
					// Every hand-off to the service in this class sets playerType to 2, the same
					// value sent as PLAYER_TYPE in intents.
					audioService.playerType = 2;
					audioService.setClientActive(true);
				} else {
					// If it is the same playlist, preserve state
					if (playlist.isSamePlaylist(oldPlaylist)) {
						// Sharing the service's object means index and state changes made on
						// either side are seen by both, and the adapter is pointed at it too.
						playlist = oldPlaylist;
						audioService.playerType = 2;
						audioService.setClientActive(true);
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(oldPlaylist);
						}
					}
				}
				// Reconciles cache entries now that the service, and with it the playing item, is
				// known.
				cacheRefreshTask = new CacheRefreshTask();
				cacheRefreshTask.execute();
				// Autoplay requested by the launching intent wins over playFirstPending. Both are
				// cleared once used, so a later reconnect does not start playback again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			// Rebuilds the options menu, because goto_current_track visibility depends on
			// audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// Broadcast receivers
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	TrackInfoTask trackInfoTask;
	private CacheRefreshTask cacheRefreshTask;

	// Service connections
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the cache service; get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file and preloads this screen's own file; the LOADED
			// broadcast for either name triggers another refresh pass.
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast28689_cache.dat");
			// The service is marked as having an active client only when it plays this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setClientActive(true);
			}

			// Giving the adapter the controller lets each row show its download state.
			PlaylistAdapter list = (PlaylistAdapter) recyclerView.getAdapter();
			if (list != null) {
				list.setCacheController(cacheService);
			}
			// Reconciles pins and statuses now that cache entries can be read.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Also detaches the adapter so rows stop reading a disconnected service. cacheService
			// itself is nulled only in onStop.
			cacheBound = false;
			cachedItemSource = null;


			PlaylistAdapter list = (PlaylistAdapter) recyclerView.getAdapter();
			if (list != null) {
				list.setCacheController(null);
			}
		}
	};

	// Auto-play
	private int autoPlayIndex = -1;

	/**
	 * Each run sets currentTimeView from timeBlinkVisible and then flips the flag, so consecutive
	 * runs alternate visible and invisible. With no view, the flag does not flip.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it run there and
	 * may touch views.
	 */
	private final Handler handler = new Handler();

	// Updates the seek bar and the elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition reports -1 when there is no position. The bar still receives -1,
					// while the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The next tick is posted only while playing, so the loop ends by itself
						// once playback stops or pauses.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void openEpisode(int index) {
		if (index < 0) {
			return;
		}
		Intent episodeIntent = new Intent(this, Podcast28689_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", index);
		// Ensure the playlist is available to the detail activity
		Podcast28689_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.launch(this, new ActivityLauncher(this, episodeIntent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		boolean isNowPlaying;
		AudioService.PlaybackState playerState;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null) {
			// This branch is for items that must come from the network: remote, not local, and not
			// yet available in the cache.
			if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isAvailable(item.url)) {
				if (downloadEnabled) {
					CacheItem.CacheState state = cacheService.getStatus(item.url);
					// Download items appear only while nothing is queued, downloading, downloaded
					// or playing for the URL. Download-and-play is hidden while the item is
					// streaming.
					if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
						// Allow download and play immediately
						if (cacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
							contextMenu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}
						// Allow download to cache
						contextMenu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
					}
				}

				if (cacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				// Stream is offered only while the entry is idle; for example, a QUEUED item can
				// be streamed, but a DOWNLOADING one cannot.
				CacheItem.CacheState state = cacheService.getStatus(item.url);
				if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
					contextMenu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
				}
				// True only when the service holds this same playlist and index is its current
				// item, which also guarantees audioService is non-null in the checks below.
				isNowPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(index);

				if (isNowPlaying && audioService.isPlaying()) {
					contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
				}
				// Stop needs the item playing or paused. Rewind then depends on the live service
				// position, and for other rows on the saved progress for the URL.
				if (isNowPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						// Allow rewind if we've played any
						contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.url) > 0) {
					// Allow rewind if non-zero progress
					contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else {
				isNowPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(index);
				// Here the state comes from the playlist rather than the service, so it is
				// whatever state was last copied into it.
				playerState = playlist.state;

				// Example: for the current row in Paused, play is offered because it is not
				// Playing, pause is not, and stop is because it is not Stopped.
				if (!isNowPlaying || playerState != AudioService.PlaybackState.Playing) {
					contextMenu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (isNowPlaying) {
					if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
						contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (playerState != AudioService.PlaybackState.Stopped) {
						contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						// Allow rewind if we've played any
						contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// Allow rewind if non-zero progress
					if (cacheService.getProgress(item.url) > 0) {
						contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}

				// Delete is offered only for items whose file is available in the cache.
				if (item != null && cacheService.isAvailable(item.url)) {
					contextMenu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}	

		// Share goes last and applies to any valid row, in both branches.
		if (shareInContextMenu) {
			// Allow sharing
			contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Each caller passes its own request code from RequestCodes. PendingIntents whose intents
	 * differ only in extras are treated as the same one. With flags 0, an existing one keeps its
	 * old extras, so a reused code would replay the wrong track index.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Packs everything the service needs to start this track: index, player type, playlist id when
	 * there is a playlist, the manager's intent prefix, an optional title, and a PendingIntent
	 * that sends the manager a load request for the saved JSON file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", index);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_MANAGER_PREFIX", Podcast28689_PlaylistManager.getIntentPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TITLE", title);
		}
		Intent loadIntent = Podcast28689_PlaylistManager.buildLoadIntent(context, "Podcast28689_playlist.json");
		// The load PendingIntent takes a fresh code from RequestCodes.next() each time, so earlier
		// ones are not reused with stale extras.
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28689_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continue with the action
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always pushes this playlist into the service, replacing whatever it
					// held, and starts at the playlist's current index, or at 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the service moves back. Otherwise only the
				// local current index moves and the list redraws, without starting playback; next
				// works the same way.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String toastMessage;
				// Only the playlist's playOrder changes, and the service is not told. With no
				// playlist the toast still shows but nothing is stored. Example: SEQUENTIAL
				// becomes SHUFFLE, and any other order becomes SEQUENTIAL.
				Playlist.PlayOrder currentOrder = getPlayOrder();
				Playlist.PlayOrder newOrder;
				if (currentOrder == Playlist.PlayOrder.SEQUENTIAL) {
					newOrder = Playlist.PlayOrder.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					newOrder = Playlist.PlayOrder.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.playOrder = newOrder;
				}
				Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it reads OFF
				// and moves to ONE_TRACK, which setRepeatMode still stores in preferences.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			} 
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		// The item id is the track index set in onCreateItemContextMenu. Id -1 and unknown groups
		// go to the superclass. Every handled group returns true, even when its guard skips the
		// action.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		final int groupId = menuItem.getGroupId();
		switch (groupId) {
		// Groups 1 to 3 act only while their matching enabled flag is set. They ask for the
		// write-settings screen first when that permission is missing.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			break;
		case 11:
		{
			if (playlist == null) {
				break;
			}
			AudioItem item = playlist.getItem(index);
			if (item != null && item.isRemote() && !item.type.isLiveStream()) {
				// Construct a PendingIntent to start playback
				int requestCode = RequestCodes.next();
				PendingIntent playIntent = buildPlayPendingIntent(this, playlist, index, item.title, requestCode);
				if (playIntent != null) {
					if (cacheService != null) {
						cacheService.startDownload(item.url, false, true, playIntent);
					} else {
						// Allow download and start play activity via the service
						intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", item.url);
						intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", true);
						intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					getEventPrefix();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
		case 12:
			if (playlist == null) {
				break;
			}
			// item declared here stays in scope for the later cases, each of which assigns it
			// before use, so moving this declaration breaks them.
			AudioItem item = playlist.getItem(index);
			if (item != null && item.isRemote() && !item.type.isLiveStream()) {
				if (cacheService != null) {
					// Plain download with no autoplay; live streams and non-remote items are
					// skipped.
					cacheService.download(item.url, false);
				} else {
					// If the cache service isn't bound yet, get this download started
					intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", item.url);
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;

		case 13:
			if (playlist == null || cacheService == null) {
				break;
			}
			item = playlist.getItem(index);
			if (item != null) {
				// Stop a download in progress
				cacheService.cancelDownload(item.url);
			}
			break;
		case 14:
		case 15:

			// Stream (14) and play (15) both go through playTrack, which also seeks to the saved
			// progress.
			playTrack(index);
			getEventPrefix();
			getActivityTitleForAnalytics();

			break;
		case 16:
			// Pause and stop act only on the row the service is currently playing from this
			// playlist; for any other row they do nothing.
			if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))) {
				audioService.playerType = 2;
				audioService.setClientActive(true);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))) {
				audioService.playerType = 2;
				audioService.setClientActive(true);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
		{
			// On the current row the service seeks to 0 and the saved progress is zeroed. On other
			// rows only the saved progress is zeroed, which needs the cache service. The list
			// redraws only if something changed.
			if (audioService != null && playlist != null) {
				boolean update = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					// Rewind the playing item
					audioService.playerType = 2;
					audioService.setClientActive(true);
					audioService.seekTo(0);
					// Reset the saved position as well
					if (cacheService != null) {
						cacheService.onProgress(playlist.getUri(index), 0);
					}
					update = true;
				} else {
					if (cacheService != null) {
						cacheService.onProgress(playlist.getUri(index), 0);
						update = true;
					}
				}
				if (update) {
					final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		break;
		case 19:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					if (cacheService != null) {
						// With the service bound the file is deleted directly; otherwise a DELETE
						// intent starts the service to do it.
						cacheService.deleteCachedFile(item.url);
					} else {
						// If the cache service isn't bound yet, delete the entry from cache
						intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", item.url);
						startService(intent);
					}
				}
			}
			break;
		case 4:
			if (shareInContextMenu) {
				intent = null;
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						String itemTitle = describeItem(item);
						// describeItem returns an empty string when the item has neither title nor
						// URL, and listening_to with the app name fills in then.
						if (itemTitle.length() == 0) {
							itemTitle = getString(R.string.listening_to, AppInfo.getAppName(this, titleId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}

			}
			break;
		case 6:
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					// Stores the item and opens progress dialog 3; its onPrepareDialog starts the
					// lookup.
					trackInfoItem = item;
					showDialog(3);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before anything else, since onStart registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast28689_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolves the title id only once per instance, keeping -1 as the unresolved marker.
		if (titleId == -1) {
			titleId = AppInfo.getIdForClass(this);
		}
		boolean showTrackInfo = false;
		// Restores the track-info fields, the status text and the menu flags. showTrackInfo notes
		// a pending lookup, which changes the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent has no AutoPlayTrack extra, meaning no autoplay.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstPending = false;
		// When the manager is already loading or expanding, no new request is made, and its
		// broadcast will deliver the playlist.
		if (!Podcast28689_PlaylistManager.isLoadingOrExpanding(this)) {
			// If preference is expandable, check whether to refresh audio library
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28689_track_types, R.array.Podcast28689_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Attempt to load from saved file, if it exists, otherwise expand it anyway
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
			} else {
				// Show the playlist as it exists
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Podcast28689/podcast_playlist_4";
				Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Podcast28689_track_files, R.array.Podcast28689_track_titles, R.array.Podcast28689_track_descriptions, R.array.Podcast28689_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				trackBuilder.playOrder = getPlayOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.className = "ae.mivotro.AnashedSaadElGhamidi.Podcast28689_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// A saved playlist exists
			if (savedInstanceState == null) {
				// If preference is expandable, check whether to refresh audio library
				boolean expand = Playlist.isExpandable(this, R.array.Podcast28689_track_types, R.array.Podcast28689_track_files);
				refreshActionNeeded = expand;
				playlistExpandable = expand;
			}

			if (Podcast28689_PlaylistManager.isExpanding(this)) {
				// If the library is currently loading, start progress UI
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adContainerLayout = 	(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainerLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Rotation is kept only when a default display is returned.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case 2:
			// The info view is inflated each time the dialog is created, and both OK and cancel
			// clear showingTrackInfo so it is not reopened after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return builder.create();
		case 3:
			// Track info progress
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancel stops the lookup and removes the dialog, so the next showDialog(3) creates it
			// anew. When no task is running, the dialog just closes.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// Inflate the menu.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With sharing enabled the share item is always shown in the bar with its icon; otherwise
		// it is removed from the menu.
		if (shareActionEnabled) {
			// Show the share action
			MenuItem item  = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Don't show these menu items
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded) {
			// Show the refresh action
			refreshItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before this item existed.
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			// Don't show these menu items
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into the same container onCreate used.
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup so its callback does not reach a destroyed activity's fields.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt, so refreshList can restore
			// it afterwards.
			saveScrollPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			consumed = true;
			break;
		case R.id.goto_current_track:
			// Opens the detail screen only when the service holds this playlist and it has a
			// current index. Otherwise a toast appears, and the item counts as handled either way.
			if (playlist != null && audioService != null) {
				final boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				if (isNowPlaying && index != -1) {
					intent = new Intent(this, Podcast28689_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					// Ensure the playlist is available to the detail activity
					Podcast28689_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					consumed = true;
					break;
				}
			}
			// There is no current track to show
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.shuffle_mode_off:
			// Both shuffle items leave consumed false, so they fall through to the superclass.
			break;
		case R.id.shuffle_mode_on:
			break;
		case R.id.share:
			String shareText = "";
			// First preference: if we have an audio service and it's playing a track with a title, share it
			if (audioService != null && audioService.hasNowPlaying()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.url;
				}
				// Second preference: If we have a playlist with a current item, share it
			} else if (playlist != null) {
				// Without a service, the playlist's current item is described, and an index of -1
				// leaves the text empty.
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				// Empty text falls back to listening_to with the app name, so the share never
				// sends an empty string.
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, titleId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			consumed = true;
			break;
		default:
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so onCreate and refreshList can return to the same row.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id) {
		case 2:
			// Skips filling when the dialog exists but showingTrackInfo is false or the view is
			// missing.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section has a heading, a divider line and a text view, shown or hidden
			// together. GONE frees their space.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			// An empty description hides its section and skips the scroll restore.
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				break;
			}
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the scroll runs after the text is laid out; scrolling at once
					// could clamp to the old height.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
					return;
				}
				break;
			}
			break;
		case 3:
			// The lookup starts when the progress dialog is prepared. For a live stream, metadata
			// is fetched only if the URL differs from lastFailedUrl. A stream whose fetch got
			// no status page is remembered, and it goes straight to empty info next time. Only one
			// failed URL is kept.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams use StreamInfoTask; other items use AssetInfoTask or UrlInfoTask,
				// depending on whether they are assets.
				if (item.type.isLiveStream()) {
					// fetch stream metadata
					if (isNewFailedUrl(item.url)) {

						trackInfoItem = item;

						StreamInfoTask.DownloadListener listener = new Podcast28689DownloadListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.url);
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {

					trackInfoItem = item;

					// The same listener serves both asset and remote lookups
					TrackInfoCallback listener = new Podcast28689TrackInfoCallback(this, item);
					// Assets open relative to playlist.folder when it is set; for example, folder
					// audio and url a.mp3 open audio/a.mp3. A failed open skips the task and posts
					// Podcast28689InfoRunnable for the item instead.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String filename = item.url;
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}
							final AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							// No metadata, just show track info if there is any
							if (handler != null) {
								handler.post(new Podcast28689InfoRunnable(this, item));
							}
						}
					} else {
						UrlInfoTask remoteTask = new UrlInfoTask(listener);
						trackInfoTask = remoteTask;
						// Remote files are read by URL on the task's worker thread.
						remoteTask.execute(item.url);
					}
				}
			} else if (handler != null) {
				// Without an item there is nothing to look up, so the error runnable is posted.
				handler.post(new Podcast28689ErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem nowPlaying = menu.findItem(R.id.goto_current_track);
		if (nowPlaying != null) {
			boolean nowPlayingVisible;
			// goto_current_track shows only when the service holds this playlist and the playlist
			// has a current index.
			if (playlist == null || audioService == null) {
				nowPlayingVisible = false;
			} else {
				final boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				nowPlayingVisible = (isNowPlaying && index != -1);
			}
			nowPlaying.setVisible(nowPlayingVisible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the group. Groups 1 and 2 keep their number as the sound type, and
		// group 3 maps to type 4. Example: alarm group 3 calls setAsSound(index, 4), and
		// getSoundTypeName(4) gives alarm_sound. Both pending fields are cleared after any result.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists check the manager. EXPANDED starts a new expansion, and SAVED
		// reloads with a 24-hour maximum age.
		if (playlistExpandable) {

			AdHelper.reset();

			// See if view needs to be refreshed
			PlaylistStatus status = Podcast28689_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set here and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored only when a lookup is pending, so a restore otherwise reads null for this key.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog only while it shows; otherwise the key is left
		// out and restore defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read on every start, so a change made in preferences takes effect when the user returns.
		playerMode = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			// Bind the audio service to this activity
			serviceBinding = true;
			// Binding with the START action and player type 2; onServiceConnected finishes the
			// hand-off.
			Intent audioIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			// Bind cache service to this activity for display progress updates
			cacheBinding = true;
			Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started before binding, so the service keeps running after onStop unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Podcast28689_cache.dat");
		}
		// Each receiver is registered once and null-checked; onStop unregisters it and nulls the
		// field so the next onStart registers it again.
		if (cacheReceiver == null) {
			// Register broadcast receiver
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioReceiver == null) {
			// Register broadcast receiver
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			// Register broadcast receiver
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			// Register broadcast receiver
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Saved only when the manager is not already saving or expanding, to avoid a second
			// request on the same file.
			if (!Podcast28689_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null) {
			// Cancelled so the loop stops touching a service that is about to be unbound.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			// Unbind from in-activity service
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter drops the cache controller before the service goes away.
		PlaylistAdapter list = (PlaylistAdapter) recyclerView.getAdapter();
		if (list != null) {
			list.setCacheController(null);
		}
		// Runs before cacheService is nulled below, so it still gets the bound instance.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound) {
			// Unbind from in-activity cache service
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			//Unregister the broadcast receiver
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			// Unregister the broadcast receiver
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			// Unregister the broadcast receiver
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			// Unregister the broadcast receiver
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are dropped here and found again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color was found; the current color stays.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called by the lookup callbacks. The dialog work is posted to handler so it runs on the main
	 * thread, whichever thread the callback used.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog
					removeDialog(3);

					StringBuilder text;
					// Uses != so only the exact object from DownloadResult.empty() counts as
					// empty; any other result is treated as stream metadata.
					if (metadata != null && metadata != DownloadResult.empty()) {
						final String newLine = System.getProperty("line.separator");

						// Example: title Radio and current song S become Radio, two line
						// separators, then S; an empty song leaves just Radio.
						if (metadata.getCurrentSong().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getCurrentSong();
						} else {
							trackInfoTitle = item.title;
						}

						text = new StringBuilder();

						// A non-zero status counts as online, zero as offline; the listener counts
						// and the bitrate follow on separate lines.
						text.append(Podcast28689.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));

						// Listeners
						text.append(newLine).append(Podcast28689.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						text.append(newLine).append(Podcast28689.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						text.append(newLine).append(Podcast28689.this.getString(R.string.metadata_max_listeners, metadata.maxListeners));

						// Bitrate
						text.append(newLine).append(Podcast28689.this.getString(R.string.metadata_bitrate, metadata.bitrate));

						trackInfoShoutcast = text.toString();

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					// The description always comes from the item, whatever the lookup returned.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(item.url);
				}
			});
		}
	}

	// Called by the track-info helpers (Podcast28689InfoRunnable, Podcast28689TrackInfoCallback)
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void notifyTrackInfoChanged() {
		// Resets the description scroll so a new result opens at the top.
		trackInfoScrollY = 0;
	}

	// onPrepareDialog(2) fills the views when showDialog(2) runs
	void prepareTrackInfoDialog() {
	}

	/**
	 * Builds "title (album, artist, date) url" and wraps it in listening_to. For example, title
	 * "T", album "A" and no artist or date give "T (A) " plus the URL. Without a title, only the
	 * URL is used; with neither, the result is empty.
	 */
	private String describeItem(AudioItem item) {
		// Album, artist and date sit inside one pair of parentheses, joined by commas. Dates are
		// parsed by DateParser and formatted as abbreviated dates.
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasDate = item.date != null && item.date.length() > 0;

				String itemTitle = item.title;

				if (hasAlbum || hasArtist || hasDate) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += item.album;
						if (hasArtist) {
							itemTitle += ", " + item.artist;
						}
						if (hasDate) {
							Date date = DateParser.parse(item.date);
							itemTitle += ", " + DateUtils.formatDateTime(Podcast28689.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						itemTitle += item.artist;
						if (hasDate) {
							Date date = DateParser.parse(item.date);
							itemTitle += ", " + DateUtils.formatDateTime(Podcast28689.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						// With only a date there is no leading comma, giving title (date).
						Date date = DateParser.parse(item.date);
						itemTitle += DateUtils.formatDateTime(Podcast28689.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					itemTitle += ")";
				}

				if (itemTitle.length() > 0) {
					itemTitle += " ";
				}
				title = itemTitle + item.url;

			} else if (item.url != null && item.url.length() > 0) {
				title = item.url;
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	private void setSoundWithPermission(final int groupId, int index) {

		// Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a
		// rationale dialog appears when the platform asks for one; otherwise the permission is
		// requested directly, with the group as request code so onRequestPermissionsResult can
		// tell the groups apart.
		permissionRequestCode = groupId;
		permissionTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Permission has not been granted and must be requested.
							ActivityCompat.requestPermissions(Podcast28689.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}
		} else {
			// Permission has already been granted
			switch (groupId) {
			// Permission already held: the sound is set at once and the pending request is
			// cleared. Group 3 maps to type 4, as in onRequestPermissionsResult.
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void loadPlaylist(long updatePeriod) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		final Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.LOAD", null, this, Podcast28689_PlaylistManager.class);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", "Podcast28689_playlist.json");
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", updatePeriod);
		startService(intent);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the playlist and preferences. A null message, as from the
		// options menu, changes the mode without a toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Remember the repeat mode
		SharedPreferences prefs = getSharedPreferences("ae.mivotro.AnashedSaadElGhamidi.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Brings a newly loaded playlist in line with the one the audio service holds
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds no playlist, the new one is simply handed over; otherwise its
		// state is carried across first.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the new one but is the same playlist, the
				// current index is carried over; a different playlist returns before the service
				// is touched.
				if (!oldPlaylist.matches(playlist)) {
					// Only keep the state of the same playlist
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept if it still points at the service's current item.
					// Otherwise the item is looked up in the new list, first by item and then by
					// URL. Example: old index -1 with current item X found at 5 gives index 5.
					if (currentIndex == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Look for the service's current item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state into the new list before handing it over.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps the playlist and cache
	 * controller, then restores scroll and handles pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// Create and set the list adapter
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28689);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheController(cacheService);
				}
			}
		}
		restoreScrollPosition();

		// If requested, auto play
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayIndex >= 0) {

			// Start this file playing right away, provided nothing else is playing
			boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||: playback starts when the service is stopped, or when it is
			// paused on another playlist. A paused track from this same playlist is left alone.
			if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {

				playTrack(autoPlayIndex);
			}
			// Don't autoplay unless requested
			autoPlayIndex = -1;
		} else {
			if (!playFirstPending) {
				return;
			}
			// Start this file playing right away, provided nothing else is playing
			boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
				playTrack(0);
			}
		}
		playFirstPending = false;
	}

	private void restoreScrollPosition() {
		// Restore the previous list scroll position from preferences

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when no position was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as 0. The playlist state and
			// current index are saved alongside.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// Write current list scroll position to preferences
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void playTrack(final int index) {

		if (playlist != null) {
			// Moves the playlist's current index even when the service is missing, so a later play
			// picks it up.
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (listAdapter != null) {
			item = listAdapter.getItem(index);
		}

		if (item != null && audioService != null) {

			/*
			 * Send the intent to start playing media.
			 **/
			// Set the current playlist before starting the service
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setClientActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", index);

			if (cacheService != null) {
				// Resumes from the saved progress for the URL; negative values leave the start
				// position to the service.
				final int lastListenedPosition = cacheService.getProgress(item.url);
				if (lastListenedPosition >= 0) {
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", lastListenedPosition);
				}
			}
			startService(intent);
			titleView = null;
			// The play intent doubles as the bind intent when no connection exists yet.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setAsSound(int index, int type) {
		// Checks run in order: mounted storage, a playlist, a valid item, not a live stream, then
		// cellular for ringtones. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {

				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {

					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isOnCellular() && type == 1) {
						// Set as ringtone only works using cellular network
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the playlist folder and the type; its
						// outcome arrives through SetRingtoneReceiver.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void expandPlaylist() {
		// The template playlist carries only name, modes and class name; the manager fills it from
		// the resource arrays and saves the result because of SAVE_AFTER_EXPANDING.
		final Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28689_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Podcast28689/podcast_playlist_4";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.playOrder = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = "ae.mivotro.AnashedSaadElGhamidi.Podcast28689_Episode";

		Podcast28689_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28689_track_files);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28689_track_titles);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28689_track_descriptions);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28689_track_types);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", "Podcast28689_playlist.json");

		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		final Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.action.SAVE", null, this, Podcast28689_PlaylistManager.class);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME", "Podcast28689_playlist.json");
		// The manager reads the list to save from its static current-playlist slot, so it must be
		// set before the service starts.
		Podcast28689_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Playlist.PlayOrder getPlayOrder() {

		Playlist.PlayOrder order;
		if (playlist != null) {
			order = playlist.playOrder;
		} else if (audioService != null) {
			order = audioService.getPlayOrder();
		} else {
			order = Playlist.PlayOrder.SEQUENTIAL;
		}

		return order;
	}

	private boolean canWriteSettings() {
		// Before API 23 this permission is granted at install, so the check is skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Always true prior to v6.0
			return true;
		}
		return Settings.System.canWrite(this);
	}

	private boolean isNewFailedUrl(String url) {
		// Example: with lastFailedUrl null, any non-null URL is new. A null URL is never new.
		return url != null && !url.equals(lastFailedUrl);
	}

	private boolean isOnCellular() {
		// Counts the device as cellular when it reports any phone type, or when no telephony
		// manager is returned.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettings(int groupId, int  index) {
		// The pending fields are kept while the user is on the system screen, and onActivityResult
		// continues with them.
		permissionRequestCode = groupId;
		permissionTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:ae.mivotro.AnashedSaadElGhamidi"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by which; cancelling goes to the
		// separate cancel listener.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
		boolean mounted = false;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read/write the storage device
			mounted = true;
		}
		return mounted;
	}

	private String getSoundTypeName(int type) {
		// Type values are 1 ringtone, 2 notification and 4 alarm. Any other value throws
		// IllegalArgumentException.
		int nameId = 0;
		switch (type) {
		case 1:
			nameId = R.string.ringtone;
			break;
		case 4:
			nameId = R.string.alarm_sound;
			break;
		case 2:
			nameId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private static String getEventPrefix() {
		// Always returns podcast_event.
		String name = "Podcast";
		return name.toLowerCase() + "_event";
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is only recorded, and onCreateOptionsMenu starts
		// the spinner later.
		if (refreshItem != null) {

			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressPending = false;

		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clears the pending flag as well, so a later menu inflation does not start a stale
		// spinner.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressPending = false;
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds this playlist, whether or not anything is playing.
		boolean currentlyPlaying = false;
		if (audioService != null && playlist != null) {
			currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return currentlyPlaying;
	}

	private void setCurrentTime(String text) {
		// Looks the view up on first use; a layout without it makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// A cached file counts only if it has a name and exists on storage
	private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// See if this playlist is the one the service holds
				boolean playing = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// A loaded list always starts with repeat off but keeps the current play order.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist newPlaylist = Podcast28689_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshList();
					// Saves the loaded list back through the manager, which reads it from its
					// static slot.
					savePlaylist();
					if (playing) {
						// If we're playing this playlist, set the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			} else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist could be loaded, so one is expanded from the resource arrays.
				expandPlaylist();
				return;
			} else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See if this playlist is the one the service holds
				boolean playing = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist newPlaylist = Podcast28689_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshList();
					// Not saved here, since expandPlaylist already asked the manager to save after
					// expanding. The spinner stops even if no list arrived.
					if (playing) {
						// If we're playing this playlist, set the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
				return;
			} else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28689.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * STATUS_CHANGE only redraws. LOADED for either cache file starts a new reconciliation pass
	 * and redraws. The file names must match those passed to selectFile and preload.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			String fromUri;
			// Status changes only redraw the rows.
			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED".equals(action) 
					|| "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				// Only deletions of URLs in this playlist produce a toast.
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					// Find out whether the uri is present in the playlist
					final int index = playlist.indexOfUri(fromUri);
					if (index != -1) {
						Toast.makeText(Podcast28689.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if  ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast28689_cache.dat")) {
						cacheRefreshTask = new CacheRefreshTask();
						cacheRefreshTask.execute();
						final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			}
			else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty error messages are dropped instead of shown.
				final String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast28689.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that lines the cache entries up with what is on storage
	 * and what the service is playing, and returns whether any row changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		public CacheRefreshTask() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean updateList = false;
			// onStop and onDestroy clear the service fields while this loop may still run, so it
			// works on the services it started with.
			AudioCacheService cacheService = Podcast28689.this.cacheService;
			AudioService audioService = Podcast28689.this.audioService;
			if (playlist == null || cacheService == null) {
				return updateList;
			}
			// Both preferences are read once per pass.
			boolean external = CachePrefs.isExternalStorageAvailable();
			boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

			if (audioService != null) {

				final boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service plays another playlist, AudioItem.empty() stands in, so no row
				// counts as the playing one.
				AudioItem nowPlayingItem = isNowPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				String itemUrl;
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return updateList;
					}

					AudioItem item = playlist.getItem(i);
					if (item != null) {
						itemUrl = item.url;
						boolean isNowPlayingItem = item.isSameItem(nowPlayingItem);

						if (cacheService.isCached(itemUrl)) {
							CacheItem entry = cacheService.getCacheItem(itemUrl);
							// Pinned entries lose the pin when external storage is unavailable or
							// the file is missing. Unpinned DOWNLOADED entries are pinned when the
							// file is there, otherwise reset to NONE.
							if (entry.pinned) {
								if (!(external && isCachedFilePresent(cacheService, entry.fileName))) {
									cacheService.setPinned(itemUrl, false);
									updateList = true;
								}
							} else {
								if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (external && isCachedFilePresent(cacheService, entry.fileName)) {
										cacheService.setPinned(itemUrl, true);
									} else {
										cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									updateList = true;
								} 
							}
							CacheItem.CacheState state = entry.state;

							// With auto-download on, queued remote non-live items start
							// downloading.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									cacheService.download(item.url, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
								if (!(isNowPlaying && isNowPlayingItem)) {
									cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
						}

						// The playing row gets STREAMING or PLAYING from the service, or PAUSED;
						// this runs even for items with no cache entry.
						if (isNowPlaying && isNowPlayingItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
								}
								updateList = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
								updateList = true;
							}
						}
					}
				}
			} else {
				// Without a service only the pin rules run, since no row can be marked as playing.
				String itemUrl;
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return updateList;
					}

					AudioItem item = playlist.getItem(i);
					if (item != null) {
						itemUrl = item.url;
						if (cacheService.isCached(itemUrl)) {
							CacheItem entry = cacheService.getCacheItem(itemUrl);
							if (entry.pinned) {
								// A pinned entry whose file is still present needs no change.
								if (external && isCachedFilePresent(cacheService, entry.fileName)) continue;

								cacheService.setPinned(itemUrl, false);
								updateList = true;
							} else {
								if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (external && isCachedFilePresent(cacheService, entry.fileName)) {
										cacheService.setPinned(itemUrl, true);
									} else {
										cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									updateList = true;
								} 
							}
						}
					}
				}
			}
			return updateList;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean update = (Boolean) result;
			// A cancelled task redraws nothing; otherwise the rows redraw only if some entry
			// changed.
			if (isCancelled()) {
				return;
			}

			if (update && recyclerView != null) {
				// Notify the list adapter to make the items refresh
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so events for another
			// list do not change this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED".equals(action)) {
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				return;
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing and is shown only while
					// the seek bar exists.
					final int seekPosition = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
				return;
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Service errors go to the title view through setStatusText, so they survive
					// recreation.
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
	 * until that dialog is first created.
	 */
	private View trackInfoView;
	private void setStatusText(String statusMessage) {
		// Stored before display, so the message is saved even when the view is missing.
		statusText = statusMessage;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusMessage);
		}
	}
}
