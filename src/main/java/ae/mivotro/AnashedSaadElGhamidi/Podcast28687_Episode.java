/*
 * Shows one podcast episode from a shared playlist and lets the user play, stream, pause, seek,
 * rewind, download, cancel or delete it. onStart binds an audio playback service and an audio
 * cache service, and onStop unbinds them. While the screen runs, three local broadcast receivers
 * feed playback state, position, download progress and cache status back into the seek bar, time
 * labels, status text and menus. The playlist and trackIndex fields pick the item on screen, and
 * most helpers compare them with the service's playlist and current index to decide whether the
 * service is on this episode. Views are looked up lazily and kept in fields.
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

public class Podcast28687_Episode extends AndromoActivity {
   // Menu item IDs for context menu
   private static final int MENU_PLAY_AND_DOWNLOAD = 11;
   /**
    * IDs 11 to 19 belong only to context menu items added through addMenuItem and handled in
    * onContextItemSelected. They are separate from the options-menu resource IDs that
    * onOptionsItemSelected switches on.
    */
   private static final int MENU_DOWNLOAD = 12;
   private static final int MENU_CANCEL_DOWNLOAD = 13;
   private static final int MENU_STREAM = 14;
   private static final int MENU_PLAY = 15;
   private static final int MENU_PAUSE = 16;
   private static final int MENU_STOP = 17;
   private static final int MENU_REWIND = 18;
   private static final int MENU_DELETE = 19;

   // Enables the download related menu items
   private static boolean downloadsEnabled;
   /**
    * Reads the parent class names from a string array resource on every call. Nothing is cached.
    */
   public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

   // Checks whether the parent activity can be reached
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   // Service binding state
   private boolean serviceBindPending;
   private boolean cacheBindPending;
   /**
    * serviceBound and cacheBound become true only in the onServiceConnected callbacks. The pending
    * flags are set as soon as bindService is called, so a second onStart does not bind again
    * before the callback arrives. onStop unbinds a connection if either flag of its pair is set,
    * then clears both flags.
    */
   private boolean serviceBound;
   private boolean cacheBound;

   /**
    * Obtained in onCreate. The three receivers are registered on it in onStart and removed in
    * onStop, and each receiver field is null while it is unregistered.
    */
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver downloadReceiver;
   private AudioCacheServiceReceiver cacheReceiver;

   // Interfaces used to communicate with services
   private AudioService audioService;
   private AudioCacheService audioCacheService;

   // Audio playlist and track index
   private Playlist playlist;
   /**
    * Index of the shown episode in playlist, or -1 when none is loaded. loadTrack sets it only
    * after the item is found. onCreate also restores it from the saved bundle, and
    * onSaveInstanceState stores it under "Track".
    */
   private int trackIndex = -1;

   // Used to set resources used for song length and music controls
   private TextView timeTotal;
   /**
    * Found by findViewById on first use and then kept. onStop clears statusText and seekBar, so
    * those two are looked up again after the next start.
    */
   private ProgressBar downloadProgress;
   private TextView timeCurrent;
   private TextView statusText;
   private SeekBar seekBar;

   // Menu items
   private MenuItem gotoCurrentItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;

   /**
    * Background colour from the toolbar swatch, set by onToolbarSwatchReady and painted onto the
    * controls and header layouts.
    */
   private int toolbarColor;
   private View buttonsView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Flipped by the blink runnable at the end of the class, so that each tick alternates the
    * current-time label between visible and invisible while paused.
    */
   private boolean timeBlinkVisible;

   // Play mode
   private PlayMode playMode = PlayMode.STREAM;

   // Used for runtime delayed tasks
   private final Handler handler = new Handler();

   // Feature flags
   private boolean shareEnabled = false;

   // Used for assigning drawable colour filters
   private int accentColor = -536870913;

   // Click listeners
   private PlayClickListener playClickListener = new PlayClickListener();
   /**
    * Both listeners are created once. updatePlayButtons swaps them onto the buttons area according
    * to whether playback is running.
    */
   private PauseClickListener pauseClickListener = new PauseClickListener();

   /**
    * Handles the audio service binding. It takes the service object out of the binder and then
    * reconciles this screen's playlist with the one the service holds, or adopts the service's
    * playlist when this screen has none.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder holds a reference to the service. If that reference yields null, the
         // connection is ignored and serviceBound stays false.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

         if (audioService == null) {
            return;
         }
         serviceBound = true;

         // Refreshes the seek bar from the service as it stands at connection time, before any
         // playlist below is handed to the service.
         updateSeekBar();

         // With a playlist of its own, one of three cases applies. If the service holds no
         // playlist or an empty one, this screen's playlist is installed. If the service holds the
         // same playlist, the service's instance replaces ours, so both share the current index
         // and state. If it holds a different playlist, that playlist is replaced only when it is
         // not preparing, playing or paused, so active playback of another playlist keeps running.
         final Playlist loadedPlaylist = audioService.getPlaylist();
         if (playlist != null) {
            final Playlist oldPlaylist = loadedPlaylist;

            if (oldPlaylist == null || oldPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               // Player type 2 is the value this class sends as PLAYER_TYPE in every play intent,
               // and the value STATE_CHANGED broadcasts must carry before this screen reacts to
               // them.
               audioService.playerType = 2;
            }
            else if (playlist.isSamePlaylist(oldPlaylist)) {
               // Load old playlist
               playlist = oldPlaylist;

            }
            else {
               // Don't change playlists if state is Preparing, Playing or Paused
               if (oldPlaylist.state != AudioService.PlaybackState.Preparing
                  && oldPlaylist.state != AudioService.PlaybackState.Playing
                  && oldPlaylist.state != AudioService.PlaybackState.Paused) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
            }

            // Rebuilds the options menu, so that onPrepareOptionsMenu evaluates the goto and
            // download items against the newly bound service and the possibly swapped playlist.
            supportInvalidateOptionsMenu();

            // When the shown track is the playlist's current one and the service is paused on that
            // same item, the time label starts blinking. A rebind after returning to the screen
            // then still shows the paused state.
            if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
               // Update the blinking
               if (audioService.state == AudioService.PlaybackState.Paused) {
                  final AudioItem audioItem = playlist.getCurrentItem();
                  if (audioItem != null) {
                     AudioItem serviceItem = audioService.getCurrentItem();
                     if (audioItem.isSameItem(serviceItem)) {
                        startBlinking();
                     }
                  }
               }
            }
            return;
         }

         // This screen has no playlist here, for example when it was reopened without an intent
         // while the service still held one. The service's playlist is adopted only if the
         // service's player type is 2, and the playlist's className equals this class name or its
         // name is contained in it. That track is then loaded into the view.
         if (loadedPlaylist != null && loadedPlaylist.size() > 0) {
            // If we don't have a playlist (intent hasn't been sent but service was active
            // with a playlist), check if class names match, if so reactivate playlist
            if (audioService.getPlayerType() != 2) {
               return;
            }

            String activityClassName = Podcast28687_Episode.this.getClass().getName();
            if (!activityClassName.equals(loadedPlaylist.className)
                && !activityClassName.contains(loadedPlaylist.name)) {
               return;
            }
            else {
               playlist = loadedPlaylist;
               // Load the track
               loadTrack(playlist.getCurrentIndex());
            }
         }
      }

      // Called when the service connection is lost. Clearing the reference makes every helper
      // treat playback as detached until a new bind succeeds.
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
         audioService = null;
      }
   };

   /**
    * When the cache service binds, this selects the shared cache file and preloads this podcast's
    * cache file, then shows the stored status, and possibly the resume position, of the shown
    * episode.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder binder) {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

         cacheBound = true;

         if (audioCacheService != null) {
            // onStart makes the same two calls when the cache is already bound. Both cache files
            // are therefore in place whenever the screen starts, whether or not a new bind was
            // needed.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast28687_cache.dat");

            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  updateCacheStatus(item.url);

                  // The stored resume position is restored only when the audio service is not on
                  // this very playlist and track. Otherwise the live position that updateSeekBar
                  // and the progress updater read from the service takes precedence.
                  boolean serviceAttached = (audioService != null
                     && playlist.isSamePlaylist(audioService.getPlaylist())
                     && audioService.currentTrackIndex == trackIndex);
                  if (audioService == null || !serviceAttached) {
                     restoreProgress(item.url);
                  }
               }

               // The download, cancel and delete items depend on the cache, so they are recomputed
               // now that it is available.
               updateMenuItems();
            }
         }
      }

      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         audioCacheService = null;
      }
   };

   // Handler to handle updating progress
   private Runnable progressUpdater = new Runnable() {
      // Polls the service while it plays. It stops rescheduling itself once playback is no longer
      // playing, or when the seek bar or service is gone. The bar and label are touched only when
      // the service is on this playlist and track. The reschedule check looks only at isPlaying,
      // so it keeps running while another track plays.
      public void run() {
         if (seekBar == null
            || audioService == null
            || (!audioService.isPlaying() && !audioService.isPaused())) {
            return;
         }
         else {
             boolean serviceAttached = (playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && audioService.currentTrackIndex == trackIndex);
            if (serviceAttached) {
               int seekPosition = audioService.getPosition();
               // A positive position moves the bar and label. For example, 65000 sets progress
               // 65000 with the label from TimeFormatter.formatTime. Zero or a negative position
               // resets the bar and shows 0:00.
               if (seekPosition > 0) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.formatTime(seekPosition));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            if (audioService.isPlaying()) {
               // The runnable posts itself again on the seek bar's queue, 1000 ms ahead. Each call
               // to updateSeekBar that finds the service playing posts it as well.
               seekBar.postDelayed(progressUpdater,  1000l);
            }
         }
      }
   };





   // Broadcasts
   public class FileDownloaderReceiver extends BroadcastReceiver {
      /**
       * Handles download broadcasts only for the shown episode. Each branch compares the FROM_URI
       * extra with getCurrentFileUrl, and a missing or empty URI is dropped first, so broadcasts
       * for other episodes leave this screen alone.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  long bytesRead = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PROGRESS_BYTES", 0);
                  long bytesTotal = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TOTAL_BYTES", 0);
                  // With a known total, both byte counts go through TimeFormatter.scaleBytes
                  // before reaching the ProgressBar, whose max and progress are ints. The bar
                  // hides itself once the current value reaches the max. A total of 0 or less
                  // means the size is unknown, so only the bytes read are shown as text.
                  if (bytesTotal > 0) {
                     setStatusMessage(
                        TimeFormatter.formatProgress(
                           context,
                           bytesRead,
                           bytesTotal,
                           context.getString(R.string.downloading_x_of_y_bytesize)));

                     // Initialize the progress indicator if necessary
                     int currentProgress = TimeFormatter.scaleBytes(bytesRead);
                     int maxProgress = TimeFormatter.scaleBytes(bytesTotal);

                     if (downloadProgress == null) {
                        downloadProgress =
                           (ProgressBar)findViewById(R.id.download_progress);
                     }
                     if (downloadProgress != null)
                     {
                        downloadProgress.setMax(maxProgress);
                        downloadProgress.setProgress(currentProgress);
                        downloadProgress.setVisibility(
                           currentProgress < maxProgress ? View.VISIBLE : View.GONE);
                     }
                  }
                  else {
                     setStatusMessage(
                        TimeFormatter.formatProgress(context, bytesRead, context.getString(
                           R.string.downloading_x_bytesize)));
                  }

                  // Update menus
                  updateMenuItems();
               }
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  // A cancelled download shows CANCELLED and hides the bar. The menus are
                  // recomputed, so Download can reappear if canDownload allows it.
                  setStatusText(CacheItem.CacheState.CANCELLED);

                  // Hide the progress bar
                  hideDownloadProgress();

                  // Update menus
                  updateMenuItems();
               }
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  String error = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
                  // A non-empty ERROR_MESSAGE is shown inside the error_message format string.
                  // Otherwise the generic ERROR label of the cache state is used.
                  if (error != null && error.length() > 0) {
                     setStatusMessage(context.getString(R.string.error_message, error));
                  }
                  else {
                     setStatusText(CacheItem.CacheState.ERROR);
                  }

                  // Hide the progress bar
                  hideDownloadProgress();

                  // Update menus
                  updateMenuItems();
               }
            }
         }
      }
   }

   /**
    * Mirrors the audio service's broadcasts onto this screen. These cover state changes, position
    * ticks, track changes and errors.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATE");
            int playerType = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 0);

            AudioItem currentItem = intent.getParcelableExtra("ae.mivotro.AnashedSaadElGhamidi.extra.CURRENT_ITEM");
            // A state change counts for this screen only when all of these hold: it comes from
            // player type 2, a playlist is loaded, the playlist's current index is the shown
            // track, and the broadcast item is the same item. Otherwise something else is playing,
            // so the screen returns to its idle look: zero progress, the play button, and no
            // blinking.
            if (playerType != 2 ||
               playlist == null ||
               currentItem == null ||
               playlist.getCurrentIndex() != trackIndex ||
               !currentItem.isSameItem(playlist.getCurrentItem())) {
               resetProgress();
               updatePlayButtons(false);
               stopBlinking();
               return;
            }

            // Enum valueOf throws for a null or unknown name, so the STATE extra has to be exactly
            // one of the PlaybackState names.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

            updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

            // For Playing and Stopped, a stored cache status such as DOWNLOADED is shown through
            // resolveCacheStatus. The plain PLAYING or STOPPED label is used only when the cache
            // reports NONE. Paused always shows PAUSED and starts the blinking time label.
            if (playbackState == AudioService.PlaybackState.Playing) {
               updateSeekBar();
               stopBlinking();
               cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
               setStatusText(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
               startBlinking();
               cacheState = CacheItem.CacheState.PAUSED;
               setStatusText(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
               resetProgress();
               stopBlinking();
               cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
               setStatusText(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
               // "Buffering" appears only for a remote item that the cache service does not hold,
               // or when no cache service is bound. A cached copy plays without network buffering.
               stopBlinking();
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null && item.isRemote()
                     && (audioCacheService == null
                     || !audioCacheService.isAvailable(item.url))) {
                     setStatusMessage(getString(R.string.buffering));
                  }
               }
            }

            // Update menus if playing the current file
            playbackState = AudioService.PlaybackState.valueOf(state);
            // The state is parsed again here. The goto-current menu item is refreshed only when
            // the state is Playing.
            if (playbackState == AudioService.PlaybackState.Playing) {
               updateGotoItem();
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE");

            // Position updates for other files are ignored. For this file, the bar, the label and
            // the cache's stored resume position all follow the service.
            if (isCurrentFile(file)) {
               int seekPosition = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_POSITION", 0);
               // Update progress
               if (getSeekBar() != null) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.formatTime(seekPosition));
               }
               // Save new position to cache
               if (audioCacheService != null) {
                  audioCacheService.onProgress(file, seekPosition);
               }
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update for the now playing text
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED".equals(action)) {
            // This local trackIndex shadows the field. An index that differs from the shown one is
            // loaded through loadTrack, so the screen follows the service when it moves to another
            // track.
            int trackIndex = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", -1);
            if (trackIndex != Podcast28687_Episode.this.trackIndex) {
               loadTrack(trackIndex);
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR".equals(action)) {
            // Show the error status
            if (audioService != null) {
               // No extras are read. The ERROR label therefore goes on whichever episode is shown,
               // as long as the audio service is bound.
               setStatusText(CacheItem.CacheState.ERROR);
            }
         }
      }
   }

   /**
    * Follows the cache service's broadcasts: cache file loaded, download started, finished,
    * already cached, deleted, cancelled, failed, or a status change. Apart from LOADED, each
    * branch acts only when the broadcast URI is the shown file.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED".equals(action)) {
            // New cache file is now selected
            String file = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
            // Update menus
            if (file != null &&
               (file.equals("audio_cache.dat")
                  || file.equals("Podcast28687_cache.dat"))) {
               // LOADED refreshes the menus only for the two cache files that this screen selects
               // and preloads.
               updateMenuItems();
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  // Update menus
                  updateMenuItems();
               }
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED".equals(action)
            || "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  // Hide the progress bar
                  hideDownloadProgress();

                  // Update menus
                  updateMenuItems();

                  // Update status
                  setStatusText(CacheItem.CacheState.DOWNLOADED);

                  // The playback position is stored along with DOWNLOADED when the service is on
                  // this track. A position of -1 counts as no position, so only the status is stored.
                  if (fromUri != null && audioCacheService != null && playlist != null) {
                     // isCurrentTrackPlaying is true only with a bound audioService, so
                     // audioService is non-null inside this branch.
                     if (isCurrentTrackPlaying()) {
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                           audioCacheService.setProgressAndStatus(
                              fromUri, seekPos, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                           audioCacheService.setStatus(
                              fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                     }
                     else {
                        audioCacheService.setStatus(
                           fromUri, CacheItem.CacheState.DOWNLOADED);
                     }
                  }
               }
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  setStatusMessage(context.getString(R.string.status_deleted));
                  // The "deleted" message stays for 4500 ms. Then the delayed task replaces it
                  // with the status that applies at that moment: PLAYING or PAUSED if the service
                  // plays or pauses anything, otherwise the cache's stored status for the current
                  // file. The menus are refreshed at the same time.
                  if (handler != null) {
                     handler.postDelayed(new Runnable() {
                        public void run() {
                           // Update status to reflect possible queued or downloading status again
                           CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
                           if (audioService != null) {
                              if (audioService.isPlaying()) {
                                 cacheStatus = CacheItem.CacheState.PLAYING;
                                 setStatusText(cacheStatus);
                              }
                              else if (audioService.isPaused()) {
                                 cacheStatus = CacheItem.CacheState.PAUSED;
                                 setStatusText(cacheStatus);
                              }
                              else if (audioCacheService != null) {
                                 cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
                                 setStatusText(cacheStatus);
                              }
                           }
                           else if (audioCacheService != null) {
                              cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
                              setStatusText(cacheStatus);
                           }

                           // Update menus
                           updateMenuItems();
                        }
                     }, 4500L);
                  }

                  // The toast appears right away, independent of the delayed status refresh above.
                  Toast.makeText(Podcast28687_Episode.this,
                     context.getString(R.string.downloaded_file_deleted),
                     Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  // Update status label
                  setStatusText(CacheItem.CacheState.CANCELLED);

                  // Update menus
                  updateMenuItems();
               }
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  // Update status label
                  String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0) {
                     setStatusMessage(context.getString(R.string.error_message, errorMessage));
                  }
                  else {
                     setStatusText(CacheItem.CacheState.ERROR);
                  }

                  // Update menus
                  updateMenuItems();
               }
            }
         }
         else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE");
            if (fromUri != null && fromUri.length() > 0) {
               String fileUri = getCurrentFileUrl();
               if (fromUri.equals(fileUri)) {
                  String statusString = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATUS");
                  if (statusString != null) {
                     // Enum valueOf throws for a name that is not a CacheState, so STATUS must
                     // carry an enum name. A missing STATUS is ignored.
                     CacheItem.CacheState cacheStatus =
                        CacheItem.CacheState.valueOf(statusString);
                     setStatusText(cacheStatus);

                     // Update menus
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }




   // Click listeners
   final class PlayClickListener implements View.OnClickListener {
      /**
       * Plays the shown episode in the play mode read from preferences in onStart. Until onStart
       * has run, the mode is STREAM.
       */
      public void onClick(View v) {

         playEpisode(playMode);

         getActivityTitleForAnalytics();
      }
   }

   final class PauseClickListener implements View.OnClickListener {
      public void onClick(View v) {
         // pausePlayback does nothing unless the service is on this playlist and track.
         pausePlayback();
      }
   }

   /**
    * Looks the seek bar up only while the field is null. After a non-null result, callers use the
    * seekBar field directly.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * A value of -1 means there is no swatch colour. The accent is then taken from the text colour
    * of the toolbar theme, when that theme attribute resolves, and otherwise accentColor keeps its
    * previous value. Any other value is used as it is. The accent tints the play and pause icons
    * with SRC_IN and colours five text labels.
    */
   private void applyColors(int swatchTextColor) {
      if (swatchTextColor == -1) {
         int toolbarTheme = ThemeUtils.resolveThemeAttribute(
            this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            accentColor =
               ThemeUtils.getTextColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
         }
      }
      else {
         accentColor = swatchTextColor;
      }
      ImageView image = (ImageView)findViewById(R.id.play);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.pause);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView)findViewById(R.id.status_text);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView)findViewById(R.id.track_text);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView)findViewById(R.id.date_text);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
   }

   /**
    * A swatch background of -1 leaves the controls and header backgrounds as they are. The text
    * colour is always passed on to applyColors, where -1 falls back to the theme.
    */
   protected void onToolbarSwatchReady(int bgColor, int textColor) {
      if (bgColor != -1) {
         toolbarColor = bgColor;
         LinearLayout layout = (LinearLayout)
            findViewById(
               R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
         layout = (LinearLayout)
            findViewById(
               R.id.episode_header);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyColors(textColor);
   }



   /**
    * Shows playlist item trackIndex. It sets title, position, date and description, then status,
    * progress bar, resume position, duration and menus, and finally syncs with the service. With
    * no playlist, or no item at that index, it does nothing and trackIndex keeps its old value.
    */
   private void loadTrack(int trackIndex) {
      if (playlist == null) {
         return;
      }
      final AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
         this.trackIndex = trackIndex;
         final String title = item.title;
         final String description = item.description;
         String date = "";
         String dateString = item.date;
         // A date DateParser can read becomes a relative span from now with minute resolution and
         // abbreviated month. An unreadable date is shown as its raw text. A null or empty date
         // hides the date label.
         if (dateString != null && dateString.length() > 0) {
            final Date publishDate = DateParser.parse(dateString);
            final Date now = new Date();
            if (publishDate != null) {
               date = DateUtils.getRelativeTimeSpanString(
                  publishDate.getTime(), now.getTime(),
                  DateUtils.MINUTE_IN_MILLIS,
                  DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                  .toString();
            } else {
               date = dateString;
            }
         }
         TextView textView =
            (TextView)findViewById(R.id.title_text);
         if (textView != null) {
            textView.setText(title);
         }
         textView =
            (TextView)findViewById(R.id.track_text);
         if (this.trackIndex != -1 && this.playlist != null) {
            // x_of_y takes a 1-based position. For example, index 2 in a 10-item playlist is shown
            // as 3 of 10.
            String seq = getString(R.string.x_of_y,
               this.trackIndex + 1, this.playlist.size());
               if (textView != null) {
                  textView.setText(seq);
                  textView.setVisibility(View.VISIBLE);
               }
         }
         else if (textView != null) {
            textView.setVisibility(View.GONE);
         }
         textView =
            (TextView)findViewById(R.id.date_text);
         if (date != null && date.length() > 0) {
            if (textView != null) {
               textView.setText(date);
               textView.setVisibility(View.VISIBLE);
            }
         }
         else if (textView != null) {
             textView.setVisibility(View.GONE);
         }
         textView =
            (TextView)findViewById(R.id.description_text);
         if (textView != null) {
            // A null description shows the no_description string. An empty description is shown as
            // empty text.
            if (description != null) {
               textView.setText(description);
            } else {
               textView.setText(getString(R.string.no_description));
            }
         }

         // Show artist, if specified
         final String artistString = "";
         // The artist heading, divider and text are shown only for a non-empty artistString.
         // Otherwise all three are set GONE.
         if (artistString.length() > 0) {
            // Show artist controls
            textView = (TextView)findViewById(R.id.artist_heading);
            if (textView != null) {
               textView.setVisibility(View.VISIBLE);
            }
            View view = findViewById(R.id.artist_line);
            if (view != null) {
               view.setVisibility(View.VISIBLE);
            }
            textView = (TextView)findViewById(R.id.artist_text);
            if (textView != null) {
               textView.setText(artistString);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            // Hide artist controls
            textView = (TextView)findViewById(R.id.artist_heading);
            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
            View view = findViewById(R.id.artist_line);
            if (view != null) {
               view.setVisibility(View.GONE);
            }
            textView = (TextView)findViewById(R.id.artist_text);
            if (textView != null) {
               textView.setVisibility(View.GONE);
            }
         }

         // Update cache status
         updateCacheStatus(item.url);

         // Only hide if not downloading.
         if (getCacheStatus(item.url) != CacheItem.CacheState.DOWNLOADING) {
            // While the file is downloading, the progress bar stays visible, so a download started
            // earlier keeps showing its progress when this track is loaded again.
            hideDownloadProgress();
         }
         // Shows the cache's saved position only if it is positive. A new track with no saved
         // position keeps whatever the bar showed before.
         restoreProgress(item.url);

         // Set song length or total time
         if (item.durationSeconds > 0) {
            // A positive duration sets the total label and the seek bar max. For example, 300
            // seconds gives a max of 300000, which matches the millisecond positions used by the
            // service and the cache. A zero duration leaves both until updateSeekBar reads the
            // duration from the service.
            setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
            if (getSeekBar() != null) {
               // Duration is in seconds, the seek bar works in milliseconds
               int totalTime = 1000 * item.durationSeconds;
               seekBar.setMax(totalTime);
            }
         }

         updateGotoItem();

         // Update context menu
         updateMenuItems();

         // Sync with service if loaded song matches loaded file name in our playlist
         syncWithService();

         getActivityTitleForAnalytics();
      }
   }

   protected boolean isParentReachable(){
      return activityHelper.isReachable(this, "material");}

   /**
    * Fixed answers for the base class: this is a detail screen, it has a toolbar, and it does not
    * handle custom window colour.
    */
   protected boolean isDetailActivity() { return true; }


   protected boolean isToolbarEnabled() { return true; }
   protected boolean getHandleCustomWindowColor() { return false;  }

   /**
    * Inflates the episode controls into the music_controls stub, wires the play and pause buttons
    * and their long-press menu, restores the track index from a saved bundle, loads an ad and
    * sends volume keys to the music stream.
    */
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast28687_activity_title);

      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.episode_controls);
         // NO_ID leaves the inflated layout with its own id instead of giving it the stub's id. If
         // inflation returns nothing, the stub is hidden.
         viewStub.setInflatedId(View.NO_ID);
         View inflated = viewStub.inflate();
         if (inflated == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Create click listeners
      if (playButton == null) {
         // The play button, pause button and surrounding buttons view all open the same context
         // menu on a long press.
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(playClickListener);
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


      // See if we came from session history
      if (bundle != null) {
         // getInt returns 0 when "Track" is absent. On a fresh instance the playlist is still null
         // here, so the restored index only goes into trackIndex, and onStart loads it after
         // fetching the playlist from the manager.
         trackIndex = bundle.getInt("Track");
         if (playlist != null && trackIndex != -1) {
            loadTrack(trackIndex);
         }
      }

      // See if we are starting anew
      if (playlist != null && trackIndex == -1) {
         Intent intent = getIntent();
         if (intent != null) {
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast28687_PlaylistManager.getLoadedPlaylist();
            // Load the track
            loadTrack(newTrackIndex);
         }
      }

      AdHelper.loadAd(
         this,
         (LinearLayout)findViewById(R.id.contentAdLayout));

      // Use music control volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 tells applyColors to take the accent from the toolbar theme until onToolbarSwatchReady
      // supplies a swatch colour.
      applyColors(-1);
   }

   // Helper function for common processing across Refresh/Rewind/OnNewIntent
   private void updateSeekBar() {
      // Looks the seek bar up again on every call, unlike getSeekBar, and returns early when the
      // service is not bound. When the service is prepared and on this track, the bar's max,
      // position and both labels come from the service, and the once-a-second updater starts if it
      // is playing. Otherwise the bar shows the cache's saved resume position, or 0.
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar == null || audioService == null) {
         return;
      }

      // Check if this is this file's playlist (is the file attached to the service?)
      boolean serviceAttached =
         (playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex);

      if (audioService.isPrepared() && serviceAttached) {
         seekBar.setMax(audioService.getDuration());
         int seekPosition = audioService.getPosition();
         if (seekPosition > 0) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatTime(seekPosition));
         }
         else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
         }
         int seekDuration = audioService.getDuration();
         if (seekDuration > 0) {
            setTotalTime(TimeFormatter.formatTime(seekDuration));
         }
         else {
            setTotalTime("0:00");
         }

         // Start the progress updater
         if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater,  1000l);
         }
      }
      else {
         AudioItem item = null;

         if (playlist != null) {
            item = playlist.getItem(trackIndex);
         }
         if (audioCacheService == null || item == null) {
            seekBar.setProgress(0);
         }
         else {
            // Only the current-time label is updated on this path. The total label keeps the value
            // loadTrack set from the item's duration.
            int seekPosition = audioCacheService.getProgress(item.url);
            if (seekPosition > 0) {
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
            else {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
         }
      }

      // The listener is installed again on each call. Only drags by the user act. They seek the
      // service when it is on this track, and always update the label and the cache's resume
      // position. A drag before playing therefore sets where playback starts, because
      // getSeekPosition reads the bar.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         public void onStartTrackingTouch(SeekBar seekBar) {
         }
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
               // Update progress
               boolean serviceAttached =
                  (playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist())
                     && audioService.currentTrackIndex == trackIndex);
               if (serviceAttached) {
                  audioService.seekTo(progress);
               }

               // Set current track time
               setCurrentTime(TimeFormatter.formatTime(progress));

               // Save new position to cache
               if (audioCacheService != null) {
                  audioCacheService.onProgress(getCurrentFileUrl(), progress);
               }
            }
         }
      });

      // Update buttons
      boolean playing = audioService.isPlaying();
      // The pause button shows only when the service is playing this playlist and track.
      updatePlayButtons(playing && serviceAttached);
   }

   /**
    * Chooses how to start the shown item. Local and asset files always play through the service. A
    * remote file that is not live plays from cache when it is already downloaded, is streamed in
    * STREAM mode, and otherwise gets a download whose pending intent plays it when finished. Each
    * play path sends the seek bar's position as SEEK_TO and stores it in the cache.
    */
   private void playEpisode(PlayMode mode) {
      // Play or download if we have a playlist
      if (playlist == null || !playlist.isValidIndex(trackIndex)) {
         return;
      }

      // Now load the track from cache
      if (audioService != null) {
         // The service gets this playlist before starting, so the TRACK_INDEX extra in the play
         // intent refers to it. This replaces whatever playlist the service held.
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setClientActive(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item == null) {
         // Couldn't get the item
         return;
      }

      Intent playerIntent;

      if (!item.isLocal() && !item.isAsset())
      {
         if (!item.type.isLiveStream() && item.isRemote()) // Network file
         {
            if (audioCacheService != null) {
               if (audioCacheService.isAvailable(item.url)) {
                  playerIntent =
                     new Intent(
                        "ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                  playerIntent.putExtra(
                     "ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
                  playerIntent.putExtra(
                     "ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
                  // If we auto-play a downloaded file, seek to scrubber position,
                  //   if any specified
                  int seekPosition = getSeekPosition();
                  playerIntent.putExtra(
                     "ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);
                  audioCacheService.onProgress(item.url, seekPosition);

                  // For a cached file, the status reads STREAMING only if the service is already
                  // streaming this same file. Otherwise PLAYING is shown.
                  CacheItem.CacheState status;
                  if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                     && audioService.isStreaming())
                  {
                     status = CacheItem.CacheState.STREAMING;
                  }
                  else {
                     status = CacheItem.CacheState.PLAYING;
                  }

                  setStatusText(status);
                  startPlayerService(playerIntent);

                  return;
               }
               else {
                  // Streaming sends the same play intent as the cached case. The status reads
                  // PLAYING only if the service is already playing a local copy of this file, and
                  // STREAMING otherwise.
                  if (mode == PlayMode.STREAM) {
                     // Stream
                     playerIntent =
                        new Intent(
                           "ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null,
                           getApplicationContext(), AudioService.class);
                     playerIntent.putExtra(
                        "ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
                     playerIntent.putExtra(
                        "ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
                     // Seek to scrubber position, if any specified
                     int seekPosition = getSeekPosition();
                     playerIntent.putExtra(
                        "ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);
                     // Update resume position in cache
                     audioCacheService.onProgress(item.url, seekPosition);

                     CacheItem.CacheState status;
                     if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                        && audioService.isPlayingLocal())
                     {
                        status = CacheItem.CacheState.PLAYING;
                     }
                     else {
                        status = CacheItem.CacheState.STREAMING;
                     }
                     setStatusText(status);

                     startPlayerService(playerIntent);
                  }
                  else {
                     // Check that we can download file
                     if (canDownload(item.url)) {
                        String fromUrl = item.url;
                        // The seek position is saved first, so the autoplay after the download
                        // resumes from where the bar is. startDownload gets a new request code
                        // from RequestCodes.next for its pending intent. A false return, or
                        // missing external storage, is reported by a toast.
                        if (fromUrl != null && fromUrl.length() > 0) {
                           // Check that media is accessible
                           if (CachePrefs.isExternalStorageAvailable()) {
                              // Set the seek position
                              audioCacheService.onProgress(item.url, getSeekPosition());

                              // Start the download
                              if (!audioCacheService.startDownload(fromUrl, false, true, Podcast28687.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                 // Failed to start downloading
                                 Toast.makeText(Podcast28687_Episode.this,
                                    R.string.error_unable_to_start_download,
                                    Toast.LENGTH_LONG).show();
                              }
                           }
                           else {
                              // Cannot access external media!
                              Toast.makeText(Podcast28687_Episode.this,
                                 R.string.error_external_storage_not_available,
                                 Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                  }
               }
            }
            else {
               // Without the cache service bound, a remote file cannot be checked or downloaded,
               // so the user is told and nothing starts.
               Toast.makeText(Podcast28687_Episode.this,
                  R.string.error_unable_to_access_cache,
                  Toast.LENGTH_LONG).show();
               return;
            }
         }
      }
      else {
         // Local file
         playerIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);
         // Local and asset items skip the cache check entirely. Their position is still stored in
         // the cache when it is bound, so a later reload restores it.
         playerIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
         playerIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
         // Seek to scrubber position, if any specified
         int seekPosition = getSeekPosition();
         playerIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition);
         // Update resume position in cache
         if (audioCacheService != null) {
            audioCacheService.onProgress(item.url, seekPosition);
         }

         // Start player
         setStatusText(CacheItem.CacheState.PLAYING);

         startPlayerService(playerIntent);
      }
   }

   /**
    * The service is started before it is bound, so it keeps running after onStop unbinds. When it
    * is already bound, updateSeekBar refreshes at once. Otherwise onServiceConnected does so when
    * the bind completes.
    */
   private void startPlayerService(Intent intent) {
      // Start the audio service first
      startService(intent);

      // Bind to the audio service
      if (!serviceBound) {
         serviceBindPending = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
         updateSeekBar();
      }
   }

   /**
    * Reuses this activity for another episode. The manager's loaded playlist replaces the field
    * when present, and a TRACK_INDEX other than -1 is loaded. setIntent keeps getIntent current
    * for a later onStart.
    */
   public void onNewIntent (Intent intent) {
      if (intent == null) {
         return;
      }
      setIntent(intent);

      // Load new activity
      Playlist loadedPlaylist = Podcast28687_PlaylistManager.getLoadedPlaylist();
      if (loadedPlaylist != null) {
         playlist = loadedPlaylist;
      }

      // Play selected track
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1) {
         loadTrack(newTrackIndex);
      }
   }

   /**
    * Applies the bound service's current state to the buttons, the blinking and the status, using
    * the same mapping as the STATE_CHANGED receiver. It is called at the end of loadTrack and does
    * nothing while the service is unbound.
    */
   private void syncWithService() {
      if (audioService == null) {
         return;
      }

      // Play/pause buttons
      updatePlayButtons(audioService.isPlaying());

      // Seek bar
      AudioService.PlaybackState state = audioService.getState();
      if (state == AudioService.PlaybackState.Playing) {
         updateSeekBar();
         stopBlinking();
         CacheItem.CacheState cacheState =
            resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
         setStatusText(cacheState);
      }
      else if (state == AudioService.PlaybackState.Paused) {
         startBlinking();
         CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
         setStatusText(cacheState);
      }
      else if (state == AudioService.PlaybackState.Stopped) {
         resetProgress();
         stopBlinking();
         CacheItem.CacheState cacheState =
            resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
         setStatusText(cacheState);
      }
      else if (state == AudioService.PlaybackState.Preparing) {
         stopBlinking();
         if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()
               && (audioCacheService == null
               || !audioCacheService.isAvailable(item.url))) {
               setStatusMessage(getString(R.string.buffering));
            }
         }
      }
   }

   /**
    * Fixed type label reported for analytics.
    */
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }





   /**
    * Supplies the layout that the base class sets. The music_controls ViewStub inflated in
    * onCreate lives in this layout.
    */
   protected void setContentView()
   {
      setContentView(R.layout.audio_episode_main);
   }

   protected String getActivityTitleForAnalytics(){
      return getString(R.string.Podcast28687_activity_title);
   }

   /**
    * Builds the long-press menu from the current state. Until the cache service is bound and a
    * playlist exists, only the header is set. Remote files not yet cached get download, cancel and
    * stream choices, plus pause and stop when the service is on this track. Local or cached files
    * get play, pause and stop. Rewind needs progress above 0, and delete needs a cached copy.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      super.onCreateContextMenu(menu, view, info);

      // Add context menu items. Change quantity depending on current state
      // and logical choices

      // Exit if no menu to display
      if (menu == null) {
         return;
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (audioCacheService == null || playlist == null) {
         return;
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isRemote()
         && !audioCacheService.isAvailable(getCurrentFileUrl()))    {
         if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
            addMenuItem(menu,
               MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
         }
         if (isQueuedOrDownloading(getCurrentFileUrl())) {
            addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
         }

         // Stream is offered only when the file is not already streaming, downloading, downloaded,
         // playing or paused.
         CacheItem.CacheState status = getCacheStatus(getCurrentFileUrl());
         if (status != CacheItem.CacheState.STREAMING
            && status != CacheItem.CacheState.DOWNLOADING
            && status != CacheItem.CacheState.DOWNLOADED
            && status != CacheItem.CacheState.PLAYING
            && status != CacheItem.CacheState.PAUSED) {
            addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
         }
         if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
         }
         if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
         }
      }
      else {
         // isCurrentTrackPlaying is false when audioService is null, so the short circuit adds
         // Play without touching the service.
         if (audioService == null) {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
               addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
         }
         else {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
               addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
               addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
         }
      }

      if (seekBar != null) {
         if (seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
         }
      }

      if (audioCacheService.isAvailable(getCurrentFileUrl())) {
         addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
      }
   }

   /**
    * Skips an id that is already in the menu, so each id appears at most once.
    */
   private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
      // Avoid adding duplicate items
      if (menu.findItem(itemId) == null) {
         menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
      }
   }

   /**
    * Download-and-play builds a pending intent with buildPlayPendingIntent, so playback starts
    * when the download finishes. Without a bound cache service, the same request goes as a
    * DOWNLOAD intent that starts the service. Stream, play and a download-and-play with a found
    * item break out to the call at the end. The other items return true directly.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent intent;
      switch (item.getItemId()) {
         case MENU_PLAY_AND_DOWNLOAD:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  int requestId = RequestCodes.next();

                  // Intent used to start playback once downloaded
                  PendingIntent intentAutoplay =
                     Podcast28687.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);

                  // Start download
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(
                        getCurrentFileUrl(), false, true, intentAutoplay);
                  }
                  else {
                     // Get audio cache service to start download
                     intent = new Intent(
                        "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                     intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
                     intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", true);
                     intent.putExtra(
                        "ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT",
                        intentAutoplay);
                     startService(intent);
                  }
                  break;
               }
            }
            return true;
         case MENU_DOWNLOAD:
            if (audioCacheService != null) {
               audioCacheService.download(getCurrentFileUrl(), false);
            }
            else {
               // Get audio cache service to start download
               intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
               intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
               intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         case MENU_CANCEL_DOWNLOAD:
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;
         case MENU_STOP:
            // Stop and rewind act only when the service holds this playlist, whichever of its
            // tracks is loaded.
            if (isPlaylistActive()) {
               // Get audio service to stop playback
               intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null,
                  getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         case MENU_PAUSE:
            if (isCurrentTrackPlaying()) {
               pausePlayback();
            }
            return true;
         case MENU_STREAM:
            playEpisode(PlayMode.STREAM);
            break;
         case MENU_PLAY:
            playEpisode(playMode);
            break;
         case MENU_REWIND:
            // Rewind the current audio
            if (isPlaylistActive()) {
               // Rewind resets the service's current track and the cached position of the
               // playlist's current item. The bar is zeroed only when that track is the one shown.
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem playItem =  playlist.getCurrentItem();
                  if (playItem != null) {
                     audioCacheService.onProgress (playItem.url, 0);
                  }
               }
               if (getSeekBar() != null && isCurrentTrackPlaying()) {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            return true;
         case MENU_DELETE:
            // Get cache service to delete file
            if (audioCacheService != null) {
               audioCacheService.deleteCachedFile(getCurrentFileUrl());
            }
            else {
               intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
               intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
               startService(intent);
            }
            return true;
         default:
            return super.onContextItemSelected(item);
      }
      getActivityTitleForAnalytics();
      return true;
   }

   // Convenience functions
   private String getCurrentFileUrl() {
      // Returns an empty string when there is no playlist or item. The broadcast handlers drop
      // empty URIs first, so an empty current URL never matches any of them.
      if (playlist != null) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            return item.url;
         }
      }
      // Return empty string. File will not be found locally
      return "";
   }

   private boolean isCurrentFile(String file) {
      // Null or empty names never count as the current file.
      return (file != null) &&
         (file.length() > 0) &&
         file.equals(getCurrentFileUrl());
   }

   /**
    * isPlaylistActive checks only that the service holds this playlist. isCurrentTrackPlaying also
    * requires the service's index to equal the shown track, whether or not audio is actually
    * running.
    */
   private boolean isPlaylistActive() {
      return audioService != null && playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean isCurrentTrackPlaying() {
      return audioService != null &&
         playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist()) &&
         audioService.currentTrackIndex == trackIndex;
   }

   private CacheItem.CacheState getCacheStatus(String url) {
      if (audioCacheService != null) {
         return audioCacheService.getStatus(url);
      }
      return CacheItem.CacheState.NONE;
   }

   /**
    * Marks the file PAUSED in the cache before sending PAUSE. It does nothing unless the service
    * is on this playlist and track.
    */
   private void pausePlayback() {
      boolean serviceAttached =
         (audioService != null) &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex;
      if (serviceAttached) {
         if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
         }
         Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PAUSE",
            null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   private void resetProgress() {
      SeekBar seekBar = getSeekBar();
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void hideDownloadProgress() {
      if (downloadProgress == null) {
         downloadProgress = (ProgressBar)
            findViewById(R.id.download_progress);
      }
      if (downloadProgress != null) {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * Returns false without the cache service. Statuses such as NONE, CANCELLED, ERROR, STREAMING
    * and PAUSED allow a download.
    */
   private boolean canDownload(String url) {
      if (audioCacheService == null) {
         return false;
      }
      CacheItem.CacheState status = audioCacheService.getStatus(url);
      // Can't download if file is queued, downloading or ready to play
      return status != CacheItem.CacheState.QUEUED
         && status != CacheItem.CacheState.DOWNLOADING
         && status != CacheItem.CacheState.DOWNLOADED
         && status != CacheItem.CacheState.PLAYING;
   }

   private boolean isQueuedOrDownloading(String url) {
      if (audioCacheService == null) {
         return false;
      }
      CacheItem.CacheState status = audioCacheService.getStatus(url);
      return status == CacheItem.CacheState.QUEUED
         || status == CacheItem.CacheState.DOWNLOADING;
   }

   /**
    * Unlike isQueuedOrDownloading, this leaves out QUEUED. updateMenuItems uses it for the cancel
    * item, while onPrepareOptionsMenu and the context menu use the wider check.
    */
   private boolean isDownloading(String url) {
      if (audioCacheService == null) {
         return false;
      }
      CacheItem.CacheState status = audioCacheService.getStatus(url);
      return status == CacheItem.CacheState.DOWNLOADING;
   }

   /**
    * The bar's progress is in milliseconds, or 0 when there is no seek bar. It is sent as SEEK_TO
    * and stored as the resume position.
    */
   private int getSeekPosition() {
      int seekPos = 0;
      if (getSeekBar() != null) {
         seekPos = seekBar.getProgress();
      }
      return seekPos;
   }

   /**
    * Only positive saved positions are shown. A position of 0, or no cache service, leaves the bar
    * as it is.
    */
   private void restoreProgress(String url) {
      if (audioCacheService != null) {
         int seekPosition = audioCacheService.getProgress(url);
         if (seekPosition > 0 && getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatTime(seekPosition));
         }
      }
   }

   /**
    * Without the cache service, the status label keeps its previous text.
    */
   private void updateCacheStatus(String url) {
      if (audioCacheService != null) {
         CacheItem.CacheState cacheStatus = audioCacheService.getStatus(url);
         setStatusText(cacheStatus);
      }
   }

   /**
    * A file the cache reports as DOWNLOADED keeps that label while playing. A NONE status shows
    * the fallback instead, for example PLAYING, or nothing for STOPPED.
    */
   private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState fallback) {
      CacheItem.CacheState status = audioCacheService != null
         ? audioCacheService.getStatus(url)
         : CacheItem.CacheState.NONE;
      return status != CacheItem.CacheState.NONE ? status : fallback;
   }

   /**
    * Changes only the items whose visibility actually differs, and invalidates the options menu
    * once if anything changed, so repeated progress broadcasts do not rebuild the menu each time.
    * The item fields stay null until onCreateOptionsMenu has run, and then this does nothing to
    * them.
    */
   private void updateMenuItems() {
      boolean updated = false;

      if (audioCacheService == null || playlist == null) {
         if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            updated = true;
         }
         if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            updated = true;
         }
         if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            updated = true;
         }

      }
      else {
         String url = getCurrentFileUrl();
         AudioItem item = playlist.getItem(trackIndex);

         boolean visible = (item != null)
            && item.isRemote()
            && !audioCacheService.isAvailable(url);

         // Download/play
         if (downloadItem != null) {
            boolean isVisible = downloadItem.isVisible();
            boolean toVisible = visible && canDownload(url);
            if (isVisible != toVisible) {
               downloadItem.setVisible(toVisible);
               updated = true;
            }
         }
         if (cancelDownloadItem != null) {
            boolean isVisible = cancelDownloadItem.isVisible();
            boolean toVisible = visible && isDownloading(url);
            if (isVisible != toVisible) {
               cancelDownloadItem.setVisible(toVisible);
               updated = true;
            }
         }
         if (deleteItem != null) {
            boolean isVisible = deleteItem.isVisible();
            boolean toVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl());
            if (isVisible != toVisible) {
               deleteItem.setVisible(toVisible);
               updated = true;
            }
         }
      }

      if (updated) {
         supportInvalidateOptionsMenu();
      }
   }

   // Options menus

   public boolean onCreateOptionsMenu (Menu menu) {
      // References to the goto, download, cancel and delete items are kept, so updateMenuItems and
      // updateGotoItem can toggle them later. Share is removed unless shareEnabled, which starts
      // false. When enabled, it is pinned as an action button with a share icon.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      // Get the items we want to enable/disable
      gotoCurrentItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      if (!shareEnabled) {
         menu.removeItem(R.id.share);
      }
      else {
         // Otherwise make the item an action button
         MenuItem shareButton = menu.findItem(R.id.share);
         if (shareButton != null) {
            shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareButton.setIcon(R.drawable.ic_share_black_24dp);
         }
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Loads the content ad into the same layout as onCreate when the base class signals a delayed
    * ad load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(
         this,
         (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Goto-current is visible only when the service holds this playlist and a track is shown whose
    * index differs from the playlist's current index. The menu is invalidated only when the
    * visibility changes.
    */
   private void updateGotoItem() {
      boolean updated = false;
      if (gotoCurrentItem != null) {
         // Enable the menu only if service is running and trackIndex != current
         boolean visibleCurrent = gotoCurrentItem.isVisible();
         boolean visibleNew = audioService != null &&
            trackIndex != -1 &&
            isPlaylistActive() &&
            !isCurrentTrack();
         if (visibleCurrent != visibleNew) {
            gotoCurrentItem.setVisible(visibleNew);

            updated = true;
         }
      }
      if (updated) {
         supportInvalidateOptionsMenu();
      }
   }

   private boolean isCurrentTrack() {
      return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
   }

   /**
    * The options items mirror the context menu's download, cancel, delete, stop and rewind
    * actions, and add goto-current, share and preferences.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      switch (item.getItemId()) {
         case R.id.download:
            if (audioCacheService != null) {
               audioCacheService.download(getCurrentFileUrl(), false);
            }
            else {
               // Get audio cache service to start download
               intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
               intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
               intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         case R.id.cancel_download:
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;
         case R.id.delete:
            // Get cache service to delete file
            if (audioCacheService != null) {
               audioCacheService.deleteCachedFile(getCurrentFileUrl());
            }
            else {
               intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
               intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", getCurrentFileUrl());
               startService(intent);
            }
            return true;
         case R.id.stop:
            if (isPlaylistActive()) {
               // Get audio service to stop playback
               intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null,
                  getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         case R.id.rewind:
            // Rewind the current track
            if (isPlaylistActive()) {
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem playItem =  playlist.getCurrentItem();
                  if (playItem != null) {
                     audioCacheService.onProgress(playItem.url, 0);
                  }
               }
               if (getSeekBar() != null && isCurrentTrackPlaying()) {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            return true;
         case R.id.goto_current_track:
            // Show the track that is currently playing
            if (playlist != null) {
               int nowPlayingTrack = playlist.getCurrentIndex();
               // -1 from getCurrentIndex means no track is current, which is reported by a toast
               // instead of loading anything.
               if (nowPlayingTrack != -1) {
                  loadTrack(nowPlayingTrack);
               }
               else {
                  Toast.makeText(this,
                     R.string.no_current_track,
                     Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }

            return true;
         case R.id.share:

            String message = "";


            // The share text is the title, then the artist, album and date that are present,
            // comma separated in parentheses, then the URL. For example, an artist and date but
            // no album give "Title (Artist, date) url".
            String title = getTitle().toString();
            // Without a playlist, the activity title is shared as it is. With a playlist but no
            // item, message stays empty and that empty text is shared. A date that cannot be
            // parsed adds nothing, so an artist with a bad date gives "Title (Artist) url".
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  String itemTitle = audioItem.title;
                  boolean artistFound = false;
                  String artist = audioItem.artist;
                  if (artist != null && artist.length() > 0) {
                     artistFound = true;
                  }
                  String album = audioItem.album;
                  boolean albumFound = false;
                  if (album != null && album.length() > 0) {
                     albumFound = true;
                  }
                  String dateStr = audioItem.date;
                  boolean dateFound = false;
                  if (dateStr != null && dateStr.length() > 0) {
                     dateFound = true;
                  }
                  if (artistFound || albumFound || dateFound) {
                     itemTitle += " (";
                     if (artistFound) {
                        itemTitle += artist;
                        if (albumFound) {
                           itemTitle += ", " + album;
                        }
                        if (dateFound) {
                           Date dateObj = DateParser.parse(dateStr);
                           if (dateObj != null) {
                              itemTitle += ", " + DateUtils.formatDateTime(this,
                                 dateObj.getTime(),
                                 DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (albumFound) {
                        itemTitle += album;
                        if (dateFound) {
                           Date dateObj = DateParser.parse(dateStr);
                           if (dateObj != null) {
                              itemTitle += ", " + DateUtils.formatDateTime(this,
                                 dateObj.getTime(),
                                 DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (dateFound) {
                        Date dateObj = DateParser.parse(dateStr);
                        if (dateObj != null) {
                           itemTitle += DateUtils.formatDateTime(this,
                              dateObj.getTime(),
                              DateUtils.FORMAT_SHOW_DATE |
                                 DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     itemTitle += ")";
                  }
                  message = itemTitle + " " + audioItem.url;
               }
               title = message;
            }
            // The text is the listening_to string formatted with the built title, sent as a
            // plain-text ACTION_SEND.
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
               getString(R.string.listening_to, title));
            startActivity(intent);
            return true;
         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Recomputes visibility every time the menu is prepared. Unlike updateMenuItems, this also
    * hides the download items when downloadsEnabled is false, uses the queued-or-downloading check
    * for cancel, and shows goto-current only for a playlist index that is not -1 and differs from
    * the shown track.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Update menu items based on state
      if (gotoCurrentItem != null) {
         if (playlist == null || audioService == null) {
            gotoCurrentItem.setVisible(false);
         }
         else {

            boolean samePlaylist =
               playlist.isSamePlaylist(audioService.getPlaylist());

            int nowPlayingIndex = playlist.getCurrentIndex();
            gotoCurrentItem.setVisible(
               samePlaylist &&
                  nowPlayingIndex != -1 && nowPlayingIndex != trackIndex);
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
      }
      else {
         String url = getCurrentFileUrl();
         AudioItem item = playlist.getItem(trackIndex);
         boolean visible = (item != null)
            && item.isRemote()
            && !audioCacheService.isAvailable(url);

         if (downloadItem != null) {
            // Download is visible if file hasn't been downloaded and isn't downloading
            downloadItem.setVisible(
               visible && canDownload(url));
         }
         if (cancelDownloadItem != null) {
            // Cancel is visible only while the file is queued or downloading
            cancelDownloadItem.setVisible(
               visible && isQueuedOrDownloading(url));
         }
         if (deleteItem != null) {
            // Delete isn't visible unless file exists
            deleteItem.setVisible(
               item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   // Restoring state
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Fetches the loaded playlist if there is none and loads the track, then reads the play mode,
    * binds both services, registers the receivers and refreshes the seek bar. Binding is
    * asynchronous, so on a first start updateSeekBar finds no service yet. onServiceConnected
    * repeats that work once the bind completes.
    */
   public void onStart() {
      super.onStart();

      // Obtain the loaded playlist
      if (playlist == null) {
         playlist = Podcast28687_PlaylistManager.getLoadedPlaylist();
      }
      if (playlist != null) {
         int tempTrackIndex = -1;
         // A trackIndex kept from onCreate or an earlier start takes precedence over the intent's
         // TRACK_INDEX.
         if (trackIndex != -1) {
            tempTrackIndex = trackIndex;
            loadTrack(tempTrackIndex);
         }
         else {
            Intent intent = getIntent();
            if (intent != null) {
               tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (tempTrackIndex != -1) {
                  loadTrack(tempTrackIndex);
               }
            }
         }
      }

      // Get the preferences
      playMode = PodcastPreferences.getPlayMode(Podcast28687_Episode.this);

      // Bind the audio service
      if (!serviceBound && !serviceBindPending) {
         serviceBindPending = true;

         // The audio service is only bound here, not started. startPlayerService starts it when
         // the user plays.
         Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.START", null,
            getApplicationContext(), AudioService.class);
         intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Start/bind the audio cache service
      if (!cacheBound && !cacheBindPending) {
         cacheBindPending = true;

         // The cache service is started as well as bound, so it keeps running after onStop unbinds
         // it.
         Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START", null,
            getApplicationContext(), AudioCacheService.class);
         startService(intent);

         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheBound && audioCacheService != null) {
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.preload("Podcast28687_cache.dat");
      }

      // Register receivers
      if (audioReceiver == null) {
         // Register for change state events
         IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED");
         filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED");
         filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED");
         filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         // Each receiver is registered only while its field is null. onStop nulls the fields, so
         // every start registers fresh receivers exactly once.
         audioReceiver = new AudioServiceReceiver();
         broadcastManager.registerReceiver(audioReceiver, filter);
      }

      if (downloadReceiver == null) {
         // Register for download events
         IntentFilter filter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS");
         filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED");
         filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloadReceiver = new FileDownloaderReceiver();
         broadcastManager.registerReceiver(downloadReceiver, filter);
      }

      if (cacheReceiver == null) {
         // Register for cache events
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

      // Update seekbar when we resume
      updateSeekBar();
   }

   // Saving state
   public void onSaveInstanceState(Bundle savedInstanceState) {
      // Only the track index is saved. The playlist is fetched again from the playlist manager
      // when the screen is restored.
      super.onSaveInstanceState(savedInstanceState);

      // Save our own state
      savedInstanceState.putInt("Track", trackIndex);
   }

   public void onResume() {
      super.onResume();
   }

   public void onBackPressed() {
      finish();
      super.onBackPressed();
   }

   public void onPause() {
      super.onPause();

   }

   /**
    * Requests a cache save, then unbinds both services and unregisters every receiver. Unbinding
    * also covers a bind that is still pending. statusText and seekBar are cleared so that the next
    * start looks them up again.
    */
   public void onStop() {
      super.onStop();

      // Runs before the unbind below, while audioCacheService still refers to the bound service,
      // or is null if it never connected.
      AudioCacheService.requestSave(this, audioCacheService);

      // Unbind from the services
      if (serviceBound || serviceBindPending) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindPending = false;
         audioService = null;
      }
      if (cacheBound || cacheBindPending) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindPending = false;
         audioCacheService = null;
      }

      // Unregister receivers
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (downloadReceiver != null) {
         broadcastManager.unregisterReceiver(downloadReceiver);
         downloadReceiver = null;
      }
      if (cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Remove references
      statusText = null;
      seekBar = null;
   }

   public void onDestroy() {
      super.onDestroy();
   }





   /**
    * STOPPED and READY clear the label. Every other state shows its label from
    * CacheState.getLabel.
    */
   private void setStatusText(CacheItem.CacheState cacheStatus) {
      if (statusText == null) {
         statusText = (TextView)findViewById(R.id.status_text);
      }
      if (statusText != null) {
         // Show nothing if status is blank
         if (cacheStatus != CacheItem.CacheState.STOPPED &&
            cacheStatus != CacheItem.CacheState.READY)   {
            statusText.setText(cacheStatus.getLabel(this));
         }
         else {
            statusText.setText("");
         }
      }
   }

   /**
    * Free-text counterpart of setStatusText, used for progress, error, buffering and deletion
    * messages that have no CacheState label.
    */
   private void setStatusMessage(String message) {
      if (statusText == null) {
         statusText = (TextView)findViewById(R.id.status_text);
      }
      if (statusText != null) {
         statusText.setText(message);
      }
   }

   // Show a text view for song length
   private void setTotalTime(String totalTime) {
      if (timeTotal == null) {
         timeTotal = (TextView)findViewById(R.id.time_total);
      }
      if (timeTotal != null) {
         timeTotal.setText(totalTime);
      }
   }

   // Show a text view for current position
   private void setCurrentTime(String currentTime) {
      if (timeCurrent == null) {
         timeCurrent =
            (TextView)
               findViewById(
                  R.id.time_current);
      }
      if (timeCurrent != null) {
         timeCurrent.setText(currentTime);
      }
   }

   /**
    * Exactly one of play and pause is visible. A tap on the buttons area triggers whichever action
    * matches the current state.
    */
   private void updatePlayButtons(boolean isPlaying) {
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (buttonsView == null) {
         buttonsView =  findViewById(R.id.buttons);
      }
      if (buttonsView != null) {
         buttonsView.setOnClickListener(
            isPlaying
               ? pauseClickListener
               : playClickListener);
      }
      if (playButton != null) {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * blinker is assigned in a field initialiser, which runs while the activity is constructed,
    * before onCreate.
    */
   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Acts only after timeCurrent has been looked up. It then stops the blinker and forces the
    * label visible, so a blink cycle cannot leave it hidden.
    */
   private void stopBlinking() {
      if (blinker != null && timeCurrent != null) {
         // Cancel the blink handler and keep the time shown
         blinker.stop();
         timeCurrent.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each tick shows or hides the current-time label according to timeBlinkVisible and then flips
    * the flag. BlinkController decides when the ticks happen.
    */
   private BlinkController blinker =
      new BlinkController(new Runnable() {
         public void run() {
            if (timeCurrent != null) {
               timeCurrent.setVisibility(
                  timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
               timeBlinkVisible = !timeBlinkVisible;
            }
         }
      });
}
