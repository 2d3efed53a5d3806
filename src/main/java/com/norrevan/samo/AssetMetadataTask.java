/*
 * Reads the title tag of a packed track and turns it into a LoadResult through
 * RemoteMetadataTask.titleResult, so asset tracks and remote tracks report titles the same way.
 * The caller hands over one AssetFileDescriptor and gives up ownership of it.
 */
package com.norrevan.samo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of a track packed in the app's assets. The descriptor is opened by the
 * screen and closed here once the lookup is over.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	AssetMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(AssetFileDescriptor... params) {
		// A missing descriptor returns an empty result before the retriever is created, so there
		// is nothing to close.
		if (params == null || params.length == 0 || params[0] == null) return LoadResult.empty();
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset shares its file with the rest of the package, so only its own range is read.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return RemoteMetadataTask.titleResult(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} catch (RuntimeException e) {
			// The retriever throws for data it can't read; that is "nothing found" here.
			return LoadResult.empty();
		} finally {
			// Release and close each have their own try block, so a failure in the first still
			// closes the descriptor. Failures are dropped because the result is already decided.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}
}
