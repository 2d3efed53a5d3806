/*
 * Holds the cache entries in memory and moves them to and from private files. read and write use
 * one binary layout: a count, then for each entry its key, file name, status name, cached flag and
 * progress. The setters create entries on first use, and setStatus tells statusListener about real
 * changes. mergeFrom folds a newer map in and deletes downloads that the newer entries no longer
 * name. File paths come from the shared folder that init sets, plus a per-entry name made from the
 * URL.
 */
package com.norrevan.samo;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries, keyed by the track's URL. Maps are built before any Context is at
 * hand (AudioCacheService builds one in a field initialiser), so the folder the downloads go to is
 * shared by every map and set by init. Entries are reached from the main thread, the screen's
 * CacheStatusTask and the saver's worker at once, hence the concurrent map.
 */
class AudioCacheMap {
	/**
	 * A shared map with no delete listener, for callers that have no map yet.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * Shared by every map and set by init. Every path built here is relative to it.
	 */
	private static volatile String cacheDirectory = "";

	/**
	 * Copied into a local variable in setStatus, so clearing it from another thread can't cause a
	 * call on null.
	 */
	volatile AudioCacheCallbacks.StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The downloads go to the app's external files, which the user can reach, and to its private
	 * files while no external storage is there.
	 */
	static void init(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		cacheDirectory = new File(base, "audio_cache").getAbsolutePath();
	}

	static String getCacheDirectory() {
		return cacheDirectory;
	}

	/**
	 * Null for a null key, so no caller has to check its URL first.
	 */
	private CacheItem find(String key) {
		return (key != null) ? items.get(key) : null;
	}

	/**
	 * The URL's hash keeps tracks whose URLs end in the same name apart.
	 */
	private static String fileNameFor(String key) {
		return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
	}

	/**
	 * A null key returns null and adds nothing, which is why every setter checks the item before
	 * using it.
	 */
	private CacheItem findOrAdd(String key) {
		CacheItem item = find(key);
		if ((item == null) && (key != null)) {
			item = new CacheItem();
			item.fileName = fileNameFor(key);
			items.put(key, item);
		}
		return item;
	}

	boolean hasEntry(String key) {
		return find(key) != null;
	}

	/**
	 * The entry itself, or an empty item (never null) when there is none.
	 */
	CacheItem getItem(String key) {
		CacheItem item = find(key);
		// Callers can read fields without a null check, but a write to the item returned for a
		// missing key is not stored in the map.
		return (item != null) ? item : CacheItem.empty();
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.Status status) {
		CacheItem item = findOrAdd(key);
		// Reassigning the same status is silent. Example: DOWNLOADED set twice notifies the
		// listener only once.
		if ((item != null) && (item.status != status)) {
			item.status = status;
			AudioCacheCallbacks.StatusListener listener = statusListener;
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	}

	boolean isCached(String key) {
		return getItem(key).cached;
	}

	void setCached(String key, boolean cached) {
		CacheItem item = findOrAdd(key);
		if (item != null)
			item.cached = cached;
	}

	void setProgress(String key, int progress) {
		CacheItem item = findOrAdd(key);
		if (item != null)
			item.progress = progress;
	}

	/**
	 * Where the key's download goes; a key without an entry gets the name its entry will have.
	 */
	String getFilePath(String key) {
		CacheItem item = find(key);
		return new File(cacheDirectory, (item != null) ? item.fileName : fileNameFor(key)).getAbsolutePath();
	}

	String getTempPath(String key) {
		// The partial download sits beside the final file under the same name plus ".part".
		return getFilePath(key) + ".part";
	}

	void setTempPath(String key, String tempPath) {
		CacheItem item = findOrAdd(key);
		if (item != null)
			item.tempPath = tempPath;
	}

	/**
	 * The other map's entries replace this map's, because the other is the one in use. An entry
	 * of this map that was cached in a file its replacement doesn't name would leave that file
	 * behind, so the file is deleted and the outcome reported to deleteListener.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String key = entry.getKey();
			// put returns the entry it replaced, which is then checked for a download file that is
			// no longer named.
			CacheItem replaced = items.put(key, entry.getValue().copy());
			// Example: an old cached entry "1a_x.mp3" replaced by one named "2b_x.mp3" has its old
			// file deleted. An uncached entry, or one with the same name, leaves the files as they
			// are.
			if ((replaced != null) && replaced.cached && !replaced.fileName.equals(entry.getValue().fileName)) {
				final String path = new File(cacheDirectory, replaced.fileName).getAbsolutePath();
				new FileRemover(new FileRemover.Callback() {

					@Override
					public void onComplete(boolean success) {
						DeleteListener listener = deleteListener;
						if (listener != null)
							listener.onDeleted(key, path, success);
					}

				}).execute(path);
			}
		}
	}

	/**
	 * Reads the cache file of that name from the app's private files into this map. Throws
	 * FileNotFoundException when there is no such file.
	 */
	void read(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(fileName)).openRead());
		try {
			// The field order below must stay in step with write. A count of zero or less reads no
			// entries.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				try {
					item.status = CacheItem.Status.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					// An unknown status name becomes an IOException, so callers treat it like any
					// other damaged file.
					throw new IOException(e);
				}
				item.cached = in.readBoolean();
				item.progress = in.readInt();
				// Entries are added to whatever the map already holds. A key that is read twice
				// keeps the later entry.
				items.put(key, item);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes this map to the cache file of that name in the app's private files. The file is
	 * replaced only once it is complete, so a failed save leaves the previous one.
	 */
	void write(Context context, String fileName) throws IOException {
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		// AtomicFile writes to a new file and swaps it in at finishWrite.
		FileOutputStream stream = file.startWrite();
		try {
			DataOutputStream out = new DataOutputStream(stream);
			// A snapshot, so entries added meanwhile don't break the count written first.
			ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.cached);
				out.writeInt(item.progress);
			}
			out.flush();
			file.finishWrite(stream);
		} catch (IOException e) {
			// failWrite throws the partial file away before the error is passed on, so the
			// previous file is kept.
			file.failWrite(stream);
			throw e;
		}
	}
}
