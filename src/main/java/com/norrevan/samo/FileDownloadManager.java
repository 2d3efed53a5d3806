/*
 * Streams one HTTP response body into a file, rejecting non-2xx replies and listed content types
 * before any bytes are written. Progress goes to the listener in steps of at least its threshold,
 * and the listener can stop the transfer. The file survives only when the stream was read to its
 * end.
 */
package com.norrevan.samo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP download itself, run on FileDownloader's worker thread.
 */
final class FileDownloadManager {

	interface DownloadProgressListener {
		int getUpdateThreshold();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progress);

		/**
		 * 0 when the server gives no length.
		 */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * Without a timeout a stalled server would hold the worker, and every download queued after
	 * this one, for good.
	 */
	private static final int TIMEOUT_MS = 30000;

	private FileDownloadManager() {
	}

	/**
	 * Downloads url into file. A stopped or failed download deletes what it wrote, so a partial
	 * file is never taken for a finished one.
	 */
	static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			int code = connection.getResponseCode();
			if ((code < 200) || (code > 299))
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);

			// An error page sent as 200 is told apart by its type, e.g. text/html; charset=utf-8.
			String contentType = connection.getContentType();
			if ((contentType != null) && (unacceptableMimeTypes != null)) {
				// The type is cut at the first semicolon and lowercased, so "Text/HTML;
				// charset=utf-8" becomes "text/html"; the unacceptable set must therefore hold
				// lowercase types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
			}

			// getContentLength gives -1 when the length is unknown, and clamping turns that into
			// the 0 the listener expects.
			listener.setTotalBytes(Math.max(0, connection.getContentLength()));

			InputStream in = connection.getInputStream();
			boolean complete = false;
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long total = 0;
					long reported = 0;
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						total += read;
						// With full 8192-byte reads and a threshold of 65536, a report goes out
						// every eight reads; bytes after the last report are never reported, so
						// the final onProgress value can be below the file size.
						if (total - reported >= listener.getUpdateThreshold()) {
							reported = total;
							if (listener.onProgress(total))
								break;
						}
					}
					// A break leaves read at a positive count, so a stopped download counts as
					// incomplete; an exception skips this line and leaves complete false as well.
					complete = (read == -1);
				} finally {
					out.close();
				}
			} finally {
				in.close();
				if (!complete)
					file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
