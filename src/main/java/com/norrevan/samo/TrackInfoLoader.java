/*
 * Static holder with no instances; only its nested interface is used.
 */
package com.norrevan.samo;

/**
 * Holds the callback through which a track-info lookup reports back to the screen.
 */
final class TrackInfoLoader {
	private TrackInfoLoader() {
	}

	/**
	 * A lookup calls onLoaded when it succeeds and onError when it fails.
	 */
	interface TrackCallback {
		void onLoaded(LoadResult result);

		/**
		 * The code tells the kind of failure; response is the raw reply that caused it, if any.
		 */
		void onError(String response, int code);
	}
}
