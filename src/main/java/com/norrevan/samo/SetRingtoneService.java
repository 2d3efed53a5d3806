/*
 * Handles one request per intent on the IntentService worker thread: it writes the track into the
 * public folder for the requested type, registers that file in the media store and makes the new
 * entry the system default for that type. onHandleIntent always ends by sending exactly one local
 * broadcast, success or error, whatever failed before it. setDefaultSound runs the steps in a
 * fixed order: name and folder, write, media store entry, default. getDirectory both maps the type
 * to a folder and rejects unknown types. download and copy share one stream loop that closes both
 * ends.
 */
package com.norrevan.samo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track is copied into the
 * shared folder of its type, because the media store and the system settings can only point at a
 * file other apps can read, never into this app's assets. The screen's SetRingtoneReceiver hears
 * the outcome through the local broadcasts RINGTONE_SET and ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Request extras: the parcelable AudioItem, the asset folder that holds tracks which are not
	 * downloadable, and an int from RingtoneManager's TYPE_ constants.
	 */
	static final String EXTRA_AUDIO_ITEM = "com.norrevan.samo.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.norrevan.samo.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.norrevan.samo.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Result actions with no extras; both go out with CATEGORY_DEFAULT added.
	 */
	static final String BROADCAST_RINGTONE_SET = "com.norrevan.samo.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.norrevan.samo.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays false unless every step succeeds, so a null intent, a missing item or an
		// IOException all end in the ERROR broadcast.
		boolean set = false;
		if (intent != null) {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			if (item != null) {
				try {
					// A missing type extra gives -1, which getDirectory maps to null, so
					// setDefaultSound returns false before it touches storage.
					set = setDefaultSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
							intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Intent resultIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// Every category on an intent must appear in a receiver's filter, so a receiver's filter
		// must add CATEGORY_DEFAULT to hear these broadcasts.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * Returns false when the type is unknown, the track has no file name, or the media store took
	 * no entry for the copy (then there is nothing the default could point at).
	 */
	private boolean setDefaultSound(AudioItem item, String folder, int ringtoneType) throws IOException {
		String directory = getDirectory(ringtoneType);
		String fileName = item.isDownloadable() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
		if (directory == null || fileName == null || fileName.length() == 0) return false;

		// The shared folder for the type under the external storage root; failing to create it
		// throws, and onHandleIntent turns that into ERROR.
		File soundDirectory = Environment.getExternalStoragePublicDirectory(directory);
		if (!soundDirectory.isDirectory() && !soundDirectory.mkdirs()) {
			throw new IOException("Unable to create " + soundDirectory);
		}
		// An existing file of the same name is replaced, because FileOutputStream truncates it.
		File soundFile = new File(soundDirectory, fileName);
		try {
			if (item.isDownloadable()) {
				download(item.uri, soundFile);
			} else {
				// Assets are opened at folder + "/" + uri, e.g. "sounds" and "bell.mp3" give
				// "sounds/bell.mp3".
				copy(getAssets().open(folder + "/" + item.uri), soundFile);
			}
		} catch (IOException e) {
			// A partial copy must not stay behind in the shared folder.
			soundFile.delete();
			// Rethrown after the delete so onHandleIntent still reports ERROR.
			throw e;
		}

		String path = soundFile.getAbsolutePath();
		int dot = fileName.lastIndexOf('.');
		String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase()) : null;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		// An empty or missing title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Only the flag matching the type is true, so the entry is marked as a sound of that one
		// type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

		ContentResolver resolver = getContentResolver();
		// Chooses the media store table that matches where the path lies.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		Uri soundUri;
		try {
			soundUri = resolver.insert(contentUri, values);
		} catch (SecurityException | IllegalArgumentException e) {
			// A media store under scoped storage refuses entries given by file path.
			e.printStackTrace();
			return false;
		}
		// With no entry there is no content URI for the default to point at.
		if (soundUri == null) return false;
		// The default is stored as the media store URI, not as the file path.
		RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
		return true;
	}

	/**
	 * Any type other than the three gives null, and callers treat null as an unknown type.
	 */
	private static String getDirectory(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Only a 200 answer is saved, so an error page never becomes a ringtone.
	 */
	private static void download(String url, File to) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Reading the code sends the request, so a failed connection throws here as an
			// IOException.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + " for " + url);
			}
			copy(connection.getInputStream(), to);
		} finally {
			// Runs even when the status check throws, so the connection is released on every path.
			connection.disconnect();
		}
	}

	/**
	 * Takes ownership of in: the outer finally closes it even when the output file can't be
	 * opened.
	 */
	private static void copy(InputStream in, File to) throws IOException {
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 only at the end of the stream; any count up to 8192 is written
				// as it comes.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
