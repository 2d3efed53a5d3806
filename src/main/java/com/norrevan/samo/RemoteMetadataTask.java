/*
 * Fetches a remote track's title tag on a background thread and turns it into a LoadResult,
 * mapping a missing url, a failed fetch or a blank tag to the shared empty result.
 */
package com.norrevan.samo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a track on the web through MediaMetadataRetriever, which fetches only
 * what it needs of the file.
 */
final class RemoteMetadataTask extends MetadataTask<String> {

	RemoteMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(String... params) {
		String url = params != null && params.length > 0 ? params[0] : null;
		if (url == null) return LoadResult.empty();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The variant with headers is the one that accepts http(s) uris.
			retriever.setDataSource(url, new HashMap<String, String>());
			return titleResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} catch (RuntimeException e) {
			return LoadResult.empty();
		} finally {
			try {
				// Runs on every return path; the declared IOException is swallowed so it cannot
				// replace the result.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * A missing or blank title tag means nothing was found.
	 */
	static LoadResult titleResult(String title) {
		// " Live " becomes "Live", while "   " gives empty().
		if (title == null || title.trim().length() == 0) return LoadResult.empty();
		return new LoadResult(title.trim());
	}
}
