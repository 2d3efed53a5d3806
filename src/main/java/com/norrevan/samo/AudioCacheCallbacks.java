/*
 * Lets a bound client read or change one track's cache entry, and start or remove its download,
 * without touching the service's map. Every method is keyed by the track's URL.
 */
package com.norrevan.samo;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients for a single track, keyed by the track's URL.
 */
interface AudioCacheCallbacks {

	/**
	 * Told of every change of an entry's status; fileName is the entry's key, the track's URL.
	 */
	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.Status status);
	}

	boolean hasEntry(String url);

	CacheItem getCacheItem(String url);

	void setCachedFlag(String url, boolean cached);

	void setItemStatus(String url, CacheItem.Status status);

	void setProgress(String url, int progress);

	/**
	 * A true or false result from the download methods tells the caller whether the request was
	 * taken.
	 */
	boolean download(String url);

	boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCache(String url);
}
