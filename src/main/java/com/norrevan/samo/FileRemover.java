/*
 * Deletes the file at the first path passed to execute on a background thread, then hands
 * File.delete's result to the callback on the main thread; a missing file reports false.
 */
package com.norrevan.samo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome back on the main thread.
 */
final class FileRemover extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onComplete(boolean success);
	}

	private final Callback callback;

	FileRemover(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
