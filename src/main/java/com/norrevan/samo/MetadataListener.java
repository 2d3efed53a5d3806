package com.norrevan.samo;

/**
 * The screen's side of a metadata lookup. getBadHTML is read on the task's worker thread, so the
 * value behind it must be safe to read from there.
 */
interface MetadataListener {
	/**
	 * The stream uri whose status page last failed, or null.
	 */
	String getBadHTML();

	/**
	 * Called on the main thread when the task finishes; a task that was cancelled never calls it.
	 */
	void onLoadResult(MetadataTask loader, LoadResult result);
}
