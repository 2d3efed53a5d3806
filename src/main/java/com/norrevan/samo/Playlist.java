/*
 * Keeps a list's tracks, its position and its modes, moving through them in list order or through
 * shuffleOrder, a permutation of track indexes whose slot shufflePosition follows currentIndex.
 * next and previous read the modes and keep both fields in step, and isShuffling rebuilds the
 * order whenever its size no longer matches the tracks. PlaylistExpander assembles a new list from
 * resource arrays, and PlaylistFile saves and restores the whole state, modes and positions
 * included, as one JSON object.
 */
package com.norrevan.samo;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a list with the current position, the shuffle order and the repeat and shuffle
 * modes. The screen and AudioService each hold one; matches tells whether two are the same list.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum UpdateMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is a user's previous/next, TRACK_END the player moving on when a track ends.
	 */
	public enum AdvanceType {
		MANUAL,
		TRACK_END
	}

	private static Random random;

	public String name, id, folder, baseUrl, album, author, artwork;
	public List<AudioItem> items;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public int shufflePosition;
	public List<Integer> shuffleOrder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long timestamp;
	public AudioService.State state = AudioService.State.Stopped;
	/**
	 * -1 means no current track; getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * The list that file loaded.
	 */
	Playlist(PlaylistFile file, Context context) {
		// file.playlist must already be set, as it is after a successful load, since its fields
		// are read here.
		copyFrom(file.playlist);
	}

	private void copyFrom(Playlist from) {
		name = from.name;
		id = from.id;
		folder = from.folder;
		baseUrl = from.baseUrl;
		album = from.album;
		author = from.author;
		artwork = from.artwork;
		// The lists are copied into new ArrayLists, so adding or removing tracks on one playlist
		// leaves the other's list unchanged, though both hold the same AudioItem objects.
		items = from.items != null ? new ArrayList<>(from.items) : null;
		updateMode = from.updateMode;
		shuffleMode = from.shuffleMode;
		shufflePosition = from.shufflePosition;
		shuffleOrder = from.shuffleOrder != null ? new ArrayList<>(from.shuffleOrder) : null;
		repeatMode = from.repeatMode;
		timestamp = from.timestamp;
		currentIndex = from.currentIndex;
	}

	/**
	 * The Random is shared by all playlists; synchronized means two threads shuffling for the
	 * first time together still create only one.
	 */
	static synchronized void ensureInitialized() {
		if (random == null) random = new Random();
	}

	/**
	 * An expandable list is loaded and refreshed through Audio422659_PlaylistManager, which needs
	 * the network; offline the screen builds it in place.
	 */
	static boolean isExpandable(Context context) {
		return NetworkStatus.isConnected(context);
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		if (shuffleOrder != null) {
			// indexOf finds where the index sits in the shuffled order; an index absent from it,
			// such as -1, leaves shufflePosition where it was.
			int position = shuffleOrder.indexOf(index);
			if (position >= 0) shufflePosition = position;
		}
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean matches(Playlist other) {
		// Identity rests on id alone, so two lists with null ids match each other.
		return other != null && EqualityHelper.areEqual(id, other.id);
	}

	/**
	 * A new random order of all tracks with the current one first, so the playing track stays
	 * where it is.
	 */
	public void shuffle() {
		ensureInitialized();
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) order.add(i);
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove(Object), deleting the value rather than the
			// element at that position. With four tracks and current 2, a shuffle of [3,2,0,1]
			// becomes [3,0,1] and then [2,3,0,1].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
		shufflePosition = 0;
	}

	/**
	 * Moves back one track, from the first to the last.
	 */
	public boolean previous() {
		int size = size();
		if (size == 0) return false;
		if (isShuffling()) {
			// A position of -1, when the current track is missing from the order, wraps to the
			// last slot just as position 0 does.
			int position = shufflePositionOfCurrent();
			position = position <= 0 ? size - 1 : position - 1;
			shufflePosition = position;
			currentIndex = shuffleOrder.get(position);
		} else {
			// Out-of-range indexes, including the -1 of no current track, go to the last track;
			// with five tracks, 0 goes to 4 and 3 goes to 2.
			currentIndex = currentIndex <= 0 || currentIndex >= size ? size - 1 : currentIndex - 1;
		}
		return true;
	}

	/**
	 * Moves on one track. At a track's end ONE_TRACK keeps the track, and OFF stops after the last
	 * one (false, nothing moves); ALL_TRACKS and a manual next go round from the last to the first.
	 */
	public boolean next(AdvanceType type) {
		int size = size();
		if (size == 0) return false;
		// The index stays, yet true is returned, so a repeated track counts as a successful
		// advance; with no valid current track this check is skipped.
		if (type == AdvanceType.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		boolean wrap = type == AdvanceType.MANUAL || repeatMode != RepeatMode.OFF;
		if (isShuffling()) {
			int position = shufflePositionOfCurrent();
			// A position of -1 from shufflePositionOfCurrent becomes 0 here, so playback restarts
			// at the order's first slot.
			if (position + 1 < size) position++;
			else if (wrap) position = 0;
			else return false;
			shufflePosition = position;
			currentIndex = shuffleOrder.get(position);
		} else {
			// Math.max lifts -1 to 0, so with no current track next starts at the first one; with
			// five tracks and current 4, the branches below choose between wrapping to 0 and
			// returning false.
			if (currentIndex + 1 < size) currentIndex = Math.max(currentIndex + 1, 0);
			else if (wrap) currentIndex = 0;
			else return false;
		}
		return true;
	}

	private boolean isShuffling() {
		if (shuffleMode != ShuffleMode.SHUFFLE) return false;
		// Rebuilding here replaces an order made before tracks were added or removed, and the
		// current track goes first again.
		if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
		return true;
	}

	private int shufflePositionOfCurrent() {
		// The stored position is used only while it still points at the current index; otherwise a
		// linear search runs, returning -1 when the index is absent.
		if (shufflePosition >= 0 && shufflePosition < shuffleOrder.size()
				&& shuffleOrder.get(shufflePosition) == currentIndex) return shufflePosition;
		return shuffleOrder.indexOf(currentIndex);
	}

	/**
	 * Builds a playlist from its parts; expand fills the items from the four resource arrays.
	 */
	public static class PlaylistExpander {
		public enum State {
			IDLE,
			RUNNING,
			BUILDING,
			FINISHED,
			CANCELLED
		}

		public String id, name, folder, baseUrl, album, author, artwork;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * volatile so a cancel from another thread is seen by the expand loop at its next item.
		 */
		public volatile State state = State.IDLE;
		public List<AudioItem> items;
		public long timestamp;

		/**
		 * The list takes the screen's title as its name.
		 */
		public PlaylistExpander(Context context) {
			if (context instanceof Activity && ((Activity) context).getTitle() != null)
				name = ((Activity) context).getTitle().toString();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The four arrays must have the same length, or no items are built. Each type must be an
		 * AudioItem.Type name.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			// Clearing first means mismatched or null arrays finish with items null, not with a
			// previous run's tracks.
			items = null;
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				items = new ArrayList<>(files.length);
				for (int i = 0; i < files.length; i++) {
					// A cancel stops the loop with the items built so far and leaves the state
					// CANCELLED, with no timestamp set.
					if (isCancelled()) return this;
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = files[i];
					builder.title = titles[i];
					builder.description = descriptions[i];
					// valueOf throws IllegalArgumentException for a type name that is no constant,
					// ending expand early.
					builder.type = AudioItem.Type.valueOf(types[i]);
					items.add(builder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			state = State.FINISHED;
			return this;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folder;
			playlist.baseUrl = baseUrl;
			playlist.album = album;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = items != null ? new ArrayList<>(items) : null;
			playlist.timestamp = timestamp;
			// currentIndex is still -1 here, so no track is pinned to the front of the new order.
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was saved.
	 */
	public static class PlaylistFile {
		public enum State {
			IDLE,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.IDLE;
		public long timestamp;
		Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it can't
		 * be read as a playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				// The cancel check follows each read, so a cancelled load stops after at most one
				// more buffer and discards that chunk.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			// A cancelled load returns without touching playlist or timestamp and without
			// throwing.
			if (isCancelled()) return;
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = new Playlist();
				// A null fallback keeps absent fields null; write drops null values, because
				// org.json's put removes the key for null, so null fields survive a save and load
				// as null.
				loaded.name = json.optString("name", null);
				loaded.id = json.optString("id", null);
				loaded.folder = json.optString("folder", null);
				loaded.baseUrl = json.optString("baseUrl", null);
				loaded.album = json.optString("album", null);
				loaded.author = json.optString("author", null);
				loaded.artwork = json.optString("artwork", null);
				// These keys are required: a missing one makes getString or getInt throw
				// JSONException, and an unknown mode name makes valueOf throw
				// IllegalArgumentException, both caught below.
				loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shufflePosition = json.getInt("shufflePosition");
				loaded.timestamp = json.getLong("timestamp");
				loaded.currentIndex = json.getInt("currentIndex");
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					loaded.shuffleOrder = new ArrayList<>(order.length());
					for (int i = 0; i < order.length(); i++) loaded.shuffleOrder.add(order.getInt(i));
				}
				JSONArray list = json.optJSONArray("items");
				if (list != null) {
					loaded.items = new ArrayList<>(list.length());
					for (int i = 0; i < list.length(); i++) {
						JSONObject entry = list.getJSONObject(i);
						AudioItem item = new AudioItem();
						item.uri = entry.getString("uri");
						// optString without a fallback yields an empty string for an absent key,
						// so a track saved with a null title comes back with "".
						item.title = entry.optString("title");
						item.description = entry.optString("description");
						item.type = AudioItem.Type.valueOf(entry.getString("type"));
						item.artist = entry.optString("artist");
						item.album = entry.optString("album");
						item.year = entry.optString("year");
						loaded.items.add(item);
					}
				}
				timestamp = json.getLong("savedAt");
				// The playlist is replaced only after every field has parsed, so a failed parse
				// leaves the previous one in place.
				playlist = loaded;
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + fileName, e);
			}
		}

		public void write(DataOutputStream stream) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("name", playlist.name);
				json.put("id", playlist.id);
				json.put("folder", playlist.folder);
				json.put("baseUrl", playlist.baseUrl);
				json.put("album", playlist.album);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("updateMode", playlist.updateMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shufflePosition", playlist.shufflePosition);
				json.put("timestamp", playlist.timestamp);
				json.put("currentIndex", playlist.currentIndex);
				if (playlist.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				if (playlist.items != null) {
					JSONArray list = new JSONArray();
					for (AudioItem item : playlist.items) {
						list.put(new JSONObject()
								.put("uri", item.uri)
								.put("title", item.title)
								.put("description", item.description)
								.put("type", item.type.name())
								.put("artist", item.artist)
								.put("album", item.album)
								.put("year", item.year));
					}
					json.put("items", list);
				}
				timestamp = System.currentTimeMillis();
				json.put("savedAt", timestamp);
				// Only the JSON bytes are written, with no length prefix, so load, which parses
				// the whole file, expects it to hold this one object.
				stream.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
