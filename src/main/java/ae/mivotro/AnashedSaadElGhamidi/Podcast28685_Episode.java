/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching. In
 * onStart it binds to AudioService, which plays audio, and to AudioCacheService, which handles
 * downloads, saved positions and cache state, and it registers three local broadcast receivers;
 * onStop undoes all of these. The service callbacks and receivers update the seek bar, the
 * play/pause buttons, the status text, the download progress bar and the options menu. trackIndex
 * picks the shown item of playlist, and most helpers compare it with the service's playlist and
 * current track to decide whether a playback event concerns this screen. Playback starts by
 * sending action intents to AudioService, and either service reference may be null at any moment.
 */
package ae.mivotro.AnashedSaadElGhamidi;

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

import ae.mivotro.AnashedSaadElGhamidi.AudioService.PlaybackState;
import ae.mivotro.AnashedSaadElGhamidi.CacheItem.CacheState;

public class Podcast28685_Episode extends AndromoActivity {
	// State
	private int trackIndex = -1;
			
	// Theme
	private boolean shareEnabled = false;
	
	// Settings
	private PlayMode playerMode = PlayMode.STREAM;
	
	// UI
    private final Handler handler = new Handler();
    private int themeColor = 0xDFFFFFFF;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both listeners are created once and reused; updatePlayPauseButtons swaps which one the
	 * buttons container receives, so a click on the container does the opposite of the current
	 * play state.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	/**
	 * Flipped by the blinker on every tick, so the current-time text alternates between visible
	 * and invisible while paused.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	private View buttonsView;
	
	// Menu
	private MenuItem gotoTrackItem;
	/**
	 * Menu item references are captured in onCreateOptionsMenu and stay null until the menu has
	 * been built, which is why every helper checks them before use.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	
	// Services
	private boolean serviceConnected;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private Playlist playlist;
	
	// Activity helper
	private static ActivityHelper parentHelper = new ActivityHelper();
	
	/**
	 * Returns the cache service's state for the file unless that state is NONE or the service is
	 * unbound, in which case the caller's fallback is used. For example, while playing a file the
	 * cache reports as DOWNLOADED, the status shows DOWNLOADED; for a file the cache has no record
	 * of, it shows the fallback PLAYING.
	 */
	private CacheState resolveCacheState(String filename, CacheState fallback) {
		CacheState state = CacheState.NONE;
		
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(filename);
		}
		
		if (state == CacheState.NONE) {
			state = fallback;
		}
		
