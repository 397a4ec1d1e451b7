/*
 * A list screen for one podcast playlist. It binds to the audio playback service and the audio
 * cache service and reacts to their local broadcasts and to those of the playlist manager.
 * onCreate() either builds the list from resource arrays or asks the manager to load or expand it;
 * the result is synced with the playback service and shown through PlaylistAdapter. onStart() sets
 * up connections, receivers and the cache status task, and onStop() tears them down, so service
 * fields are usable only between the two. Row menus, option items and player buttons become
 * intents or calls to the services, and a permission chain gates setting tracks as ringtones.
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
import android.media.RingtoneManager;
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

/**************************************************************************************************/
public class Podcast28687 extends AndromoActivity implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {

    // Set true to enable changing theme color
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Get the name of the parent activity list for the toolbar back button
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // True if activity is detail view, false if list view
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // True if parent has not been removed from the app
    @Override
    protected boolean isParentReachable() {
        // Delegates to the one static helper shared by all instances, with this activity and the
        // fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    // Event name used for analytics
    private static String eventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Static, so one value is shared by every instance of this screen. It gates the download and
     * download-and-play entries in the row context menu.
     */
    private static boolean downloadEnabled;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means unset; onCreate() fills it.
     */
    int titleId = -1;

    /**
     * Last error text reported by the playback service. It stays null until an error arrives, and
     * onCreate() puts it back in the title view only when it is non-null.
     */
    private String statusText;
    /**
     * All four receivers below are registered through this manager. Local broadcasts stay inside
     * the process, so senders must also use LocalBroadcastManager for their intents to reach these
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Set by the cache connection's onServiceConnected() and nulled in onStop() when the service
     * was bound, so it is null before the first connection.
     */
    private AudioCacheService audioCacheService;
    /**
     * audioCacheBound follows the live connection and is cleared on disconnect.
     * audioCacheBindRequested stays set until onStop(), so a disconnect alone does not make
     * onStart() bind a second time while the first bind is still registered.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Holds the most recently started status task so onStop() can cancel it. Starting a new task
     * replaces the reference without cancelling the one already running.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Kept after onServiceDisconnected(), which clears only audioServiceBound; onDestroy() is the
     * one place that nulls it.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    /**
     * Both connection objects are made once, in the constructor, because unbindService() must
     * receive the same object that was passed to bindService().
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    /**
     * The runnable only toggles the time view's visibility; BlinkController decides when it runs.
     */
    private BlinkController timeBlinker;
    /**
     * Created on first use by setRepeatMode() and reused for every later repeat message.
     */
    private Toast toast;

    /**********************************************************************************************/
    public Podcast28687() {
        // The constructor only sets up fields and callbacks. The activity has no usable Context
        // yet, so views, binding and receivers wait for onCreate() and onStart().
        toast = null;
        audioServiceBound = false;
        audioServiceBindRequested = false;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is expected to be a ServiceBinder holding the AudioService. If the
                // service already holds the same playlist as this one, the activity adopts the
                // service's instance so rows show its current track and state. If the service
                // holds no list or an empty one, it is given this activity's list; a non-empty
                // list for another playlist is left in place.
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                // audioService can come back null from serviceRef.get(). In that case the bound
                // flag is still set, syncing below is skipped and only the menu is rebuilt.
                audioService = (AudioService) serviceBinder.serviceRef.get();   // get the service object
                audioServiceBound = true;

                // Nothing is synced until the playlist exists; refreshList() handles autoplay if
                // the playlist arrives later.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's instance means later changes made here, such
                            // as repeat mode, play order or current index, act on the same object
                            // the service plays from.
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setClientActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service list is simply replaced. Unlike
                        // syncServicePlaylist(), no current index is carried over.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setClientActive(true);
                    }

                    // Cache rows are checked again now that the player's current item is known.
                    cacheUpdateTask = new CacheUpdateTask();
                    // The raw AsyncTask is started with an empty argument array, which
                    // doInBackground() never reads.
                    cacheUpdateTask.execute(new Void[0]);

                    // A track from the AutoPlayTrack extra wins over playFirstPending. Both are
                    // cleared so a later rebind does not start playback again.
                    if (autoPlayTrack >= 0) {
                        // When the service kept its own non-empty list for another playlist, this
                        // still hands this activity's list to the service through playTrackAt().
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrackAt(0);
                        playFirstPending = false;
                    }
                }
                // The goto_current_track item depends on audioService, so the menu is rebuilt once
                // it connects.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag changes here; audioService keeps its last value.
                audioServiceBound = false;
            }
        };

        /**************************************************************************************************/
        audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                // The cache service is expected to hand back the same ServiceBinder type as the
                // audio service; any other binder type fails this cast.
                audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();   // get the service object
                audioCacheBound = true;

                // onStart() repeats these two calls when the service is already bound. LOADED
                // broadcasts for exactly these file names rerun the cache status task.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast28687_cache.dat");

                // Playback is marked active only while the service holds this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setClientActive(true);
                }

                // The adapter may not exist yet while the playlist loads; refreshList() passes the
                // cache service when it creates one.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheController(audioCacheService);
                }

                // The status task returns early while audioCacheService is null, so it is run
                // again here, now that the service exists.
                cacheUpdateTask = new CacheUpdateTask();
                cacheUpdateTask.execute(new Void[0]);

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                audioCacheBound = false;
                // Drop the cache list and detach the adapter so rows stop querying a service that
                // is gone.
                cacheList = null;

                // recyclerView is set in onCreate(), which runs before onStart() binds, so it
                // exists by the time this callback runs.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheController(null);
                }
            }
        };

        /**************************************************************************************************/
        timeBlinker = new BlinkController(
                new Runnable() {
                    @Override
                    public final void run() {
                        // Each tick applies timeVisible and then flips it. Starting from false,
                        // the first tick hides the current time and the next shows it, so the time
                        // blinks.
                        if (currentTimeView != null) {
                            if (timeVisible) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            } else {
                                currentTimeView.setVisibility(View.INVISIBLE);
                            }
                            timeVisible = !timeVisible;
                        }
                    }
                });
    }
    /**
     * Pending ringtone request: 1 ringtone, 2 notification, 3 alarm, -1 none. Kept in a field
     * because the permission answer arrives later in onRequestPermissionsResult() or
     * onActivityResult().
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending ringtone request applies to; -1 for none.
     */
    private int pendingTrackIndex = -1;

    // Set the ringtone for the specified audio item once storage permission is granted
    private void setRingtoneWhenPermitted(int requestCode, int trackIndex) {
        // Stored before asking, since the later callbacks read these fields rather than the
        // arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission is checked on every request. When it is already granted, the request
        // reaches setRingtone() below at once with no callback.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide a rationale to the user.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The permission request code is the ringtone type code, so
                                // onRequestPermissionsResult() can choose the type from it.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User wants to continue, trigger the request.
                                    ActivityCompat.requestPermissions(Podcast28687.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or cancelling the rationale clears the pending
                                // request.
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                // Returns with the pending fields still set. They are cleared by the dialog
                // callbacks, or by onRequestPermissionsResult() once the system prompt answers.
                return;
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
                // The request code passed here is the ringtone type code 1, 2 or 3, which
                // onRequestPermissionsResult() switches on.
                return;
            }
        } else {
            // Permission already granted; perform file I/O operation now.
            switch (requestCode) {
                // Codes match context-menu groups 1 to 3. Any other code does nothing but still
                // clears the pending state.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**********************************************************************************************/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**********************************************************************************************/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // sendBroadcast() deliveries from LocalBroadcastManager run on the main thread, so
            // this receiver updates the adapter and menu directly.
            String action = intent.getAction();

            if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. A service with no list counts as the same and is given the new list
                // below.
                boolean isSamePlaylist = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Loaded lists always start with repeat off and the play order from
                // getPlayOrder(), whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the loaded list takes the previous list's
                // order. On a first load there is no list yet, so the order comes from the service
                // or is SEQUENTIAL.
                Playlist.PlayOrder playOrder = getPlayOrder();

                // Reads the static hand-off slot of the manager. A null result leaves the old
                // list, the adapter and the menu as they were.
                Playlist newPlaylist = Podcast28687_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // Synced before refreshList(), so playlist.state and the current index already
                    // match the service when the rows are drawn.
                    syncServicePlaylist(playlist);

                    // refreshList() creates or updates the adapter and may start an AutoPlayTrack
                    // or play-first request now that the list exists.
                    refreshList();
                    // A loaded list is written back to the playlist file at once. The expanded
                    // case below does not do this because expandPlaylist() asks the manager to
                    // save after expanding.
                    savePlaylist();
                    // isSamePlaylist was taken against the old list. A service that held the old
                    // list, or none, gets the new object here even when syncServicePlaylist()
                    // returned early because the lists did not match.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // goto_current_track visibility depends on the list and the service, so the
                    // menu is rebuilt.
                    supportInvalidateOptionsMenu();
                }

            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be used, so one is built from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps and ordering as the PLAYLIST_LOADED branch, including taking
                // isSamePlaylist before the swap.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();

                Playlist newPlaylist = Podcast28687_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the refresh spinner started by expandPlaylist(), even when no playlist
                // came back.
                hideRefreshProgress();

            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do

            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Carries the manager's PlaylistStatus as its constant name, the same form stored
                // in the manager's preferences.
                String status = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus constant name. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand the new playlist to the audio service, keeping the current track if it's the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the audio service while keeping the service's place in it. Callers
        // assign playlist = newPlaylist before calling, so the matches() check compares the
        // service's list with the new one. If the service holds a list that neither matches nor
        // is the same playlist as the new one, the service is left alone with its own list.
        if (audioService != null && newPlaylist != null) {
            // The service's list is read once and compared with the new list; it is not changed
            // until setPlaylist() at the end.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches() and isSamePlaylist() are separate tests. A list that matches needs no
                // index recovery; a list that does not match but is the same playlist has its
                // current index rebuilt below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's own index only while it still points at the item the
                    // service reports as current. Otherwise look that item up in the new list,
                    // first as an item and then by its URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's list says index 3, but the service's current item is
                    // the track now at position 5 of the new list. indexOf() finds 5, so the new
                    // list's current index becomes 5.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from no match or no current item, leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copy the service's playback state, because the context menu and rows read
                // playlist.state rather than asking the service.
                newPlaylist.state = audioService.getState();
            }
            // A null service playlist skips the index recovery above and the new list is handed
            // over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**********************************************************************************************/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A cache status change can affect any row, so every row is redrawn instead of looking
            // up one.
            if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update playlist item status in the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE share this branch; the row redraw for them comes
                // from the STATUS_CHANGE or LOADED broadcasts.
                String uri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }

            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED".equals(action)) {
                // Notify the user if the URI is for an item in the playlist
                String uri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
                // Only deletions of a file in this playlist are reported to the user.
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOfUri(uri) != -1) {
                    // The toast uses the activity as its context, so it shows only while this
                    // receiver is registered, between onStart() and onStop().
                    Toast.makeText(Podcast28687.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }

            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED".equals(action)) {
                // Update status for each saved object
                String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
                // Only the two cache files this activity selects and preloads rerun the cache
                // status task.
                if (filename != null && (
                        filename.equals("audio_cache.dat") || filename.equals("Podcast28687_cache.dat"))) {
                    // Each LOADED broadcast for either file starts another status task, and the
                    // field keeps only the newest one.
                    cacheUpdateTask = new CacheUpdateTask();
                    cacheUpdateTask.execute(new Void[0]);

                    // Redraw the list in the UI with the updated playlist info
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do

            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR".equals(action)) {
                // Show the error message if one was specified
                String message = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
                // Empty error messages are not shown.
                if (message != null && message.length() > 0) {
                    // Service errors are shown as a long toast instead of going to the title area,
                    // which is where playback service errors go.
                    Toast.makeText(Podcast28687.this, message, Toast.LENGTH_LONG).show();
                }

            }
        }
    }
    /**
     * trackInfoScrollY and the trackInfo strings back dialog 2. setTrackInfo() fills them,
     * onPrepareDialog() copies them into the views, and onSaveInstanceState() with onCreate()
     * carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment an info fetch is requested until it ends, fails or is cancelled. It
     * is saved as GettingTrackInfo, so onCreate() knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so that cancelling dialog 3, or onDestroy(), can cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays need expanding by the manager. It decides whether the list is
     * loaded and expanded through the manager or built at once, whether onStop() saves it and
     * whether onRestart() reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList() or onServiceConnected() to play track 0 once both the list and the
     * service exist. The AutoPlayTrack extra wins over it.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu() finds the refresh item, and null again when the list is not
     * expandable. Both spinner methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu item existed. onCreateOptionsMenu() acts on
     * it, and both spinner methods clear it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable lists and carried
     * across recreation as NeedRefreshAction.
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 is open. onCreate() loads with max age 0 when it is set, and
     * onSaveInstanceState() saves the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * The list that is shown and handed to the service. It can be replaced by the service's own
     * instance or by a newly loaded one, so code must read it again after any of those events
     * instead of keeping an old reference.
     */
    private Playlist playlist;
    private AudioCacheController cacheList;
    private PlayMode playerType = PlayMode.STREAM;
    private SeekBar seekBar;
    /**
     * Looked up on first use by the progress updater and the audio receiver, not in onCreate().
     */
    private TextView currentTimeView;
    /**
     * Cached lookup of track_title. playTrackAt() and onStop() null it so the next status text
     * looks it up again.
     */
    private TextView trackTitleView;
    private int toolbarColor;
    private int positionSentinel = -536870913;
    private int durationSentinel = -536870913;
    /**
     * onContextItemSelected() acts on groups 1, 2, 3 and 4 only while the matching flag is true.
     * shareEnabled also decides whether the share entry is added to the row menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu() whether the toolbar share item is kept or removed.
     */
    private boolean shareMenuVisible = false;
    private boolean timeVisible = false;
    /**
     * Built on the thread that constructs the activity, which is the main thread, so runnables
     * that task callbacks post here run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no track to autoplay.
     */
    private int autoPlayTrack = -1;

    // Check the SDK version and whether the permission is already granted or not
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing system settings, so it counts as
        // granted.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    // Ask the user to allow changing system settings before setting a ringtone
    private void requestWriteSettingsThenSetRingtone(int requestCode, int trackIndex) {
        // The settings screen answers through onActivityResult() with request code 50, which then
        // goes on to setRingtoneWhenPermitted() to check storage permission.
        pendingRequestCode = requestCode;
        // Stored before the dialog opens, because onActivityResult() reads these fields to resume
        // the request.
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // User wants to continue, open the system settings screen.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app only.
                            intent.setData(Uri.parse("package:ae.mivotro.AnashedSaadElGhamidi"));
                            // Opens the system settings screen for this package. Its result comes
                            // back with request code 50, which onActivityResult() matches.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // Show a dialog explaining why a permission is needed
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener permissionCallback,
                                      DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, permissionCallback)
                .setNegativeButton(android.R.string.cancel, permissionCallback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**********************************************************************************************/
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String trackName,
                                                int requestCode) {
        // With flags 0, an existing PendingIntent with the same request code and an intent equal
        // by Intent.filterEquals(), which ignores extras, is returned with its old extras. Callers
        // therefore pass a fresh RequestCodes.next() code per track.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackName);
        // Flags 0 means neither FLAG_UPDATE_CURRENT nor FLAG_CANCEL_CURRENT, so an existing match
        // keeps its original extras.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, the player type, the playlist
     * id when there is a list, the manager's action prefix, an optional title, and a PendingIntent
     * that starts the manager's load of the playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String trackName) {
        // Player type 2 is the value this activity uses for every intent and every
        // audioService.playerType assignment.
        Intent intent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // The id is sent only when there is a list. Without one, the service receives just the
            // track index and the load intent.
            intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_ID", playlist.id);
        }
        // Ensure class name matches playlist manager for this activity
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28687_PlaylistManager.getActionPrefix());
        // The title is added only when non-empty; the playlist id only when there is a playlist.
        if (trackName != null && !trackName.isEmpty()) {
            intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TITLE", trackName);
        }
        // Set up an intent for loading the playlist
        Intent loadIntent = Podcast28687_PlaylistManager.createLoadIntent(context,
                "Podcast28687_playlist.json");
        // The load PendingIntent for Podcast28687_playlist.json gets its own RequestCodes.next()
        // code so it is not matched with another service PendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        // Nested as a PendingIntent extra, so the service can start the manager's load later
        // without this activity.
        intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    // Build the text shared for a track
    private String describeTrack(AudioItem item) {
        // Builds the share text. With a title and any of artist, album or date, the text is "title
        // (artist, album, date) uri", leaving out absent parts; title "T" with album "B" only
        // gives "T (B) uri". Without a title the URI is used alone. A non-empty result is wrapped
        // in the listening_to string; an empty one is returned empty.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    // Example with artist and album: title "T", artist "A" and album "B" give "T
                    // (A, B)", and with a date the formatted date follows after another comma.
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            text = text + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        text = text + album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = text + ")";
                }
                // The title is non-empty here, so a space is always added before the URI, for
                // example "T (B) uri".
                description = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    description = item.url;
                }
            }
        }
        // listening_to is a format string that takes the description as its argument.
        return description.length() > 0 ?
                getString(R.string.listening_to, description) : description;
    }

    /**********************************************************************************************/
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in this order: storage, playlist, valid index, not a live stream, and for
        // ringtones only, a phone radio. SetRingtoneService does the actual work and reports back
        // by broadcast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else {
            // An out-of-range index becomes null and gets the could-not-get-item toast instead of
            // an exception.
            AudioItem trackItem = (playlist.isValidIndex(trackIndex)) ?
                    playlist.getItem(trackIndex) : null;
            if (trackItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            } else if (trackItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();

            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            } else {
                // The item is put in as a Parcelable extra, the same way onCreate() reads
                // AudioItem back with getParcelable().
                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.AUDIO_ITEM", trackItem);
                svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                // Started rather than bound. The result comes back as a RINGTONE_SET or ERROR
                // broadcast to SetRingtoneReceiver.
                startService(svcIntent);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so only devices reporting
        // PHONE_TYPE_NONE are refused a ringtone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid, and setRingtone() only passes
                // those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**********************************************************************************************/
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and is
        // treated like no storage.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a broadcast manager for communication with the services
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28687_activity_title);

        // Initialize the recycler view and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the view itself, which lets it skip
        // some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // A LinearLayoutManager lists rows vertically by default. The same instance is later used
        // to save and restore the first fully visible row.
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks titleId as unset; it is filled once and later passed to AppInfo.getAppName()
        // for share text.
        if (titleId == -1) {
            // The id is filled only while still -1, so later onCreate() calls on this instance
            // keep the first value.
            titleId = AppInfo.getIdForClass(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState().
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch was running when the state was saved.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
                // Puts the restored error text back into the track title view at once.
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            // playlistExpandable is restored here because the busy-manager branch below recomputes
            // it only on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If intent specifies a track, start playing it automatically
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. The value is consumed by onServiceConnected() or
            // refreshList(), whichever first sees both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared on every creation, so only an explicit request sets it again.
        playFirstPending = false;

        // Create a playlist of all the URIs in the audio array resource
        if (!Podcast28687_PlaylistManager.isLoadingOrExpanding(this)) {
            // A load or build starts only when the manager is idle; otherwise the running load or
            // expand reports through PlaylistManagerReceiver.
            Playlist.Builder builder;
            // isExpandable() looks at the track type and file arrays to decide between the manager
            // path and the direct build.
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Podcast28687_track_types,
                    R.array.Podcast28687_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu, since only manager-built lists can
                // be expanded again.
                refreshPending = true;

                // Start the service that loads the list of audio items;
                // accept any saved list if the activity is being restored
                long maxAgeMillis =  86400000L;
                // 86400000 ms is 24 hours; 0 is passed instead while the info dialog or a fetch is
                // being restored.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                // The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
                // PlaylistManagerReceiver. NOT_LOADED then starts an expand.
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built directly from the resource arrays and shown at
                // once.
                builder = new Playlist.Builder(this);
                // The same name, expand mode, order and episode class are given to the placeholder
                // in expandPlaylist(), so lists from either path are built alike.
                builder.name = "Podcast28687/podcast_playlist_0";

                Playlist.Builder resourceBuilder = builder.addTracks(this,
                    R.array.Podcast28687_track_files,
                    R.array.Podcast28687_track_titles,
                    R.array.Podcast28687_track_descriptions,
                    R.array.Podcast28687_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.playOrder = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Names the episode screen that openEpisode() and the goto-current item open.
                resourceBuilder.className = "ae.mivotro.AnashedSaadElGhamidi.Podcast28687_Episode";

                playlist = resourceBuilder.build();
                // refreshList() creates the adapter now. No service is bound yet, so any autoplay
                // waits for onServiceConnected().
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy the flags are recomputed; after a restore
            // they come from the bundle.
            if (savedInstanceState == null) {
                // Both flags come from one isExpandable() call, so the refresh item is offered
                // exactly when the list is expandable.
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28687_track_types, R.array.Podcast28687_track_files);
            }
            // Shows the spinner again for an expand still running from an earlier instance.
            if (Podcast28687_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume of media playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once here and stored.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // -1 stays if no display is available.
            displayRotation = display.getRotation();
        }
    }

    /**********************************************************************************************/
    private void loadPlaylist(long maxAgeMillis) {
        // Start the service that loads the list of audio items
        Intent svcIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.action.LOAD",
                null, this, Podcast28687_PlaylistManager.class);
        // The same file name is used by savePlaylist(), expandPlaylist() and the play intent's
        // load request, so they all read and write one file.
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME",
                "Podcast28687_playlist.json");
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // A started service, so the load goes on even if this activity stops before it ends.
        startService(svcIntent);
    }

    /**********************************************************************************************/
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    // Create a dialog to display track attributes
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs go through the framework's managed-dialog mechanism. showDialog() calls this
        // once per id and then reuses the dialog until removeDialog().
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info. Either button or cancel clears showingTrackInfo, so
            // onSaveInstanceState() stops saving its scroll offset.
            case 2:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    // Kept in trackInfoView so onPrepareDialog() and onSaveInstanceState() can
                    // reach its fields and scroll view.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    // The info view is inflated with a null parent because the AlertDialog lays it
                    // out as its custom view.
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;

            // Dialog 3 is the indeterminate progress shown while track info is fetched; the fetch
            // starts in onPrepareDialog().
            case 3:
                {
                    // Created once and kept by the managed-dialog cache. onPrepareDialog() runs on
                    // every showDialog(3), which is what starts each fetch.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling drops the task and the item and removes the dialog, so
                            // the next showDialog(3) creates a new one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                // Unknown ids go to the superclass, which may return null.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Holds the inflated content of dialog 2. It is null until showDialog(2) first creates the
     * dialog and then lives as long as that managed dialog.
     */
    private View trackInfoView;

    // Save a bool indicating whether the info dialog is visible
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Written only when non-null, so onCreate() reads null, meaning no fetch was pending, when
        // the key is absent.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Saved whether null or not; putString() accepts null and getString() returns it
        // unchanged.
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read only while the info dialog is open; otherwise no TrackInfoScrollY is
        // written and onCreate() falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The text fields are saved whether or not the dialog is open, so their content survives
        // recreation in either case.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Called by the activity framework to provide the Dialog with additional data
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog() for the id, after onCreateDialog() on the first showing, so
        // views are refilled with current data each time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fields are filled only when showingTrackInfo is set, which showTrackInfo()
                // does before showDialog(2).
                if (showingTrackInfo && trackInfoView != null) {
                    // The same show-or-hide block repeats for artist, album, year, stream status
                    // and description; only description also restores the scroll offset.
                    TextView textView;
                    View heading, line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field hides its heading, separator line and text together when
                    // empty, so the dialog shows no blank sections.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Try to restore the scroll offset
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out the new
                                // text; scrolling before that would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // trackInfoScrollY is read when the runnable runs, so the
                                        // value in place after layout is the one used.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // showDialog(3) is what starts the fetch, so pendingTrackItem must be set before
                // it, as the context action for group 6 does.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams are queried for stream status only when the URI differs from
                    // lastFailedUrl. Otherwise the dialog opens with DownloadResult.empty() and no
                    // stream details.
                    if (item.type.isLiveStream()) {
                        if (isNewFailedUrl(item.url)) {
                            Podcast28687DownloadListener streamCallback =
                                    new Podcast28687DownloadListener(this, item);
                            // The task is stored in trackInfoTask before it starts, so a cancel of
                            // dialog 3 can reach it.
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        TrackInfoCallback callback = new Podcast28687TrackInfoCallback(this, item);
                        // Non-live items use one of two tasks: asset tracks are read through an
                        // AssetFileDescriptor, and other tracks by their URL.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.url;
                                String folderName = playlist.folder;
                                // Assets sit under the playlist folder when one is set: folder "a"
                                // and file "b.mp3" give "a/b.mp3".
                                String path = (folderName != null && !"".equals(folderName)) ?
                                        folderName + "/" + filename : filename;
                                // openFd() works only for assets stored uncompressed in the
                                // package. A compressed asset raises FileNotFoundException, an
                                // IOException, and takes the catch branch.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch is dropped and the
                                // error is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast28687InfoRunnable(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            // Execution is asynchronous. The callback later calls showTrackInfo()
                            // or resetTrackInfo() on this activity.
                            urlTask.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, as after a restore without GettingTrackInfo,
                    // Podcast28687ErrorRunnable is posted instead.
                    handler.post(new Podcast28687ErrorRunnable(this));
                }
                break;
        }
    }

    // Show the track info dialog once the track data is available
    void showTrackInfo(final AudioItem item, final DownloadResult status) {
        // Called when a fetch ends. The dialog work is posted to the main-thread handler and runs
        // in order: drop the progress dialog, fill the fields, reset the scroll, and set
        // showingTrackInfo before showDialog(2), whose prepare step needs it.
        trackInfoTask = null;
        // Cleared before posting, so a state save that happens while the post waits no longer
        // records a pending fetch.
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not just dismissed, so the next fetch builds a fresh
                    // progress dialog with its cancel listener.
                    removeDialog(3);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog(), which fills the views only because
                    // showingTrackInfo was set on the line before.
                    showDialog(2);
                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    // Fill the track info fields from the item and the stream status
    private void setTrackInfo(AudioItem item, DownloadResult status) {
        String shoutcastText;
        // The empty result is compared by reference with DownloadResult.empty(). With a current
        // song the title becomes title, two line separators and the song, for example "Show", a
        // blank line, then "Song".
        if (status != null && status != DownloadResult.empty()) {
            // The system line separator, "\n" on Android, is used between lines of the title and
            // of the status text.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = status.getCurrentSong().length() > 0 ?
                    item.title + separator + separator + status.getCurrentSong() : item.title;
            // One line each for online state, listeners out of slots, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(status.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so their rows stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description is copied from the item as is, and a null or empty one hides its section
        // in the dialog.
        trackInfoDescription = item.description;
    }

    // Drop the finished or failed track info fetch
    void resetTrackInfo() {
        // Clears both fields when a fetch ends without showing the dialog, so
        // onSaveInstanceState() stops recording a fetch as pending.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // The track info fields were set: the dialog opens at the top
    void notifyTrackInfoChanged() {
        // Resets the offset so the next prepare of dialog 2 scrolls to the top.
        trackInfoScrollY = 0;
    }

    // Nothing to do before showDialog(2): onPrepareDialog() fills the views from the fields
    void prepareTrackInfoDialog() {
    }

    // Check whether the given URL differs from the last one whose stream status could not be read
    private boolean isNewFailedUrl(String url) {
        // True for any non-null value other than lastFailedUrl; null gives false.
        if (url != null && !url.equals(lastFailedUrl)) {
            return true;
        }
        return false;
    }

    // True if the cached file for the given name exists on disk
    private boolean cacheFileExists(AudioCacheService audioCacheService, String filename) {
        // False without a cache service or with an empty name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start the audio player service bound to this activity
        playerType = PodcastPreferences.getPlayMode(this);
        // The requested flag stops a second bind while the first is still connecting; onStop()
        // clears both flags after unbinding.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            // Establish a communications channel to the service
            Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.START", null,
                    this, AudioService.class);
            // Player type 2, the same value every PLAY intent in this class carries.
            serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed. A bound-only service stops when its
            // last client unbinds, unless a start command such as a PLAY intent has also started
            // it.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the audio download & streaming service bound to this activity
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            // Establish a communications channel to the service
            Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound so the cache service keeps running after onStop() unbinds
            // it.
            startService(serviceIntent);
            // BIND_IMPORTANT asks the system to give the service the same process priority as this
            // client while the client is in the foreground.
            bindService(serviceIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Run startup commands for the already-bound service
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Podcast28687_cache.dat");
            }
        }

        // Set up a broadcast receiver for audio cache service messages
        if (audioCacheReceiver == null) {
            // Receivers are registered only when their field is null. onStop() unregisters them
            // and nulls the fields, so each registration is paired with one unregister.
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED");
            // Every action that AudioCacheServiceReceiver tests is listed here; an action left out
            // would never reach the receiver.
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR");
            // With a category on the filter, an intent with no categories still matches, because a
            // filter only rejects intents that carry a category it does not list.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        // Set up a broadcast receiver for audio service messages
        if (audioServiceReceiver == null) {
            // Filter for AudioServiceReceiver, which ignores all of these unless the service holds
            // this playlist.
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Set up a broadcast receiver for ringtone set service messages
        if (setRingtoneReceiver == null) {
            // Both ringtone service results are routed to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Set up a broadcast receiver for PlaylistManager service messages
        if (playlistManagerReceiver == null) {
            // Receives the outcomes of the load, expand and save requests this activity sends to
            // the manager.
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

    }

    /**********************************************************************************************/
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Built and executed on the main thread each time, since an AsyncTask instance can run
         * only once.
         */
        public CacheUpdateTask() {
        }

        // This is the code that takes place in the worker thread
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reconciles each playlist row's cache entry with the
            // files on disk and with the player. Returns true when any status or pin changed, so
            // the list is redrawn.
            boolean statusChanged = false;
            // onStop() and onDestroy() clear the service fields while this loop may still run, so
            // it works on the services it started with.
            AudioCacheService audioCacheService = Podcast28687.this.audioCacheService;
            AudioService audioService = Podcast28687.this.audioService;

            // With no list or no cache service the task changes nothing and returns false, so no
            // redraw follows.
            if (playlist != null && audioCacheService != null) {
                // A pinned or downloaded entry counts as good only while external storage is
                // available and its file exists. A pinned entry that fails this is unpinned; a
                // downloaded one is reset to NONE.
                boolean storageAvailable = CachePrefs.isExternalStorageAvailable();
                // Both settings are read once per run, so a change made during a run takes effect
                // on the next task.
                boolean downloadImmediately = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    // The current item only counts when the service holds this playlist.
                    AudioItem currentItem = (isSamePlaylist) ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    // The count is fixed when the loop starts.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item so the cancel in onStop() can end the loop early.
                        if (isCancelled()) {
                            // Stop processing if task cancelled by onStop()
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // Check all playlist items, even if not currently cached
                        String uri = item.url;
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        // Entries not in the cache skip straight to the current-item check below.
                        if (audioCacheService.isCached(uri)) {
                            // Read only after isCached() is true, so an entry exists for this URI.
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // Unpin any pinned item whose file is gone
                            if (cacheItem.pinned) {
                                // Example: a downloaded file that exists is pinned in one run and
                                // counted as a change. In the next run it takes this pinned path,
                                // the file still exists, and nothing changes.
                                boolean ok = storageAvailable
                                        && cacheFileExists(audioCacheService, cacheItem.fileName);
                                if (!ok) {
                                    audioCacheService.setPinned(uri, false);
                                    statusChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin any downloaded item in this playlist
                                boolean ok = storageAvailable
                                        && cacheFileExists(audioCacheService, cacheItem.fileName);
                                if (ok) {
                                    audioCacheService.setPinned(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                // A downloaded entry always counts as a change, whether it was
                                // pinned or reset.
                                statusChanged = true;
                            }

                            // Initiate download if using automatic downloads,
                            // or stop items that are no longer playing
                            CacheItem.CacheState state = cacheItem.state;
                            // With automatic downloads on, queued remote items are fetched here;
                            // live streams never are.
                            if (downloadImmediately && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    // The same call as the plain download entry, group 12, in the
                                    // row context menu.
                                    audioCacheService.download(item.url, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                       state == CacheItem.CacheState.STREAMING) {
                                // Only the service's current item may show PLAYING or STREAMING;
                                // any other row left in those states is set to STOPPED.
                                if (!isSamePlaylist || !isCurrentItem) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }
                        }

                        // Update state for the currently playing item
                        if (isSamePlaylist && isCurrentItem) {
                            // The current item's state comes from the player, whether or not it is
                            // cached. A player that is neither playing nor paused leaves the state
                            // as it is.
                            CacheItem.CacheState state;
                            // A playing stream is recorded as STREAMING rather than PLAYING, which
                            // later decides which context menu entries are offered.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setStatus(uri, state);
                            statusChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only pins and downloaded entries are checked; no
                    // downloads start and no play states change.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            // Stop processing if task cancelled by onStop()
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // Check all playlist items, even if not currently in cache
                        String uri = item.url;
                        // Without the service, entries not in the cache are skipped entirely,
                        // since no play state needs setting for them.
                        if (!audioCacheService.isCached(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        // Unpin any pinned item whose file is gone
                        if (cacheItem.pinned) {
                            boolean ok = storageAvailable
                                    && cacheFileExists(audioCacheService, cacheItem.fileName);
                            if (!ok) {
                                audioCacheService.setPinned(uri, false);
                            } else {
                                // A pinned entry that is still good needs no change.
                                continue;
                            }
                        } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        } else {
                            // Pin any downloaded item in this playlist
                            boolean ok = storageAvailable
                                    && cacheFileExists(audioCacheService, cacheItem.fileName);
                            if (ok) {
                                audioCacheService.setPinned(uri, true);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after an unpin, a pin or a reset to NONE.
                        statusChanged = true;
                    }
                }
            }
            // Returned as a boxed Boolean, which onPostExecute() casts back.
            return statusChanged;
        }

        // This is the code that takes place back in the UI thread
        @Override
        protected final void onPostExecute(Object result) {
            // Redraw only after a run that finished and changed something.
            Boolean changed = (Boolean) result;
            // The unboxing relies on doInBackground() returning a Boolean, which it does on every
            // path.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // This is called when cancel() is executed
        @Override
        protected final void onCancelled() {
        }
    }

    // Handle clicks on the player controls
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Player buttons are told apart by view id. Unknown ids, and a null view, do nothing.
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist first so TRACK_INDEX refers to it; index
                    // 0 is sent when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
                    // Sending the action through startService() makes the service a started one,
                    // and unbinding in onStop() does not stop a started service.
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    // Pause and stop go to the service even when it is playing another playlist;
                    // only prev and next check isPlaylistPlaying().
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track. Otherwise
                // only the list's current index moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the list's current index moves; nothing plays until play is pressed,
                    // and then TRACK_INDEX carries this index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule as prev, moving forward with a MANUAL advance.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                // The new order goes only to this list object. The service sees it when it holds
                // the same instance, and it is not saved to preferences.
                Playlist.PlayOrder playOrder = getPlayOrder();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    playOrder = Playlist.PlayOrder.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    playOrder = Playlist.PlayOrder.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.playOrder = playOrder;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list it starts from
                // OFF, so a tap sets ONE_TRACK on the service and in the preferences only.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**********************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Every item is inflated first, and then items are removed to match the current flags.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Display the share icon if the handler is set
        if (shareMenuVisible) {
            // The share action is shown always-on when enabled and removed otherwise.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // removeItem() on an id not in the menu does nothing, so this is fine even if the menu
            // resource lacks share.
            menu.removeItem(R.id.share);
        }

        // Set up the options menu animation for the refresh action
        if (refreshPending) {
            // The refresh item exists only for expandable playlists. A spinner requested before
            // the menu existed is started here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is shown only when the service holds this playlist and it has a current
        // index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isSamePlaylist && index != -1) {
                    visible = true;
                }
            }
            // Set every time the menu is prepared, so the item hides again when the service moves
            // to another list.
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Respond to toolbar palette changes here
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means no color was found; the previous toolbarColor is kept.
        if (color !=  -1) {
            toolbarColor = color;
        }
    }

    // Respond to overflow menu selections here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; branches that leave an item to the superclass set it to false.
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Same condition as onPrepareOptionsMenu(), checked again since the state may have
                // changed after the menu was built.
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (!isSamePlaylist || index == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, Podcast28687_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The episode screen receives only the index, so the playlist is published
                        // through the manager first.
                        Podcast28687_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                // Stop goes to the service whichever playlist it is playing.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on: {
                // Returned unhandled so the superclass sees these items.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // A null message means no toast, but the mode still goes to the service, to
                    // the list and to preferences.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // Save the scroll position first; refreshList() restores it when the expanded list
                // arrives.
                saveListPosition();
                // expandPlaylist() publishes a placeholder, starts the manager and shows the
                // spinner; PLAYLIST_EXPANDED replaces the list afterwards.
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.preferences:
                // Returning from the preferences screen runs onStart() again, which reads the play
                // mode once more.
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                break;

            case (R.id.share):
                String audioTitle = "";
                // Prefer the service's track, skipping the no_track placeholder, and append its
                // URI. Fall back to the playlist's current item, then to the app name.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        audioTitle = getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (audioTitle.length() > 0) {
                            // Example: now-playing text "Song" and URI "u" give the listening_to
                            // text for "Song" followed by " u".
                            audioTitle += " ";
                        }
                        audioTitle += trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioTitle = describeTrack(playlist.getCurrentItem());
                }
                if (audioTitle.length() == 0) {
                    // titleId was fixed in onCreate(). The app name is the last fallback, so the
                    // shared text still names the app.
                    audioTitle = getString(R.string.listening_to, AppInfo.getAppName(this, titleId));
                }

                // Set up the implicit share intent with the prepared message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND with EXTRA_TEXT, started without a chooser.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }
        // The superclass is called only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Falls back from the list, to the service, to SEQUENTIAL. Both manager-broadcast branches
     * call this before replacing the list, so a loaded list inherits the old list's order.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder;
        if (playlist != null) {
            playOrder = playlist.playOrder;
        } else if (audioService != null) {
            playOrder = audioService.getPlayOrder();
        } else {
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    // Called after user has selected from context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track position as item id and the action as group id, as added
        // in onCreateItemContextMenu().
        int trackIndex = item.getItemId();
        boolean handled = true;

        // -1 comes from a fragment's own menu.
        if (trackIndex == -1) {
            // The context menu was processed by a fragment
            handled = super.onContextItemSelected(item);

        } else {
            boolean refreshPlaylist = false;
            // The group id selects the action; the cases below must stay in step with the groups
            // added in onCreateItemContextMenu().
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Write-settings access comes first. Its result resumes this request in
                    // onActivityResult(), which then checks storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Example on API 23 and up without write-settings access: the settings
                            // dialog opens the settings screen with code 50, onActivityResult()
                            // comes back here to check storage, possibly the rationale dialog
                            // follows, then requestPermissions() with code 1, and
                            // onRequestPermissionsResult(1) calls setRingtone() with
                            // TYPE_RINGTONE.
                            setRingtoneWhenPermitted(1, trackIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWhenPermitted(2, trackIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWhenPermitted(3, trackIndex);
                        } else {
                            requestWriteSettingsThenSetRingtone(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Create a share intent to let user send a text message, email, or social media
                        Intent intent = null;

                        if (playlist != null) {
                            // A null item, such as an index no longer in a replaced list, gets a
                            // toast instead of an exception.
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String audioTitle = describeTrack(trackItem);
                                if (audioTitle.length() == 0) {
                                    String appName = AppInfo.getAppName(this, titleId);
                                    audioTitle = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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
                    // Fetch and show the track info for the selected track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Set before showDialog(3), whose prepare step starts the fetch for
                            // this item.
                            pendingTrackItem = trackItem;
                            // onPrepareDialog(3) starts the fetch, and the result later replaces
                            // dialog 3 with dialog 2.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the file and start playing when it's available
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote() &&
                                !trackItem.type.isLiveStream()) {
                            // Create an intent that will start the track
                            int requestCode = RequestCodes.next();
                            // Each download-and-play gets a fresh request code so its
                            // PendingIntent and track extras are not merged with an earlier one.
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
                                trackIndex, trackItem.title, requestCode);
                            if (pendingIntent != null) {
                                // Falls back to a DOWNLOAD intent when the cache service is not
                                // bound.
                                if (audioCacheService != null) {
                                    // Same request as the DOWNLOAD intent below with AUTOPLAY
                                    // true; the PLAY PendingIntent is the AUTOPLAY_INTENT handed
                                    // to the cache service.
                                    audioCacheService.startDownload(trackItem.url,
                                        false, true, pendingIntent);
                                } else {
                                    // Initiate download
                                    Intent svcIntent = new Intent(
                                            "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI",
                                            trackItem.url);
                                    svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    // The cache service is started rather than bound for this one
                                    // request, using the application context.
                                    startService(svcIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote() &&
                                !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same request as the DOWNLOAD intent below with AUTOPLAY false.
                                audioCacheService.download(trackItem.url, false);
                            } else {
                                // Initiate download
                                Intent svcIntent = new Intent(
                                        "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", trackItem.url);
                                svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download in progress
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Cancelling needs the bound service; unlike download and delete,
                            // there is no intent fallback.
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;

                case 14: // Stream (file hasn't been downloaded yet)
                case 15: // Play (file has been downloaded)
                    // Stream and play both go through playTrackAt(), which points the service at
                    // this list and sends saved progress as SEEK_TO.
                    playTrackAt(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaylistPlaying = (isSamePlaylist &&
                                playlist.isCurrent(trackIndex));
                        // Pause and stop act only on the track the service is playing from this
                        // playlist.
                        if (isPlaylistPlaying) {
                            // Before pausing, the service is again marked as driven by this client
                            // with player type 2, as in every other hand-over in this class.
                            audioService.playerType = 2;
                            audioService.setClientActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaylistPlaying = (isSamePlaylist &&
                                playlist.isCurrent(trackIndex));
                        if (isPlaylistPlaying) {
                            audioService.playerType = 2;
                            audioService.setClientActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaylistPlaying = (isSamePlaylist &&
                                playlist.isCurrent(trackIndex));
                        // An active track is sought to 0 and its saved progress cleared; an
                        // inactive one only has its saved progress cleared.
                        if (isPlaylistPlaying) {
                            // Rewind active player
                            audioService.playerType = 2;
                            audioService.setClientActive(true);
                            // seekTo(0) moves the live player, and onProgress() with 0 resets the
                            // saved position, so the next playTrackAt() sends SEEK_TO 0.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // getUri() returns the URI the cache service keys its progress by,
                                // for the given row.
                                audioCacheService.onProgress(playlist.getUri(trackIndex), 0);
                            }
                            refreshPlaylist = true;
                        } else if (audioCacheService != null) {
                            // Rewind inactive player
                            audioCacheService.onProgress(playlist.getUri(trackIndex), 0);
                            refreshPlaylist = true;
                        }
                        if (refreshPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Remove the cached file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // A DELETED broadcast for a URI in this list is what shows the
                                // file-deleted toast.
                                audioCacheService.deleteCachedFile(trackItem.url);
                            } else {
                                // Initiate deletion of the URI file
                                Intent svcIntent = new Intent(
                                        "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", trackItem.url);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass and return what it returns.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    // Set the repeat mode in the playlist and service, and remember it
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is updated first so playback that is running follows the new mode at
            // once.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored as the enum name under REPEAT_MODE in the SoundBoardActivity preferences file;
        // commit() writes synchronously.
        SharedPreferences prefs = getSharedPreferences(
                "ae.mivotro.AnashedSaadElGhamidi.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so renaming a RepeatMode constant changes what is stored
                // under REPEAT_MODE.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One Toast is reused so repeated taps replace the text instead of queueing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**********************************************************************************************/
    @Override
    public final void openEpisode(int position) {
        // Negative positions mean no row and are ignored.
        if (position < 0) {
            return;
        }

        // Start the activity
        Intent intent = new Intent(this, Podcast28687_Episode.class);
        // CLEAR_TOP closes any screens above an existing episode screen in the task and brings
        // that one forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen receives only TRACK_INDEX, so this list is published in the manager's
        // static slot before the launch.
        Podcast28687_PlaylistManager.setLoadedPlaylist(playlist);
        AdHelper.launch(this,
                new ActivityLauncher(
                        this,
                        intent
                )
        );
    }

    /**********************************************************************************************/
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids here must match the cases in onContextItemSelected(); the item id carries the
        // position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Without a list or with an invalid index no entries are added; the header is not set
            // either.
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            // A null item falls back to the generic menu title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Starts true and is cleared below unless the service holds this list and this row is
            // its current one.
            boolean isPlaylistPlaying = true;
            // Remote items not yet available offer download and stream actions; available or local
            // items offer play and delete.
            if (item != null && item.isRemote() && !item.isLocal()
                    && !audioCacheService.isAvailable(item.url)) {
                // Example: a remote item in state NONE, with downloadEnabled and nothing playing,
                // gets download-and-play, download, stream and, if enabled, share. A QUEUED item
                // loses both download entries but keeps stream.
                if (downloadEnabled) {
                    String fromUri = item.url;
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
                        // Download is offered unless already queued, downloading, downloaded or
                        // playing; download-and-play is also hidden while streaming.
                        canDownload = state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                String uri = item.url;
                boolean isDownloading = audioCacheService != null &&
                        audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                String streamUri = item.url;
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(streamUri);
                    // Stream is offered unless already streaming, downloading, downloaded or
                    // playing.
                    canStream = state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // With no service isSamePlaylist is false, so isPlaylistPlaying is false and the
                // audioService calls below are not reached.
                boolean isSamePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (!isSamePlaylist || !playlist.isCurrent(position)) {
                    isPlaylistPlaying = false;
                }
                // Pause needs the player to be playing right now, while stop and rewind also
                // accept a paused player.
                if (isPlaylistPlaying && audioService.isPlaying()) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (isPlaylistPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    // getPosition() above 0 means the live player has moved off the start, which
                    // is when rewinding changes something.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    // An inactive track with saved progress can still be rewound.
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                // Example: a local or cached item that is current in the service's list, with
                // state Paused and position above 0, gets play, stop, rewind, delete when cached,
                // and share when enabled, but not pause.
                boolean isSamePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (!isSamePlaylist || !playlist.isCurrent(position)) {
                    isPlaylistPlaying = false;
                }
                // playlist.state is the copy taken from the service in
                // syncServicePlaylist().
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered unless this row is the one playing now.
                if (!isPlaylistPlaying || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                }

                if (isPlaylistPlaying) {
                    // Preparing counts as well as Playing, so a track that is still loading can be
                    // paused.
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered in every state but Stopped, including Paused and Preparing.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds the file.
                if (item != null && audioCacheService.isAvailable(item.url)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            // Share is added last, for any row, when sharing is enabled.
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**********************************************************************************************/
    // Start playing the track at the given position
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The list's current index is set first, so rows mark the new track even without a
            // service.
            playlist.setCurrentIndex(position);
        }

        // The item is fetched through the adapter, so nothing is sent to the service until
        // refreshList() has made an adapter, even when the list exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
            adapter.getItem(position) : null;
        // Without a service only the list's current index changes.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setClientActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // TRACK_INDEX refers to this list, which the service was given just above.
            intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                // Saved progress of 0 or more is sent as SEEK_TO so playback resumes where it
                // stopped.
                int savePosition = audioCacheService.getProgress(item.url);
                if (savePosition >= 0) {
                    intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", savePosition);
                }
            }
            // startService() makes the service a started one, so it keeps playing after onStop()
            // unbinds.
            startService(intent);

            // Forget the cached title view
            trackTitleView = null;

            // Bind the service to the activity if it's not already bound
            if (!audioServiceBound) {
                // Binding with the play intent reconnects a service that disconnected;
                // onServiceConnected() then syncs again.
                audioServiceBindRequested = true;
                // Establish a communications channel to the service
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Cancel any pending track info request
    @Override
    public void onDestroy() {
        // Cancels an outstanding info fetch so it ends with the activity.
        if (trackInfoTask != null) {
            // cancel(true) interrupts the worker thread if the task is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // audioService is nulled only here, after onStop() has unbound the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and current track are saved each time the activity leaves the
        // foreground.
        saveListPosition();
        // Cleared here and set again when the framework asks to retain an instance over a
        // configuration change.
        retainingInstance = false;
    }

    // Unbind the services when the activity is no longer visible
    // and unregister broadcast receivers
    @Override
    public void onStop() {
        // The superclass runs first; the teardown below then releases what onStart() set up.
        super.onStop();

        if (playlistExpandable) {
            // Save the expanded playlist unless the manager is busy with it
            if (!Podcast28687_PlaylistManager.isSavingOrExpanding(this)) {
                // Skipped while the manager is saving or expanding, so its own write is not
                // overlapped.
                savePlaylist();
            }
        }

        // Cancel the cache status update
        if (cacheUpdateTask != null) {
            // Cancelled before the services are unbound, since the task calls both services.
            cacheUpdateTask.cancel(true);
            // Cancelled before unbinding, because the task calls both services.
            cacheUpdateTask = null;
        }

        // Unbind the audio service
        if (audioServiceBound) {
            // unbindService() receives the same connection object that onStart() or playTrackAt()
            // bound with.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        // Detached before the cache service is unbound so rows stop querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // Requested while audioCacheService still holds the service reference, which is nulled
        // just below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind the audio cache service
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            // Nulled only when the service was bound; after a disconnect without a new bind,
            // audioCacheService keeps its old reference.
            audioCacheService = null;
        }

        // Unregister the broadcast receivers
        if (audioCacheReceiver != null) {
            // Unregistered so no broadcasts reach a stopped activity; onStart() registers fresh
            // ones.
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so the next menu build does not restart the spinner.
        hideRefreshProgress();
    }

    /**********************************************************************************************/
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings back the item's normal icon in place of the spinner.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**********************************************************************************************/
    private void showRefreshProgress() {
        // Without the menu item yet, progressPending records the request and onCreateOptionsMenu()
        // starts the spinner later.
        if (refreshMenuItem != null) {
            // The refresh_progress layout takes the item's place until hideRefreshProgress()
            // clears it.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    // Write the current Playlist object to file
    private void savePlaylist() {
        // Start the 'save' service
        Intent svcIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.action.SAVE",
                null, this, Podcast28687_PlaylistManager.class);
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME",
                "Podcast28687_playlist.json");
        // The manager saves the playlist published here, so it is set before the service starts.
        Podcast28687_PlaylistManager.setLoadedPlaylist(playlist);
        // Started rather than bound, so the save goes on after onStop() returns.
        startService(svcIntent);
    }

    /**********************************************************************************************/
    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, not only while audio plays.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**********************************************************************************************/
    private void expandPlaylist() {
        // Start the service that expands the list of audio items
        Intent svcIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.Podcast28687.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28687_PlaylistManager.class);
        // A placeholder playlist with the list settings is published before the expand service
        // starts. The expanded list comes back through PLAYLIST_EXPANDED and is saved by the
        // manager because of SAVE_AFTER_EXPANDING.
        Playlist.Builder builder = new Playlist.Builder(this);

        // Same name, expand mode, order, repeat and episode class as the direct build in
        // onCreate(), so the expanded list is built the same way.
        builder.name = "Podcast28687/podcast_playlist_0";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "ae.mivotro.AnashedSaadElGhamidi.Podcast28687_Episode";
        // Published before the service starts, because the manager reads it from the static slot.
        Podcast28687_PlaylistManager.setLoadedPlaylist(builder.build());

        // The same four array resources that onCreate() uses for a list that is not expandable.
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28687_track_files);
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28687_track_titles);
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28687_track_descriptions);
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28687_track_types);
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME",
                "Podcast28687_playlist.json");
        svcIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        // The spinner stops on PLAYLIST_EXPANDED, or on an ERROR whose status is ERROR_EXPANDING.
        showRefreshProgress();
    }

    /**********************************************************************************************/
    private void refreshList() {
        // recyclerView is null only before onCreate() assigns it.
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;

        // The adapter is created once and afterwards only given the new playlist and cache
        // service.
        if (recyclerView.getAdapter() == null) {
            // Set up the adapter to display the audio item list
            adapter = new PlaylistAdapter(this,
                    this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast28687);
            // The adapter gets this activity as both listeners, so taps reach openEpisode() and
            // long presses reach onCreateItemContextMenu().
            recyclerView.setAdapter(adapter);
        } else {
            // Replace the data stored in the existing adapter
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service leaves the adapter's controller as it was; the disconnect
                // handler and onStop() are what clear it.
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }
        // Runs on every refresh, so a newly loaded or expanded list scrolls back to the saved row.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An autoplay request plays only if the service is still loading or is paused on
            // another playlist, so other playback is not interrupted. The request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else {
                if (playFirstPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    playFirstPending = false;
                }
            }
        }
    }

    private void restoreListPosition() {
        // getPreferences() opens this activity's own preferences file, the one saveListPosition()
        // writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Only scrolls the row into view; the current track is not changed.
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Reads the first row that is wholly on screen, not one that is partly scrolled off.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Player state and current track are saved beside the list position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes at once on this thread, before onPause() or the refresh
                    // action goes on.
                    editor.commit();
                }
            }
        }
    }

    // Re-expand or reload an expandable playlist depending on its saved status
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            // An expanded list is built again from resources; a saved one is reloaded with a max
            // age of 86400000 ms, which is 24 hours.
            PlaylistStatus status = Podcast28687_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // An expanded list is rebuilt on every restart, which also shows the refresh
                // spinner again.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Any other status, such as FRESH or a failure, leaves the list as it was.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Write-settings access is checked again instead of relying on resultCode. The request
            // resumes only if both pending values are still set.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the ringtone type code that setRingtoneWhenPermitted() passed to
        // requestPermissions(), and pendingTrackIndex supplies the row.
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes belong to the superclass, but the pending fields below are still
                // cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**********************************************************************************************/
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed analytics type string for this screen.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28687_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause().
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same contentAdLayout container used in onCreate().
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // audio_main must contain recycler, time_current, track_title and contentAdLayout, which
        // this class looks up by id.
        setContentView(R.layout.audio_main);
    }

    /**********************************************************************************************/
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while playing, so it stops on its own when
            // playback stops. A position of -1 shows 0:00.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // The next tick is posted through the seek bar's own handler queue.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Set once in onCreate() from R.id.recycler and read by the receivers, the status task and the
     * menu handlers.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical LinearLayoutManager made in onCreate(); also used to save and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**********************************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlaylistPlaying()) {
                // Don't respond to player activity for other playlists
                return;
            }

            if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED".equals(action)) {
                // A state change can move the activated row and the cache status of any row, so
                // every row is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time text follow the service's position; 0 is used when the
                    // extra is missing.
                    int position = intent.getIntExtra("ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }

            } else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR".equals(action)) {
                // Errors go to the track title area through setStatusText(), which also keeps the
                // text for the saved state.
                String message = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Set the status text area in the player UI
    private void setStatusText(String text) {
        // Kept in statusText so it is written to the saved state and shown again in onCreate().
        statusText = text;
        // The view is looked up only when not cached, and after playTrackAt() or onStop() nulls
        // the cache.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

}
