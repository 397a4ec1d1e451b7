package ae.mivotro.AnashedSaadElGhamidi;

import ae.mivotro.AnashedSaadElGhamidi.AudioService.PlaybackState;
import ae.mivotro.AnashedSaadElGhamidi.CacheItem.CacheState;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

// "Episode" activity.
//
public class Podcast28686_Episode extends AndromoActivity {
	// configuration flags
	private static boolean downloadEnabled;

	// parent activity checker
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// track that we're bound to the audio playback service
	private boolean serviceBound = false;

	// audio playback service
	private AudioService audioService = null;

	// receiver for messages from the audio playback service
	private AudioServiceReceiver audioServiceReceiver = null;

	// receiver for messages from the file downloader
	private FileDownloaderReceiver fileDownloaderReceiver = null;

	// track that we're bound to the audio cache service
	private boolean cacheServiceBound = false;

	// flag for delayed cache service bind
	private boolean cacheServiceBindPending;

	// audio caching service
	private AudioCacheService audioCacheService = null;

	// receiver for messages from the audio cache service
	private AudioCacheServiceReceiver audioCacheServiceReceiver = null;

	// broadcast receiver manager
	private LocalBroadcastManager broadcastManager;

	// the playlist of this activity
	private Playlist playlist;

	// index of current track in the playlist
	private int currentTrackIndex = -1;

	// menu items
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// player view
	private ProgressBar downloadProgress;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// our own service binding tracker
	private boolean serviceBindPending;

	// whether the "share" menu item is shown
	private boolean shareEnabled = false;

	// preferred play mode
	private PlayMode playMode = PlayMode.STREAM;

	// UI thread handler
	private final Handler handler = new Handler();

	// activity colors
	private int textColor = 0xDFFFFFFF;
	private int toolbarColor;

	// button click handlers
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	// current time blink state
	private boolean timeBlinkVisible = false;

	// service connector
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// we've bound to AudioService, cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			// make sure we have active service
			if (audioService == null) {
				// returning here leaves serviceBound false, so a later startPlaybackService will
				// try to bind again.
				return;
			}

			// register bound status
			serviceBound = true;

			// setup seekbar etc.
			setupSeekBar();

			// get playlist
			if (playlist != null) {
				// get service playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases for the service's playlist. If it has none or an empty one, ours is
				// installed and stamped with player type 2, the value the STATE_CHANGED receiver
				// filters on. If it holds the same playlist, the service's instance is adopted so
				// both share one current index and state. If it holds a different one that is not
				// Preparing, Playing or Paused, ours replaces it. Otherwise it is left alone, so
				// playback started elsewhere keeps running.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					// set the playlist into player
					audioService.setPlaylist(playlist);

					// set the player type
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// same playlist as we have here; grab it
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing
						&& servicePlaylist.state != PlaybackState.Paused) {
					// different playlist that is not busy; we can replace it
					audioService.setPlaylist(playlist);

					// set the player type
					audioService.playerType = 2;
				}

				// update menu
				supportInvalidateOptionsMenu();

