/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching. onStart
 * takes the playlist from Podcast28688_PlaylistManager, shows the track through setTrack, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers. onStop asks
 * the cache to save, unbinds both services and unregisters the receivers, so all bindings and
 * registrations live only between these two calls. The play button and the menus turn user actions
 * into start-service intents or direct calls on the bound services. The screen is then updated by
 * the broadcasts those services send back, which each handler matches against the shared playlist
 * and trackIndex.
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

/**
 * Extends AndromoActivity and overrides its hooks for toolbar colors, delayed ads, analytics and
 * the content view. The layout is audio_episode_main, with the episode_controls layout inflated
 * into its music_controls stub.
 */
public class Podcast28688_Episode extends AndromoActivity {
	/** Context menu ids */
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids 11 to 19 are added at runtime through addMenuItem to the long-press context menu and
	 * matched in onContextItemSelected. They are separate from the R.id values that the options
	 * menu uses.
	 */
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_STREAM = 14;
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE = 19;

	/** Player type used by the audio service for podcasts */
	private static final int PLAYER_TYPE_PODCASTS = 2;
	
	/**
	 * Static, so it is shared by every instance of this activity. While false,
	 * onPrepareOptionsMenu hides download, cancel and delete, and the context menu offers no
	 * download entries.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Reacts to the cache service's broadcasts. Each branch that carries a URI first requires a
	 * non-empty value equal to getCurrentUri(), so events for other episodes of the playlist
	 * change nothing on this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Method is called when we receive a broadcast message.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// LOADED names a cache file rather than a track. Only the two files this activity
			// selects and preloads, DEFAULT_CACHE_FILENAME and CACHE_FILENAME, lead to a menu
			// refresh.
			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");

				if (fileName != null) {
					if (fileName.equals(DEFAULT_CACHE_FILENAME) || fileName.equals(CACHE_FILENAME)) {
						updateCacheMenu();
					}
				}
				
			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");

				// A download starting for the shown track only changes which of download, cancel
				// and delete are visible; the status text is left unchanged here.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateCacheMenu();
					}
				}

			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A finished download and a file that was already cached are handled
						// alike: the progress bar is hidden and DOWNLOADED is shown, whatever the
						// player is doing.
						hideDownloadProgress();
						updateCacheMenu();
						
						updateStatusText(CacheItem.CacheState.DOWNLOADED);

						// DOWNLOADED is stored together with the player position so the resume
						// point is kept. -1 stands for no player on this track, and then only the
						// status is stored.
						if (audioCacheService != null && playlist != null) {
							int currentPosition = -1;
							if (isCurrentTrackPlaying()) {
								currentPosition = audioService.getPosition();
							}

							if (currentPosition != -1) {
								audioCacheService.setProgressAndStatus(fromUri, currentPosition,
										CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri,
										CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}

			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// The deleted message stays for 4500 ms. The posted runnable then replaces
						// it with PLAYING or PAUSED if the player is in that state, or else with
						// the cache status. It also refreshes the menu. The runnable reads both
						// service fields when it runs and checks each for null.
						setStatusMessage(context.getString(R.string.status_deleted));

					    if (mainHandler != null) {
						    mainHandler.postDelayed(new Runnable() {
								@Override public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentUri()));
										}
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentUri()));
									}

									updateCacheMenu();
								}
					    	}, 4500);
					    }

						Toast.makeText(Podcast28688_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}

			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						updateCacheMenu();
					}
				}

			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");

						// An error without a message shows the generic ERROR label. Otherwise the
						// message is wrapped in the error_message format string.
						if (errorMessage == null || errorMessage.length() <= 0) {
							updateStatusText(CacheItem.CacheState.ERROR);
						} else {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}

						updateCacheMenu();
					}
				}

			} else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast carries the URI in FILE instead of FROM_URI. The state comes as
				// the name of a CacheItem.CacheState constant, which valueOf turns back into the
				// enum. A name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				String file = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUri())) {
						String status = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATUS");
						if (status != null) {
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
							updateStatusText(cacheState);
							updateCacheMenu();
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Mirrors the player into this screen. A STATE_CHANGED broadcast updates the controls only
	 * when it is for the podcast player type and its item is the playlist's current item, and that
	 * current index must be the shown track. Any other state change resets the seek bar and shows
	 * the play button.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Method is called when we receive a broadcast message.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATE");
				// A missing PLAYER_TYPE extra reads as 0, which is not PLAYER_TYPE_PODCASTS, so
				// such a broadcast takes the reset branch below.
				int playerType = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("ae.mivotro.AnashedSaadElGhamidi.extra.CURRENT_ITEM");
				
				if (playerType == PLAYER_TYPE_PODCASTS && playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameItem(playlist.getCurrentItem())
						) {
					// STATE holds the name of an AudioService.PlaybackState constant. A null name
					// makes valueOf throw NullPointerException, and an unknown name makes it throw
					// IllegalArgumentException.
					AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
					updateControlVisibility(currentState == AudioService.PlaybackState.Playing);
					
					if (currentState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
	
						// resolveCacheState lets a status the cache knows for this URI replace the
						// plain PLAYING label.
						updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));

					} else if (currentState == AudioService.PlaybackState.Paused) {
						// Paused starts the blinking of the elapsed time. Every other branch calls
						// stopBlink, which ends the blinking and makes the time visible again.
						startBlink();

						updateStatusText(CacheItem.CacheState.PAUSED);
						
					} else if (currentState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
						
					} else if (currentState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						
						// Buffering is shown only for a remote item that the cache does not have,
						// or when no cache is bound. Local and cached items keep their current
						// text.
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()
									&& (audioCacheService == null || !audioCacheService.isAvailable(currentItem.url))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackVisibility();
					}
				} else {
					// A state change for another player type, playlist or track means the shown
					// episode is not the one in the player, so its controls return to the stopped
					// look.
					resetSeekBar();
					updateControlVisibility(false);
					stopBlink();
				}
			
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE");
				
				// The position goes to the seek bar and the time text, and it is also reported to
				// the cache through onProgress. Seek-bar drags and rewind report through the same
				// call for this URI.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					if (audioCacheService != null) {
						audioCacheService.onProgress(file, position);
					}
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the player to its new index. A missing extra reads as -1.
				// setTrack leaves the screen unchanged if the playlist has no item at that index.
				int newTrackIndex = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", -1);
				
				if (newTrackIndex != trackIndex) {
					setTrack(newTrackIndex);
				}
			} else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR".equals(action)) {
				// Player errors show the ERROR label only while the service is bound. This branch
				// does not check which track the error belongs to.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override public void onClick(View view) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override public void onClick(View view) {
			// Uses the play mode that onStart read from PodcastPreferences. That mode only matters
			// for a remote episode that is not cached, where it decides between streaming and
			// downloading.
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles the downloader's own broadcasts about the shown track: byte progress, cancellation
	 * and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Method is called when we receive a broadcast message.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromFileName = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");

				if (fromFileName != null && fromFileName.length() > 0) {
					if (fromFileName.equals(getCurrentUri())) {
						long progress = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TOTAL_BYTES", 0);

						// With a known total, the status text shows bytes done of the total and
						// the bar tracks progress. With a total of 0, only the byte count is shown
						// and the bar is left as it was.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(
									context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both byte counts go through scaleBytes so the bar's max and progress
							// share one scale. The bar hides once progress reaches the total.
							int scaledProgress = TimeFormatter.scaleBytes(progress);
							int scaledTotal = TimeFormatter.scaleBytes(total);

							// downloadProgress is looked up once and then cached, and it is shared
							// with hideDownloadProgress.
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(scaledTotal);
								downloadProgress.setProgress(scaledProgress);
								downloadProgress.setVisibility((scaledProgress < scaledTotal) ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatProgress(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
						}

						updateCacheMenu();
					}
				}

			} else if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromFileName = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				
				// Cancel and error both hide the bar, which progress broadcasts keep visible while
				// progress is below the total.
				if (fromFileName != null && fromFileName.length() > 0) {
					if (fromFileName.equals(getCurrentUri())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateCacheMenu();
					}
				}

			} else if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromFileName = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				
				if (fromFileName != null && fromFileName.length() > 0) {
					if (fromFileName.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");

						if (errorMessage == null || errorMessage.length() <= 0) {
							updateStatusText(CacheItem.CacheState.ERROR);
						} else {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}

						hideDownloadProgress();
						updateCacheMenu();
					}
				}
			}
		}
	}
	
	/**
	 * Static helper shared by every instance. isParentReachable asks it whether the parent
	 * activity is reachable for the "material" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/** Cache files */
	private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * The cache service selects DEFAULT_CACHE_FILENAME and preloads this podcast's CACHE_FILENAME
	 * each time it binds, or when onStart finds it still bound. LOADED broadcasts for either file
	 * refresh the menu.
	 */
	private static final String CACHE_FILENAME = "Podcast28688_cache.dat";
	
