/*
 * Fetches the status page next to a stream URL on a background thread and turns it into a
 * LoadResult. doInBackground builds the page URL, reads the whole reply and hands the text to
 * parse. Every failure, from a skipped URL to a bad reply or an I/O error, gives
 * LoadResult.empty() and never null. parse is static and works on any page text.
 */
package com.norrevan.samo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's "/7.html" page, which lies at the root of the
 * stream's own scheme, host and port. The page body is one comma-separated line: current
 * listeners, server status, peak listeners, maximum listeners, unique listeners, bitrate and the
 * song title, which may itself contain commas.
 */
final class StreamMetadataTask extends MetadataTask<String> {
	/**
	 * Applies to connecting and, separately, to each read.
	 */
	private static final int TIMEOUT_MILLISECS = 15000;

	StreamMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(String... params) {
		// Only the first parameter is used.
		String url = params != null && params.length > 0 ? params[0] : null;
		// The stream whose page failed last is not asked again; the screen clears it on success.
		if (url == null || url.equals(listener.getBadHTML())) return LoadResult.empty();
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(url);
			URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) pageUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			// The server hands out the status page only to browsers; others get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return LoadResult.empty();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) out.write(buffer, 0, count);
			} finally {
				in.close();
			}
			// The bytes are decoded only after the whole read, so a multi-byte character split
			// across two buffers still decodes whole.
			LoadResult result = parse(out.toString("UTF-8"));
			return result != null ? result : LoadResult.empty();
		} catch (IOException e) {
			return LoadResult.empty();
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Null when the page has no body or the body doesn't hold the seven fields.
	 */
	static LoadResult parse(String page) {
		// Only used to find the tags, so "<BODY>" matches as well; Locale.US keeps the
		// lower-casing free of device-language rules.
		String lower = page.toLowerCase(Locale.US);
		int bodyTag = lower.indexOf("<body");
		if (bodyTag < 0) return null;
		// Skips to the end of the opening tag, so attributes such as "<body class=x>" are passed
		// over.
		int bodyStart = lower.indexOf('>', bodyTag);
		int bodyEnd = lower.indexOf("</body>", bodyStart + 1);
		if (bodyStart < 0 || bodyEnd < 0) return null;
		// The limit keeps the commas of the title in the last field.
		String[] fields = page.substring(bodyStart + 1, bodyEnd).trim().split(",", 7);
		// E.g. "5,1,9,100,4,128,A, B" gives seven fields with the title "A, B"; six commas or
		// fewer means no title, so null.
		if (fields.length < 7) return null;
		try {
			// Any field that is not a whole number throws, and the whole result is dropped, not
			// just that field.
			LoadResult result = new LoadResult(fields[6].trim());
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.serverStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