		return state;
	}

	/**
	 * Static gate for the download, cancel and delete menu items in onPrepareOptionsMenu and for
	 * the download entries of the context menu.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Looks the seek bar up lazily; onStop clears the field, so the next call after a restart
	 * finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Starts playback in the preferred mode; after a successful start, the service's state
	 * broadcasts switch the buttons to pause.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startPlayback(playerMode);
			
    		getActivityTitleForAnalytics();
		}
	}
	
    /**
     * Pause click; pausePlayback itself checks that the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}
    
    /**
     * A value of -1 means no swatch colour: the text colour of the theme's toolbar style is used,
     * but only if the attribute resolves to a non-zero style, otherwise themeColor keeps its
     * current value. SRC_IN keeps each icon's shape and replaces its colour with themeColor.
     */
    private void applyColorTheme(int swatchLightColor) {
		if (swatchLightColor == -1) {
			int swatchTextColor = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (swatchTextColor != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeStyle(this, swatchTextColor));
			}
		} else {
			themeColor = swatchLightColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}					

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}					

		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(themeColor);
		}					

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(themeColor);
		}					

		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(themeColor);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(themeColor);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(themeColor);
		}
    }
    
    /**
     * STOPPED and READY clear the status text; every other state shows its label, so an idle or
     * ready episode shows no status line.
     */
    private void updateStatus(CacheState cacheState) {
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	
    	if (statusText != null) {
    		if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
    			statusText.setText(cacheState.getLabel(this));
    		} else {
    			statusText.setText("");
    		}
    	}
    }
    
    /**
     * Receives playback broadcasts from AudioService and mirrors them onto the controls when they
     * concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATE");
				int playerType = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("ae.mivotro.AnashedSaadElGhamidi.extra.CURRENT_ITEM");

				// Player type 2 is the podcast player
				if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameItem(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				} else {
					// stateText must be the exact name of a PlaybackState constant for valueOf to
					// succeed.
					PlaybackState playbackState = PlaybackState.valueOf(stateText);

					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						
						stopBlinking();
						
						String filename = getCurrentFile();
						// The cache state takes priority, so a downloaded file shows DOWNLOADED
						// while it plays; PLAYING appears only when the cache has no state for it.
						CacheState state = resolveCacheState(filename, CacheState.PLAYING);
						
						updateStatus(state);
					} else if (playbackState == PlaybackState.Paused) {
						// Paused is the only state that starts the blinker; every other branch
						// stops it.
						startBlinking();
						
						updateStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						
						String filename = getCurrentFile();
						CacheState state = resolveCacheState(filename, CacheState.STOPPED);
	
						updateStatus(state);
					} else if (playbackState == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem mediaItem = playlist.getItem(trackIndex);
							if (mediaItem != null && mediaItem.isRemote()) {
								// "Buffering" is shown only for remote items that are not in the
								// cache, since a cached file plays from local storage.
								if (audioCacheService == null || !audioCacheService.isAvailable(mediaItem.url)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto-track menu item is re-evaluated only for Playing; all other states
					// return here.
					if (PlaybackState.valueOf(stateText) != PlaybackState.Playing) {
						return;
					}
					
					updateGotoItemVisibility();
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by file url rather than by index, and the position
				// is also passed to the cache service so it is stored for the next visit.
				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE");
				
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					if (audioCacheService != null) {
						audioCacheService.onProgress(filename, position);
					}
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED".equals(action)) {
				// This local variable shadows the field, hence the explicit outer-class reference
				// in the comparison below; showTrack runs only when the service moved to a
				// different track.
				int trackIndex = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", -1);
	
				if (trackIndex != Podcast28685_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
	
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatus(CacheState.ERROR);
				}
			}
		}
    };
    
    /**
     * Reports FileDownloader progress, cancellation and errors; every branch ignores broadcasts
     * whose FROM_URI is empty or differs from the shown episode's url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TOTAL_BYTES", 0);
					
					// A positive total gives an "x of y" message and a determinate progress bar;
					// an unknown total (zero) shows only the byte count and leaves the bar
					// unchanged.
					if (total > 0) {
						String progressStr = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						
						setStatusText(progressStr);
						
						// ProgressBar takes int values, so the long byte counts are scaled before
						// use.
						int progressKB = TimeFormatter.scaleBytes(progress);
						int totalKB = TimeFormatter.scaleBytes(total);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null) {
							// Max and progress both go through scaleBytes, so they use one unit.
							// The bar hides once progress reaches the total.
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							
							if (progressKB < totalKB) {
								downloadProgress.setVisibility(View.VISIBLE);
							} else {
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						String progressStr = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						
						setStatusText(progressStr);
					}
					
					// Called on every progress broadcast, so the download and cancel items follow
					// the cache state while a download runs.
					updateMenuItems();
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateStatus(CacheState.CANCELLED);
					// A cancelled or failed download leaves nothing to track, so the bar is hidden
					// and the menu refreshed.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
					
					// A non-empty message from the downloader is shown verbatim inside the
					// error_message template; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheState.ERROR);
					}
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	};
	
    /**
     * Receives AudioCacheService broadcasts. Every branch except LOADED acts only when the
     * broadcast's file equals the shown episode's url.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				
				// LOADED matters only for the two cache files this screen selects and preloads in
				// onStart and cacheConnection; once either is loaded, the menu can reflect real
				// cache state.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28685_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateMenuItems();
				}
    		} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
    			
    			if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
    				hideDownloadProgress();
					updateMenuItems();
					// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar goes away and the
					// status shows DOWNLOADED.
					updateStatus(CacheState.DOWNLOADED);
	    			
					if (filename != null && audioCacheService != null && playlist != null) {
						int progress = -1;
						
						// The live position can only be read when the service is on this playlist
						// and track.
						if (isServicePlayingCurrent()) {
							progress = audioService.getPosition();
						}
						
						// Unless the service is on this track the position is unknown (-1). In that case
						// only the status changes, and the stored position is left as it is.
						if (progress != -1) {
							audioCacheService.setProgressAndStatus(filename, progress, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(filename, CacheState.DOWNLOADED);
						}
					}
    			}
    		} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED".equals(action)) {
    			String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
    			
    			if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusText(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						// "Deleted" stays visible for 4500 ms, then the status is recomputed from
						// the live state: playing or paused from the service, otherwise the
						// cache's state for whatever file is current at that moment.
						handler.postDelayed(new Runnable() {
							@Override
						    public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatus(CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											updateStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										updateStatus(audioCacheService.getStatus(getCurrentFile()));
									}
								}

								updateMenuItems();
							}
						}, 4500);
					}
					
					// The toast appears immediately, alongside the delayed status refresh.
					Toast.makeText(Podcast28685_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    			}
    		} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
    			
    			if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateStatus(CacheState.CANCELLED);
					updateMenuItems();
    			}
    		} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR".equals(action)) {
    			String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
    			
    			if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
    				String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
    				
    				if (errorMessage != null && errorMessage.length() > 0) {
    					setStatusText(context.getString(R.string.error_message, errorMessage));
    				} else {
    					updateStatus(CacheState.ERROR);
    				}

					updateMenuItems();
    			}
    		} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE");
    			
    			if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
    				String stateText = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATUS");
    				
    				if (stateText != null) {
    					// The STATUS extra must be the exact name of a CacheState constant; a
    					// missing extra is ignored.
    					CacheState state = CacheState.valueOf(stateText);

    					updateStatus(state);

    					updateMenuItems();
    				}
    			}
    		}
		}
    };
    
	/**
	 * Polls the service once a second and moves the seek bar while this track is the service's. It
	 * reschedules itself only while playing, so after a pause it stops after one update;
	 * updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean currentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
					
					if (currentTrackActive) {
						int position = audioService.getPosition();
						// A position of zero or less is shown as 0:00 with the bar at its start.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shows exactly one of the play and pause buttons and points the buttons container's click at
	 * the matching listener. The views are looked up on first use and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}

    	if (buttonsView == null) {
    		buttonsView = (View)findViewById(R.id.buttons);
    	}

    	if (buttonsView != null) {
    		buttonsView.setOnClickListener(playing ? pauseListener : playListener);
    	}

    	if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}					

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}					
    }

	/**
	 * Handles the AudioService binding and reconciles this screen's playlist with the one the
	 * service holds.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; if get() returns null the connection is
			// treated as not made and serviceConnected stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService == null) return;

			serviceConnected = true;
		
			updateSeekBar();
			
			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist(); 
				
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					// For the same playlist, the service's object replaces ours, so current index
					// and state are read from one shared instance.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
					} else if (audioPlaylist.state != PlaybackState.Preparing && audioPlaylist.state != PlaybackState.Playing && audioPlaylist.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilding the menu lets onPrepareOptionsMenu re-evaluate the goto-track item
				// now that the service is known.
				supportInvalidateOptionsMenu();

				// If the service is already paused on this very track, the paused blink starts at
				// once instead of waiting for the next state broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist yet, the service's playlist is adopted only if it is from
				// player type 2 and belongs to this screen, matched by its className or by its
				// name being part of this class name; the service's current track is then shown.
				Playlist audioPlaylist = audioService.getPlaylist(); 
				
				if (audioPlaylist != null && audioPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String name = Podcast28685_Episode.this.getClass().getName();
						
						if (name.equals(audioPlaylist.className) || name.contains(audioPlaylist.name)) {
							playlist = audioPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * Handles the AudioCacheService binding; once bound, the status, saved position and menu of
	 * the shown track are refreshed.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			
			cacheBound = true;
		
			if (audioCacheService != null) {
				// Selects audio_cache.dat and preloads the podcast's own cache file; the LOADED
				// broadcast for either refreshes the menu.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast28685_cache.dat");

				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(trackIndex);
					
					if (mediaItem != null) {
						updateCacheStatus(mediaItem.url);
						
						// The saved position is restored only when the service is not on this
						// track; otherwise the live position from the service wins.
						if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
							restoreSeekProgress(mediaItem.url);
						}
					}
					
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind twice before
	 * the first callback arrives.
	 */
	private boolean serviceBindRequested;
	private boolean cacheBindRequested;
	
	@Override
	public void onStart() {
    	super.onStart();

    	// The playlist comes from Podcast28685_PlaylistManager the first time; later starts keep
    	// the one already held, which may be the service's object.
    	if (playlist == null) {
    		playlist = Podcast28685_PlaylistManager.getCurrentPlaylist();
    	}
    	
    	if (playlist != null) {
    		// A track already shown survives stop and start; otherwise the launching intent's
    		// TRACK_INDEX extra picks it.
    		if (trackIndex != -1) {
    			showTrack(trackIndex);
    		} else {
    			Intent intent = getIntent();
    			if (intent != null) {
    				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    				if (trackIndex != -1) {
    					showTrack(trackIndex);
    				}
    			}
    		}
    	}
		
    	playerMode = PodcastPreferences.getPlayMode(this);
    	
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			
			// The START action carries player type 2, and BIND_AUTO_CREATE creates the service if
			// it is not running.
			Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds, for example while a download is still going.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast28685_cache.dat");
		}

		// Each receiver is registered only if its field is null, and onStop unregisters it and
		// clears the field, so every start registers each receiver exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Returns early if the audio service has not connected yet; onServiceConnected calls it
		// again.
		updateSeekBar();
    }
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Saving is requested before the unbind below, while audioCacheService still refers to the
		// bound service.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbinding also happens when only a bind was requested, which cancels a connection still
		// pending.
		if (serviceConnected || serviceBindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cached views are cleared so they are looked up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
    
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast28685_activity_title); }
	
	@Override
    protected void onToolbarSwatchReady(int swatchImageColor, int swatchTextColor) {
		// The image swatch colour, if present, paints the controls and header backgrounds; the
		// text swatch is passed on, and -1 there falls back to the theme colour.
		if (swatchImageColor != -1) {
			toolbarColor = swatchImageColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout headerlayout = (LinearLayout)findViewById(R.id.episode_header);

			if (headerlayout != null) {
				headerlayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColorTheme(swatchTextColor);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28685_activity_title);
		
		// The controls layout is inflated into the music_controls stub; if inflation returns no
		// view the stub is hidden.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout instead of
			// taking the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Play, pause and the buttons container each get a context menu, so a long press opens the
		// menu built in onCreateContextMenu.
		if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}

		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);			
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
    		buttonsView = (View)findViewById(R.id.buttons);
    	}

    	if (buttonsView != null) {
    		registerForContextMenu(buttonsView);
    	}

    	if (savedInstanceState != null) {
    		// A saved track index replaces the field; the track is shown only if a playlist is
    		// already present.
    		trackIndex = savedInstanceState.getInt("Track");
    		if (playlist != null && trackIndex != -1) {
    			showTrack(trackIndex);
    		}
    	}
    	
		// With a playlist but no saved track, the intent's TRACK_INDEX is used and the playlist is
		// fetched again first; an index of -1 makes showTrack return without a change.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28685_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// *** AD *** START

		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adView);
		
		// *** AD *** END
		
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	// Applies the theme colour before any toolbar swatch arrives.
    	applyColorTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The references let updateMenuItems and updateGotoItemVisibility change item visibility
		// between menu rebuilds.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-track shows only when this playlist is the service's and its current index is a
		// real track other than the shown one.
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean playlistIsCurrentlyActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex(); 
				gotoTrackItem.setVisible(playlistIsCurrentlyActive && currentIndex != -1 && currentIndex != trackIndex);
			}
		}
		
		// Without downloadsEnabled, a bound cache service and a playlist, the download, cancel and
		// delete items are all hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			
			boolean isDownloadable = false;
			
			AudioItem item = playlist.getItem(trackIndex);
			// An item is downloadable when it is remote and not yet in the cache; local and asset
			// items never offer downloads.
			if (item != null && item.isRemote() && !audioCacheService.isAvailable(filename)) {
				isDownloadable = true;
			}
	
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(filename));
			}
			
			if (cancelDownloadItem != null) {
				// Here cancel is offered while the file is queued or downloading.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
			}
			
			if (deleteItem != null) {
				// Delete is offered only for remote items that are already in the cache.
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
			}
		} else {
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
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This first switch covers actions that finish by themselves; the second builds an intent
		// for the startActivity call at its end.
		switch (item.getItemId()) {
			case R.id.rewind: {
				// Rewind acts only when this playlist is the one the service holds.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem mediaItem = playlist.getCurrentItem();
						
						if (mediaItem != null) {
							// The saved position reset is for the playlist's current item, the one
							// the service is playing, which may differ from the shown track.
							audioCacheService.onProgress(mediaItem.url, 0);
						}
					}

					// The bar moves only when the service is on the shown track, so rewinding
					// another track does not change this screen.
					if (getSeekBar() != null && isServicePlayingCurrent()) {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}
				
				return true;
			}
			
			case R.id.download:
				if (audioCacheService != null) {
					// When the cache service is bound it is called directly; otherwise a DOWNLOAD
					// action intent starts the service with AUTOPLAY false, so the download does
					// not start playback.
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFile());
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
				
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
		}

		Intent intent;
		
		switch (item.getItemId()) {
			case R.id.share:
				// The share text is the episode title with any of artist, album and parsed date in
				// parentheses, then the url. For example, title "Ep 5", artist "A" and album "B"
				// give "Ep 5 (A, B, date)" followed by a space and the item url; a date that fails
				// to parse is left out.
				String message = "";
				String title = getTitle().toString();
				
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(trackIndex);
					if (mediaItem != null) {
						String mediaTitle = mediaItem.title;
						String artist = mediaItem.artist;
						String album = mediaItem.album;
						String dateStr = mediaItem.date;
						
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateStr != null && dateStr.length() > 0;
						
						if (hasArtist || hasAlbum || hasDate) {
							mediaTitle += " (";

							if (hasArtist) {
								mediaTitle += artist;
								
								if (hasAlbum) {
									mediaTitle += ", " + album;
								}
								
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									
									if (date != null) {
										mediaTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								mediaTitle += album;
								
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									
									if (date != null) {
										mediaTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							
							else if (hasDate) {
								Date date = DateParser.parse(dateStr);
								
								if (date != null) {
									// With only a date there is no leading separator, so the
									// parentheses hold just the date.
									mediaTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							mediaTitle += ")";
						}
						
						message = mediaTitle + " " + mediaItem.url;
					}
					
					// Whenever a playlist exists, the built message replaces the activity title;
					// it stays empty when there is no item at trackIndex.
					title = message;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is placed into the listening_to string resource before sending.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
					
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current track; -1 means no current track, which
					// shows a toast instead.
					int currentTrackIndex = playlist.getCurrentIndex();
		        	
		        	if (currentTrackIndex != -1) {
		        		showTrack(currentTrackIndex);
		        	} else {
		        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        	}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					// Stop goes through a STOP action intent rather than the binder, so it reaches
					// the service even when unbound.
					intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		// Only share and preferences reach this point, both with an intent assigned.
		startActivity(intent);
		return true;
	}

    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Restored in onCreate, which shows the same track again after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes the new intent the one onStart reads, and a fresh playlist from the
			// manager replaces the current one only when it exists.
			setIntent(intent);
			
			Playlist playlist = Podcast28685_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX keeps the episode shown before.
			if (trackIndex != -1) {
    			showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// *** AD *** START
		
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adView);
		
		// *** AD *** END
	}
	
	/**
	 * This stops the blinker and forces the current time visible. It is used for the playing,
	 * stopped and preparing states.
	 */
	private void stopBlinking() {
		// Does nothing until setCurrentTime has looked up currentTimeText; otherwise it stops the
		// blinker and leaves the time visible.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();

			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This starts the blinker, so the current time flashes. It is used only for the paused state.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * On each tick the current-time text takes the visibility held in blinkVisible, and the flag
	 * is then flipped; nothing happens while the text view is unknown.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Cases are tried in order: invalid track, local or asset file, live stream or non-remote
	 * item, no cache service, file already cached, stream mode, and finally download with play on
	 * completion.
	 */
	private void startPlayback(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		if (audioService != null) {
			// The service is handed this playlist before the PLAY intent, so the intent's track
			// index refers to it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setClientActive(true);
		}
		
		AudioItem mediaItem = playlist.getItem(trackIndex);
		if (mediaItem == null) {
			return;
		}
		
		if (mediaItem.isLocal() || mediaItem.isAsset()) {
			Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar's position, which may be a restored saved
			// position, and that position is also stored in the cache.
			int seekPosition = getSeekPosition();
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.onProgress(mediaItem.url, seekPosition);
			}
			updateStatus(CacheState.PLAYING);
			startPlaybackService(intent);
			return;
		}
		
		// Live streams and items that are neither local, asset nor remote are not played here.
		if (mediaItem.type.isLiveStream() || !mediaItem.isRemote()) {
			return;
		}
		
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Already downloaded: play from the cache
		if (audioCacheService.isAvailable(mediaItem.url)) {
			Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);
			audioCacheService.onProgress(mediaItem.url, seekPosition);
			// The status shows STREAMING only when the service is already streaming this very
			// file; otherwise PLAYING.
			updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
			startPlaybackService(intent);
			return;
		}
		
		if (mode == PlayMode.STREAM) {
			Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);
			audioCacheService.onProgress(mediaItem.url, seekPosition);
			// The status shows PLAYING only when the service is already playing this file from
			// local storage; otherwise STREAMING.
			updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal() ? CacheState.PLAYING : CacheState.STREAMING);
			startPlaybackService(intent);
			return;
		}
		
		// Otherwise download first and play when done
		if (canDownload(mediaItem.url)) {
			String url = mediaItem.url;
			if (url != null && url.length() > 0) {
				if (CachePrefs.isExternalStorageAvailable()) {
					audioCacheService.onProgress(mediaItem.url, getSeekPosition());
					// The play PendingIntent goes with the request, so the track plays once downloaded.
					if (!audioCacheService.startDownload(url, false, true, Podcast28685.createPlayPendingIntent(this, playlist, trackIndex, mediaItem.title, RequestCodes.next()))) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Starts the service with the action intent and binds if not connected; when already connected
	 * the seek bar is refreshed at once.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Pauses only when the service is on the shown track, and marks the cache state PAUSED before
	 * sending the PAUSE action.
	 */
	private void pausePlayback() {
		if (isServicePlayingCurrent()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			
			Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * An index with no item leaves the screen and trackIndex unchanged; otherwise every field of
	 * the screen is rewritten for the new track.
	 */
	private void showTrack(int trackIndex) {
		Playlist playlist = this.playlist;
		if (playlist == null) return;
		
		AudioItem mediaItem = playlist.getItem(trackIndex);
		if (mediaItem == null) return;
    	
		this.trackIndex = trackIndex;
		
		String title = mediaItem.title;
		String description = mediaItem.description;
		// artist is never filled in here, so the artist heading, line and text are hidden for
		// every track.
		String artist = "";
		String dateStr = "";
		
		if (mediaItem.date != null && mediaItem.date.length() > 0) {
			Date date = DateParser.parse(mediaItem.date);
			Date currentDate = new Date();
			
			if (date != null) {
				// Shows the date relative to now at minute resolution with abbreviated units; a
				// date string DateParser cannot read is shown as is.
				dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateStr = mediaItem.date;
			}
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		String trackStr = "";
		if (this.trackIndex != -1 && playlist != null) {
			// The counter is 1-based: index 0 of a 12-item playlist reads as 1 of 12 in the x_of_y
			// format.
			trackStr = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			
			if (trackText != null) {
				trackText.setText(trackStr);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateStr != null && dateStr.length() > 0) {
			if (dateText != null) {
				dateText.setText(dateStr);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}
		
		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLine = (View)findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}

			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}

			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(mediaItem.url);
		
		// The download bar stays visible only while the cache reports DOWNLOADING for this file.
		if (getCacheStatus(mediaItem.url) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		restoreSeekProgress(mediaItem.url);
			
		if (mediaItem.durationSeconds > 0) {
			setTotalTime(TimeFormatter.formatDuration(mediaItem.durationSeconds));
			
			if (getSeekBar() != null) {
				// Seconds are multiplied by 1000, so a 90-second item gives the bar a maximum of
				// 90000; items with no positive duration keep the old total and maximum.
				seekBar.setMax(mediaItem.durationSeconds * 1000);
			}
		}
			        	
		// Check menu items
		
		updateGotoItemVisibility();
		
		updateMenuItems();
		
		// Runs last, so live service state overrides the cache status and saved position set above
		// when the service is on this track.
		syncWithService();

		getActivityTitleForAnalytics();
	}

	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(filename);
			
			updateStatus(status);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Visibility changes, and the menu is rebuilt, only when the computed value differs from the
	 * current one.
	 */
	private void updateGotoItemVisibility() {
		if (gotoTrackItem != null) {
			
			boolean visible = gotoTrackItem.isVisible();
			boolean visibleNow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			
			if (visible != visibleNow) {
				gotoTrackItem.setVisible(visibleNow);
				
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the download, cancel and delete rules to the held menu items and rebuilds the menu
	 * only if one of them changed. The rebuild runs onPrepareOptionsMenu, which also applies the
	 * downloadsEnabled gate.
	 */
	private void updateMenuItems() {
		boolean itemVisibilityChanged = false;
		
		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			
			boolean isDownloadable = false;
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isAvailable(filename)) {
				isDownloadable = true;
			}

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean visibleNow = isDownloadable && canDownload(filename);
				
				if (visible != visibleNow) {
					itemVisibilityChanged = true;
					
					downloadItem.setVisible(visibleNow);
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel is offered only while the file is actually downloading.
				boolean visibleNow = isDownloadable && isDownloading(filename);
				
				if (visible != visibleNow) {
					itemVisibilityChanged = true;
					
					cancelDownloadItem.setVisible(visibleNow);
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean visibleNow = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile());
				
				if (visible != visibleNow) {
					itemVisibilityChanged = true;
					
					deleteItem.setVisible(visibleNow);
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					itemVisibilityChanged = true;
					
					downloadItem.setVisible(false);
				}
			}
			
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					itemVisibilityChanged = true;
					
					cancelDownloadItem.setVisible(false);
				}
			}
			
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					itemVisibilityChanged = true;
					
					deleteItem.setVisible(false);
				}
			}
		}
		
		if (itemVisibilityChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Only a positive saved position is applied; zero leaves the bar and the time text as they
	 * were.
	 */
	private void restoreSeekProgress(String filename) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	/**
	 * Sets the bar to its start and the time to 0:00, the idle look used for foreign or stopped
	 * playback.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	
	private void updateSeekBar() {
		// The seek bar is looked up again on every call instead of using the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar == null || audioService == null) return;
		
    	boolean currentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;

		// Live service values are used only when the player is prepared and on this track;
		// otherwise the cache's saved position is shown, or 0 when there is none.
		if (audioService.isPrepared() && currentTrackActive) {
			seekBar.setMax(audioService.getDuration());
			
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			int duration = audioService.getDuration();
			String durationStr = "0:00";
			if (duration > 0) {
				durationStr = TimeFormatter.formatTime(duration);
			}
			
			setTotalTime(durationStr);
				
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem mediaItem = null;

			if (playlist != null) {
				mediaItem = playlist.getItem(trackIndex);
			}
			
			if (audioCacheService != null && mediaItem != null) {
				int progress = audioCacheService.getProgress(mediaItem.url);
				
				if (progress > 0) {
					seekBar.setProgress(progress);
					
					setCurrentTime(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
            } else {
            	seekBar.setProgress(0);
            }
		}
		
		// The listener is installed again on every call and replaces the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags count. The service seeks only when on this track; otherwise the
				// position is just saved to the cache, and getSeekPosition passes it on at the
				// next play.
				if (fromUser && audioService != null) {
		        	boolean currentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
					
		        	if (currentTrackActive) {
						audioService.seekTo(progress);
		        	}
		        	
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null) {
						audioCacheService.onProgress(getCurrentFile(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
        
        // The pause button appears only when the service is playing and is on this track.
        boolean currentlyPlaying = false;
        if (audioService.isPlaying()) {
        	currentlyPlaying = currentTrackActive;
        }

        updatePlayPauseButtons(currentlyPlaying);
    }

	/**
	 * Mirrors the STATE_CHANGED handling from the service's current state, for use after a track
	 * is shown; the buttons follow the service's play state.
	 */
	private void syncWithService() {
		if (audioService == null) return;
		
		updatePlayPauseButtons(audioService.isPlaying());
        
        PlaybackState playbackState = audioService.getState();
        
		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			
    		stopBlinking();
    		
    		String filename = getCurrentFile();
    		CacheState state = resolveCacheState(filename, CacheState.PLAYING);
			
			updateStatus(state);
		} else if (playbackState == PlaybackState.Paused) {
			startBlinking();

            updateStatus(CacheState.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
    		stopBlinking();
    		
    		String filename = getCurrentFile();
    		CacheState state = resolveCacheState(filename, CacheState.STOPPED);

    		updateStatus(state);
		} else if (playbackState == PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem mediaItem = playlist.getItem(trackIndex);
				if (mediaItem != null && mediaItem.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isAvailable(mediaItem.url)) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Status, current-time and total-time setters each look up their view on first use and do
	 * nothing if the layout lacks it.
	 */
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private boolean canDownload(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState status = audioCacheService.getStatus(filename);
		
		// A new download is allowed in every state except queued, downloading, downloaded and
		// playing; an unbound cache service always gives false.
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

	private boolean isDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState status = audioCacheService.getStatus(filename);
		
		return status == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState status = audioCacheService.getStatus(filename);
		
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	private boolean isPlaylistActive() {
		// Check whether the current playlist matches whatever is going on
		// in the audio service.
		
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, not the service's track index.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentFile(String filename) {
		// An empty or null name never matches, so an empty url from getCurrentFile never counts as
		// the current file.
		if (filename == null || filename.length() == 0) {
			return false;
		}
		
		return filename.equals(getCurrentFile());
	}

	private boolean isServicePlayingCurrent() {
		// True only when the service holds this playlist and its current track is the shown one;
		// it says nothing about whether audio is actually playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Falls back to an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem mediaItem = playlist.getItem(trackIndex);
			
			if (mediaItem != null) {
				return mediaItem.url;
			}
		}
		
		return "";
	}
	
	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheState getCacheStatus(String filename) {
		CacheState status = CacheState.NONE;
		
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filename);
		}
		
		return status;
	}

	/**
	 * Reads the bar's progress, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	/**
	 * Skips ids already in the menu, so an entry added earlier, for example by the superclass, is
	 * not added twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu contextMenu, int id, int titleResId) {
		MenuItem menuItem = contextMenu.findItem(id);
		if (menuItem == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries appear only with a bound cache service and a playlist; remote uncached items get
		// download and stream entries, everything else gets play controls.
		if (audioCacheService != null && playlist != null) {
			AudioItem mediaItem = playlist.getItem(trackIndex);
			if (mediaItem != null && mediaItem.isRemote() && !audioCacheService.isAvailable(getCurrentFile())) {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean showStream = true;
				
				String filename = getCurrentFile();

				if (audioCacheService != null) {
					CacheState status = audioCacheService.getStatus(filename);

					// Stream is hidden while the file is already streaming, downloading,
					// downloaded, playing or paused.
					if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING || status == CacheState.PAUSED) {
						showStream = false;
					}
				}

				if (showStream) {
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isServicePlayingCurrent() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service, isServicePlayingCurrent is false, so Play is added and
				// isPlaying is never evaluated.
				if (audioService == null) {
					if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}

					if (isServicePlayingCurrent() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered whenever the bar is past its start, but the handler acts only when
			// the playlist is active.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isAvailable(getCurrentFile())) {
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
    }

	/**
	 * Ids match those added in onCreateContextMenu. Entries that break out of the switch reach the
	 * analytics call at the end; the rest return true directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: { // download and play
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(trackIndex);
					if (mediaItem != null) {
						// Each download-and-play request gets a fresh request code for its play
						// PendingIntent.
						int requestCode = RequestCodes.next();
						
						PendingIntent intent = Podcast28685.createPlayPendingIntent(this, playlist, trackIndex, mediaItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, intent);
						} else {
							// When unbound, the same request goes to the service as a DOWNLOAD
							// action with AUTOPLAY true and the play PendingIntent attached.
							Intent cacheIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFile());
							cacheIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", true);
							cacheIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT", intent);
							startService(cacheIntent);
						}
						// break leaves the switch and reaches the analytics call; without a
						// playlist or item the case returns true directly.
						break;
					}
				}
				return true;
			}
			case 12: { // download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFile());
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case 14: { // stream
				// Streams regardless of the preferred play mode.
				startPlayback(PlayMode.STREAM);
				break;
			}
			case 15: { // play
				startPlayback(playerMode);
				break;
			}
			case 16: { // pause
				boolean isCurrent = isServicePlayingCurrent();
				if (isCurrent) {
					pausePlayback();
				}
				return true;
			}
			case 17: { // stop
				if (isPlaylistActive()) {
					Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: { // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem mediaItem = playlist.getCurrentItem();
						
						if (mediaItem != null) {
							audioCacheService.onProgress(mediaItem.url, 0);
						}
					}

					if (getSeekBar() != null && isServicePlayingCurrent()) {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19: { // delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			default:
                return super.onContextItemSelected(item);
		}

		// Reached only from download-and-play, stream and play.
		getActivityTitleForAnalytics();
		
		return true;
	}

}
