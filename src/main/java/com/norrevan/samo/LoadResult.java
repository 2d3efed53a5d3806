/*
 * Holds a lookup's title, which is never null, plus public counters that start at zero and stay
 * zero unless a caller sets them.
 */
package com.norrevan.samo;

/**
 * What a metadata lookup found. The counters are filled only from a stream's status page; the
 * shared empty() instance means nothing was found, and callers compare against it by identity.
 */
final class LoadResult {
	private static final LoadResult EMPTY = new LoadResult("");

	private final String title;
	public int
			serverStatus,
			currentListeners,
			uniqueListeners,
			peakListeners,
			maxListeners,
			bitrate;

	LoadResult(String title) {
		this.title = title != null ? title : "";
	}

	static LoadResult empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
	}
}
