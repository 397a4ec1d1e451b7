/*
 * Keeps one in-memory map of audio download states for the currently selected cache file, starts
 * the downloader, loader, saver and updater services with intents, and turns their local
 * broadcasts back into map updates and into this service's own AudioCache broadcasts. Work comes
 * in either through onStartCommand actions or through direct calls on the bound instance, and
 * results come back through four receivers registered in onCreate and unregistered in onDestroy. A
 * static registry maps file names to maps; startSaver registers a map before the saver starts, and
 * switchCache and the loader receiver pick maps up from it with findCache. Unsaved work is tracked
 * by comparing lastChangeTime with lastSaveTime, and saves are triggered on destroy, on request,
 * and when the last counted download ends. Each started download raises the same foreground
 * notification and bumps activeDownloadCount, and the notification is removed once that count
 * drops back to zero.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import ae.mivotro.AnashedSaadElGhamidi.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Channel id used both when the channel is created on API 26+ and by the notification builder,
	 * so the two must stay equal.
	 */
	private static final String NOTIFICATION_CHANNEL = "audio_cache";

	/**
	 * Preferences file that holds the "not found" markers written by markNotFound and read by
	 * preload.
	 */
	private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";

	/**
	 * Assigned in onCreate and used by every broadcast helper and receiver, so no broadcast can be
	 * sent before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Bumped by statusListener and by consumed loads; hasUnsavedChanges compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only from saveStartTime when a save for savingFileName succeeds. Example: change at 100,
	 * save started at 150, change at 160, SAVED arrives at 200, so lastSaveTime is 150 and 160 >
	 * 150 still counts as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Stamped in startSaver just before the saver service is started.
	 */
	private long saveStartTime;

	/**
	 * URIs whose downloads this service started or saw start; it is set back to null when emptied,
	 * so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented once per foreground notification shown and decremented on each counted terminal
	 * event; it is clamped at zero before the foreground notification is dropped.
	 */
	private int activeDownloadCount;
	/**
	 * Name the current map belongs to; empty until selectFile switches to a file, and it is the
	 * name used by saveIfChanged and attached to download intents.
	 */
	private String currentFileName = "";
	/**
	 * When non-empty at the end of a save, its loader is started and the field is cleared.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the load in flight; startLoader refuses to start a second loader for the same name
	 * until a receiver clears it.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in flight; saver broadcasts for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * Static, so it is shared by every instance in the process; created lazily by registerCache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Turns the map's file-deletion callbacks into either a DELETED broadcast or an ERROR
	 * broadcast carrying a localized message.
	 */
	private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
		@Override
		public final void onFileDeleted(@NonNull String filename, @NonNull String filePath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(filename, filePath);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Created when the service object is constructed; onCreate still replaces it if it is null or
	 * the shared EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
	/**
	 * Each status change marks the map as changed, so hasUnsavedChanges turns true until a later
	 * save succeeds, then is broadcast and passed on to the optional listener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(@NonNull String cacheKey, @NonNull CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(cacheKey, status);
			if (listener != null) {
				listener.onStatusChanged(cacheKey, status);
			}
		}
	};
	/**
	 * Optional second receiver of status changes; when null, only the broadcast goes out.
	 */
	private StatusListener listener;

	public AudioCacheService() {
        super();
    }

	/**
	 * The same value is used for every map this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh binder wrapping this instance, so bound clients call the public
		// methods below directly on it.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this one is low importance, hidden on the
		// lock screen, and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Guarantees a real map before the status listener is attached on the next line; without
		// that listener changes would never mark the map unsaved.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered only when its field is null, so the registration happens
		// once per instance; onDestroy nulls the fields again.
		if (downloaderReceiver == null) {
			final String accept = "ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADED";
			IntentFilter filter = new IntentFilter(accept);
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			final String accept = "ae.mivotro.AnashedSaadElGhamidi.AudioCacheSaver.broadcast.SAVED";
			IntentFilter filter = new IntentFilter(accept);
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Starts with no save in flight, so stale SAVED, CANCELLED or ERROR broadcasts for any
			// named file are ignored.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			final String accept = "ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast.LOADED";
			IntentFilter filter = new IntentFilter(accept);
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			// Same reset for loads, so the first startLoader call for any name is allowed.
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			final String accept = "ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.broadcast.SAVED";
			IntentFilter filter = new IntentFilter(accept);
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent and its action must both be non-null here; START_NOT_STICKY below means the
		// system does not restart the service with a null intent.
		String action = intent.getAction();

		if (action.equals("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START")) {
			// Nothing to do
		}
		else if (action.equals("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
			// An absent or empty FILENAME extra falls back to the current file. Example: no extra
			// and currentFileName "list" saves "list"; if both are empty, startSaver ignores the
			// empty name.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}

			// With ONLY_IF_CHANGED false the save always runs; with true it runs only when a
			// change is newer than the last successful save.
			if (!intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveToFile(filename);
			}
		}
		else if (action.equals("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// startLoader ignores empty names and names that are already loading.
			startLoader(filename);
		}
		else if (action.equals("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		}
		else if (action.equals("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT");

			// The autoplay PendingIntent is optional and is forwarded only when present.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE")) {

			String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");

			deleteCachedFile(fromUri);
		}

		// Not sticky: if the process is killed the service is not recreated until another start
		// request arrives.
		return Service.START_NOT_STICKY;
	}

	private void broadcastStatusChange(String filename, CacheState state) {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum name, so receivers rebuild it with CacheState.valueOf.
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.STATUS", state.name());
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(@NonNull String filename) {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(@NonNull String filename) {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(@NonNull String filename) {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Here the key goes under FROM_URI with a message, while broadcastError sends the same action
	 * with an empty FILE extra and no message, so listeners must handle both forms.
	 */
	final void broadcastErrorMessage(@NonNull String filename, @NonNull String errorMessage) {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a downloader DOWNLOADED for a key this map tracks and after every updater SAVED.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", fromUri);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent in place of starting a download when the file is already present on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", fromUri);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", fromUri);
		intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public void onDestroy() {

		// Unregistering first means no receiver can touch the map while it is being saved and
		// detached below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save if changed, then detach the listeners
		saveIfChanged();
		// Detaching the listeners stops the still-registered map from calling back into this
		// destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.cacheListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() { super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind, not onBind, when a client binds again
		// while the service is still alive.
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//region Cache Operations

	static void requestSave(Context context, AudioCacheService serviceInstance) {
		// With a live instance the check-and-save runs directly; otherwise a SAVE_CACHE start with
		// ONLY_IF_CHANGED is sent, and a freshly created instance starts with both times at zero,
		// so it saves only if a status change has happened since it was created.
		if (serviceInstance != null) {
			serviceInstance.saveIfChanged();
		} else {
			Intent saveIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ONLY_IF_CHANGED", true);
			context.startService(saveIntent);
		}
	}

	/**
	 * With no registered cache for the file, an empty one is installed and filled asynchronously
	 * by the loader. An existing one is reattached to this service's listeners. When merge is true,
	 * the current cache's items are merged into the new one before switching.
	 */
	private void switchCache(@NonNull String filename, boolean merge) {

		// Create new cache or switch to an existing one
		AudioCacheMap newCache = findCache(filename);
		// The empty map is registered before its loader starts; the LOADED broadcast later calls
		// switchCache again, which then finds whatever map is registered under the name.
		if (newCache == null) {
			// If there is no existing cache, create a new empty cache
			cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
			// Re-link status callback
			cache.statusListener = statusListener;
			registerCache(filename, cache);

			startLoader(filename);
		}
		else {
			// There is a cache for the given filename, so let's switch the current cache
			newCache.cacheListener = cacheListener;
			newCache.statusListener = statusListener;
			// Merging is skipped when both references are the same map, so a map is never merged
			// into itself.
			if (merge && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		// Set in both branches, after the map switch, so later saves and download intents use the
		// new name.
		currentFileName = filename;
	}

	final void startLoader(String filename) {

		// Example: startLoader("a") twice in a row starts one loader, because the second call sees
		// loadingFileName equal to "a"; a receiver must reset it before "a" can load again.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME", filename);

			loadingFileName = filename;

			startService(intent);

			// Clearing the queued name here keeps the saver receivers from starting the same load
			// a second time.
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	private boolean hasUnsavedChanges() {
		// Strictly greater: a change stamped at the same millisecond as the save start counts as
		// saved.
		return lastChangeTime > lastSaveTime;
	}

	public static void registerCache(String filename, AudioCacheMap newCache) {

		// Null or empty names are ignored; a null map removes the entry for the name.
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (newCache != null) {
				cacheRegistry.put(filename, newCache);
			}
			else {
				cacheRegistry.remove(filename);
			}
		}
	}

	static public AudioCacheMap findCache(String filename) {

		AudioCacheMap existingCache = null;
		// Returns null for a null or empty name and before anything has been registered.
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry != null) {
				existingCache = cacheRegistry.get(filename);
			}
		}
		return existingCache;
	}

	/**
	 * Progress is dropped after onDestroy has nulled the map.
	 */
	public final void onProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	//endregion Cache Operations

	private static final String pref_notfound = "notfound_";
	/**
	 * Writes "notfound_" plus the name as true; apply() writes asynchronously, and preload reads
	 * the flag to skip loading that file again.
	 */
	private static void markNotFound(@NonNull Context context, String filename) {

		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(pref_notfound + filename, true);
					editor.apply();
				}
			}
		}
	}

	//region Loading and saving

	private void startSaver(String filename, AudioCacheMap cache) {

		// Null or empty names, a null map, and a name already being saved are all skipped. The map
		// is registered under the name before the saver starts; startForegroundService requires
		// the saver to promote itself to the foreground on API 26+.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {

			Intent intent = new Intent(this, AudioCacheSaver.class);

			registerCache(filename, cache);
			intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME", filename);

			savingFileName = filename;
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveToFile(String filename) {
		// Saves the current map under the given name, which for an explicit SAVE_CACHE extra need
		// not be currentFileName.
		startSaver(filename, cache);
	}

	private void saveIfChanged() {

		// Always uses currentFileName, so nothing is saved while no file has been selected, since
		// startSaver rejects the empty name.
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cache);
		}
	}

	//endregion Loading and saving

	private NotificationCompat.Builder getNotificationBuilder() {

		// Built once and reused; fields set by one caller, such as content text or progress,
		// remain on the builder until another caller changes them.
		if (notificationBuilder == null) {

			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL);

			notificationBuilder = notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(@NonNull String key) {

		// Created on first use; an ArraySet keeps each URI once, so repeated adds of the same key
		// have no effect.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final boolean isPendingDownload(String key) {

		// Safe with a null set or a null key; both give false.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private void showForegroundNotification(final Notification notif) {

		// Every call raises the count, but all downloads share one notification id, so a single
		// notification is shown and updated.
		++activeDownloadCount;

		startForeground(R.id.audio_download_notification, notif);
	}

    //region Public Interface

	public final String getCacheDirectory() {

		// These accessors return neutral values once onDestroy has nulled the map: an empty
		// string, false, NONE, -1 or an empty item.
		return cache != null ? cache.getCacheDirectory() : "";
	}

	public final String getFilePath(@NonNull String key) {

		return cache != null ? cache.getFilePath(key) : "";
	}

	public final String getFileName(@NonNull String key) {

		return cache != null ? cache.getFileName(key) : "";
	}

	public final boolean isCached(@NonNull String key) {

		return cache != null ? cache.isCached(key) : false;
	}

	/**
	 * Returns current cache state of the audio file
	 */
	@Override
	public final CacheState getStatus(@NonNull String key) {

		return cache != null ? cache.getStatus(key) : CacheState.NONE;
	}

	public final boolean isAvailable(String key) {

		return cache != null ? cache.isAvailable(key) : false;
	}

	public final void setPinned(@NonNull String fromUri, boolean pinned) {

		if (cache != null) {
			cache.setPinned(fromUri , pinned);
		}
	}

	public final void setStatus(@NonNull String key, CacheState cacheState) {

		if (cache != null) {
			cache.setStatus(key, cacheState);
		}
	}

	@Override
	public final int getProgress(@NonNull String key) {
		return cache != null ? cache.getProgress(key) : -1;
	}

	public final void setProgressAndStatus(@NonNull String key, int progress, CacheState newStatus) {

		if (cache != null) {
			cache.setProgressAndStatus(key, progress, newStatus);
		}
	}

	public final CacheItem getCacheItem(@NonNull String key) {

		return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
	}

	public final void preload(@NonNull String filename) {

		// Skips files marked not found and the current file; the loader gets MERGE_AND_DELETE, so
		// its LOADED broadcast takes the merge branch of the loader receiver.
		if (filename.length() > 0) {

			boolean notFound = false;

			SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				// The marker defaults to false, so files never marked are loaded.
				notFound = prefs.getBoolean(pref_notfound + filename, false);
			}
			if (!notFound && !filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME", filename);
				intent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	//endregion Public Interface

	public final void selectFile(@NonNull String filename) {

		// An empty name is ignored.
		if (filename.length() > 0) {

			if (cache != null) {

				// Filename hasn't changed
				if (filename.equals(currentFileName)) {
					return;
				}
				// No current file yet: switch and merge the current items into it
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// Otherwise the old map is registered and saved under its own name first, and the
				// switch below does not merge, so the new file starts from its own contents.
				registerCache(currentFileName, cache);
				saveToFile(currentFileName);
			}

			// Create new cache or switch to an existing one
			switchCache(filename, false);
		}
	}

	public final void cancelDownload(String fromUri) {

		if (cache != null && fromUri != null && fromUri.length() > 0) {

			CacheState cacheState = cache.getStatus(fromUri);
			// Only queued or running downloads are cancelled; the downloader's CANCELLED broadcast
			// then updates status and the counters.
			if (cacheState == CacheState.QUEUED ||
					cacheState == CacheState.DOWNLOADING) {

				Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", fromUri);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TIMESTAMP", System.currentTimeMillis());
				// Passing the current file name lets the downloader's broadcasts be matched back
				// to this map through forPlayer.
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(serviceIntent);
			}
		}
	}

	public final boolean download(String fromUri, boolean autoplay) {

		// No overwrite and no autoplay PendingIntent.
		return startDownload(fromUri, false, autoplay, null);
	}

	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// A repeated request for a URI already pending returns true without starting new work.
		if (isPendingDownload(fromUri)) {
			// Already waiting for it
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {

			// Check if the file was downloaded already
			if (!overwrite && cache.isAvailable(fromUri)) {
				final String filePath = cache.getFilePath(fromUri);
				if (new File(filePath).exists()) {
					// Already downloaded
					cache.setStatus(fromUri, CacheState.READY);
					broadcastAlreadyInCache(fromUri, filePath);
                    return true;
				}
			}

			// Check network preferences before we start downloading
			if (CachePrefs.isCacheAllowed()) {

				// Setting QUEUED also marks the map changed through the status listener; the
				// directory is created and a pending path is stored before the downloader starts.
				cache.setStatus(fromUri, CacheState.QUEUED);
				new File(cache.getCacheDirectory()).mkdirs();
				final String localPath = cache.createPendingPath(fromUri);
				cache.setFilePath(fromUri, localPath);

				Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", fromUri);
				// The target path is read back from the map after setFilePath, so the downloader
				// writes exactly where the map points.
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH", cache.getFilePath(fromUri));
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", autoplay);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUDIO_CACHE_FILENAME", currentFileName);
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always told not to overwrite; the overwrite parameter only
				// controls whether the already-downloaded check above is skipped.
				serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				serviceIntent.putStringArrayListExtra("ae.mivotro.AnashedSaadElGhamidi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The foreground notification and count are raised before the downloader starts,
				// so the count covers this download when its result arrives.
				showForegroundNotification(notification);
				startService(serviceIntent);

				addPendingDownload(fromUri);
				return true;
			}
		}
		// Reached for a null map, a null or empty URI, or when caching is not allowed.
		return false;
	}

	public final boolean deleteCachedFile(@Nullable String fromUri) {

		// Returns false unless the map exists, the URI is non-empty, caching is allowed and the
		// entry is available.
		if (cache != null && fromUri != null && fromUri.length() > 0  && CachePrefs.isCacheAllowed() && cache.isAvailable(fromUri)) {

			final String filePath = cache.getFilePath(fromUri);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (file.exists()) {

					// The deletion runs asynchronously; only its callback resets the pin and
					// status and broadcasts the outcome, so the true returned below does not mean
					// the file is already gone.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()	{
						@Override
						public final void onResult(boolean deleted)
						{
							if (deleted){
								cache.setPinned(fromUri, false);
								cache.setStatus(fromUri, CacheState.READY);
								broadcastDeleted(fromUri, filePath);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					task.execute(new String[]{filePath});
				} else {
					// A file that is already missing just has its pin and status reset, with no
					// broadcast.
					cache.setPinned(fromUri, false);
					cache.setStatus(fromUri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

    //region Inner classes

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// forPlayer is true when the broadcast names the current cache file; otherwise a
			// broadcast is handled only if the current map already knows the URI.
			String fileName = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUDIO_CACHE_FILENAME");
			boolean forPlayer = fileName != null && fileName.equals(currentFileName);

			if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				// from_uri: url being downloaded
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forPlayer || cache.isCached(fromUri))) {

					String toPath = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH");
					// A DOWNLOADING report also adds the URI to the pending set, so downloads
					// started elsewhere are counted on completion.
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					addPendingDownload(fromUri);

					Intent newIntent = new Intent();
					newIntent.setAction("ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", fromUri);
					newIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(newIntent);
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// from_uri: url being downloaded
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forPlayer || cache.isCached(fromUri)) {
						String toPath = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH");
						// A finished download is pinned and marked DOWNLOADED before autoplay
						// fires, so the player finds the entry ready.
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored and the rest of the
									// completion handling still runs.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignored
								}
							}
						}
						// Computed before the URI is removed from the pending set, because after
						// removal isPendingDownload would report false.
						boolean stopAfterDownload = forPlayer || isPendingDownload(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (stopAfterDownload) {
							--activeDownloadCount;
							// Once no counted downloads remain, pending changes are saved and the
							// foreground notification is removed.
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download started for another cache file is handed to the updater, with
					// that file's name, so the entry is stored there; its SAVED broadcast is
					// handled by the updater receiver.
					if (!forPlayer) {
						// Store the download in the cache file it was started for
						String toPath = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

							Intent serviceIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied before KEY, PATH and the file name are set.
							serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUDIO_CACHE_FILENAME", fileName);
							serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.KEY", fromUri);
							serviceIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// from_uri: url being downloaded
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (forPlayer || cache.isCached(fromUri))) {
					long progress = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.TO_PATH");

					// Show only the last path segment
					String filename = "";
					if (toPath != null) {
						int i = toPath.lastIndexOf('/');
						if (i < 0) i = toPath.lastIndexOf('\\');
						if (i >= 0) filename = toPath.substring(i + 1);
						else filename = toPath;
					}

					// Both byte counts are narrowed to int, so values above Integer.MAX_VALUE
					// wrap.
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Reusing the foreground notification id updates that same notification rather
					// than adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// from_uri: url being canceled
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forPlayer || cache.isCached(fromUri))) {
					// Cancellation always sets CANCELLED, but the pending set and count change
					// only for downloads this service counted.
					cache.setStatus(fromUri, CacheState.CANCELLED);

					boolean stopAfterDownload = forPlayer || isPendingDownload(fromUri);
					if (stopAfterDownload) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR".equals(action)) {
				// from_uri: url being downloaded
				String fromUri = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forPlayer || cache.isCached(fromUri))) {
					// A non-empty message from the downloader is forwarded; otherwise the generic
					// error broadcast with an empty FILE extra is sent.
					cache.setStatus(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}

					boolean stopAfterDownload = forPlayer || isPendingDownload(fromUri);
					if (stopAfterDownload) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean consumed = false;
					// MERGE_AND_DELETE marks a load started by preload for a different file.
					if (intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one, then delete its file
						if (filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap newCache = findCache(filename);
							if (newCache != null) {
								newCache.cacheListener = cacheListener;
								newCache.statusListener = statusListener;
								if (newCache != cache && cache != null) {
									newCache.mergeFrom(cache);
								}
								cache = newCache;
								registerCache(currentFileName, cache);
								File file = getFileStreamPath(filename);
								final String dataPath = file.getAbsolutePath();
								if (file.exists()) {
									// The deletion result is ignored; the not-found marker is
									// written whether or not the file is removed.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(boolean done) {
											// Nothing to do
										}
									});

									task.execute(new String[]{dataPath});
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheRegistry != null) cacheRegistry.remove(filename);
								consumed = true;
							}
						}
						// Only an actual merge marks the map changed and reports LOADED; if no map
						// was registered under the name, nothing is broadcast.
						if (consumed) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A normal load is applied only if its name is still the current file.
						if (filename.equals(currentFileName)) {
							// merge is true, so the items gathered while loading are merged into
							// the loaded cache instead of being lost.
							switchCache(filename, true);

							if (filename.equals(pendingFileName)) {
								pendingFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared last, so a repeated startLoader for this name works again
							// after the load has been applied.
							loadingFileName = "";
						}
					}
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				// Cancellations are reported only for the load currently tracked.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				// For a preload, a missing file is only marked, so preload skips it from then on;
				// a normal missing file is reported as an error.
				if (intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.MERGE_AND_DELETE", false)) {
					// Mark it so that we don't have to load it again
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				// Errors from preload loads are ignored; only the tracked normal load is reported
				// and cleared.
				if (!intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				// Results for names other than the save in flight are ignored.
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save advances lastSaveTime, to the time that save started, so
					// a cancelled or failed save, or a change made while it ran, counts as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// startLoader itself clears pendingFileName when the names match, and it
						// is cleared here again in any case.
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// A cancelled save leaves lastSaveTime unchanged and then starts any queued
					// load.
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// A failed save is reported with the generic error broadcast, after which the
					// same queued-load handoff runs.
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Arrives after the updater has stored a download in the cache file it was started
			// for.
			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String key = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.PATH");

					// The autoplay flag and PendingIntent come from the downloader extras copied
					// into the updater intent.
					if (intent.getBooleanExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false)) 	{
						PendingIntent autoplayIntent = intent.getParcelableExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignored
							}
						}
					}
					// DOWNLOADED is broadcast in both branches; only a pending key also lowers the
					// count and may save and leave the foreground.
					boolean stopAfterDownload = isPendingDownload(key);
					if (stopAfterDownload) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				// A cancelled update is not broadcast; it only releases the pending key and the
				// count.
				String key = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.KEY");
				if (key != null && key.length() > 0) {

					boolean stopAfterDownload = isPendingDownload(key);
					if (stopAfterDownload) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("ae.mivotro.AnashedSaadElGhamidi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				// A failed update sends no error broadcast; it only releases the pending key and
				// the count, the same way as a cancellation.
				String key = intent.getStringExtra("ae.mivotro.AnashedSaadElGhamidi.extra.KEY");
				if (key != null && key.length() > 0) {

					boolean stopAfterDownload = isPendingDownload(key);
					if (stopAfterDownload) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	//endregion Inner classes
}
