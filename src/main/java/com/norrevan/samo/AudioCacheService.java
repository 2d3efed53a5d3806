/*
 * Keeps an in-memory map of audio cache entries keyed by URL and coordinates the background
 * services that download audio files and that save, load and update that map, learning of their
 * results through local broadcasts and announcing them again as AudioCache broadcasts. Commands
 * arrive either as intents through onStartCommand or as direct calls from a bound client, and both
 * paths end in the same helpers. The current map and its file name live in cacheMap and
 * currentFilename, while a static registry of maps by file name lets the saver and a later load or
 * merge reach the same map object. onCreate registers the four receivers and attaches the status
 * listener; onDestroy undoes that and starts a save if anything changed since the last one. A
 * foreground notification is held while activeDownloads is above zero.
 */
package com.norrevan.samo;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The accessor methods near the end do nothing, or return a default (false, an empty string or
 * CacheItem.empty()), while cacheMap is null, as it is after closeCache or onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
	/**
	 * Set in onCreate; every receiver here is registered and every broadcast sent through this
	 * in-process manager, so none of these intents leave the app's process.
	 */
	LocalBroadcastManager localBroadcast;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder built around this service instance.
		return new LocalBinder<>(this);
	}

	@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	@SuppressWarnings({"unused", "RedundantSuppression"})
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both are initialised with this context before any map is used; enqueueDownload later
		// asks NetworkStatus.isConnected() before it starts a download.
		NetworkStatus.init(this);
		AudioCacheMap.init(this);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; on older versions the channel id given
		// to the compat builder is ignored.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the one getNotificationBuilder uses; low importance
			// with no lights, vibration, badge or lock-screen content keeps the progress
			// notification quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initialiser has already built a map, so a new one is made only if the field
		// was cleared or holds the shared EMPTY instance.
		if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
			cacheMap = createCacheMap();
		cacheMap.statusListener = statusListener;

		// Each receiver is created and registered only while its field is null; onDestroy
		// unregisters it and sets the field back to null, so registrations and unregistrations
		// pair up.
		if(downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.norrevan.samo.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.norrevan.samo.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.norrevan.samo.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.norrevan.samo.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.norrevan.samo.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcast.registerReceiver(downloaderReceiver, downloadFilter);
		}
		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.norrevan.samo.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.norrevan.samo.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.norrevan.samo.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcast.registerReceiver(saverReceiver, saverFilter);
				// An empty savingFilename means no save is running, so the next startSaver starts
				// for any file name.
				savingFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter loadFilter = new IntentFilter("com.norrevan.samo.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.norrevan.samo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.norrevan.samo.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.norrevan.samo.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcast.registerReceiver(loaderReceiver, loadFilter);
				// An empty loadingFilename lets the next loadCache call through for any file name.
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.norrevan.samo.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.norrevan.samo.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.norrevan.samo.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@SuppressWarnings({"unused", "RedundantSuppression"})
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers go before the final save, so this instance no longer sees the outcome of that
		// save or of any download still running.
		if(downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts AudioCacheSaver for currentFilename if the map changed after the last save;
		// startSaver registers the map under that name first, so the saver can still reach it
		// after the fields below are cleared.
		saveIfChanged();

		// The map may live on in the static registry, so its listeners are detached to stop it
		// calling back into this destroyed service.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if(action.equals("com.norrevan.samo.AudioCache.action.START")) {
			// Nothing
		}
		else if(action.equals("com.norrevan.samo.AudioCache.action.SAVE_CACHE")) {
			String audioCacheFileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
			// An absent or empty FILENAME falls back to currentFilename; if that is empty too,
			// saveCache gets the empty name and startSaver returns without saving.
			if((audioCacheFileName == null) || (audioCacheFileName.length() == 0)) {
				// Use the current cache file
				if((currentFilename != null) && (currentFilename.length() > 0))
					audioCacheFileName = currentFilename;
			}
			// With ONLY_IF_CHANGED true the save runs only when isDirty(); with it false or
			// missing the save always goes to startSaver.
			boolean onlyIfChanged = intent.getBooleanExtra("com.norrevan.samo.extra.ONLY_IF_CHANGED", false);

			if(!onlyIfChanged || isDirty())
				saveCache(audioCacheFileName);
		}
		else if(action.equals("com.norrevan.samo.AudioCache.action.LOAD_CACHE")) {
			String cacheFilename = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
			// Same fallback as for saving; loadCache then ignores an empty name or a name that is
			// already loading.
			if((cacheFilename == null) || (cacheFilename.length() == 0)) {
				if((currentFilename != null) && (currentFilename.length() > 0))
					cacheFilename = currentFilename;
			}
			loadCache(cacheFilename);
		}
		else if(action.equals("com.norrevan.samo.AudioCache.action.SET_ITEM")) {
			// Nothing
		}
		else if(action.equals("com.norrevan.samo.AudioCache.action.DOWNLOAD")) {
			// The extras map one to one onto enqueueDownload's parameters; a missing OVERWRITE or
			// AUTOPLAY counts as false and a missing AUTOPLAY_INTENT as null.
			String url = intent.getStringExtra("com.norrevan.samo.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.norrevan.samo.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.norrevan.samo.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.norrevan.samo.extra.AUTOPLAY_INTENT");

			enqueueDownload(url, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.norrevan.samo.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.norrevan.samo.extra.FROM_URI");
			// deleteCache does nothing when the URL is not cached in the current map.
			deleteCache(url);
		}

		// START_NOT_STICKY means the system does not recreate the service to redeliver a command
		// if it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Given to every map this service creates or adopts; each deletion the map reports becomes a
	 * DELETED broadcast, or an ERROR broadcast whose localised message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if(success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}

	};
	/**
	 * Field initialisers run in source order, so deleteListener above is already set when this map
	 * is built, but statusListener further down is still null; onCreate attaches it.
	 */
	AudioCacheMap cacheMap = createCacheMap();

	/**
	 * Name of the stream file the current map belongs to, empty when none is selected; downloads
	 * are tagged with it and incoming broadcasts are compared with it to decide whether they
	 * concern the current map.
	 */
	String currentFilename = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * enqueueDownload adds one before startForeground and onDownloadFinished takes one off,
	 * leaving foreground when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * URLs whose download is in progress, null rather than empty when there are none;
	 * isDownloading reads it so that each pending download is counted down once.
	 */
	private Set<String> _pendingDownloads;
	/**
	 * File being loaded by AudioCacheLoader, or empty; it stops a second load of the same file and
	 * filters out loader broadcasts for other files.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Wall-clock milliseconds compared by isDirty: lastChangeTime moves on each status change and
	 * each completed load or merge, lastSaveTime when the saver reports SAVED. Example: a change
	 * at 1000 and a save at 1200 give not dirty; a change at 1300 makes it dirty again.
	 */
	private long lastSaveTime;
	/**
	 * When non-empty, each saver outcome (SAVED, CANCELLED or ERROR) loads this file and clears
	 * it; loadCache and a matching LOADED also clear it.
	 */
	private String pendingFilename = "";
	/**
	 * File the saver is writing, or empty; startSaver does not start a second save for the same
	 * name, and saver broadcasts for other names are ignored.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * When non-null, it hears each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheCallbacks.StatusListener externalListener;
	private long lastChangeTime;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Static, so it is shared by every instance and outlives this one; created lazily as a
	 * ConcurrentHashMap so other threads can read it while this one writes.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A new map has deleteListener attached but no status listener; onCreate and selectCache
	 * attach statusListener themselves after calling this.
	 */
	private AudioCacheMap createCacheMap() {
		return new AudioCacheMap(deleteListener);
	}

	/**
	 * Reads the flag markNotFound writes to the private "AudioCacheService" preferences under
	 * "notfound_" plus the key; an empty key returns false without reading. Example: key "a.dat"
	 * is looked up as "notfound_a.dat".
	 */
	static boolean wasNotFound(Context context, String key) {
		boolean ret = false;

		if(key.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sp != null) {
				String cacheKey = "notfound_" + key;
				ret = sp.getBoolean(cacheKey, false);
			}
		}

		return ret;
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
	 * wasNotFound call straight after already sees true.
	 */
	private static void markNotFound(Context context, String key) {
		if((key != null) && (key.length() > 0)) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(sp != null) {
				SharedPreferences.Editor e = sp.edit();
				if(e != null) {
					String cacheKey = "notfound_" + key;
					e.putBoolean(cacheKey, true);
					e.apply();
				}
			}
		}
	}

	private boolean isDirty() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Only a name that differs from the file already being saved starts AudioCacheSaver, so
	 * repeated requests for the same file during one save give one save; a different name starts
	 * another and replaces savingFilename, after which the first save's result broadcast is
	 * ignored.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if((fileName == null) ||
		   (fileName.length() == 0) ||
		   (map == null))
			return;

		boolean startSaver = false;

		if(!fileName.equals(savingFilename)) {
			startSaver = true;
		}

		if(startSaver) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			// Only the file name travels in the intent, so the map must be in the static registry
			// before the saver starts.
			AudioCacheService.registerCacheMap(fileName, map);
			i.putExtra("com.norrevan.samo.extra.FILENAME", fileName);

			savingFilename = fileName;
			// On Android O and later a service started this way must call startForeground shortly
			// after it starts.
			ContextCompat.startForegroundService(this, i);
		}
	}

	private void saveIfChanged() {
		if(isDirty()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap ret = null;

		if(filename != null && filename.length() > 0) {
			if(cacheMaps != null)
				ret = cacheMaps.get(filename);
		}

		return ret;
	}

	/**
	 * ConcurrentHashMap does not accept null values, so a null map removes the entry instead; a
	 * null or empty name is ignored.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap map) {
		if((fileName != null) && (fileName.length() > 0)) {
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if(cacheMaps != null) {
				if(map != null)
					cacheMaps.put(fileName, map);
				else
					cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Called for a LOADED result with MERGE_AND_DELETE: the map registered under fileName becomes
	 * the current map after the old current map's entries are merged into it, then the source file
	 * is deleted in the background, flagged as not found and dropped from the registry. Returns
	 * false when the name is empty, equals currentFilename, or has no registered map.
	 */
	private boolean mergeCache(String fileName) {
		boolean ret = false;

		if((fileName != null) &&
		   (fileName.length() > 0) &&
		   (!fileName.equals(currentFilename))) {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if(map != null) {
				if(map != null) {
					map.deleteListener = deleteListener;
					map.statusListener = statusListener;
					if((map != cacheMap) &&
					   (cacheMap != null))
						map.mergeFrom(cacheMap);

					cacheMap = map;
					// The adopted map now stands in the registry under the current file name too,
					// and stays under fileName until the removal below.
					registerCacheMap(currentFilename, cacheMap);
				}

				// getFileStreamPath resolves the name inside the app's private files directory;
				// the deletion's outcome is not acted on.
				File f = getFileStreamPath(fileName);
				String filePath = f.getAbsolutePath();
				if(f.exists()) {
					FileRemover remover = new FileRemover(new FileRemover.Callback() {

						@Override
						public void onComplete(boolean success) {
						}

					});
					remover.execute(filePath);
				}

				// From here on wasNotFound returns true for this name, and the map is no longer
				// reachable through its old name.
				markNotFound(this, fileName);
				registerCacheMap(fileName, null);

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Each status change from the current map marks the cache dirty by moving lastChangeTime
	 * forward, then goes out as a STATUS_CHANGE broadcast.
	 */
	private AudioCacheCallbacks.StatusListener statusListener = new AudioCacheCallbacks.StatusListener() {

		@Override
		public void onStatusChanged(String fileName, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, status);

			if(externalListener != null)
				externalListener.onStatusChanged(fileName, status);
		}

	};

	/**
	 * Built once and reused, so enqueueDownload and progress updates change only the text and bar
	 * of the same notification; setOnlyAlertOnce keeps the updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Going back to null when the set empties keeps the rule isDownloading relies on: null means
	 * nothing is pending.
	 */
	private void removePendingDownload(String from) {
		if(_pendingDownloads != null) {
			_pendingDownloads.remove(from);
			if(_pendingDownloads.isEmpty())
				_pendingDownloads = null;
		}
	}

	/**
	 * If more finishes arrive than starts, the count stays at zero; at zero the map is saved if
	 * dirty and the foreground notification is removed.
	 */
	private void onDownloadFinished() {
		activeDownloads--;

		if(activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Takes the part after the last '/', or after the last backslash only if there is no '/'; null
	 * gives an empty string. Example: "/data/cache/a.mp3" gives "a.mp3".
	 */
	private static String baseName(String str) {
		String ret = "";
		if(str != null)
			ret = str;

		int index = ret.lastIndexOf('/');
		if(index < 0) {
			index = ret.lastIndexOf('\\');
		}
		if(index >= 0) {
			ret = ret.substring(index + 1);
		}

		return ret;
	}

	/**
	 * ArraySet keeps a URL once, so adding it here and again on the DOWNLOADING broadcast still
	 * counts it once.
	 */
	private void addPendingDownload(String from) {
		if(_pendingDownloads == null)
			_pendingDownloads = new ArraySet<>();
		_pendingDownloads.add(from);
	}

	/**
	 * An event concerns the current map when its AUDIO_CACHE_FILENAME equals currentFilename or,
	 * failing that, when the current map has an entry for the URL; other events are ignored,
	 * except that a DOWNLOADED event tagged with another file is passed to AudioCacheUpdater for
	 * that file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean sameFilename;

			String action = intent.getAction();

			String filename = intent.getStringExtra("com.norrevan.samo.extra.AUDIO_CACHE_FILENAME");
			if((filename != null) && (filename.equals(currentFilename)))
				sameFilename = true;
			else
				sameFilename = false;

			if("com.norrevan.samo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra("com.norrevan.samo.extra.FROM_URI");

				if((fromURI != null) &&
				   (fromURI.length() > 0) &&
				   (sameFilename || cacheMap.hasEntry(fromURI))) {
					String pathURI = intent.getStringExtra("com.norrevan.samo.extra.TO_PATH");

					cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromURI);

					broadcastDownloading(fromURI, pathURI);
				}
			}

			if("com.norrevan.samo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURI = intent.getStringExtra("com.norrevan.samo.extra.FROM_URI");

				if((fromURI != null) &&
				   (fromURI.length() > 0)) {
					if(sameFilename || cacheMap.hasEntry(fromURI)) {
						String filePath = intent.getStringExtra("com.norrevan.samo.extra.TO_PATH");

						cacheMap.setCached(fromURI, true);
						cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.norrevan.samo.extra.AUTOPLAY", false);
						if(autoPlay) {
							PendingIntent pendingPlayIntent = intent.getParcelableExtra("com.norrevan.samo.extra.AUTOPLAY_INTENT");
							if(pendingPlayIntent != null) {
								try {
									pendingPlayIntent.send();
								}
								catch(PendingIntent.CanceledException e) {
								}
							}
						}

						// Decided before the URL leaves the pending set, since isDownloading would
						// be false afterwards; an event for the current file always counts down,
						// one for another file only if the URL was pending here.
						boolean onFinished = false;
						if(sameFilename || isDownloading(fromURI))
							onFinished = true;

						removePendingDownload(fromURI);

						broadcastDownloaded(fromURI, filePath);

						if(onFinished) {
							onDownloadFinished();
						}
					}

					// A download tagged with another cache file is passed on even when the current
					// map also has the URL, so that file's saved map records it too.
					if(!sameFilename) {
						String filePath = intent.getStringExtra("com.norrevan.samo.extra.TO_PATH");

						updateDownloadedRecord(filename, fromURI, filePath, intent);
					}
				}
			}

			if("com.norrevan.samo.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("com.norrevan.samo.extra.FROM_URI");

				if((fromURI != null) &&
				   (fromURI.length() > 0) &&
				   (sameFilename || cacheMap.hasEntry(fromURI))) {
					long progressBytes = intent.getLongExtra("com.norrevan.samo.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.norrevan.samo.extra.TOTAL_BYTES", 0);

					String fileName = "";
					String path = intent.getStringExtra("com.norrevan.samo.extra.TO_PATH");
					if(path != null)
						fileName = baseName(path);

					// The notification shows the base name of the target file and the bytes
					// received out of the total; both counts default to 0 when absent.
					Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();

					// Same id as startForeground in enqueueDownload, so this replaces the
					// foreground notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if("com.norrevan.samo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.norrevan.samo.extra.FROM_URI");

				if((fromURI != null) &&
				   (fromURI.length() > 0) &&
				   (sameFilename || cacheMap.hasEntry(fromURI))) {
					cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);

					boolean onFinished = false;
					// Same count-down rule as for DOWNLOADED, decided before the URL is removed.
					if(sameFilename || isDownloading(fromURI))
						onFinished = true;

					removePendingDownload(fromURI);

					if(onFinished) {
						onDownloadFinished();
					}
				}
			}

			if("com.norrevan.samo.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.norrevan.samo.extra.FROM_URI");

				if((fromURI != null) &&
				   (fromURI.length() > 0) &&
				   (sameFilename || cacheMap.hasEntry(fromURI))) {
					cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.norrevan.samo.extra.ERROR_MESSAGE");

					// An error with a message is broadcast again with the URL and that message;
					// without one, a generic ERROR with an empty FILE goes out.
					if((errorMessage != null) && (errorMessage.length() > 0)) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.norrevan.samo.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.norrevan.samo.extra.FILE", fromURI);
						errorIntent.putExtra("com.norrevan.samo.extra.ERROR_MESSAGE", errorMessage);
						localBroadcast.sendBroadcast(errorIntent);
					}
					else
						broadcastError();

					boolean onFinished = false;
					if(sameFilename || isDownloading(fromURI))
						onFinished = true;

					removePendingDownload(fromURI);

					if(onFinished) {
						onDownloadFinished();
					}
				}
			}
		}

	}

	/**
	 * Only results for savingFilename are acted on; each frees savingFilename and then starts any
	 * pending load, but only SAVED moves lastSaveTime, so after CANCELLED or ERROR the map stays
	 * dirty.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.norrevan.samo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
				if((fileName != null) && (fileName.equals(savingFilename))) {
					lastSaveTime = System.currentTimeMillis();

					broadcastSaved(fileName);

					savingFilename = "";

					if((pendingFilename != null) && (pendingFilename.length() > 0)) {
						// loadCache runs first and clears pendingFilename itself when the names
						// match; the assignment after it covers the case where loadCache skipped
						// the name.
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if("com.norrevan.samo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
				if((fileName != null) && (fileName.equals(savingFilename))) {
					broadcastCancelled(fileName);

					savingFilename = "";

					if((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if("com.norrevan.samo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
				if((fileName != null) && (fileName.equals(savingFilename))) {
					broadcastError();

					savingFilename = "";

					if((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}

	}

	/**
	 * A LOADED with MERGE_AND_DELETE goes to mergeCache; a plain LOADED is used only for the
	 * current file. FILE_NOT_FOUND and ERROR for the file being loaded clear loadingFilename and
	 * broadcast an error; for merge loads a missing file is flagged and errors are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.norrevan.samo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
				if((fileName != null) && (fileName.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.norrevan.samo.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						if(mergeCache(fileName)) {
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);
						}
					} else if(fileName.equals(currentFilename)) {
						// With copyToBeforeReplace true the current map's entries are merged into
						// the registered map through mergeFrom before it becomes current.
						selectCache(fileName, true);

						if(fileName.equals(pendingFilename))
							pendingFilename = "";

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(fileName);

						loadingFilename = "";
					}
				}
			}

			if("com.norrevan.samo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
				if((fileName != null) && (fileName.equals(loadingFilename))) {
					broadcastCancelled(fileName);

					loadingFilename = "";
				}
			}

			if("com.norrevan.samo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.norrevan.samo.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete) {
					// The merge source is missing, so it is flagged for wasNotFound and no
					// broadcast goes out.
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if((fileName != null) && (fileName.equals(loadingFilename))) {
						broadcastError();

						loadingFilename = "";
					}
				}
			}

			if("com.norrevan.samo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.norrevan.samo.extra.MERGE_AND_DELETE", false);
				if(!mergeAndDelete) {
					if((fileName != null) && (fileName.equals(loadingFilename))) {
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Sends a finished download tagged with a cache file that is not current to AudioCacheUpdater.
	 * All extras of the downloader's broadcast are copied first and then the file name, KEY and
	 * PATH are set, so AUTOPLAY and AUTOPLAY_INTENT reach the updater too. Returns without effect
	 * if any of the three strings is null or empty.
	 */
	private void updateDownloadedRecord(String fileName,
		String fromURI,
		String pathURI,
		Intent intent) {
		if((fileName == null) ||
		   (fileName.isEmpty()) ||
		   (fromURI == null) ||
		   (fromURI.isEmpty()) ||
		   (pathURI == null) ||
		   (pathURI.isEmpty()))
			return;

		Intent extraIntent = new Intent("com.norrevan.samo.AudioCacheUpdater.action.SET_DOWNLOADED",
			null,
			getApplicationContext(),
			AudioCacheUpdater.class);

		if(intent != null)
			extraIntent.putExtras(intent.getExtras());
		extraIntent.putExtra("com.norrevan.samo.extra.AUDIO_CACHE_FILENAME", fileName);
		extraIntent.putExtra("com.norrevan.samo.extra.KEY", fromURI);
		extraIntent.putExtra("com.norrevan.samo.extra.PATH", pathURI);
		ContextCompat.startForegroundService(this, extraIntent);
	}

	/**
	 * SAVED fires autoplay if requested, drops the URL from the pending set and broadcasts
	 * DOWNLOADED; CANCELLED and ERROR only release a URL that is pending here. In all three,
	 * onDownloadFinished runs only for a pending URL.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.norrevan.samo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromURI = intent.getStringExtra("com.norrevan.samo.extra.KEY");
				if((fromURI != null) && (fromURI.length() > 0)) {
					String pathURI = intent.getStringExtra("com.norrevan.samo.extra.PATH");

					boolean autoPlay = intent.getBooleanExtra("com.norrevan.samo.extra.AUTOPLAY", false);
					if(autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.norrevan.samo.extra.AUTOPLAY_INTENT");
						if(autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}

					boolean onFinished = false;
					if(isDownloading(fromURI))
						onFinished = true;

					removePendingDownload(fromURI);
					broadcastDownloaded(fromURI, pathURI);

					if(onFinished) {
						onDownloadFinished();
					}
				}
			}

			if("com.norrevan.samo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.norrevan.samo.extra.KEY");
				if((fromURI != null) && (fromURI.length() > 0)) {
					if(isDownloading(fromURI)) {
						removePendingDownload(fromURI);
						onDownloadFinished();
					}
				}
			}

			if("com.norrevan.samo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.norrevan.samo.extra.KEY");
				if((fromURI != null) && (fromURI.length() > 0)) {
					if(isDownloading(fromURI)) {
						removePendingDownload(fromURI);
						onDownloadFinished();
					}
				}
			}
		}

	}

	public void setCachedFlag(String url, boolean cached) {
		if(cacheMap != null)
			cacheMap.setCached(url, cached);
	}

	public void setProgress(String url, int progress) {
		if(cacheMap != null)
			cacheMap.setProgress(url, progress);
	}

	public void setItemStatus(String url, CacheItem.Status status) {
		if(cacheMap != null)
			cacheMap.setStatus(url, status);
	}

	/**
	 * With no current map an empty CacheItem is returned, never null.
	 */
	public CacheItem getCacheItem(String url) {
		CacheItem ret;

		if(cacheMap != null)
			ret = cacheMap.getItem(url);
		else
			ret = CacheItem.empty();

		return ret;
	}

	public boolean hasEntry(String url) {
		boolean ret = false;

		if(cacheMap != null)
			ret = cacheMap.hasEntry(url);

		return ret;
	}

	public boolean isCached(String url) {
		boolean ret = false;

		if(cacheMap != null)
			ret = cacheMap.isCached(url);

		return ret;
	}

	public String getCachePath(String url) {
		String ret = "";

		if(cacheMap != null)
			ret = cacheMap.getFilePath(url);

		return ret;
	}

	/**
	 * Shorthand for a download with no overwrite and no autoplay.
	 */
	public boolean download(String url) {
		boolean overwrite = false;
		boolean autoplay = false;
		PendingIntent autoplayIntent = null;

		return enqueueDownload(url, overwrite, autoplay, autoplayIntent);
	}

	/**
	 * Returns true when the URL is already downloading, already cached with its file on disk, or
	 * handed to FileDownloader; false when there is no map, the URL is empty or the network is
	 * down. The count and foreground notification are taken after the pending check, and every
	 * path that starts no download gives them back through onDownloadFinished.
	 */
	public boolean enqueueDownload(String url,
	                        boolean overwrite,
	                        boolean autoplay,
	                        PendingIntent autoplayIntent) {
		boolean ret = false;

		// A URL that is already pending returns true without taking a second count.
		if(isDownloading(url)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if((cacheMap != null) && (url != null) && (url.length() > 0)) {
			// Unless overwrite is set, a cached entry whose file still exists is served from the
			// cache; if the file is gone the URL is downloaded again.
			if((!overwrite) && (cacheMap.isCached(url))) {
				String pathURI = cacheMap.getFilePath(url);
				if(new File(pathURI).exists()) {
					cacheMap.setStatus(url, CacheItem.Status.READY);

					broadcastAlreadyInCache(url, pathURI);

					ret = true;

					// Nothing to download: the count and the notification taken above are given back.
					onDownloadFinished();
					return ret;
				}
			}

			if(NetworkStatus.isConnected()) {
				cacheMap.setStatus(url, CacheItem.Status.QUEUED);

				// mkdirs creates the cache directory and any missing parents, and does nothing if
				// it exists.
				new File(cacheMap.getCacheDirectory()).mkdirs();

				String tempPath = cacheMap.getTempPath(url);
				cacheMap.setTempPath(url, tempPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.norrevan.samo.extra.FROM_URI", url);
				intent.putExtra("com.norrevan.samo.extra.TO_PATH", cacheMap.getFilePath(url));
				intent.putExtra("com.norrevan.samo.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.norrevan.samo.extra.AUTOPLAY", autoplay);
				// The tag lets FileDownloaderReceiver tell later whether the result belongs to the
				// map that is current by then.
				intent.putExtra("com.norrevan.samo.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.norrevan.samo.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					intent.putExtra("com.norrevan.samo.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.norrevan.samo.extra.OVERWRITE", false);

				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				// The downloader is told to treat text/html responses as unacceptable.
				intent.putStringArrayListExtra("com.norrevan.samo.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				startService(intent);
				addPendingDownload(url);

				ret = true;
			}
		}

		if(!ret)
			onDownloadFinished();
		return ret;
	}

	/**
	 * Returns true whenever the URL was cached, although the file is removed in the background and
	 * the result comes later through the callback; if the file is already gone the entry is reset
	 * at once with no broadcast, and an empty path leaves the entry as it is.
	 */
	public boolean deleteCache(String url) {
		boolean ret = false;

		if((cacheMap != null) && (url != null) && (url.length() > 0)) {
			if(cacheMap.isCached(url)) {
				String pathURI = cacheMap.getFilePath(url);
				if((pathURI != null) && (pathURI.length() > 0)) {
					if(new File(pathURI).exists()) {
						FileRemover remover = new FileRemover(new FileRemover.Callback() {

							@Override
							public void onComplete(boolean success) {
								if(success) {
									cacheMap.setCached(url, false);
									cacheMap.setStatus(url, CacheItem.Status.READY);
									broadcastDeleted(url, pathURI);
								} else
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, pathURI));
							}

						});
						remover.execute(pathURI);
					} else {
						cacheMap.setCached(url, false);
						cacheMap.setStatus(url, CacheItem.Status.READY);
					}
				}

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Makes filename current. A registered map is adopted with both listeners attached; otherwise
	 * a new empty map is registered under the name and a load is started to fill it.
	 * currentFilename changes in both cases, before any load completes.
	 */
	void selectCache(String filename, boolean copyToBeforeReplace) {
		AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);
		if(newCacheMap == null) {
			cacheMap = createCacheMap();
			cacheMap.statusListener = statusListener;

			registerCacheMap(filename, cacheMap);

			loadCache(filename);
		} else {
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusListener;

			if((copyToBeforeReplace) &&
			   (cacheMap != null) &&
			   (newCacheMap != cacheMap)) {
				newCacheMap.mergeFrom(cacheMap);
			}

			cacheMap = newCacheMap;
		}

		currentFilename = filename;
	}

	boolean isDownloading(String url) {
		boolean ret = false;

		ret = ((_pendingDownloads != null) && (url != null)) &&
			(_pendingDownloads.contains(url));

		return ret;
	}

	/**
	 * Saves whatever map is current under filename, even when filename differs from
	 * currentFilename.
	 */
	void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Called after saveCache(filename): the map stays registered, because the saver reads it from
	 * there, but its listeners are detached so it no longer reports into this service, and no map
	 * is current until the next selectCache.
	 */
	void closeCache(String filename) {
		if((filename != null) && (filename.equals(currentFilename))) {
			if(cacheMap != null) {
				cacheMap.statusListener = null;
				cacheMap.deleteListener = null;
			}
			cacheMap = null;
			currentFilename = "";
		}
	}

	/**
	 * Starts AudioCacheLoader unless the name is empty or already loading;
	 * AudioCacheLoaderReceiver gets the result and selects the map only if the name is by then
	 * currentFilename.
	 */
	void loadCache(String filename) {
		if((filename != null) &&
		   (filename.length() > 0) &&
		   (!filename.equals(loadingFilename))) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.norrevan.samo.extra.FILENAME", filename);

			// Set before startService so a second call for the same name while this load runs is
			// dropped.
			loadingFilename = filename;
			startService(i);

			if(filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * Each broadcast helper below sends with CATEGORY_DEFAULT through localBroadcast and differs
	 * only in its action and extras.
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FILENAME", fileName);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FILENAME", fileName);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastDownloading(String sourceURI, String destPath) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FROM_URI", sourceURI);
		intent.putExtra("com.norrevan.samo.extra.TO_PATH", destPath);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastDownloaded(String sourceURI, String destPath) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FROM_URI", sourceURI);
		intent.putExtra("com.norrevan.samo.extra.TO_PATH", destPath);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String sourceURI, String destPath) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FROM_URI", sourceURI);
		intent.putExtra("com.norrevan.samo.extra.TO_PATH", destPath);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastStatusChange(String sourceURI, CacheItem.Status state) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so CacheItem.Status.valueOf turns it back.
		intent.putExtra("com.norrevan.samo.extra.STATUS", state.name());
		intent.putExtra("com.norrevan.samo.extra.FILE", sourceURI);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FROM_URI", from);
		intent.putExtra("com.norrevan.samo.extra.TO_PATH", to);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE extra.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FILE", "");
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.norrevan.samo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norrevan.samo.extra.FILE", fileName);
		intent.putExtra("com.norrevan.samo.extra.ERROR_MESSAGE", errorMessage);
		localBroadcast.sendBroadcast(intent);
	}

}
