/*
 * Declares the callback through which a track's tag lookup delivers its result.
 */
package com.norrevan.samo;

/**
 * Receives a track's tag info; null when there was none.
 */
interface InfoCallback {
	void onInfo(TrackInfo info);
}
