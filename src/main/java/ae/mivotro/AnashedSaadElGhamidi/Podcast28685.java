/*
 * Shows a podcast playlist in a RecyclerView and controls it through two bound services:
 * AudioService for playback and AudioCacheService for downloads and saved play positions. onCreate
 * either builds the playlist from resource arrays or asks Podcast28685_PlaylistManager to load or
 * expand it. The manager answers through local broadcasts; PlaylistManagerReceiver installs the
 * result, merges it into the audio service with applyPlaylist and refreshes the adapter. onStart
 * binds both services and registers four receivers, and onStop undoes all of it. Row menus and
 * buttons become service intents, and ringtone requests pass through permission steps held in
 * pendingRequestCode and pendingRequestIndex.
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

/**
 * The activity serves as the row click listener, the row context-menu listener and the button
 * click listener. setupPlaylistAdapter therefore passes this to the adapter three times.
 */
public class Podcast28685 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener,
    View.OnClickListener {

    /**
     * getActivityTypeForAnalytics returns this prefix unchanged, and getAnalyticsEventName
     * lowercases it and appends "_event", giving "podcast_event".
     */
    private static final String ANALYTICS_EVENT_PREFIX = "Podcast";

    // Saved instance state keys
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Request code for the system write-settings screen. onActivityResult checks for it, and it
     * differs from the permission request codes 1 to 3 below.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Permission request codes, one per kind of sound to set
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These values double as runtime-permission request codes and as pendingRequestCode.
     * onRequestPermissionsResult and setRingtoneWithPermission map each one to its RingtoneManager
     * type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Ids for the showDialog/onCreateDialog dialogs. Showing DIALOG_LOADING_TRACK_INFO starts the
     * metadata fetch in onPrepareDialog, and the fetch result opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Name of the SharedPreferences file in which setRepeatMode stores the repeat mode's enum name
     * under PREF_KEY_REPEAT_MODE.
     */
    private static final String PREFS_PODCAST_ACTIVITY  =
        "ae.mivotro.AnashedSaadElGhamidi.SoundBoardActivity";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Playlist file that the playlist manager loads, expands into and saves. createPlayIntent also
     * puts it in a nested load intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast28685_playlist.json";
    /**
     * The cache service connection selects this file and preloads the next one, and onStart does
     * the same when already bound. A LOADED broadcast that names either file reruns CacheSyncTask.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_BYPASS_FILENAME = "Podcast28685_cache.dat";

    /**
     * Context-menu entries use these values as their group id and the row index as their item id.
     * onContextItemSelected switches on the group id and reads the index back from getItemId.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIF = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM_ONLY = 14;
    private static final int CONTEXT_MENU_START = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_GO_TO_START = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Used by showTrackInfo to clear artist, album and year, which hides those rows in the info
     * dialog.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Filled from the binder in audioServiceConnection and set to null in onDestroy. Almost every
     * use checks it for null first, because it is missing before the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true while connected. cacheBindRequested is set as soon as bindService is
     * called, so a second onStart before the connection arrives does not bind again. onStop resets
     * both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recent sync task. Each connection or LOADED broadcast replaces it, and
     * onStop cancels whichever task is held at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and shown again after
     * recreation.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate looks it up. The share actions pass it to AppInfo.getAppName as the
     * fallback text.
     */
    int titleId = -1;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog displays them,
     * and they round-trip through the instance state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set when the Info entry is chosen and cleared by
     * showTrackInfo, a cancel, a failed asset open or onDestroy. If saved state holds one,
     * onCreate loads the playlist with a zero age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch currently running for the loading dialog. Cancelling the dialog and onDestroy cancel
     * it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile. It is written by the stream task's error callback and read by
     * isNewFailedUrl when the loading dialog is prepared.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resources need expansion by the playlist manager rather than an inline
     * build. It selects the load path in onCreate, causes a save in onStop and a reload in
     * onRestart, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the audio service are present.
     * Whichever of the service connection or setupPlaylistAdapter reaches that point first clears
     * it.
     */
    private boolean playFirstOnLoad;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static gate for the two download entries in the row context menu.
     */
    private static boolean downloadEnabled;
    /**
     * A value of -1 means no ringtone request is pending. The code and index persist across the
     * rationale dialog, the permission prompt and the write-settings screen so the request can
     * resume, and every end of that flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode preferredPlayerType = PlayMode.STREAM;
    /**
     * Playlist shown in the list. When the service already holds the same playlist, the connection
     * replaces this with the service's instance so both share the current index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheHolder;
    /**
     * Non-null only while the options menu contains the refresh entry. startRefreshProgress falls
     * back to progressPending when it is null.
     */
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature gates checked by the context menu and its handlers. They start false, and each
     * disabled action is still treated as handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean progressPending;
    private boolean refreshPending;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Read and flipped by the blink runnable on each run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so the posted runnables run on the main thread even when the
     * track info callbacks arrive elsewhere.
     */
    private final Handler mainHandler = new Handler();
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved across
     * recreation, and while true onCreate loads the playlist with a zero age limit.
     */
    private boolean showingTrackInfo;
    /**
     * Keeps the last background swatch that was not -1.
     */
    private int toolbarSwatch;
    private int unsetSwatchA = -536870913;
    private int unsetSwatchB = -536870913;
    /**
     * Display rotation recorded in onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. The
     * service connection or setupPlaylistAdapter resets it to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Decides how this activity's playlist and the service's playlist combine. A service with no
     * tracks takes ours, and a service holding the same playlist lends us its instance. A service
     * holding an unrelated playlist keeps it, and only the cache sync and auto-play steps run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service through serviceRef, and the null check below
                // guards the case where it yields nothing.
                audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();

                serviceBound = true;

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // The service has nothing queued, so it receives this playlist and is marked
                    // as having an active client.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setClientActive(true);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setClientActive(true);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A new sync runs on each connection because only now can cache states be
                    // compared with what the service is playing.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.execute();

                    // An explicit track from the intent wins over playFirstOnLoad. Both flags are
                    // cleared so the start happens once, even if setupPlaylistAdapter runs later.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad) {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }

                // Rebuilds the menu so onPrepareOptionsMenu can show "go to current track" now
                // that the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * On connection it selects the cache files, marks the audio service client active if it is
     * playing this playlist, gives the adapter its cache controller and starts a sync. On
     * disconnection the adapter stops using the controller.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // File selection comes before the preload, the same order onStart uses when the
                // service is already bound.
                audioCacheService.selectFile(CACHE_FILENAME);
                audioCacheService.preload(CACHE_BYPASS_FILENAME);
                // Only marks the client active when the service is playing this playlist, so
                // another screen's playback is left as it is.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setClientActive(true);
                }

                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheController(audioCacheService);
                }

                // Cache entries can be checked only after the connection, so a sync runs here as
                // well as on audio service connection.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // The adapter is given null so rows no longer query the disconnected service.
                cacheBound = false;
                cacheHolder = null;
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheController(null);
                }
            }
        };

    // Toggles the current time view on and off so that it blinks
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // When timeVisible is true the view is shown and the flag turns false, so
                // successive runs alternate between shown and hidden. Nothing happens before the
                // time view has been found.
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

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 also goes into the bar, but the text reads "0:00"
                        // instead of a formatted time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // It reposts itself only while playing, so the chain ends on pause or
                        // stop, and once seekBar is null after onStop. Resuming updates requires
                        // posting it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(Podcast28685.this.seekBarUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Wraps createPlayIntent in a PendingIntent aimed at AudioService. Callers pass a fresh
     * reqCode so that separate download-and-play requests produce distinct PendingIntents instead
     * of one replacing another.
     */
    static PendingIntent createPlayPendingIntent(Context context,
        Playlist playlist, int index, String title, int reqCode) {
        return PendingIntent.getService(context, reqCode,
            createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's package prefix and an optional title. A nested
     * PendingIntent to load PLAYLIST_FILENAME through the playlist manager goes along with it.
     */
    private static Intent createPlayIntent(Context context, 
        Playlist playlist, int index, String title) {
        Intent i = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null,
            context, AudioService.class);
        i.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", index);
        i.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // The id is left out when no playlist is given.
            i.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast28685_PlaylistManager.getPackagePrefix());

        if (title != null && !title.isEmpty()) {
            i.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TITLE", title);
        }
        // The nested load request takes its own RequestCodes.next() code on every call.
        Intent loadIntent =
            Podcast28685_PlaylistManager.createLoadIntent(context,
            PLAYLIST_FILENAME);
        i.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(),
            loadIntent, 0));
        return i;
    }

    /**
     * Builds share text as "title (album, artist, date) url", leaving out empty parts and the
     * parentheses when all three are empty. Example: title "T", album "B", artist "A", no date
     * gives "T (B, A) " followed by the url. Without a title only the url is used. A non-empty
     * result is wrapped with R.string.listening_to; an empty one is returned as is so callers can
     * fall back to the app name.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            // An empty title skips all metadata, even album or artist, and goes to the url-only
            // branch.
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasDate) {
                            // The stored date string is parsed and then shown as an abbreviated
                            // date in the device's format.
                            Date d = DateParser.parse(date);
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        trackTitle += DateUtils.formatDateTime(this,
                            d.getTime(),
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                // The title is non-empty at this point, so a single space always separates it from
                // the url.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                text = trackTitle + item.url;
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // Returns "" when the item is null or has neither a title nor a url.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request, then
     * checks WRITE_EXTERNAL_STORAGE. If missing, it shows the rationale or asks directly, and the
     * answer arrives in onRequestPermissionsResult. If granted, it dispatches straight to
     * setRingtone and clears the pending request.
     */
    private void setRingtoneWithPermission(
        int requestCode, int index) {
        // Stored first so the rationale dialog's OK button and the permission callback can reuse
        // the same code and index.
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        int perm = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale is shown only when the platform reports that the user declined before;
        // otherwise the system prompt appears directly.
        if (perm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(
                        R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                            int which) {
                            // One listener serves both buttons. OK requests the permission, and
                            // Cancel or any other button drops the pending request.
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Podcast28685.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }},
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                        }
                    });
            } else {
                // The answer comes back to onRequestPermissionsResult under this same request
                // code.
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            }
        } else {
            // Maps the request code to its RingtoneManager type. An unknown code does nothing, and
            // the pending request is cleared either way.
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, with maxAgeMillis passed as the
     * MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
            "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.action.LOAD",
            null, this,
            Podcast28685_PlaylistManager.class);
        loadIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        loadIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        // startService returns at once; nothing is installed until PlaylistManagerReceiver gets
        // the broadcast.
        startService(loadIntent);
    }

    /**
     * Final step of the info fetch. It clears the task and pending item at once, then on the main
     * thread removes the loading dialog, fills the trackInfo fields from the item and optional
     * stream result, and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item,
        final DownloadResult result) {
        // Cleared before posting, so a configuration change from now on saves no pending item and
        // no refetch happens.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // A null result or the empty() result means no stream data: the title shows
                    // alone and the stream text is cleared, which hides that section.
                    if (result == null ||
                        result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The current song goes after a blank line. Example: title "Radio" and
                        // song "X" give "Radio", an empty line, then "X".
                        final String br = System.getProperty("line.separator");
                        final String text = result.getCurrentSong();
                        if (text.length() > 0) {
                            trackInfoTitle = item.title + br + br + text;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        final int status = result.status;
                        final int cur = result.currentListeners;
                        final int peak = result.peakListeners;
                        final int max = result.maxListeners;
                        final int total = result.uniqueListeners;
                        final int bitrate = result.bitrate;
                        // Builds five lines: online or offline, current listeners with unique
                        // total, peak, maximum and bitrate, each from its own string resource.
                        trackInfoShoutcast = getString(status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + br +
                            getString(R.string.metadata_current_listeners,
                            cur, total) + br +
                            getString(R.string.metadata_peak_listeners, peak) +
                            br +
                            getString(R.string.metadata_max_listeners, max) + br +
                            getString(R.string.metadata_bitrate, bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = EMPTY_STRING;
                    trackInfoAlbum = EMPTY_STRING;
                    trackInfoYear = EMPTY_STRING;
                    trackInfoDescription = item.description;
                    // A freshly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills in the contents and a later
                    // save marks the dialog as open.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The result of isNewFailedUrl is not used here.
                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and this playlist, writes its name to preferences and shows
     * statusText as a short toast when it is non-empty. The options menu passes null, so no toast
     * appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs =
            getSharedPreferences(PREFS_PODCAST_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            // One Toast object is created and reused, so quick taps on the repeat button replace
            // its text instead of stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog. Both buttons report to buttonListener, which tells
     * them apart by the which argument, and dismissing without a button calls cancelListener.
     */
    private void showPermissionRationale(String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl. A null URL counts as not new.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * statusText is stored even when the view cannot be found, so it can be saved and restored.
     * The view lookup is cached, and playTrack and onStop reset the cache so the next call looks
     * it up again.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up once and cached, and this field is also what the blink runnable
     * toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * First step of setting a sound when the app cannot write system settings. OK opens the system
     * screen for this package, and the result returns through onActivityResult, which continues
     * with setRingtoneWithPermission using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        showPermissionRationale(getString(
                R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog,
                    int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: data limits the settings screen to this application.
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:ae.mivotro.AnashedSaadElGhamidi"));
                        startActivityForResult(i,
                            REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }},
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
            });
    }

    /**
     * Merges a freshly loaded playlist into the audio service. If the service holds a playlist
     * that isSamePlaylist matches but is no longer equal to the copy shown here, the new copy takes
     * over the track the service is playing. If the service holds an unrelated playlist, the
     * method returns and the service is not touched.
     */
    private static void applyPlaylist(Podcast28685 activity, Playlist playlist) {
        // Nothing happens without a connected service or a new playlist. A service that holds no
        // playlist receives the new one directly.
        if (activity.audioService != null && playlist != null) {
            Playlist currentPlaylist =
                activity.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the service still matches the copy this activity shows, the index is left
                // alone and only the state is copied.
                if (!currentPlaylist.matches(activity.playlist)) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        // Keeps the service's index when it still points at the service's current
                        // item. Example: the service is on index 3 but plays another item, so the
                        // new playlist is searched for that item, first as an item and then by
                        // url, and a hit at 5 makes 5 current.
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        AudioItem currentItem = null;
                        if (currentIndex == -1 ||
                            !AudioItem.isSameItem(currentItem =
                                currentPlaylist.getItem(currentIndex),
                                activity.audioService.getCurrentItem())) {
                            // Reset so that an item that cannot be found leaves the new playlist's
                            // index unchanged, since -1 fails isValidIndex.
                            currentIndex = -1;
                            currentItem = activity.audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    String path = currentItem.url;
                                    currentIndex = playlist.indexOfUri(path);
                                }
                            }
                        }
                        // An index missing from the new playlist, or -1, is skipped.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The playback state is copied so row indicators match what the service is doing.
                playlist.state =
                    activity.audioService.getState();
            }
            // Reached for an empty service or a matching playlist; the unrelated-playlist case
            // returned above.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 2;
        }
    }

    /**
     * Moves this playlist to index and, if the service is connected, hands it over, marks the
     * client active and sends the PLAY action with the index and any saved resume offset.
     * startService keeps playback going apart from the binding, and the service is bound if
     * needed. Without a service only the index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so nothing plays before setupPlaylistAdapter has
        // created one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setClientActive(true);
                // The service supplies its own play action string and class for the intent.
                Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
                serviceIntent.putExtra(
                    "ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    // The cache service keeps a progress value per url. A negative value adds no
                    // SEEK_TO extra; zero or more resumes there.
                    int seekTo = audioCacheService.getProgress(item.url);
                    if (seekTo >= 0) {
                        serviceIntent.putExtra(
                            "ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekTo);
                    }
                }
                startService(serviceIntent);
                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // Normally already bound from onStart; this covers playing before the connection
                // has come up.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for the
     * ringtone type only, phone capability. It then hands the item, the playlist folder and the
     * type to SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set; the message names the sound type through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds pass this check without one.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in SetRingtoneService, which reports through the
                        // RINGTONE_SET or ERROR broadcasts registered in onStart.
                        Intent i =
                            new Intent(this, SetRingtoneService.class);
                        i.putExtra(
                            "ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra(
                            "ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        i.putExtra(
                            "ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for one of the three RingtoneManager types. Any other value throws
     * IllegalArgumentException, and every caller shown passes one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
        // The default branch comes first, but switch order does not matter: only unmatched values
        // reach it.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT_PREFIX.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28685_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_PREFIX;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared helper, passing the fixed string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds an empty playlist with the same name, manual expansion, current play order, repeat
     * off and the episode class, and sets it as the manager's current playlist. It then asks the
     * manager to expand it from the four track resource arrays and save the result. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent(
            "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Podcast28685_PlaylistManager.class);
        // This builder adds no tracks; the tracks come from the resource ids sent with the intent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Podcast28685/podcast_playlist_3";
        builder.expandMode =
            Playlist.ExpandMode.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode =
            Playlist.RepeatMode.OFF;
        builder.className =
            "ae.mivotro.AnashedSaadElGhamidi.Podcast28685_Episode";

        // Set before startService, so the current playlist is in place when the EXPAND request is
        // sent.
        Podcast28685_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast28685_track_files);
        expandIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast28685_track_titles);
        expandIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast28685_track_descriptions);
        expandIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast28685_track_types);
        expandIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, which later
        // loadPlaylist calls read.
        expandIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);
        // If the menu does not exist yet, progressPending defers the spinner to
        // onCreateOptionsMenu.
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards swaps in the current playlist and cache controller.
     * It restores the saved scroll position, then runs any pending auto-start. A track starts only
     * when the service is stopped, or paused on another playlist, so current playback of this list
     * is not interrupted.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call passes whatever cache service is present, which may still be null before
        // the connection.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                audioCacheService, R.layout.podcast_list_row_podcast28685));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null controller is not pushed to an existing adapter; onStop and the
                // disconnect callback clear it explicitly.
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }
        restoreListPosition();

        // Both are needed to decide whether a start is allowed; otherwise the flags stay for the
        // service connection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so nothing starts, yet
                // autoPlayTrack is still cleared below.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so it is acted on at most once.
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean isCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared after either branch, so track 0 is never started later by another call here.
            playFirstOnLoad = false;
        }
    }

    /**
     * Prefers this playlist's order, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder newPlayOrder;
        if (playlist != null) {
            newPlayOrder = playlist.playOrder;
        } else if (audioService != null) {
            newPlayOrder = audioService.getPlayOrder();
        } else {
            newPlayOrder =
                Playlist.PlayOrder.SEQUENTIAL;
        }
        return newPlayOrder;
    }

    /**
     * Reads the row index saved by saveListPosition from this activity's private preferences,
     * defaulting to 0, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row so restoreListPosition can scroll back. It also records
     * the playlist's state name and current index in the same preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Written only when a playlist exists; the scroll index is written either
                        // way.
                        editor.putString("playerState",
                            playlist.state.name());
                        editor.putInt("currentTrack", 
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackOfPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that, system settings are writable
     * without asking, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts as having phone service unless the TelephonyManager reports PHONE_TYPE_NONE. A
     * missing manager also counts as having it.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Puts the progress layout on the refresh item. If the item does not exist yet,
     * progressPending records the request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // Saved with the instance state, so a pending spinner survives recreation.
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Sends this playlist to the manager's SAVE action for PLAYLIST_FILENAME; completion arrives
     * as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
            "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.action.SAVE",
            null, this,
            Podcast28685_PlaylistManager.class);
        saveIntent.putExtra(
            "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // The manager receives the playlist through this static setter before the service is
        // started.
        Podcast28685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for the row and hands it the playlist through the manager's static
     * field. Negative indices are ignored, and the launch goes through AdHelper.launch with an
     * ActivityLauncher.
     */
    @Override
    public final void openEpisode(int index) {
        if (index >= 0) {
            Intent i = new Intent(this, Podcast28685_Episode.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", index);
            // Set before launching so the episode screen finds the playlist this list shows.
            Podcast28685_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityLauncher launcher = new ActivityLauncher(this, i);
            AdHelper.launch(this, launcher);
        }
    }

    /**
     * Builds the row menu with the row index as each entry's item id. Remote items not yet cached
     * get download, cancel, stream and transport entries; other items get play, transport and
     * delete entries. Without a cache service only the header and share appear.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote, not local and not available in the cache: the entries must fetch or
                // stream it.
                if (item != null && item.isRemote() && !item.isLocal() &&
                    !audioCacheService.isAvailable(item.url)) {

                    // With downloads off, a remote item still gets cancel, stream and transport
                    // entries.
                    if (downloadEnabled) {
                        String url = item.url;
                        boolean download = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state =
                                audioCacheService.getStatus(url);
                            // Download is offered unless the item is already queued, downloading,
                            // downloaded or playing.
                            download = (state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING);
                        }

                        // Download-and-play is also hidden while the item is streaming;
                        // download-only remains.
                        if (download) {
                            if (audioCacheService.getStatus(item.url)
                                != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(CONTEXT_MENU_DOWNLOAD_ONLY, index, 0,
                                R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running.
                    String url = item.url;
                    boolean cancel;
                    if (audioCacheService != null) {
                        cancel =
                            audioCacheService.getStatus(url)
                            == CacheItem.CacheState.DOWNLOADING;
                    } else {
                        cancel = false;
                    }
                    
                    if (cancel) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean stream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(url);
                        stream = (state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING);
                    }
                    if (stream) {
                        menu.add(CONTEXT_MENU_STREAM_ONLY, index, 0,
                            R.string.audio_context_menu_stream);
                    }

                    // The row can be controlled only when the service is on this playlist and this
                    // row is current. The playlist cannot be null here because of the outer check.
                    boolean canControlTrack = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(index));

                    if (canControlTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                    }

                    // Stop needs a playing or paused track, and rewind needs a position past 0.
                    // Other rows get rewind only when the cache holds a saved offset above 0.
                    if (canControlTrack && (audioService.isPlaying()
                        || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, index, 0,
                            R.string.audio_context_menu_stop);

                        if (audioService != null
                            && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GO_TO_START, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.url) > 0) {
                            menu.add(CONTEXT_MENU_GO_TO_START, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Available items: this branch reads this playlist's state instead of asking
                    // the service.
                    boolean canControlTrack = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && 
                        playlist.isCurrent(index));

                    // The playlist state field is shared with the service when the playlists were
                    // merged.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is shown unless this row is the controllable track and is already
                    // playing. Example: the current row is Paused, giving Play, Stop and, past 0,
                    // rewind.
                    if (!canControlTrack ||
                        state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_START, index, 0,
                            R.string.audio_context_menu_play);
                    }

                    if (canControlTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                        }

                        // Stop appears for any state except Stopped, including Preparing and
                        // Paused.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                        }

                        if (audioService != null
                            && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GO_TO_START, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.url) > 0) {
                            menu.add(CONTEXT_MENU_GO_TO_START, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the cache holds a file for the url.
                    if (item != null &&
                        audioCacheService.isAvailable(item.url)) {
                        menu.add(CONTEXT_MENU_DELETE_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_delete);
                    }

                }
            }

            // Share depends only on its flag, not on the item or cache state.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a full request
     * is pending, the flow continues to the storage-permission step; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values are needed; the pending request is kept but not resumed if either is
                // -1.
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode,
                        pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Prev and next move playback when the service plays
     * this playlist; otherwise they only move this list's cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            // Hands this playlist to the service and sends PLAY at its current index. The index is
            // 0 when there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent i = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    // No seek offset is sent here, unlike playTrack.
                    int trackIndex =
                        playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX",
                        trackIndex);
                    i.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE",
                        2);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent i = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(i);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(i);
                }
                break;
            }
            // isPlaybackOfPlaylist checks that the service is connected and holds this playlist
            // before the intent is built.
            case R.id.prev: {
                if (isPlaybackOfPlaylist()) {
                    Intent i = new Intent(
                        audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlaybackOfPlaylist()) {
                    Intent i = new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat: {
                // A missing playlist counts as OFF, so the first tap still sets ONE_TRACK on the
                // service and in preferences.
                Playlist.RepeatMode repeatMode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast. Only this playlist stores
            // the new order, so without a playlist only the toast appears.
            case R.id.indicator_shuffle: {
                Playlist.PlayOrder playOrder =
                    getPlayOrder();
                if (playOrder ==
                    Playlist.PlayOrder.SEQUENTIAL) {
                    playOrder =
                        Playlist.PlayOrder.SHUFFLE;
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                } else {
                    playOrder =
                        Playlist.PlayOrder.SEQUENTIAL;
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                }
                if (playlist != null) {
                    playlist.playOrder = playOrder;
                }
                break;
            }
            }
        }
    }

    /**
     * Maps a chosen entry back to its action, using the group id as the action and the item id as
     * the row index. Every known group returns true, even when its feature flag is off, so only
     * unknown groups or an index of -1 reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index was stored as the item id in onCreateItemContextMenu.
        int index = item.getItemId();
        if (index != -1) {
            boolean found = false;
            boolean refresh = false;
            switch (item.getGroupId()) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // Without write-settings access the flow first detours through the system
                    // screen; with it, it goes straight to the storage-permission step.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE,
                            index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE,
                            index);
                    }
                }
                // The entry counts as handled even when the ringtone action is disabled.
                found = true;
                break;

            case CONTEXT_MENU_SET_AS_NOTIF:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION,
                            index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION,
                            index);
                    }
                }
                found = true;
                break;

            case CONTEXT_MENU_SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM,
                            index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM,
                            index);
                    }
                }
                found = true;
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An item with no title and no url yields "", so the text falls back
                            // to the app name.
                            String shareText = getListeningToText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, titleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                found = true;
                break;

            // Stream-only and play both start the track through playTrack, which streams or plays
            // whatever the service chooses.
            case CONTEXT_MENU_STREAM_ONLY:
            case CONTEXT_MENU_START:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                found = true;
                break;

            case CONTEXT_MENU_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // With no bound cache service, the request goes as a DOWNLOAD intent
                            // that starts AudioCacheService. AUTOPLAY false means download only.
                            if (audioCacheService == null) {
                                Intent downloadIntent =
                                    new Intent(
                                    "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI",
                                    audioItem.url);
                                downloadIntent.putExtra(
                                    "ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(
                                    audioItem.url, false);
                            }
                        }
                    }
                }
                found = true;
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent from replacing
                            // one made for another download.
                            int reqCode = RequestCodes.next();
                            PendingIntent playIntent =
                                createPlayPendingIntent(this, playlist,
                                index, audioItem.title, reqCode);

                            if (playIntent != null) {
                                // The bound service takes the play intent directly; otherwise it
                                // travels as the AUTOPLAY_INTENT extra with AUTOPLAY set to true.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                        audioItem.url, false, true,
                                        playIntent);
                                } else {
                                    Intent downloadIntent =
                                        new Intent(
                                        "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI",
                                        audioItem.url);
                                    downloadIntent.putExtra(
                                        "ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                        "ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                found = true;
                break;

            // Pause and stop act only on the service's current row of this playlist; any other row
            // is consumed without effect.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrent(index)) {
                    audioService.playerType = 2;
                    audioService.setClientActive(true);
                    Intent i = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(i);
                }
                found = true;
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrent(index)) {
                    audioService.playerType = 2;
                    audioService.setClientActive(true);
                    Intent i = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(i);
                }
                found = true;
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                found = true;
                break;

            // For the row now playing, the service seeks to 0 and the saved offset is reset. For
            // other rows only the saved offset is reset, which needs the cache service. The list
            // redraws when anything changed.
            case CONTEXT_MENU_GO_TO_START:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // The row must be current in the service's own playlist.
                    if (isCurrentPlaylist && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setClientActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.onProgress(
                                playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else {
                        // Zeroing the stored progress means the next playTrack sends SEEK_TO 0 for
                        // this url.
                        if (audioCacheService != null) {
                            audioCacheService.onProgress(
                                playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                found = true;
                break;

            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                new Intent(
                                "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra(
                                "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI",
                                audioItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(
                                audioItem.url);
                        }
                    }
                }
                found = true;
                break;

            // Only records the item and opens the loading dialog; onPrepareDialog starts the
            // fetch.
            case CONTEXT_MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                found = true;
                break;
            }
            if (found) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list views first, restores saved state, then chooses how to obtain the playlist.
     * If the manager is already loading or expanding, no new request is sent and the running one
     * delivers its result by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28685_activity_title);

        // The views must exist before setupPlaylistAdapter, which returns early without a
        // RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet known. The title id is fetched only once.
        if (titleId == -1) {
            titleId = AppInfo.getIdForClass(this);
        }

        // True when saved state held an unfinished info request; together with showingTrackInfo it
        // forces a zero age limit below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Screen has been recreated, restore saved state
            Bundle in = savedInstanceState;
            showingTrackInfo =
                in.getBoolean(Podcast28685.KEY_SHOWING_TRACK_INFO);
            // Restored so a stream that failed before recreation is not queried again.
            lastFailedUrl = in.getString("LastBad7Html");
            // The loading dialog restored by the framework reads this item in onPrepareDialog and
            // restarts the fetch.
            pendingTrackInfoItem = in.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = in.getString("TrackInfoTitle");
            trackInfoAlbum = in.getString("TrackInfoAlbum");
            trackInfoArtist = in.getString("TrackInfoArtist");
            trackInfoYear = in.getString("TrackInfoYear");
            trackInfoShoutcast = in.getString("TrackInfoShoutcast");
            trackInfoDescription = in.getString("TrackInfoDescription");
            trackInfoScrollY = in.getInt("TrackInfoScrollY", 0);
            statusText = in.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = in.getBoolean("StartProgressWhenActionReady");
            refreshPending = in.getBoolean("NeedRefreshAction");
            playlistExpandable = in.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A value below 0 means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Always false here, so only autoPlayTrack can start a track on its own.
        playFirstOnLoad =
            false;

        // The manager is idle. An expandable list is loaded from its saved file, and a fixed one
        // is built here and shown at once.
        if (!Podcast28685_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                .isExpandable(this, R.array.Podcast28685_track_types,
                R.array.Podcast28685_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86400000 ms is 24 hours. While the info dialog is open or pending, the limit
                // drops to 0 before the request is sent.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Same name and settings as requestPlaylistExpand, but the tracks come straight
                // from the resource arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Podcast28685/podcast_playlist_3";
                builder = builder.addTracks(this, R.array.Podcast28685_track_files,
                    R.array.Podcast28685_track_titles,
                    R.array.Podcast28685_track_descriptions,
                    R.array.Podcast28685_track_types);
                builder.expandMode =
                    Playlist.ExpandMode.MANUAL;
                builder.playOrder = getPlayOrder();
                builder.repeatMode =
                    Playlist.RepeatMode.OFF;
                builder.className =
                    "ae.mivotro.AnashedSaadElGhamidi.Podcast28685_Episode";
                playlist = builder.build();
                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it comes
            // from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                    .isExpandable(this, R.array.Podcast28685_track_types,
                    R.array.Podcast28685_track_files);
                refreshPending = playlistExpandable;
            }
            // Only a running expansion shows the spinner; a plain load does not.
            if (Podcast28685_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is stored for later comparison.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * Builds the two dialogs. Returned dialogs are cached by the platform until removeDialog, and
     * onPrepareDialog refreshes their contents before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_LOADING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner stops the fetch and drops the pending item. It acts only
            // while a task exists.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelled with interruption allowed, so the fetch's callbacks should not
                        // reach showTrackInfo.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
            break;
        }
        case DIALOG_TRACK_INFO: {
            // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo =
                                false;
                        }
                    })
                .create();
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu and trims it. Share is removed unless enabled, and refresh is kept
     * only for playlists that can be refreshed. A spinner requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, share always appears as a toolbar icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so startRefreshProgress can attach the spinner only
        // after this runs.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the base class's three-argument overload with the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. found stays true unless an entry is unknown or cannot act, and
     * then super handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;

        switch (item.getItemId()) {
        case R.id.preferences: {
            Intent prefsIntent = 
                new Intent(this, PodcastPreferences.class);
            startActivity(prefsIntent);
            break;
        }
        // The repeat entries need a playlist; without one they fall through to super and show no
        // toast.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                found = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                found = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                found = false;
            }
            break;
        // Shuffle entries are not handled here and go to super.
        case R.id.shuffle_mode_on:
            found = false;
            break;
        case R.id.shuffle_mode_off:
            found = false;
            break;
        // Opens the episode screen for the service's current track when the service plays this
        // playlist; otherwise a toast says there is none.
        case R.id.goto_current_track: {
            boolean currentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    Intent showCurrentIntent =
                        new Intent(this, Podcast28685_Episode.class);
                    showCurrentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    showCurrentIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast28685_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(showCurrentIntent);
                    currentTrack = true;
                }
            }

            if (!currentTrack) {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            }
            break;
        }
        // The scroll position is saved before the playlist is rebuilt, so setupPlaylistAdapter can
        // restore it afterwards.
        case R.id.refresh: {
            saveListPosition();
            requestPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Builds share text from what is playing, then this list's current item, then the app
        // name.
        case R.id.share: {
            String listeningTo = "";
            // The service's now-playing text is preferred when the service reports one, even if it
            // belongs to another playlist.
            if (audioService != null && audioService.hasNowPlaying()) {
                String title = audioService.getNowPlayingText();
                // The R.string.no_track text is skipped. Example: now-playing "Song" with url U
                // gives the listening_to text for "Song", a space, then U.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.url;
                }
            } else {
                // Without now-playing text, the current item of this playlist is used through
                // getListeningToText.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = getListeningToText(currentItem);
                }
            }
            if (listeningTo.length() == 0) {
                listeningTo = 
                    getString(R.string.listening_to,
                    AppInfo.getAppName(this, titleId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent i = new Intent(
                    audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(i);
            }
            break;
        }
        default:
            found = false;
        }
        return found || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause means the list position survives leaving the screen and recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs before each show. The info dialog shows each of its five sections only
     * when its text is non-empty; the loading dialog starts the fetch that matches the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO: {
            // After recreation the view exists again because onCreateDialog rebuilt it; nothing is
            // filled while the dialog is not marked as showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the R.string.track_has_no_title text instead.
                    tv.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }
                // Each section hides its heading, divider line and text together, so an empty
                // value leaves no gap.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the
                            // description; trackInfoScrollY carries the offset saved before
                            // recreation.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Podcast28685.this.trackInfoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        // Chooses the fetch by item type. Live streams use StreamInfoTask, assets AssetInfoTask
        // and other items UrlInfoTask. Each fetch ends in showTrackInfo.
        case DIALOG_LOADING_TRACK_INFO: {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL equals lastFailedUrl is not queried again. The dialog opens
                    // at once with only the title.
                    if (isNewFailedUrl(item.url)) {
                        // Reassigned so the item stays pending while the stream query runs.
                        pendingTrackInfoItem = item;
                        final AudioItem finalItem = item;
                        StreamInfoTask.DownloadListener cb =
                            new StreamInfoTask.DownloadListener() {
                                @Override
                                public final void onDownloadResult(
                                    DownloadResult result) {
                                    showTrackInfo(finalItem,
                                        result);
                                }

                                @Override
                                public final void onDownloadError(String url, int code) {
                                    // Only these two codes are remembered, so isNewFailedUrl skips
                                    // the stream next time. Other codes leave lastFailedUrl as is.
                                    if (code == -3
                                            || code == -1) {
                                        lastFailedUrl = url;
                                    }
                                }};

                        // Kept in trackInfoTask so cancelling the spinner or onDestroy can stop
                        // it.
                        StreamInfoTask task = new StreamInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        // Still goes through showTrackInfo, which removes the spinner and opens
                        // the dialog with the title.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // Non-stream items get no stream statistics; the callback ignores TrackInfo
                    // and passes the empty result.
                    pendingTrackInfoItem = item;
                    final AudioItem finalItem = item;
                    // Shared by both non-stream tasks; the dialog shows the item's title and
                    // description only.
                    TrackInfoCallback cb =
                        new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfoLoaded(
                                TrackInfo info) {
                                showTrackInfo(finalItem, DownloadResult.empty());
                            }};

                    // Assets are opened as file descriptors from the app's assets.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            String folder = playlist.folder;
                            // A non-empty folder is put before the url. Example: folder "audio"
                            // and url "ep1.mp3" open "audio/ep1.mp3".
                            if (folder != null
                                && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd =
                                getAssets().openFd(path);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                                        showTrackInfo(finalItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote or other items are queried by url.
                        UrlInfoTask task = new UrlInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no pending item, as after recreation without one, the spinner is removed on
                // the next pass of the main thread.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
            }

            break;
        }
        }
    }

    /**
     * Shows "go to current track" only when the service plays this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentPlaylist = false;
            boolean showCurrent = false;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    showCurrent = true;
                }
            }
            item.setVisible(showCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step. A grant sets the sound for the saved index; a denial
     * does nothing. The pending request is cleared in every case, and unknown codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            // An empty grantResults, which happens when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }
        // Cleared after every code, including ones passed to super.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Refreshes expandable playlists when the user returns, based on what the manager last
     * finished. EXPANDED leads to a new expansion and SAVED to a load with a one-day limit; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ad state is reset before the playlist refresh.
            AdHelper.reset();
            PlaylistStatus status =
                Podcast28685_PlaylistManager.readStatus(this);
            // An expanded list is expanded again rather than loaded from file.
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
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

    /**
     * Marks that the instance is being kept over a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate restores. It runs after super so these keys
     * are added to the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate treats its presence as an unfinished
        // request.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the info dialog is open. Otherwise no value is
        // saved, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each guarded so repeated starts
     * do not duplicate them. onStop reverses all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so changes made in the preferences screen apply when returning.
        preferredPlayerType = PodcastPreferences.getPlayMode(this);

        // bindService with BIND_AUTO_CREATE creates the audio service but does not start it;
        // playTrack starts it when a track plays.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                "ae.mivotro.AnashedSaadElGhamidi.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE",
                2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent(
                "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START", null,
                getApplicationContext(),
                AudioCacheService.class);
            // startService comes before the bind, using the application context.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already connected: the cache files are selected and preloaded again, as the
            // connection callback would do.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectFile(CACHE_FILENAME);
                audioCacheService.preload(CACHE_BYPASS_FILENAME);
            }
        }

        // Each receiver is created only when null, and onStop nulls it after unregistering, so
        // every start registers exactly once.
        if (cacheReceiver == null) {
            IntentFilter filter =
                new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver =
                new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED");
            filter.addAction(
                "ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves the playlist, stops the sync, unbinds both services, asks the cache service to save
     * and unregisters the receivers. The adapter drops its cache controller before the cache
     * service is unbound.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second save starts during one in
        // progress.
        if (playlistExpandable) {
            if (!Podcast28685_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // The task's loop checks isCancelled on each item, so cancellation stops it between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting serviceBindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter must stop querying the cache service before the unbind below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Runs before audioCacheService is set to null, so the save request gets the live
        // instance, or null if it never connected.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled to match the null checks in onStart.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; setTrackTitle looks the title up again and the seek updater
        // stops reposting.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 is ignored and the previous value kept.
     */
    @Override
    protected void onToolbarSwatchReady(int bgSwatch, int altSwatch) {
        if (bgSwatch != -1) {
            toolbarSwatch = bgSwatch;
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
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing. It returns true if anything changed, and onPostExecute then redraws the
     * list. It reads the outer playlist field for every item.
     */
    final class CacheSyncTask
        extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // onStop and onDestroy clear the service fields while this loop may still run, so it
            // works on the services it started with.
            AudioCacheService audioCacheService = Podcast28685.this.audioCacheService;
            AudioService audioService = Podcast28685.this.audioService;

            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isExternalStorageAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // With the service connected, file checks are followed by play-state updates;
                // without it, only the file checks run.
                if (audioService != null) {
                    boolean audioPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioItem = null;
                    if (audioPlaying) {
                        audioItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, each item is compared against
                        // AudioItem.empty() instead of the service's current item.
                        audioItem = AudioItem.empty();
                    }

                    // The size is read once, so the loop covers the playlist as it was when the
                    // pass started.
                    int size = playlist.size();
                    for (int i=0;
                        i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            // True when this row is the service's current item.
                            boolean playing =
                                item.isSameItem(audioItem);
                            // Items without a cache entry skip the file checks but can still get a
                            // play state below.
                            if (audioCacheService.isCached(key)) {
                                CacheItem ce =
                                    audioCacheService.getCacheItem(key);
                                // A stored entry whose file is gone is marked unstored. When
                                // storageAvailable is false, exists is false, so every stored
                                // entry is cleared.
                                if (ce.pinned) {
                                    boolean exists =
                                        storageAvailable && 
                                        audioCacheService != null && 
                                        ce.fileName != null &&
                                        ce.fileName.length() > 0 && (new File(
                                            audioCacheService.getFilePath(ce.fileName)).exists());
                                    if (!exists) {
                                        audioCacheService.setPinned(key, false);
                                        changed = true;
                                    }
                                } else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not pinned becomes pinned if its
                                    // file exists; otherwise its state returns to NONE.
                                    boolean exists = storageAvailable && 
                                        audioCacheService != null && 
                                        ce.fileName != null &&
                                        ce.fileName.length() > 0 && (new File(
                                            audioCacheService.getFilePath(ce.fileName)).exists());
                                    if (exists) {
                                        audioCacheService.setPinned(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // ce.state is the value read before the updates above.
                                CacheItem.CacheState cacheState = ce.state;
                                // Queued items start downloading only when auto-download is on,
                                // and only for remote items that are not live streams.
                                if (autoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(
                                            item.url, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: an item marked STREAMING from an earlier session
                                    // while the service is on another playlist gets STOPPED.
                                    if (!audioPlaying || !playing) {
                                        audioCacheService.setStatus(
                                            key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Applied after the checks above, so the service's live state wins
                            // within one pass.
                            if (audioPlaying && playing) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(
                                            key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(
                                            key, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(
                                        key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: pinned and downloaded entries are checked against their files,
                    // but play states stay as they are.
                    int size = playlist.size();
                    for (int i=0;
                        i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (audioCacheService.isCached(key)) {
                                CacheItem ce =
                                    audioCacheService.getCacheItem(key);
                                if (ce.pinned) {
                                    boolean exists =
                                        storageAvailable && 
                                        audioCacheService != null && 
                                        ce.fileName != null &&
                                        ce.fileName.length() > 0 && (new File(
                                            audioCacheService.getFilePath(ce.fileName)).exists());
                                    if (!exists) {
                                        audioCacheService.setPinned(key, false);
                                        changed = true;
                                    }
                                } else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists =
                                        storageAvailable && 
                                        audioCacheService != null && 
                                        ce.fileName != null &&
                                        ce.fileName.length() > 0 && (new File(
                                            audioCacheService.getFilePath(ce.fileName)).exists());
                                    if (exists) {
                                        audioCacheService.setPinned(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread with the Boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object oresult) {
            Boolean result = (Boolean) oresult;
            // A cancelled task never redraws, even if it changed entries before stopping.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list, deletions of this
     * playlist's files show a toast, a load of either cache file starts a new sync, and errors
     * show their message.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row.
            if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url =
                    intent.getStringExtra(
                    "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted url belongs to this playlist.
                String url =
                    intent.getStringExtra(
                    "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
                if (url != null && url.length() > 0
                    && playlist != null
                    && playlist.indexOfUri(url) != -1) {
                    Toast.makeText(Podcast28685.this,
                        R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
                }
            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                    intent.getStringExtra(
                    "ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
                // Only the two files this screen uses start a sync; loads of other cache files are
                // ignored.
                if (fileName != null && (fileName.equals(CACHE_FILENAME)
                        || fileName.equals(CACHE_BYPASS_FILENAME))) {
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors without a message are not shown.
                String message =
                    intent.getStringExtra(
                    "ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast28685.this, message,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows playback broadcasts while the service plays this playlist; all others are ignored.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, so broadcasts about another screen's playlist do not touch this list.
            boolean isPlaylist = isPlaybackOfPlaylist();
            if (!isPlaylist) {
                return;
            }
            if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time text follow the POSITION_CHANGED broadcasts, with 0 when
                // the extra is missing.
                if (seekBar != null) {
                    int newPosition =
                        intent.getIntExtra(
                        "ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(newPosition));
                }
            } else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".
                equals(action)) {
                return;
            } else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title text and becomes the saved statusText.
                String message =
                    intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("ae.mivotro.AnashedSaadElGhamidi.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives playlist manager results. A load or expansion installs the manager's current
     * playlist: it is merged into the service, shown in the list, and its repeat mode reset to
     * OFF. A failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the old version of this one.
                boolean playAfterExpand = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSamePlaylist(playlist)) {
                        playAfterExpand = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still in place, so the play order carries over to
                // the new one.
                Playlist.PlayOrder playOrder = getPlayOrder();

                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist playlist = Podcast28685_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast28685.this.playlist = playlist;
                    Podcast28685.this.playlist.repeatMode = repeatMode;
                    Podcast28685.this.playlist.playOrder = playOrder;
                    applyPlaylist(Podcast28685.this, Podcast28685.this.playlist);
                    setupPlaylistAdapter();
                    // After a load the playlist is saved right away; an expansion saves itself
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();

                    if (playAfterExpand) {
                        audioService.setPlaylist(Podcast28685.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                requestPlaylistExpand();
            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, and the spinner is stopped at the end.
                boolean playAfterExpand = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSamePlaylist(playlist)) {
                        playAfterExpand = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();

                Playlist playlist = Podcast28685_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast28685.this.playlist = playlist;
                    Podcast28685.this.playlist.repeatMode = repeatMode;
                    Podcast28685.this.playlist.playOrder = playOrder;
                    applyPlaylist(Podcast28685.this, Podcast28685.this.playlist);
                    setupPlaylistAdapter();

                    if (playAfterExpand) {
                        audioService.setPlaylist(Podcast28685.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stopped even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("ae.mivotro.AnashedSaadElGhamidi.Podcast28685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                    intent.getStringExtra(
                    "ae.mivotro.AnashedSaadElGhamidi.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                    }
                }
            }
        }
    }

}
