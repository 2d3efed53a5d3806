/*
 * Handles each load request on the IntentService worker thread, one at a time. The answer is
 * always a local broadcast whose action is LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, and it
 * carries the request's FILENAME and MERGE_AND_DELETE values back unchanged.
 */
package com.norrevan.samo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it with AudioCacheService under the file's name;
 * the service picks it up from there when the LOADED broadcast arrives. MERGE_AND_DELETE is only
 * passed back, so the service knows the file is to be merged into its current map.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set on the main thread when the service is destroyed while the worker reads.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.norrevan.samo.extra.FILENAME");
		String result;
		try {
			// No delete listener is set, because a map read from a file never deletes files on its
			// own.
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(this, fileName);
			// A cancelled load registers nothing, so the service keeps the map it has.
			if (cancelled) {
				result = "com.norrevan.samo.AudioCacheLoader.broadcast.CANCELLED";
			} else {
				// Registration happens before the broadcast is sent, so the map is already in
				// place when the service looks it up on LOADED.
				AudioCacheService.registerCacheMap(fileName, map);
				result = "com.norrevan.samo.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, since FileNotFoundException is a
			// subclass of it. That order lets a file that was never saved be told apart from a
			// broken one.
			result = "com.norrevan.samo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			// Also covers a status name the file does not know, which read wraps in an
			// IOException.
			result = "com.norrevan.samo.AudioCacheLoader.broadcast.ERROR";
		}

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.norrevan.samo.extra.FILENAME", fileName);
		broadcast.putExtra("com.norrevan.samo.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.norrevan.samo.extra.MERGE_AND_DELETE", false));
		// A broadcast is sent on every path, so the service always hears how the load ended.
		broadcastManager.sendBroadcast(broadcast);
	}
}