	/**
	 * Cached seek bar. onStop clears it, and getSeekBar or setupSeekBar look it up again. setTrack
	 * sets its max to durationSeconds * 1000, so progress is handled as milliseconds. setupSeekBar
	 * later replaces the max with the service's getDuration().
	 */
	private SeekBar seekBar;
	
	/**
	 * Activity playlist, defined by the caller.
	 */
	private Playlist playlist;
	
	/**
	 * Index of current track in the playlist.
	 */
	private int trackIndex = -1;

	/** Current time text */
	private TextView currentTimeView;

	/** Total length text */
	private TextView totalTimeView;

	/** Status text */
	private TextView statusText;
	
	/**
	 * In onCreateOptionsMenu, true shows the share item as an always-visible action and false
	 * removes it from the menu.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Holds the default until onStart reads the preference. startPlayback consults it only for
	 * remote items the cache lacks: STREAM plays over the network, and any other mode downloads
	 * when canDownload allows.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * The blink runnable applies this flag and then flips it, so the elapsed time alternates
	 * between visible and invisible. stopBlink forces the view visible but leaves the flag
	 * unchanged.
	 */
	private boolean timeVisible;

	/** Bound audio service */
	private AudioService audioService;
	
	/**
	 * Each receiver field also serves as its registration flag. onStart registers a receiver only
	 * while its field is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	/** broadcast receiver for file downloads */
	private FileDownloaderReceiver fileDownloaderReceiver;