				// player state
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == PlaybackState.Paused) {
					// a service paused on the track this screen shows gets the same treatment as a
					// Paused broadcast: startBlinking.
					AudioItem playlistCurrent = playlist.getCurrentItem();
					if (playlistCurrent != null && playlistCurrent.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			}
			else {
				// get current playlist from service
				Playlist servicePlaylist = audioService.getPlaylist();
				// without a playlist of our own, the service's playlist is taken only if it is
				// non-empty, was set by player type 2, and its recorded class name or substring
				// matches this activity.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// do we have the same class name?
					String thisClassName = getClass().getName();
					if (thisClassName.equals(servicePlaylist.className) || thisClassName.contains(servicePlaylist.name)) {
						// yep, grab it
						playlist = servicePlaylist;
						// the screen then follows whatever track the service has current.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	// cache service connector
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// we've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			// unlike the audio connection, the bound flag is set before the null check, so onStop
			// still unbinds this connection even when no instance came back.
			cacheServiceBound = true;

			// make sure we have active service
			if (audioCacheService == null) {
				return;
			}

			// select our cache file
			audioCacheService.selectFile("audio_cache.dat");

			// load this podcast's cache file
			audioCacheService.preload("Podcast28686" + "_cache.dat");

			// update ui
			if (playlist != null) {

				// get current item
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {

					// update file status
					updateCacheStatus(currentItem.url);

					// check the service's playlist only if valid
					boolean useSeekPosition = audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != currentTrackIndex;
					// the saved cache position is restored only when the service is not on this
					// very track; when it is, setupSeekBar and progressUpdater show the live
					// position instead.
					if (useSeekPosition) {

						// restore play position
						restoreSeekProgress(currentItem.url);
					}
				}

				// update menu
				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// current time blink animator
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// the view is found lazily, so the blinker does nothing until it exists; each run
			// flips its visibility.
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// audio player clock update task
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// check we have service
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

				// check the service's playlist only if valid
				boolean useSeekPosition = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
				// only the service's own position for this playlist and track may drive the bar;
				// playback of another track never moves it.
				if (useSeekPosition) {

					// grab that position
					int seekPosition = audioService.getPosition();
					// a zero or negative position shows as "0:00".
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// schedule the next update
				if (audioService.isPlaying()) {
					// the updater reposts itself every 1000 ms only while playing. A pause or stop
					// ends the loop, and setupSeekBar starts it again when playback resumes.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// adds a context menu item unless it already exists
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		// items use fixed ids, so a repeated call must not add the same entry twice.
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	// resolve cache status
	private CacheState resolveCacheStatus(String fileName, CacheState preferredStatus) {

		// cache status
		CacheState cacheStatus = CacheState.NONE;

		// query the cache service
		if (audioCacheService != null) {
			// a NONE answer from the service counts as "unknown", e.g. playing an uncached stream
			// shows the preferred PLAYING instead.
			cacheStatus = audioCacheService.getStatus(fileName);
		}

		// check for valid status
		if (cacheStatus != CacheState.NONE) {
			return cacheStatus;
		}

		// return the default
		return preferredStatus;
	}

	// get the seekbar control
	private SeekBar getSeekBar() {

		// check current instance
		if (seekBar == null) {

			// look it up
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		// return it
		return seekBar;
	}

	// track status handler
	private void showStatus(CacheState cacheState) {

		// get the text view
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		// found it?
		if (statusText != null) {

			// stopped and ready show no status text
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				// STOPPED and READY deliberately show no text; every other state shows its label.
				statusText.setText("");
			}
			else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	// apply text colors
	private void applyColors(int swatchTextColor) {

		// check for invalid text color
		if (swatchTextColor == -1) {

			// grab default text color
			int themeStyleId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			// -1 means no swatch colour. The toolbar theme's text colour is used then; if the
			// theme attribute does not resolve, textColor keeps its previous value.
			if (themeStyleId != 0) {
				// resolve style
				int styleId = ThemeUtils.resolveThemeStyle(this, themeStyleId);

				// grab text color
				swatchTextColor = ThemeUtils.getTextColor(styleId);
				textColor = swatchTextColor;
			}
		}
		else {

			// apply given text color
			textColor = swatchTextColor;
		}

		// buttons
		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			// SRC_IN tints the icon with the text colour while keeping its shape.
			playButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// texts
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(textColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(textColor);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(textColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}
	}

	// check if a file is downloadable
	private boolean isDownloadable(String fileUrl) {

		// check if caching is available
		if (audioCacheService == null) {
			return false;
		}

		// get current cache state
		CacheState cacheState = audioCacheService.getStatus(fileUrl);

		// check if not already queued, downloading, downloaded or playing
		return (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING & cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING);
	}

	// playback button handler
	private void playTrack(PlayMode playMode) {

		// make sure we have valid playlist
		if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
			// an invalid index stops everything, including the service playlist update below.
			return;
		}

		// check we have an active playback service
		if (audioService != null) {

			// copy our playlist into the service's list
			audioService.setPlaylist(playlist);

			// set the player type
			audioService.playerType = 2;

			// start playback automatically
			audioService.setClientActive(true);
		}

		// get track name
		AudioItem currentItem = playlist.getItem(currentTrackIndex);

		// make sure we have valid item
		if (currentItem == null) {
			return;
		}

		// check if local file
		if (currentItem.isLocal() || currentItem.isAsset()) {

			// build the intent
			Intent playIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

			// specify our track
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", currentTrackIndex);

			// specify our player type
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);

			// specify the playback seek position
			int seekPosition = getSeekProgress();
			// the bar position, either restored from cache or dragged by the user, becomes the
			// start position and is saved before playback starts.
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);

			// store this in cache database
			if (audioCacheService != null) {
				audioCacheService.onProgress(currentItem.url, seekPosition);
			}

			// update status
			showStatus(CacheState.PLAYING);

			// start the service and bind to it
			startPlaybackService(playIntent);
			// local or unplayable items never reach the cache, stream or download paths below.
			return;
		}

		// check if we have a valid url and not a failed item
		if (currentItem.type.isLiveStream() || !currentItem.isRemote()) {
			// remote items that failed or cannot be cached get no playback at all.
			return;
		}

		// make sure we have caching service
		if (audioCacheService == null) {

			// show error message
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			// every remote path below needs the cache service, so without it nothing starts.
			return;
		}

		// check if already in cache
		if (audioCacheService.isAvailable(currentItem.url)) {

			// play it with the playback service from the cache
			// build the intent
			Intent playIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

			// specify our track
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", currentTrackIndex);

			// specify our player type
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);

			// specify the initial playback position
			int seekPosition = getSeekProgress();
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);

			// store this in cache database
			audioCacheService.onProgress(currentItem.url, seekPosition);

			// set status to streaming if that's what we're playing now
			boolean streaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming());

			// update status
			showStatus(streaming ? CacheState.STREAMING : CacheState.PLAYING);

			// start the service and bind to it
			startPlaybackService(playIntent);
		}
		else if (playMode == PlayMode.STREAM) {

			// play it with the playback service from remote, streaming
			// build the intent
			Intent playIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

			// specify our track
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", currentTrackIndex);

			// specify our player type
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);

			// specify the initial playback position
			int seekPosition = getSeekProgress();
			playIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);

			// store this in cache database
			audioCacheService.onProgress(currentItem.url, seekPosition);

			// set status to playing if the current file is played from the cache
			boolean cachedPlayback = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal());

			// update status
			showStatus(cachedPlayback ? CacheState.PLAYING : CacheState.STREAMING);

			// start the service and bind to it
			startPlaybackService(playIntent);
		}
		else if (isDownloadable(currentItem.url)) {

			// the file is not in cache and we're set for downloads; start downloading it
			// get the file name from the track URL
			String fileUrl = currentItem.url;
			// reached only when the file is not cached, the mode is not STREAM and the file is
			// downloadable; the download carries the play PendingIntent, so the track plays once it
			// is in the cache, and the saved position is stored first.
			if (fileUrl != null && fileUrl.length() > 0) {

				// check if the storage is available
				if (!CachePrefs.isExternalStorageAvailable()) {

					// show error message
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					// nothing is written to the cache database when storage is unavailable.
					return;
				}

				// store this in cache database
				audioCacheService.onProgress(currentItem.url, getSeekProgress());

				// start downloading the file
				if (!audioCacheService.startDownload(fileUrl, false, true, Podcast28686.buildPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, RequestCodes.next()))) {

					// show error message
					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// broadcast receiver for messages from the audio playback service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * state changes apply only when the broadcast has player type 2 and its item is the
		 * playlist's current item, shown here. Any other state change resets this screen's
		 * controls to the stopped look.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// get the action type
			String action = intent.getAction();

			// state change?
			if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED".equals(action)) {

				// get extras
				String stateName = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATE");

				// get player type
				int playerType = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 0);

				// get current item
				AudioItem extraItem = intent.getParcelableExtra("ae.mivotro.AnashedSaadElGhamidi.extra.CURRENT_ITEM");

				// check for valid message
				boolean isUpdate = (playerType == 2 && playlist != null && extraItem != null && playlist.getCurrentIndex() == currentTrackIndex && extraItem.isSameItem(playlist.getCurrentItem()));

				// apply only for valid messages
				if (isUpdate) {

					// get state
					PlaybackState state = PlaybackState.valueOf(stateName);

					// switch based on state
					switch (state) {
					// the state extra must name a PlaybackState constant; Enum.valueOf throws for
					// any other string, including null.
					case Playing:
						// update the buttons
						updateControlButtons(true);

						// set up a new seekbar
						setupSeekBar();

						// show the current time steadily
						stopBlinking();

						// resolve cache status
						showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
						break;

					case Paused:
						// update the buttons
						updateControlButtons(false);

						// blink the current time
						startBlinking();

						// show paused status
						showStatus(CacheState.PAUSED);
						break;

					// "buffering" appears only for cacheable items that are not already in the
					// cache; local or cached items keep their status text.
					case Preparing: {
						// update the buttons
						updateControlButtons(false);

						// show the current time steadily
						stopBlinking();

						// get track item
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrackIndex);
							if (item != null && item.isRemote()) {

								// check cache status
								if (audioCacheService == null || !audioCacheService.isAvailable(item.url)) {

									// show message
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						break;
					}

					// a stop rewinds the bar to 0, while the saved progress in the cache database
					// is left as it was.
					case Stopped:
						// update the buttons
						updateControlButtons(false);

						// set seekbar position
						resetSeekProgress();

						// show the current time steadily
						stopBlinking();

						// resolve current status
						showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
						break;
					}

					// show playing item goto button if needed
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {

						// update menu
						updateGotoTrackItem();
					}

				}
				else {
					// reset seekbar position
					resetSeekProgress();

					// update the buttons
					updateControlButtons(false);

					// show the current time steadily
					stopBlinking();
				}
			}
			else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED".equals(action)) {

				// get the file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE");
				// positions for any other file are ignored; isCurrentFile is false for null or
				// empty URLs.
				if (isCurrentFile(fileUrl)) {

					// get seek position
					int seekPosition = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_POSITION", 0);

					// update our seek bar
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					// update our database progress
					if (audioCacheService != null) {
						// the broadcast position is also saved, so reopening the episode resumes
						// near here.
						audioCacheService.onProgress(fileUrl, seekPosition);
					}
				}
			}
			else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to do here
			}
			else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED".equals(action)) {

				// grab track index
				int trackIndex = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", -1);
				// the default -1 is used when the extra is missing; only a real change of index
				// redraws the screen.
				if (trackIndex != currentTrackIndex) {

					// update item
					showTrack(trackIndex);
				}
			}
			else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR".equals(action)) {

				// show the error if we have the service
				if (audioService != null) {
					// errors are shown only while bound; after onStop unbinds, the receiver is
					// gone anyway.
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	// broadcast receiver for messages from the file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// get the action type
			String action = intent.getAction();

			// progress update?
			if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {

				// get the file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {

					// check if this is the file we're supposed to download
					if (fileUrl.equals(getCurrentFileUrl())) {

						// get progress values
						long progress = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PROGRESS_BYTES", 0);
						long contentLength = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TOTAL_BYTES", 0);
						// with a known length the text reads "x of y" and the bar is shown. With
						// an unknown or zero length only the byte count is shown and the bar is
						// left as it was.
						if (contentLength > 0) {

							// format progress message
							setStatusMessage(TimeFormatter.formatProgress(context, progress, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));

							// get the cumulative progress
							int totalProgress = TimeFormatter.scaleBytes(progress);
							// both values pass through the same conversion so progress and max
							// stay on one int scale for ProgressBar.
							int maxProgress = TimeFormatter.scaleBytes(contentLength);

							// get the view
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							// update the view
							if (downloadProgress != null) {
								downloadProgress.setMax(maxProgress);
								downloadProgress.setProgress(totalProgress);
								// the bar hides itself once progress reaches the max.
								downloadProgress.setVisibility(totalProgress < maxProgress ? View.VISIBLE : View.GONE);
							}
						}
						else {

							// format progress message
							setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						// update context menu items
						updateMenuItems();
					}
				}
			}

			// download cancelled?
			else if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {

				// get the file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {

					// check if this is the file we're supposed to download
					if (fileUrl.equals(getCurrentFileUrl())) {

						// update status
						showStatus(CacheState.CANCELLED);

						// hide progress
						hideDownloadProgress();

						// update context menu items
						updateMenuItems();
					}
				}
			}

			// error?
			else if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR".equals(action)) {

				// get the file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {

					// check if this is the file we're supposed to download
					if (fileUrl.equals(getCurrentFileUrl())) {

						// get error message
						String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
						// the service's own message is preferred; an empty or missing one falls
						// back to the generic ERROR label.
						if (errorMessage != null && errorMessage.length() > 0) {
							// display download error
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {

							// update status
							showStatus(CacheState.ERROR);
						}

						// hide progress
						hideDownloadProgress();

						// update context menu items
						updateMenuItems();
					}
				}
			}
		}
	}

	// broadcast receiver for messages from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {

			// get the action type
			String action = intent.getAction();

			// cache load?
			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED".equals(action)) {

				// check for our cache files
				String fileName = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28686_cache.dat"))) {

					// enable menu
					updateMenuItems();
				}
			}

			// downloading started?
			else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				// check for current file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// enable menu
						updateMenuItems();
					}
				}
			}

			// downloaded?
			else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED".equals(action)

			|| "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// check for current file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// hide progress
						hideDownloadProgress();

						// enable menu
						updateMenuItems();

						// resolve current status
						showStatus(CacheState.DOWNLOADED);

						// update status
						if (audioCacheService != null && playlist != null) {
							// new cache status
							CacheState cacheState = CacheState.DOWNLOADED;

							// get current position
							int currentPosition = -1;
							// -1 marks "no position": unless the service is on this track only the
							// DOWNLOADED status is stored and the saved progress is kept.
							if (isPlayingCurrent()) {
								currentPosition = audioService.getPosition();
							}

							// check if we have a position
							if (currentPosition != -1) {
								// set progress and cache status
								audioCacheService.setProgressAndStatus(fileUrl, currentPosition, cacheState);
							}
							else {
								// set cache status only
								audioCacheService.setStatus(fileUrl, cacheState);
							}
						}
					}
				}
			}

			// deleted?
			else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED".equals(action)) {

				// check for current file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// update status
						setStatusMessage(context.getString(R.string.status_deleted));

						// restore the status later
						if (handler != null) {
							// "deleted" stays visible for 4500 ms, then the status is rebuilt from
							// playback state first and cache state second, since the view may have
							// changed in the meantime.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {

									// check the audio service
									if (audioService != null) {

										// reset play status
										if (audioService.isPlaying()) {
											showStatus(CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											showStatus(CacheState.PAUSED);
										}
										else if (audioCacheService != null) {

											// get current status from cache service
											showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
									else if (audioCacheService != null) {

										// get current status from cache service
										showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
									}

									// enable menu
									updateMenuItems();
								}
							}, 4500);
						}

						// notify user
						Toast.makeText(Podcast28686_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}

			// cancelled?
			else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED".equals(action)) {

				// check for current file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// update status
						showStatus(CacheState.CANCELLED);

						// enable menu
						updateMenuItems();
					}
				}
			}

			// error?
			else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR".equals(action)) {

				// check for current file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// get error message
						String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// display error message
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {

							// update status
							showStatus(CacheState.ERROR);
						}

						// enable menu
						updateMenuItems();
					}
				}
			}

			// status change?
			else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// check for current file
				String fileUrl = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// get new status
						String statusStr = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATUS");
						// a missing status is ignored; a present one must name a CacheState
						// constant or valueOf throws.
						if (statusStr != null) {

							// resolve status
							CacheState cacheState = CacheState.valueOf(statusStr);

							// update status
							showStatus(cacheState);

							// enable menu
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	// pause play handler
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	// play handler
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	// pauses playback
	private void pausePlayback() {

		// check if valid
		if (audioService == null || playlist == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex)) {
			// pausing only applies when the service holds this playlist and track; otherwise no
			// PAUSE is sent and other playback continues.
			return;
		}

		// set pause state in cache database
		if (audioCacheService != null) {
			// the cache status is set to PAUSED before the command is sent to the service.
			audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
		}

		// send a pause message to the audio service
		startService(new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
	}

	// returns the seek bar progress of this view
	private int getSeekProgress() {

		// check if we have seekbar and progress
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		// return the default
		return 0;
	}

	// set play time text
	private void setCurrentTime(String currentTime) {

		// get view
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}

		// show current time
		if (timeCurrentText != null) {
			timeCurrentText.setText(currentTime);
		}
	}

	// set total time text
	private void setTotalTime(String totalTime) {

		// get view
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}

		// show total time
		if (timeTotalText != null) {
			timeTotalText.setText(totalTime);
		}
	}

	// show status message
	private void setStatusMessage(String statusMessage) {

		// get the text view
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		// found it?
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	// setup the audio playback seekbar
	private void setupSeekBar() {

		// get the seekbar control
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		// with no bound service this returns before the change listener is installed, so drags do
		// nothing until the service connects and this runs again.
		if (this.seekBar == null || audioService == null) {
			return;
		}

		// check the service's playlist only if valid
		boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

		// also need same track
		boolean sameTrack = (samePlaylist && audioService.currentTrackIndex == currentTrackIndex);

		// check if playback has started
		if (audioService.isPrepared() && sameTrack) {

			// get duration
			seekBar.setMax(audioService.getDuration());

			// check for current position
			int seekPosition = audioService.getPosition();
			// the max comes from the service's duration so the thumb matches the live track;
			// positions above zero are shown, anything else shows 0:00.
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			// set total time
			int duration = audioService.getDuration();
			setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

			// schedule progress updates
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			// get current track if possible
			AudioItem currentItem = null;
			if (playlist != null) {
				currentItem = playlist.getItem(currentTrackIndex);
			}

			// check for audio cache
			if (audioCacheService != null && currentItem != null) {

				// get saved position
				int seekPosition = audioCacheService.getProgress(currentItem.url);
				// when the service is not on this track, the position saved in the cache database
				// is shown, or 0 if none was saved.
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				// clear the progress bar, nothing to play
				seekBar.setProgress(0);
			}
		}

		// setup a seek bar event handler
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// user started sliding
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// user stopped sliding
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			// user is sliding
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// check if from user and service is ready
				if (fromUser && audioService != null) {

					// check the service's playlist only if valid
					boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

					// also need same track
					boolean sameTrack = (samePlaylist && audioService.currentTrackIndex == currentTrackIndex);

					// if the audio service has our playlist open, send the seek command
					// otherwise just update the time indicator
					if (sameTrack) {
						// the seek command goes to the service only when it is on this playlist
						// and track. Otherwise the bar just moves, and getSeekProgress hands that
						// position to the next PLAY intent as SEEK_TO.
						audioService.seekTo(progress);
					}

					// update the time indicator
					setCurrentTime(TimeFormatter.formatTime(progress));

					// update our database progress
					if (audioCacheService != null) {
						// every user drag is saved per file URL, so the position survives leaving
						// the screen even when nothing is playing.
						audioCacheService.onProgress(getCurrentFileUrl(), progress);
					}
				}
			}
		});

		// update the play/pause buttons
		updateControlButtons(audioService.isPlaying() && sameTrack);
	}

	// reset seekbar position
	private void resetSeekProgress() {

		// check the seekbar
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		// reset the progress value
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// reset current time
		setCurrentTime("0:00");
	}

	// show the current time steadily
	private void stopBlinking() {

		// check if blinking is supported
		if (timeBlinker != null && timeCurrentText != null) {

			// switch the blinker
			timeBlinker.stop();

			// reset visibility
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	// blink the current time
	private void startBlinking() {

		// check if blinking is supported
		if (timeBlinker != null) {

			// switch the blinker
			timeBlinker.start();
		}
	}

	// setup the view for current track
	private void showTrack(int trackIndex) {

		// make sure we have playlist
		if (playlist == null) {
			// without a playlist nothing on screen changes.
			return;
		}

		// get selected track
		AudioItem item = playlist.getItem(trackIndex);
		// an index with no item leaves currentTrackIndex and the screen unchanged.
		if (item == null) {
			return;
		}

		// update current track
		currentTrackIndex = trackIndex;

		// initialize view
		String titleText = item.title;
		String descriptionText = item.description;
		// an unparseable date is shown as given; a missing one leaves this empty, which hides the
		// date row.
		String dateString = "";

		// clean up and format the date string
		if (item.date != null && item.date.length() > 0) {

			// parse the date string
			Date date = DateParser.parse(item.date);

			// get current date
			Date now = new Date();

			// grab the time difference if we found the date
			if (date != null) {

				// time difference between two date/time values
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {

				// date not recognized; use as is
				dateString = item.date;
			}
		}

		// update the title
		TextView trackTitleView = (TextView) findViewById(R.id.title_text);
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}

		// update the track number
		TextView trackView = (TextView) findViewById(R.id.track_text);
		// the label is one-based, e.g. index 2 in a 10-track playlist reads "3 of 10".
		if (currentTrackIndex != -1 && playlist != null) {

			// format "n of m" string
			String trackNo = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackNo);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}

		// update the date
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateString);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}

		// update the description
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			// a null description shows the no_description placeholder.
			descriptionView.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
		}

		// update the artist
		TextView artistTitleView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {

			// show artist field
			if (artistTitleView != null) {
				artistTitleView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else {
			// hide artist field
			if (artistTitleView != null) {
				artistTitleView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		// update cache db
		updateCacheStatus(item.url);

		// clean start
		if (getCacheStatus(item.url) != CacheState.DOWNLOADING) {
			// the download bar stays only while the cache reports DOWNLOADING; the next progress
			// broadcast shows it again.
			hideDownloadProgress();
		}

		// restore progress if possible
		restoreSeekProgress(item.url);

		// get duration
		if (item.durationSeconds > 0) {

			// show duration text
			setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));

			// setup max progress
			if (getSeekBar() != null) {
				// the bar works in milliseconds, e.g. a 90 s episode gives a max of 90000; service
				// positions and saved progress use the same scale.
				seekBar.setMax(item.durationSeconds * 1000); // in msec
			}
		}

		// update the menu
		updateGotoTrackItem();
		// both menu refreshes run before syncWithServices, so the controls reflect the newly shown
		// track.
		updateMenuItems();

		// update controls if this is the current track
		syncWithServices();

		// analytics label (computed but not reported)
		getActivityTitleForAnalytics();
	}

	// tells if the playlist audio service is going
	private boolean isPlaylistPlaying() {
		// true whenever the service holds this playlist, whatever its playback state or current
		// track.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// tells if we're busy downloading
	private boolean isDownloading(String fileUrl) {

		// check if caching is available
		if (audioCacheService == null) {
			return false;
		}

		// check if downloading
		return (audioCacheService.getStatus(fileUrl) == CacheState.DOWNLOADING);
	}

	// check if menu is for current track
	private boolean isCurrentTrack() {
		// compares the playlist's own current index, not the service's, with the track on screen.
		return (playlist != null && (playlist.getCurrentIndex() == currentTrackIndex));
	}

	// tells if we're queued for download or downloading
	private boolean isQueuedOrDownloading(String fileUrl) {

		// check if caching is available
		if (audioCacheService == null) {
			return false;
		}

		// check if downloading
		CacheState cacheStatus = audioCacheService.getStatus(fileUrl);
		return (cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING);
	}

	// is playing current track
	private boolean isPlayingCurrent() {
		// needs both the same playlist and the service's index equal to the shown track.
		return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex));
	}

	// get current track filename
	private String getCurrentFileUrl() {

		// check we have a track
		if (playlist != null) {

			// get current audio item
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			// with no playlist or item an empty string comes back, which isCurrentFile never
			// matches.
			if (audioItem != null) {

				// return its url
				return audioItem.url;
			}
		}

		// return default
		return "";
	}

	// checks if uri is current track
	private boolean isCurrentFile(String fileUrl) {
		return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
	}

	// update cache status from database
	private void updateCacheStatus(String fileUrl) {

		// check if caching is available
		if (audioCacheService != null) {

			// get current cache state
			CacheState cacheState = audioCacheService.getStatus(fileUrl);

			// update info
			showStatus(cacheState);
		}
	}

	// get cache status from database
	private CacheState getCacheStatus(String fileUrl) {

		// check if caching is available
		if (audioCacheService != null) {

			// get cache status
			return audioCacheService.getStatus(fileUrl);
		}

		// return default
		return CacheState.NONE;
	}

	// hide download progress bar
	private void hideDownloadProgress() {

		// update the view
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// restore seek progress on load
	private void restoreSeekProgress(String fileUrl) {

		// check if caching is available
		if (audioCacheService != null) {

			// get current play position
			int seekPosition = audioCacheService.getProgress(fileUrl);
			// only a positive saved position is applied; a zero or missing one leaves the bar
			// where it is.
			if (seekPosition > 0 && getSeekBar() != null) {

				// set seekbar position
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
		}
	}

	// update control buttons
	private void updateControlButtons(boolean isPlaying) {

		// get view
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// update the click handlers and visibility
		if (buttonsView != null) {
			// the whole button area follows the state, so a tap on it pauses while playing and
			// plays otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// update goto current item
	private void updateGotoTrackItem() {

		// check for menu item
		if (goToCurrentTrackItem != null) {
			// the menu is invalidated only on an actual visibility change, so repeated calls stay
			// cheap.
			boolean wasVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible = (audioService != null && currentTrackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());

			// visibility changed?
			if (wasVisible != newVisible) {

				// set new visibility
				goToCurrentTrackItem.setVisible(newVisible);

				// refresh
				supportInvalidateOptionsMenu();
			}
		}
	}

	// update sync with services
	private void syncWithServices() {

		// check if audio service is ready
		if (audioService != null) {
			// update the control buttons
			updateControlButtons(audioService.isPlaying());

			// update status text
			PlaybackState audioServiceState = audioService.getState();
			if (audioServiceState == PlaybackState.Playing) {

				// set up seekbar
				setupSeekBar();

				// show the current time steadily
				stopBlinking();

				// resolve cache status
				showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
			}
			else if (audioServiceState == PlaybackState.Paused) {

				// blink the current time
				startBlinking();

				// set paused status
				showStatus(CacheState.PAUSED);
			}
			else if (audioServiceState == PlaybackState.Stopped) {

				resetSeekProgress();

				// show the current time steadily
				stopBlinking();

				// resolve cache status
				showStatus(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
			}
			else if (audioServiceState == PlaybackState.Preparing) {

				// show the current time steadily
				stopBlinking();

				// get track item
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(currentTrackIndex);
					if (trackItem != null && trackItem.isRemote()) {

						// check cache status
						if (audioCacheService == null || !audioCacheService.isAvailable(trackItem.url)) {

							// show message
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
		}
	}

	// update song context menu item display
	private void updateMenuItems() {

		// anything to do?
		if (audioCacheService != null && playlist != null) {
			// menu items are null until onCreateOptionsMenu runs; the menu is invalidated only
			// when one of them changed.
			boolean updateMenu = false;

			// current file url
			String currentFileUrl = getCurrentFileUrl();

			// check if item is cacheable
			AudioItem item = playlist.getItem(currentTrackIndex);
			// download and cancel only for cacheable items that are not yet in the cache.
			boolean showCacheMenuItems = (item != null && item.isRemote() && !audioCacheService.isAvailable(currentFileUrl));

			// update download menu item
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean newVisible = (showCacheMenuItems && isDownloadable(currentFileUrl));

				// set new visibility
				if (wasVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					updateMenu = true;
				}
			}

			// update cancel menu item
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean newVisible = (showCacheMenuItems && isDownloading(currentFileUrl));

				// set new visibility
				if (wasVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					updateMenu = true;
				}
			}

			// update delete menu item
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean newVisible = (item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));

				// set new visibility
				if (wasVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					updateMenu = true;
				}
			}

			// check if we're ready to go
			if (updateMenu) {

				// show cache menu items
				supportInvalidateOptionsMenu();
			}
		}
		else {
			// without a cache service or playlist every cache item is hidden.
			boolean updateMenu = false;

			// hide download menu item
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}

			// hide cancel menu item
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}

			// hide delete menu item
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}

			// check if we're ready to go
			if (updateMenu) {

				// refresh the menu
				supportInvalidateOptionsMenu();
			}
		}
	}

	// start specified audio playback service command
	private void startPlaybackService(Intent intent) {
		// start the service and bind to it
		startService(intent);
		// startService runs before bindService so the service stays started after onStop unbinds
		// it. A second bind is skipped while already bound; serviceBindPending stops onStart from
		// issuing another bind before the connection arrives.
		if (!serviceBound) {

			// bind to the service
			serviceBindPending = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			// service bound
			setupSeekBar();
		}
	}

	// handle onCreate events
	@Override
	public void onCreate(Bundle bundle) {

		// perform base logic
		super.onCreate(bundle);

		// hook up our broadcast receiver manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// setup toolbar
		setToolbarTitle(R.string.Podcast28686_activity_title);

		// setup music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// with NO_ID the inflated controls keep the ids from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {

			// setup button click handlers
			playButton.setOnClickListener(playListener);
			// registering the buttons gives them the long-press context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {

			// setup button click handlers
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// restore playlist
		if (bundle != null) {

			// get current index (if any)
			currentTrackIndex = bundle.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {

				// show the restored track
				showTrack(currentTrackIndex);
			}
		}

		// get playlist id for this activity
		if (playlist != null && currentTrackIndex == -1) {

			// get the intent which started this activity
			Intent intent = getIntent();
			if (intent != null) {

				// get track index associated with this intent
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// get current playlist
				playlist = Podcast28686_PlaylistManager.getCurrentPlaylist();

				// update the item
				showTrack(trackIndex);
			}
		}

		// show ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// make sure we can handle volume up/down keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// make sure we set colors
		applyColors(-1);
	}

	// handle onDestroy events
	@Override
	public void onDestroy() {
		// perform base logic
		super.onDestroy();

	}

	// handle onNewIntent events
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// get current playlist
			Playlist currentPlaylist = Podcast28686_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			// show the requested track
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	// handle onStart events
	@Override
	public void onStart() {
		// perform base logic
		super.onStart();

		// get selected item
		if (playlist == null) {

			// get current playlist
			playlist = Podcast28686_PlaylistManager.getCurrentPlaylist();
		}

		// show track
		if (playlist != null) {
			// show saved item
			if (currentTrackIndex != -1) {
				// an index restored from saved state wins over the intent's TRACK_INDEX.
				showTrack(currentTrackIndex);
			}
			else {

				// get the intent which started this activity
				Intent intent = getIntent();
				if (intent != null) {

					// get track index associated with this intent
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {

						// show it
						showTrack(trackIndex);
					}
				}
			}
		}

		// get current play mode
		playMode = PodcastPreferences.getPlayMode(this);

		// bind to the playback service
		if (!serviceBound && !serviceBindPending) {

			// bind to the service
			serviceBindPending = true;
			// onStart binds only to this service; it is started later through startPlaybackService
			// when something is played.
			Intent bindIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.START", null, getApplicationContext(), AudioService.class);
			bindIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// bind to the cache service
		if (!cacheServiceBound && !cacheServiceBindPending) {

			// bind to the service
			cacheServiceBindPending = true;
			Intent bindIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// the cache service is started as well as bound, so it outlives this activity's
			// binding, e.g. to finish downloads.
			startService(bindIntent);

			// bind to the service (create if needed), then once bound, we'll call it to do initialization
			bindService(bindIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else {
			// when already bound, the cache files are reselected on every start, the same as on
			// first connection.
			if (cacheServiceBound && audioCacheService != null) {

				// select our cache file
				audioCacheService.selectFile("audio_cache.dat");

				// load this podcast's cache file
				audioCacheService.preload("Podcast28686" + "_cache.dat");
			}
		}

		// hook up our service receiver
		if (audioServiceReceiver == null) {

			// specify the broadcasts we're interested in
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// hook up our broadcast receiver
			audioServiceReceiver = new AudioServiceReceiver();
			// each receiver registered here is unregistered and nulled in onStop, so every
			// onStart registers a fresh one.
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// hook up file downloader receiver
		if (fileDownloaderReceiver == null) {

			// specify the broadcasts we're interested in
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// hook up our broadcast receiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		// hook up cache service receiver
		if (audioCacheServiceReceiver == null) {

			// specify the broadcasts we're interested in
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// hook up our broadcast receiver
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// update
		setupSeekBar();
	}

	// handle onResume events
	@Override
	public void onResume() {
		// perform base logic
		super.onResume();
	}

	// handle onPause events
	@Override
	public void onPause() {
		// perform base logic
		super.onPause();
	}

	// handle onRestoreInstanceState events
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		// perform base logic
		super.onRestoreInstanceState(bundle);
	}

	// handle onSaveInstanceState events
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// perform base logic
		super.onSaveInstanceState(bundle);

		// save current index
		bundle.putInt("Track", currentTrackIndex);
	}

	// handle onStop events
	@Override
	public void onStop() {
		// perform base logic
		super.onStop();

		// send a save cache command to the audio cache service (if any)
		AudioCacheService.requestSave(this, audioCacheService);

		// unbind from audio service (if any)
		if (serviceBound || serviceBindPending) {

			// detach our existing connection
			unbindService(audioServiceConnection);
			// both flags are cleared so the next onStart binds again.
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}

		// unbind from cache service (if any)
		if (cacheServiceBound || cacheServiceBindPending) {

			// detach our existing connection
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindPending = false;
			audioCacheService = null;
		}

		// stop listening to the audio player service
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// stop listening to the file downloader
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// stop listening to the audio cache service
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// clearup
		statusText = null;
		// cached views are dropped here and looked up again lazily on the next use.
		seekBar = null;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// returns the parent activity names
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// handle back press events
	@Override
	public void onBackPressed() {
		// done
		finish();

		// do the rest
		super.onBackPressed();
	}

	// returns the activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	// returns the activity title for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28686_activity_title);
	}

	// handle context menu creation events
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// perform base logic
		super.onCreateContextMenu(menu, v, menuInfo);

		// anything to do?
		if (menu == null) {
			return;
		}

		// set the title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// check if caching is available
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean showCacheMenuItems = (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileUrl()));
			if (showCacheMenuItems) {

				// check if downloading is enabled
				if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
					// ids 11 to 19 must match the cases in onContextItemSelected.
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// check if downloading
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// show streaming only if not busy with the file
				boolean showStream = false;
				String currentFileUrl = getCurrentFileUrl();
				if (audioCacheService != null) {
					CacheState cacheState = audioCacheService.getStatus(currentFileUrl);
					// Stream is offered only while the file is idle: not streaming, downloading,
					// downloaded, playing or paused.
					showStream = (cacheState != CacheState.STREAMING // streaming already
					&& cacheState != CacheState.DOWNLOADING // busy downloading
					&& cacheState != CacheState.DOWNLOADED // we have file on disk
					&& cacheState != CacheState.PLAYING // busy playing
					&& cacheState != CacheState.PAUSED); // busy paused
				}

				// show items if necessary
				if (showStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService != null) {
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// with no bound service isPlayingCurrent is false, so Play is always added and
				// audioService is never touched.
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}

			// check if rewind is visible
			if (seekBar != null && seekBar.getProgress() > 0) {
				// rewind only makes sense once the bar has moved past 0.
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// delete if downloaded
			if (audioCacheService.isAvailable(getCurrentFileUrl())) {
				// delete depends only on the file being in the cache, not on the cacheable check
				// above.
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	// handle context item selections
	// returns true if this event is completely consumed
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// handle button activities
		switch (menuItem.getItemId()) {

		// handle play button
		case 15: {
			// start playing the track
			playTrack(playMode);
			// play, stream and download-and-play break out of the switch and reach the final
			// return; the other cases return directly.
			break;
		}

		// handle stream button
		case 14: {
			// start streaming the track
			playTrack(PlayMode.STREAM);
			break;
		}

		// handle download and play button
		case 11: {
			// get track name
			if (playlist == null) {
				return true;
			}
			AudioItem currentItem = playlist.getItem(currentTrackIndex);

			// make sure we have valid item
			if (currentItem == null) {
				// a missing playlist or item still consumes the event.
				return true;
			}

			// create unique request code
			int autoplayRequestCode = RequestCodes.next();

			// setup the play intent which will be launched once the download is done
			PendingIntent autoplayPendingIntent = Podcast28686.buildPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, autoplayRequestCode);

			// check if we have the downloader service
			if (audioCacheService != null) {

				// start the download and autoplay request
				audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoplayPendingIntent);
			}
			else {

				// let the service start the download
				Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				// without a bound cache service the DOWNLOAD action carries the autoplay
				// PendingIntent, so the service can start playback after the download itself.
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", true);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
				startService(serviceIntent);
			}
			break;
		}

		// handle download button
		case 12: {
			// check if we have the downloader service
			if (audioCacheService != null) {

				// start the download
				audioCacheService.download(getCurrentFileUrl(), false);
			}
			else {

				// let the service start the download
				Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		}

		// handle cancel download button
		case 13: {
			// check if we have the downloader service
			if (audioCacheService != null) {

				// cancel the download
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			// with no bound cache service the cancel is dropped but the event is still consumed.
			return true;
		}

		// handle delete
		case 19: {
			// check if we have the cache service
			if (audioCacheService != null) {

				// delete immediately
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			}
			else {

				// let the service delete the file
				Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
				startService(serviceIntent);
			}
			return true;
		}

		// handle rewind
		case 18: {
			// rewind current track
			if (isPlaylistPlaying()) {

				// rewind the audio service
				audioService.seekTo(0);

				// store this in cache database
				if (audioCacheService != null && playlist != null) {
					// the rewind is recorded for the playlist's current item, the one the service
					// is on.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.onProgress(currentItem.url, 0);
					}
				}

				// update the seekbar as well
				if (getSeekBar() != null) {

					// check if the service is playing the current track
					if (isPlayingCurrent()) {
						// the bar is reset only if this screen shows the track being rewound.
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		}

		// handle pause button
		case 16: {
			// pause the current track
			if (isPlayingCurrent()) {

				// pause it
				pausePlayback();
			}
			return true;
		}

		// handle stop button
		case 17: {
			// stop the current track
			if (isPlaylistPlaying()) {

				// stop it
				startService(new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			return true;
		}

		// unhandled command
		default: {
			// unknown ids go to the base class.
			return super.onContextItemSelected(menuItem);
		}
		}

		getActivityTitleForAnalytics();

		// we're done
		return true;
	}

	// handle onPrepareOptionsMenu events
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// show go current track only if it is not active
		if (goToCurrentTrackItem != null) {

			// check the audio service
			if (playlist != null && audioService != null) {

				// check the service's playlist
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// check for valid index of another track
				int trackIndex = playlist.getCurrentIndex();
				// true only when the playlist has a current index and it differs from the track on
				// screen.
				boolean otherTrack = (trackIndex != -1 && trackIndex != currentTrackIndex);

				// update menu
				goToCurrentTrackItem.setVisible(samePlaylist && otherTrack);
			}
			else {

				// hide menu
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// check if downloading is enabled
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			// cache items need download to be enabled and a bound cache service; otherwise all
			// three are hidden.
			String currentFileUrl = getCurrentFileUrl();

			// check if item is cacheable
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean showCacheMenuItems = (item != null && item.isRemote() && !audioCacheService.isAvailable(currentFileUrl));
			if (downloadItem != null) {
				downloadItem.setVisible(showCacheMenuItems && isDownloadable(currentFileUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showCacheMenuItems && isQueuedOrDownloading(currentFileUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
			}
		}
		else {

			// hide cache items
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		// show or hide items based on current selections
		return super.onPrepareOptionsMenu(menu);
	}

	// handle onCreateOptionsMenu events
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate actionbar item(s)
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// grab cache items
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		// these references are kept for updateMenuItems and updateGotoTrackItem, which run outside
		// menu callbacks.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// setup share menu
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			// with sharing disabled the share item is removed from the menu altogether.
			menu.removeItem(R.id.share);
		}

		// create the menu
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	// handle onOptionsItemSelected events
	// returns true if this event is completely consumed
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// only preferences and share fall through to startActivity; every other case returns
		// earlier.
		Intent navigationIntent = null;

		// handle button activities
		switch (item.getItemId()) {

		// handle preferences
		case R.id.preferences:
			// build the intent for the preferences
			navigationIntent = new Intent(this, PodcastPreferences.class);
			break;

		// handle share
		case R.id.share: {
			// start with no URL
			String urlString = "";

			// get activity title
			String activityTitleString = getTitle().toString();

			// make sure we have playlist
			if (playlist != null) {

				// grab our current track
				AudioItem audioItem = playlist.getItem(currentTrackIndex);

				// make sure we have current track to share
				if (audioItem != null) {
					// get track name
					String title = audioItem.title;

					// get artist, album and release date
					String artist = audioItem.artist;
					String album = audioItem.album;
					String releaseDate = audioItem.date;

					// check if artist, album and release date are specified
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasDate = (releaseDate != null && releaseDate.length() > 0);

					// some text to accompany the song/track title
					if (hasArtist || hasAlbum || hasDate) {
						// builds "title (artist, album, date)"; parts that are missing are
						// skipped, and a date is added only if it parses.
						String trackInfo = title + " (";

						// let's construct: artist (album, release date)
						if (hasArtist) {
							trackInfo += artist;

							// album
							if (hasAlbum) {
								trackInfo += ", " + album;
							}

							// check if we have formattable release date
							if (hasDate) {

								// try format the release date
								Date releaseDateAsDate = DateParser.parse(releaseDate);
								if (releaseDateAsDate != null) {

									// format it by the user's locale
									trackInfo += ", " + DateUtils.formatDateTime(this, releaseDateAsDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}

						// add album and release date only
						else if (hasAlbum) {
							trackInfo += album;

							// check if we have formattable release date
							if (hasDate) {

								// try format the release date
								Date releaseDateAsDate = DateParser.parse(releaseDate);
								if (releaseDateAsDate != null) {

									// format it by the user's locale
									trackInfo += ", " + DateUtils.formatDateTime(this, releaseDateAsDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}

						// no artist and no album but a date
						else if (hasDate) {
							Date releaseDateAsDate = DateParser.parse(releaseDate);
							if (releaseDateAsDate != null) {
								trackInfo += DateUtils.formatDateTime(this, releaseDateAsDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						// finished with the additional text
						trackInfo += ")";

						// use as title
						title = trackInfo;
					}

					// update the url string
					urlString = title + " " + audioItem.url;
				}

				// use only the track text
				activityTitleString = urlString;
			}

			// share this track
			navigationIntent = new Intent(Intent.ACTION_SEND);
			navigationIntent.setType("text/plain");
			// with no playlist the activity title is shared instead of the track text.
			navigationIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitleString));
			break;
		}

		// handle go current track
		case R.id.goto_current_track: {
			// go to current playlist and track
			int errorMessageId = R.string.no_current_track;

			// make sure we have a valid playlist
			if (playlist != null) {

				// get current index
				int currentIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track, which leads to the no_current_track
				// toast.
				if (currentIndex != -1) {

					// activate
					showTrack(currentIndex);
					return true;
				}
			}
			else {

				// we can't go anywhere without a playlist
				errorMessageId = R.string.error_no_playlist;
			}

			// show warning
			Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
			return true;
		}

		// handle rewind
		case R.id.rewind:
			// rewind current track
			if (isPlaylistPlaying()) {

				// rewind the audio service
				audioService.seekTo(0);

				// store this in cache database
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.onProgress(audioItem.url, 0);
					}
				}

				// update the seekbar as well
				if (getSeekBar() != null) {

					// check if the service is playing the current track
					if (isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

		// handle stop button
		case R.id.stop:
			// stop the current track
			if (isPlaylistPlaying()) {

				// stop it
				startService(new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			return true;

		// delete selected track
		case R.id.delete:
			if (audioCacheService != null) {

				// delete immediately
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			}
			else {

				// let the service delete the file
				Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
				startService(serviceIntent);
			}

			return true;

		// download selected track
		case R.id.download:
			// check if we have the downloader service
			if (audioCacheService != null) {

				// start the download
				audioCacheService.download(getCurrentFileUrl(), false);
			}
			else {

				// let the service start the download
				Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}

			return true;

		// cancel download of selected track
		case R.id.cancel_download:
			// check if we have the downloader service
			if (audioCacheService != null) {

				// cancel the download
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}

			return true;

		// unhandled command
		default:
			return super.onOptionsItemSelected(item);
		}

		// start the activity
		startActivity(navigationIntent);

		// we've consumed this event
		return true;
	}

	// handle delayed ad loading
	@Override
	public void onDelayedAdLoad() {

		// refresh ads
		super.onDelayedAdLoad();

		// show ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// set the content layout
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// toolbar color handler
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {

		// -1 means no swatch colour: the backgrounds keep their colours but text colours are still
		// applied.
		if (swatch != -1) {
			// update state
			toolbarColor = swatch;

			// apply the color
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		// update label colors
		applyColors(swatchTextColor);
	}
}
