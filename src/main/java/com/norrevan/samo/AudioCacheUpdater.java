/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread and ignores all other
 * actions. It picks the map registered under AUDIO_CACHE_FILENAME, or else reads that file, or
 * else starts from an empty map. It then marks the entry for KEY as downloaded under the name
 * taken from PATH and writes the file. The answer is a local broadcast, SAVED, CANCELLED or ERROR,
 * carrying every extra of the request.
 */
package com.norrevan.samo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being AudioCacheService's current
 * one. The map still registered under that file's name is updated when there is one, so a later
 * save of it keeps the record; otherwise the file is read. The file is then written back.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Set on the main thread when the service is destroyed before the worker writes.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * The service is started with startForegroundService, which on Android O and later asks for
	 * startForeground after every start. The "audio_cache" channel is AudioCacheService's.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action returns without a broadcast.
		if (!"com.norrevan.samo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		String fileName = intent.getStringExtra("com.norrevan.samo.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.norrevan.samo.extra.KEY");
		String path = intent.getStringExtra("com.norrevan.samo.extra.PATH");
		String result;
		try {
			// The registered map comes first, so a later save of that same map does not undo this
			// change.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					map.read(this, fileName);
				} catch (FileNotFoundException e) {
					// A cache file never saved starts empty.
				}
			}
			// setCached runs first because it creates a missing entry. setStatus runs last, so a
			// status listener on a registered map sees the cached flag and file name already set.
			map.setCached(key, true);
			// Because setCached has just made sure the entry exists, getItem returns the map's own
			// item and this name is stored. The last segment of PATH replaces the name that
			// fileNameFor would have given.
			map.getItem(key).fileName = new File(path).getName();
			map.setStatus(key, CacheItem.Status.DOWNLOADED);

			// When cancelled, the changes above still remain in a registered map; only the file
			// write is skipped.
			if (cancelled) {
				result = "com.norrevan.samo.AudioCacheUpdater.broadcast.CANCELLED";
			} else {
				map.write(this, fileName);
				result = "com.norrevan.samo.AudioCacheUpdater.broadcast.SAVED";
			}
		} catch (IOException e) {
			// Covers a damaged file on read as well as a failed write. A file that is missing does
			// not end up here.
			result = "com.norrevan.samo.AudioCacheUpdater.broadcast.ERROR";
		}

		// The request's extras (KEY, PATH and the autoplay ones) go back to AudioCacheService.
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcast);
	}
}