	/** broadcast receiver for AudioCacheService */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** receiver for local broadcasts **/
	private LocalBroadcastManager localBroadcastManager;
	
	/** Bound audio cache service */
	private AudioCacheService audioCacheService;
	
	/** binding to the service */
	private boolean serviceBound;

	/** cache service binding */
	private boolean cacheBound;

	/** bind to the service requested */
	private boolean serviceBindRequested;

	/** bind to the cache service requested */
	private boolean cacheBindRequested;

	/** Handles blinking of playback time. */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Runs once per blink tick scheduled by BlinkController. Each call shows or hides the
		// elapsed time according to timeVisible and then inverts the flag, so two calls make one
		// on-off cycle. It does nothing before the time view has been looked up.
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
		
				timeVisible = !timeVisible;
			}
		}
	});

	/** Goto Current track menu item */
	private MenuItem gotoTrackItem;
	
	/** Download menu item */
	private MenuItem downloadItem;
	/** Cancel download menu item */
	private MenuItem cancelDownloadItem;
	/** Delete menu item */
	private MenuItem deleteItem;

	/** Download progress bar */
	private ProgressBar downloadProgress;

	/**
	 * Starts playback of the shown track. Local or asset items play directly. Remote items
	 * need the cache service: they play from the cache when present, stream in STREAM mode, or
	 * otherwise are downloaded, then played, if canDownload allows. Live streams start
	 * nothing.
	 */
	private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The bound service gets this playlist and the podcast player type before the PLAY intent
        // is sent. The TRACK_INDEX in that intent is an index into this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = PLAYER_TYPE_PODCASTS;
            audioService.setClientActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Each PLAY intent carries the seek bar's position as SEEK_TO, so playback starts where
        // the bar shows, whether the position was restored or dragged. The same position is
        // reported to the cache first.
        if (item.isLocal() || item.isAsset()) {
            //local or asset file, play as usual
            Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", PLAYER_TYPE_PODCASTS);
            int position = getSeekPosition();
            intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.onProgress(item.url, position);
            }

            updateStatusText(CacheItem.CacheState.PLAYING);

            launchService(intent);
        } else if (!item.type.isLiveStream() && item.isRemote()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (audioCacheService.isAvailable(item.url)) {
                //cache contains the file
                Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", PLAYER_TYPE_PODCASTS);
                int position = getSeekPosition();
                intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", position);
                audioCacheService.onProgress(item.url, position);

                // For a cached file, STREAMING is shown only if the service is already on this
                // file and streaming it; otherwise PLAYING is shown.
                updateStatusText(audioService != null
                        && isCurrentFile(audioService.getCurrentItem().url)
                        && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                
                launchService(intent);
            } else if (mode == PlayMode.STREAM) {
                //stream
                Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", PLAYER_TYPE_PODCASTS);
                int position = getSeekPosition();
                intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", position);
                audioCacheService.onProgress(item.url, position);

		    	// This is the reverse of the cached case: PLAYING is shown only if the service
		    	// already plays this file locally, and otherwise STREAMING.
		    	updateStatusText(audioService != null
		    			&& isCurrentFile(audioService.getCurrentItem().url)
		    			&& audioService.isPlayingLocal() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                launchService(intent);
            } else if (canDownload(item.url)) {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    if (CachePrefs.isExternalStorageAvailable()) {
                        //download
                        audioCacheService.onProgress(item.url, getSeekPosition());

                        boolean started = audioCacheService.startDownload(uri, false, true, Podcast28688.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                        if (!started) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
	}
	
	/**
	 * startService keeps the service running apart from the binding. The same intent is then used
	 * to bind if there is no binding yet. A fresh bind refreshes the seek bar in
	 * onServiceConnected, and an existing binding refreshes it here. serviceBindRequested marks
	 * the pending bind so that onStart does not bind a second time.
	 */
	private void launchService(Intent intent) {
		startService(intent);

        if (!serviceBound) {
        	serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
        	setupSeekBar();
		}
	}

	/**
	 * Adds the item, with no group and default order, only when the id is not already in the menu,
	 * so repeated calls for one id leave a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem menuItem = menu.findItem(id);

		if (menuItem == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Pauses only when the service holds this playlist at the shown index, so the pause button
	 * acts on no other episode. The cache is marked PAUSED before the PAUSE intent is sent, and
	 * the STATE_CHANGED broadcast that follows starts the blink.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex) {
				if (audioCacheService != null) {
    				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}

				startService(new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A click on the surrounding buttons view does what
	 * the visible button does. The three views are looked up once and kept, and onStop does not
	 * clear them.
	 */
	private void updateControlVisibility(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Default tint, replaced when applyTintColor receives or resolves a color.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * -1 means no color was given. The tint then comes from the text color of the style that the
	 * toolbar_theme attribute points to, and stays unchanged if that attribute resolves to 0.
	 * SRC_IN keeps each icon's shape and paints it in the tint. The same color is applied to the
	 * time, status, track and date texts.
	 */
	private void applyTintColor(int textColor) {
		if (textColor != -1) {
			tintColor = textColor;
		} else {
			int textTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
	
			if (textTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeStyle(this, textTheme));
	
				tintColor = textColor;
			}
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * updateCacheMenu uses this check, so it shows cancel only for DOWNLOADING.
	 * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading, which also shows cancel
	 * for QUEUED.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
		}
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheState value = audioCacheService.getStatus(uri);
			return value == CacheItem.CacheState.QUEUED || value == CacheItem.CacheState.DOWNLOADING;
		}
	}

	/**
	 * A download is allowed for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
	 * so NONE, CANCELLED or ERROR qualify. With no cache bound the result is false, and every menu
	 * then hides the download entries.
	 */
	private boolean canDownload(String forUri) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheState status = audioCacheService.getStatus(forUri);
			return status != CacheItem.CacheState.QUEUED
					&& status != CacheItem.CacheState.DOWNLOADING
					&& status != CacheItem.CacheState.DOWNLOADED
					&& status != CacheItem.CacheState.PLAYING;
		}
	}
	
	/**
	 * Makes the given index the shown track and fills the screen from its AudioItem. An index with
	 * no item leaves trackIndex and the views unchanged. Cache status and saved progress are
	 * applied first, then the seek bar max. syncPlaybackState runs last, so a bound service's
	 * state decides the final status text and seek bar. In the Stopped state this means a restored
	 * position is reset to 0.
	 */
	private void setTrack(int new_track_index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(new_track_index);
		
		if (item == null) {
			return;
		}
		
		trackIndex = new_track_index;
		
		String title = item.title;
		String description = item.description;
		String date = item.date;

		String dateFormatted = "";
		// A date that DateParser cannot parse is shown exactly as given. A parsed date becomes
		// text relative to now, in steps of whole minutes, with abbreviated units and month names.
		if (date != null && date.length() > 0) {
    		Date parsedDate = DateParser.parse(date);
    		Date currentDate = new Date();
    		
    		if (parsedDate != null) {
    			dateFormatted = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
    					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    		} else {
        		dateFormatted = date; // fallback
    		}
		}

		TextView textView = (TextView)findViewById(R.id.title_text);
		
		if (textView != null) {
			textView.setText(title);
		}
		
		textView = (TextView)findViewById(R.id.track_text);

		// The track text counts from 1: index 0 of a 12-item playlist gives x_of_y the values 1
		// and 12.
		if (trackIndex != -1 && playlist != null) {
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.date_text);
		// An empty date hides the date line instead of leaving a blank row.
		if (dateFormatted == null || dateFormatted.length() <= 0) {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		} else {
			if (textView != null) {
				textView.setText(dateFormatted);
				textView.setVisibility(View.VISIBLE);
			}
		}

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(description == null ? getString(R.string.no_description) : description);
		}
		
		String artist = "";
		
		TextView artistTitle = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		if (artist.length() > 0) {
			if (artistTitle != null) { artistTitle.setVisibility(View.VISIBLE); }
			if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
			if (artistText != null) { artistText.setText(artist); artistText.setVisibility(View.VISIBLE); }
		} else {
			if (artistTitle != null) { artistTitle.setVisibility(View.GONE); }
			if (artistLine != null) { artistLine.setVisibility(View.GONE); }
			if (artistText != null) { artistText.setVisibility(View.GONE); }
		}
		
		// A progress bar left from another track is hidden unless this track is itself
		// downloading.
		updateCacheStatus(item.url);
		if (getCacheStatus(item.url) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		restoreProgress(item.url);
		
		// A duration of 0 or less keeps the previous total time and bar max, which setupSeekBar
		// can later take from the player. For example, 125 seconds gives a max of 125000.
		if (item.durationSeconds > 0) {
    		setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));

    		if (getSeekBar() != null) {
    			seekBar.setMax(item.durationSeconds * 1000);
    		}
		}

		updateGotoTrackVisibility();
		updateCacheMenu();
		syncPlaybackState();

		getActivityTitleForAnalytics();
	}
	
	/**
	 * Returns the shown item's URL, or an empty string when there is no playlist or no item at
	 * trackIndex. The receivers' equality checks then fail for any non-empty URI instead of
	 * throwing.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.url;
			}
		}

		return "";
	}

	/**
	 * STOPPED and READY clear the text. Every other state shows its own label from
	 * CacheState.getLabel.
	 */
	private void updateStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
    			statusText.setText(state.getLabel(this));
			}
		}
	}

	private void updateCacheStatus(String forUri) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getStatus(forUri));
		}
	}

	/**
	 * Prefers the cache's status for the URI and uses the fallback only when that status is NONE
	 * or no cache is bound. For example, a playing file that the cache lists as DOWNLOADED shows
	 * DOWNLOADED, while a file the cache does not know shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
		CacheItem.CacheState resolved = audioCacheService != null
				? audioCacheService.getStatus(uri)
				: CacheItem.CacheState.NONE;

		if (resolved == CacheItem.CacheState.NONE) {
			return fallback;
		}

		return resolved;
	}
	
	/**
	 * Moves the bar to the cache's saved position only when that position is above 0. A saved 0
	 * leaves the bar where it was.
	 */
	private void restoreProgress(String forUri) {
		if (audioCacheService != null) {
			int restorePos = audioCacheService.getProgress(forUri);
				
			if (restorePos > 0 && getSeekBar() != null) {
				seekBar.setProgress(restorePos);
				setCurrentTime(TimeFormatter.formatTime(restorePos));
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Does nothing until setCurrentTime has looked up the time view. Otherwise it stops the
	 * controller and makes the time visible, since the last tick may have hidden it.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * True whenever the service holds this playlist at the shown index, whether it is playing,
	 * paused or stopped. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}
	
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
	}

	private CacheItem.CacheState getCacheStatus(String uri) {
		return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
	}

	/**
	 * Goto-current-track is shown when the service is bound, a track is shown, and the service
	 * holds this playlist with another track as the playlist's current one. The options menu is
	 * invalidated only when visibility changes, and onPrepareOptionsMenu then applies its own
	 * check.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1
					&& isPlaylistActive() && !isCurrentTrack();

			if (currentVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Brings download, cancel and delete in line with the cache for the shown track. The options
	 * menu is invalidated only if one of them changed, so frequent callers such as progress
	 * broadcasts do not rebuild it each time. Without a cache or a playlist, all three are hidden.
	 */
	private void updateCacheMenu() {
		boolean invalidate = false;
		boolean currentVisible;
		boolean newVisible;

		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);

			// Downloadable means remote and not yet in the cache.
			boolean isDownloadable = item != null && item.isRemote()
					&& !audioCacheService.isAvailable(fromUri);

			if (downloadItem != null) {
				currentVisible = downloadItem.isVisible();
				newVisible = isDownloadable && canDownload(fromUri);

				if (currentVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				currentVisible = cancelDownloadItem.isVisible();
				newVisible = isDownloadable && isDownloading(fromUri);

				if (currentVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			// Delete appears for a remote item once the cache has its file, which is exactly when
			// isDownloadable is false for that item.
			if (deleteItem != null) {
				currentVisible = deleteItem.isVisible();
				newVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUri());

				if (currentVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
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
	 * Returns the bar's progress, or 0 when the layout has no seek bar. This value becomes the
	 * SEEK_TO of every PLAY intent.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Free-text counterpart of updateStatusText. Both use the cached statusText, which onStop
	 * clears.
	 */
	private void setStatusMessage(String txt) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(txt);
		}
	}

	/**
	 * Polls the player once a second while it plays. It moves the bar only for this playlist and
	 * track, but it reschedules itself while the service plays any track. It stops once playback
	 * is paused or stopped, the service is unbound, or onStop clears the bar. setupSeekBar starts
	 * it again, and that includes the call made for a Playing broadcast.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public void run() {
			if (seekBar != null) {
    			if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							&& audioService.currentTrackIndex == trackIndex) {
						int position = audioService.getPosition();
		
						// A position of 0 or less shows 0:00 instead of a formatted time.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
    							seekBar.setProgress(0);
		
							setCurrentTime("0:00");
						}
					}
		
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
    			}
			}
		}
	};
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Created while the activity is constructed on the main thread, so the runnable that the
	 * DELETED branch posts to it updates views on that thread.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Always looks the bar up again, since onStop clears it. When the service has prepared the
	 * shown track, the max, position and total time come from the player, and progressRunnable
	 * starts if it is playing. Otherwise the bar shows the cache's saved position. The listener
	 * passes only user drags to the player, and only when the player is on the shown track. The
	 * time text and the cache position follow every drag, so a position chosen before playing
	 * becomes the next SEEK_TO.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
            boolean active = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && active) {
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
			    setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
	
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
									&& audioService.currentTrackIndex == trackIndex) {
								audioService.seekTo(progress);
							}
	
    						setCurrentTime(TimeFormatter.formatTime(progress));
	
    						if (audioCacheService != null) {
    							audioCacheService.onProgress(getCurrentUri(), progress);
    						}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
			
			// The pause button shows only when the service is playing this very track.
			updateControlVisibility(audioService.isPlaying() && active);
		}
	}

	/**
	 * Applies the service's current state with the same steps per state as the STATE_CHANGED
	 * branch of AudioServiceReceiver. Here the state comes from getState(), and the play and pause
	 * buttons follow isPlaying() for whatever the service is playing.
	 */
	private void syncPlaybackState() {
        if (audioService == null)
            return;

        updateControlVisibility(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getState();

		{
			if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
				stopBlink();

				updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();

				updateStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();

				updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()
							&& (audioCacheService == null || !audioCacheService.isAvailable(currentItem.url))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/** Audio connection to service */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Reconciles playlists once the service is bound. The service adopts this playlist when it
		// has none, or when it is not preparing, playing or paused. This screen adopts the
		// service's instance when both are the same playlist. Without a playlist of its own, the
		// screen takes the service's podcast playlist if that playlist's className equals this
		// class or its name occurs in the class name, and then shows its current track.
		@Override public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// serviceRef is read with get(). A null result leaves serviceBound false, so a later
			// launchService binds again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			if (audioService == null) {
				return;
			}
			
			serviceBound = true;

			setupSeekBar();

			if (playlist != null) {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();

				if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCASTS;
				} else if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
					playlist = serviceCurrentPlaylist;
				} else if (serviceCurrentPlaylist.state != AudioService.PlaybackState.Preparing
						&& serviceCurrentPlaylist.state != AudioService.PlaybackState.Playing
						&& serviceCurrentPlaylist.state != AudioService.PlaybackState.Paused) {
					// the service is not busy with another playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCASTS;
				}
			
				supportInvalidateOptionsMenu();
			
				// When the screen binds to a service that is already paused on the shown item, the
				// blinking time is restored here.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();

					if (currentItem != null) {
						if (currentItem.isSameItem(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() > 0
						&& audioService.getPlayerType() == PLAYER_TYPE_PODCASTS) {
					String activityClassName = getClass().getName();
					
					if (activityClassName.equals(serviceCurrentPlaylist.className)
							|| activityClassName.contains(serviceCurrentPlaylist.name)) {
						playlist = serviceCurrentPlaylist;
						setTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Android calls this when the connection is lost, not on unbindService.
		// serviceBindRequested stays true, so onStart does not bind again, while launchService
		// does.
		@Override public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			
			audioService = null;
		}
	};
	
	/** Audio cache connection to service */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// cacheBound is set even when the reference is null. The saved progress is restored
			// only when the player is not on the shown track, so the player's live position is not
			// replaced by a stored one.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;
			
			if (audioCacheService != null) {
				audioCacheService.selectFile(DEFAULT_CACHE_FILENAME);
				audioCacheService.preload(CACHE_FILENAME);

				if (playlist != null) {
					AudioItem item;

					item = playlist.getItem(trackIndex);

					if (item != null) {
						updateCacheStatus(item.url);

						boolean serviceOnShownTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

						if (!serviceOnShownTrack) {
							restoreProgress(item.url);
						}
					}

					updateCacheMenu();
				}
			}
		}

		@Override public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			audioCacheService = null;
		}
	};
	
	private int toolbarColor;
	
	/**
	 * A background of -1 keeps the layout's colors. titleColor goes to applyTintColor, where -1
	 * also means the color is resolved from the theme.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);

			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
			
		applyTintColor(titleColor);
	}
	
	@Override public void onBackPressed() {
		finish();

		super.onBackPressed();
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * An already running instance takes the manager's current playlist, if there is one, and shows
	 * the intent's TRACK_INDEX. A missing extra or -1 keeps the current track.
	 */
	@Override public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist current = Podcast28688_PlaylistManager.getCurrentPlaylist();
			if (current != null) {
				playlist = current;
			}

			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				setTrack(intentTrackIndex);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState); 
	} 

	/**
	 * Only the track index is saved, under the key "Track".
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28688_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * When the cache service is not bound, download and delete are sent as DOWNLOAD or DELETE
	 * intents to AudioCacheService, so the request still reaches it. Rewind reports position 0 to
	 * the cache for the playlist's current item, and moves the bar only when the service is on the
	 * shown track.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) { 
		Intent cacheServiceIntent;

		switch (item.getItemId()) {
		// When unbound, the intent's extras carry what startDownload would receive: the URI,
		// AUTOPLAY set to true and the play PendingIntent built for this track.
		case MENU_ID_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem current = playlist.getItem(trackIndex);
				if (current != null) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = Podcast28688.buildPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);
	
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
					} else {
						cacheServiceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentUri());
						cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", true);
						cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(cacheServiceIntent);
					}
					break;
				}
			}
			return true;
		case MENU_ID_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				cacheServiceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentUri());
				cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
				startService(cacheServiceIntent);
			}
		    return true;
		case MENU_ID_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
		    return true;
		case MENU_ID_STREAM:
	    	startPlayback(PlayMode.STREAM);
			break;
		case MENU_ID_PLAY:
	    	startPlayback(playMode);
			break;
		case MENU_ID_PAUSE:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case MENU_ID_STOP:
			if (isPlaylistActive()) {
				startService(new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			return true;
		case MENU_ID_REWIND:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.onProgress(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case MENU_ID_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				cacheServiceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentUri());
				startService(cacheServiceIntent);
			}
		    return true;
		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true; 
	} 

	/**
	 * Entries depend on where the track can play from. Local, asset and cached tracks, and a
	 * missing item, get play, pause and stop according to the player state. A remote track that is
	 * not cached gets the download entries, cancel, stream when its status is none of STREAMING,
	 * DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, then pause and stop. Rewind appears whenever the
	 * bar is past 0, and delete whenever the cache has the file. With no cache or no playlist,
	 * only the header is set.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem currentItem = playlist.getItem(trackIndex);

		if (currentItem == null || !currentItem.isRemote() || audioCacheService.isAvailable(getCurrentUri())) {
			// isCurrentTrackPlaying is false when audioService is null, so the short-circuit never
			// reaches audioService.isPlaying() in that case. The same guard protects the pause and
			// stop checks below.
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
			}

			if (audioService != null) {
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}
		
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			}
		} else {

			if (downloadsEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

    		String uri = getCurrentUri();
    		boolean canStream = audioCacheService != null
    				&& getCacheStatus(uri) != CacheItem.CacheState.STREAMING
    				&& getCacheStatus(uri) != CacheItem.CacheState.DOWNLOADING
    				&& getCacheStatus(uri) != CacheItem.CacheState.DOWNLOADED
    				&& getCacheStatus(uri) != CacheItem.CacheState.PLAYING
    				&& getCacheStatus(uri) != CacheItem.CacheState.PAUSED;

			if (canStream) {
				addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
			}
	
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind follows the bar's position, which can be a restored position before anything
		// plays.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isAvailable(getCurrentUri())) {
			addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the four items whose visibility updateGotoTrackVisibility,
	 * updateCacheMenu and onPrepareOptionsMenu change. Invalidating the options menu runs this
	 * method again, so the references are renewed each time.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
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


	@Override public boolean onOptionsItemSelected(MenuItem item) {
		Intent cacheServiceIntent;

		switch (item.getItemId()) {
		// Shows the playlist's current index. A value of -1 means no track is current, and a toast
		// says so.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
			
				if (currentIndex != -1) {
					setTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				cacheServiceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentUri());
				cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
				startService(cacheServiceIntent);
			}

			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				cacheServiceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheServiceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentUri());
				startService(cacheServiceIntent);
			}
			
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.onProgress(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				startService(new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		// Builds "title (artist, album, date) url" from the fields that exist. For example, title
		// T with artist A and no album or date gives "T (A) url". With none of the three fields
		// the parentheses are dropped, and a date that cannot be parsed is left out. Without a
		// playlist the activity title is shared instead. The result is wrapped in the listening_to
		// string.
		case R.id.share:
			String title = getTitle().toString();

			if (playlist != null) {
				String share = "";
			    AudioItem current = playlist.getItem(trackIndex);
				if (current != null) {
					String text = current.title;
					String artist = current.artist;
					String album = current.album;
					String date = current.date;

		    		boolean haveArtist = artist != null && artist.length() > 0;
		    		boolean haveAlbum = album != null && album.length() > 0;
		    		boolean haveDate = date != null && date.length() > 0;
		    		
	    			if (haveArtist || haveAlbum || haveDate) {
	    				text = text + " (";
	    				
	    				if (haveArtist) {
	    					text = text + artist;
		    				if (haveAlbum) {
		    					text = text + ", " + album;
		    				}
	    					
		    				if (haveDate) {
			    				Date parsedDate = DateParser.parse(date);
			    				if (parsedDate != null) {
			    					text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
			    								DateUtils.FORMAT_SHOW_DATE
			    								| DateUtils.FORMAT_ABBREV_ALL);
			    				}
		    				}
	    				} else if (haveAlbum) {
	    					text = text + album;
		    				if (haveDate) {
			    				Date parsedDate = DateParser.parse(date);
			    				if (parsedDate != null) {
			    					text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
			    								DateUtils.FORMAT_SHOW_DATE
			    								| DateUtils.FORMAT_ABBREV_ALL);
			    				}
		    				}
	    				} else if (haveDate) {
		    				Date parsedDate = DateParser.parse(date);
		    				if (parsedDate != null) {
		    					text = text + DateUtils.formatDateTime(this, parsedDate.getTime(),
		    								DateUtils.FORMAT_SHOW_DATE
		    								| DateUtils.FORMAT_ABBREV_ALL);
		    				}
	    				}
	    				
	    				text = text + ")";
	    			}

					share = text + " " + current.url;
				}

				// If the playlist has no item at trackIndex, share stays empty and the message
				// names no episode.
				title = share;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

			startActivity(shareIntent);

			return true;
		case R.id.preferences:
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Loads the content ad into contentAdLayout once the superclass's delayed-load step is done;
	 * onCreate also loads one there.
	 */
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}
	
	@Override protected boolean isDetailActivity() {
		return true;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isParentReachable() {
	    return activityHelper.isReachable(this, "material");
	}

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Called when the activity is first created.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast28688_activity_title);
		
		// The controls layout is inflated into the music_controls stub. NO_ID leaves the inflated
		// root with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The three control views are registered for the context menu, so a long press opens
			// the menu built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// On recreation only the index comes back here. playlist is still null in a new instance,
		// so the track is shown later, when onStart fetches the playlist and calls setTrack with
		// this index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
		
			if (playlist != null && trackIndex != -1) {
				setTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast28688_PlaylistManager.getCurrentPlaylist();
				setTrack(newTrackIndex);
			}
		}
		
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyTintColor(-1);
	}

	@Override public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is shown. Goto-track needs a service on this
	 * playlist whose current index is another track. The three cache items also need downloads
	 * enabled and both a cache and a playlist, and follow updateCacheMenu's rules, except that
	 * cancel is also shown for QUEUED.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();

    			gotoTrackItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != trackIndex);
			}
		}

		if (!downloadsEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
    		String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);

			boolean isDownloadable = item != null && item.isRemote()
					&& !audioCacheService.isAvailable(fromUri);

    		if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(fromUri));
    		}
    		if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUri()));
    		}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * Runs on every return to the foreground after onStop, which cleared the bindings, receivers
	 * and cached views. The shown track is the kept trackIndex, or else TRACK_INDEX from the
	 * launch intent. The audio service is only bound, with a START intent. The cache service is
	 * started as well as bound. If the cache is still bound, its files are selected again instead.
	 */
	@Override public void onStart() {
		super.onStart();

		Intent intent;
		
		if (playlist == null) {
			playlist = Podcast28688_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				setTrack(trackIndex);
			} else {
				intent = getIntent();
				
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						setTrack(newTrackIndex);
					}
				}
			}
		}
		
		// Read on every start, so a change made in PodcastPreferences applies after returning from
		// that screen.
		playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
        	serviceBindRequested = true;
			intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.START", null, getApplicationContext(), AudioService.class);

			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", PLAYER_TYPE_PODCASTS);
			
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
        	audioCacheService.selectFile(DEFAULT_CACHE_FILENAME);
			audioCacheService.preload(CACHE_FILENAME);
        }
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// Runs last, so the bar reflects services that are already bound. On a first start they
		// are not bound yet, and the connection callbacks update the bar later.
		setupSeekBar();
	}

	/**
	 * Asks the cache to save before unbinding, because audioCacheService is set to null right
	 * after. Unbinding happens when a bind either succeeded or was only requested, which also
	 * cancels a pending bind. All flags and references are reset so the next onStart binds again.
	 * statusText and seekBar are cleared so they are looked up afresh.
	 */
	@Override public void onStop() {
		super.onStop();

    	AudioCacheService.requestSave(this, audioCacheService);

    	if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);

			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
		
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
		
			audioCacheServiceReceiver = null;
		}
		
		statusText = null;
		seekBar = null;
	}

    /**
     * Layout hook for AndromoActivity; audio_episode_main contains the music_controls stub that
     * onCreate inflates.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
