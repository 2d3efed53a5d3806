/*
 * Base for background metadata lookups: subclasses implement doInBackground, and this class
 * forwards the LoadResult, along with the task itself, to the listener.
 */
package com.norrevan.samo;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. The screen keeps it only so it can cancel it; the
 * result goes to the listener from onPostExecute, so it arrives on the main thread.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, LoadResult> {
	final MetadataListener listener;

	MetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		// With a null listener the result is dropped.
		if (listener != null) listener.onLoadResult(this, result);
	}
}
