/*
 * Holds one track's cache state as separate volatile fields with no lock tying them together, so
 * each single field is seen across threads but a group of fields is never updated as one. copy
 * takes a field-by-field snapshot, which can mix old and new values if another thread writes
 * meanwhile.
 */
package com.norrevan.samo;

/**
 * One track's entry in the download cache. The fields are volatile because the screen's
 * CacheStatusTask and the saver read and write entries off the main thread.
 */
final class CacheItem {

	/**
	 * Download states (QUEUED to ERROR) and playback states (PLAYING to STOPPED) share one value,
	 * so the list shows whichever happened last.
	 */
	enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	volatile Status status = Status.NONE;
	volatile boolean cached;
	/**
	 * The file's name inside the cache folder (AudioCacheMap.getCacheDirectory), so entries stay
	 * valid when that folder moves.
	 */
	volatile String fileName = "";
	volatile int progress;
	volatile String tempPath = "";

	/**
	 * A fresh item each time, so a caller that changes the one it was handed changes no other.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.cached = cached;
		item.fileName = fileName;
		item.progress = progress;
		item.tempPath = tempPath;
		return item;
	}
}
