/*
 * Handles each save request on the IntentService worker thread. It fetches the map registered
 * under FILENAME from AudioCacheService, writes it with AudioCacheMap.write, and answers with a
 * local broadcast whose action is SAVED, CANCELLED or ERROR and which carries FILENAME. The
 * service stays in the foreground while it runs; AudioCacheUpdater uses the same notification.
 */
package com.norrevan.samo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the cache file of that name.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Set on the main thread when the service is destroyed before the worker writes.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		// Its own notification id keeps this service's foreground notification apart from
		// AudioCacheUpdater's.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The foreground notification of the services that write cache files.
	 */
	static Notification savingNotification(Context context) {
		// The title comes from a string resource, so it follows the device language.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_cache_saving))
			.setSmallIcon(android.R.drawable.ic_menu_save)
			.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result;
		// With no map registered under the name, nothing is written and the file on disk is left
		// as it was.
		if (map == null) {
			result = "com.norrevan.samo.AudioCacheSaver.broadcast.ERROR";
		} else if (cancelled) {
			result = "com.norrevan.samo.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				map.write(this, fileName);
				result = "com.norrevan.samo.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// AtomicFile has already discarded the partial write, so the earlier file is still
				// in place.
				result = "com.norrevan.samo.AudioCacheSaver.broadcast.ERROR";
			}
		}

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.norrevan.samo.extra.FILENAME", fileName);
		// A broadcast is sent on every path, so the service always hears how the save ended.
		broadcastManager.sendBroadcast(broadcast);
	}
}
