/*
 * Tests for the playlist manager's load, expand and save cycle as seen from the Audio422659
 * screen, and for Playlist navigation, shuffle and its file round trip. Services makes the
 * services bindable and hands queued starts to them. start opens the screen and delivers every
 * pending start, so the manager's work is finished before the asserts run. The tests from list
 * onward build Playlist objects directly and need no screen.
 */
package com.norrevan.samo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Name of the saved playlist in the app's private files, which getFileStreamPath resolves.
	 */
	private static final String FILE = "Audio422659_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private Services services;

	@Before
	public void setUp() {
		services = new Services().bindable();
	}

	/**
	 * The playlist the screen's adapter shows, not the service's.
	 */
	private Playlist shown(ActivityController<Audio422659> controller) {
		return ((TrackListAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private ActivityController<Audio422659> start() {
		ActivityController<Audio422659> controller = Robolectric.buildActivity(Audio422659.class).setup();
		services.deliverAll();
		return controller;
	}

	@Test
	public void firstStartExpandsAndSavesThenTheSavedListLoadsUntilStale() throws Exception {
		// With no file yet, the manager expands the list from the resource arrays and saves it,
		// leaving the status SAVED.
		ActivityController<Audio422659> first = start();
		assertEquals(3, shown(first).size());
		assertEquals("Low Tone", shown(first).getItem(0).title);
		assertEquals(PlaylistStatus.SAVED, Audio422659_PlaylistManager.readStatus(app));
		File file = app.getFileStreamPath(FILE);
		assertTrue(file.exists());
		first.pause().stop().destroy();
		// Runs the starts issued while the screen closed, so they are not taken up by the next
		// start.
		services.deliverAll();

		// A fresh file is loaded as it is: a title changed in it shows.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.getJSONArray("items").getJSONObject(0).put("title", "Saved Title");
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		ActivityController<Audio422659> second = start();
		assertEquals("Saved Title", shown(second).getItem(0).title);
		// The folder is stored without a trailing slash.
		assertEquals("Audio422659/playlist_852865_631726_422659", shown(second).folder);
		second.pause().stop().destroy();
		services.deliverAll();

		// Saved over 24 hours ago: stale, so it is expanded from the arrays again.
		json.put("savedAt", 1L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		ActivityController<Audio422659> third = start();
		// The expanded title replaces the edited one, which shows the file was not used.
		assertEquals("Low Tone", shown(third).getItem(0).title);
	}

	@Test
	public void refreshExpandsAgainWhileTheActionSpins() {
		ActivityController<Audio422659> controller = start();
		Audio422659 screen = controller.get();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item starts the manager's EXPAND action, which stays queued until delivered.
		Intent expand = shadowOf(app).getNextStartedService();
		assertEquals("com.norrevan.samo.Audio422659.PlaylistManager.action.EXPAND", expand.getAction());
		android.view.Menu menu = shadowOf(screen).getOptionsMenu();
		// The expanded action view is the spinner, shown while the expand is pending.
		assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
		services.deliver(expand);
		// Delivers whatever the expand started in turn; only after that does the spinner collapse
		// and the list refill.
		services.deliverAll();
		assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
		assertEquals(3, shown(controller).size());
	}

	@Test
	public void offlineStartBuildsInPlaceWithTheStoredModes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network the screen builds its list in place rather than through the manager,
		// reading both modes from the same preferences that the controls write.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.getSharedPreferences("com.norrevan.samo.AudioActivity", 0).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
		ActivityController<Audio422659> controller = Robolectric.buildActivity(Audio422659.class).setup();
		Playlist playlist = shown(controller);
		assertEquals(3, playlist.size());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// Shuffle order covers all three tracks.
		assertEquals(3, playlist.shuffleOrder.size());
	}

	@Test
	public void managerCancelAndErrorsEndInTheirStatus() throws Exception {
		// Collects the STATUS of each error broadcast in arrival order.
		final List<String> statuses = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("com.norrevan.samo.PlaylistManager.extra.STATUS"));
			}
		}, filter);
		Audio422659_PlaylistManager manager = Robolectric.buildIntentService(Audio422659_PlaylistManager.class).create().get();
		// An empty file name fails as a loading error.
		manager.onHandleIntent(Audio422659_PlaylistManager.createLoadIntent(app, ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio422659_PlaylistManager.readStatus(app));

		// An unreadable file is an error, a missing one is not found.
		Files.write(app.getFileStreamPath(FILE).toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		manager.onHandleIntent(Audio422659_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio422659_PlaylistManager.readStatus(app));
		manager.onHandleIntent(Audio422659_PlaylistManager.createLoadIntent(app, "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio422659_PlaylistManager.readStatus(app));

		// CANCEL goes through onStartCommand, not onHandleIntent, so it takes effect before the
		// next queued load, which then ends as CANCELLED_LOADING.
		manager.onStartCommand(new Intent(Audio422659_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(Audio422659_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio422659_PlaylistManager.readStatus(app));
		// Local broadcasts reach the receiver on the main looper, so statuses is read only after
		// idling.
		Services.idle();
		assertEquals(Arrays.asList("ERROR_LOADING", "CANCELLED_LOADING"), statuses);
	}

	/**
	 * Builds a list of size tracks with id "id". Each file name, t0, t1 and so on, also serves as
	 * its title and description, and every type is ASSET. A size of 0 gives an empty list.
	 */
	private static Playlist list(int size) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		String[] files = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i;
			types[i] = "ASSET";
		}
		return expander.expand(files, files, files, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatModes() {
		Playlist playlist = list(3);
		// A fresh list's first advance lands on index 0.
		assertTrue(playlist.next(Playlist.AdvanceType.TRACK_END));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// With repeat off, a track end on the last index does not advance and returns false.
		assertFalse(playlist.next(Playlist.AdvanceType.TRACK_END));
		assertEquals(2, playlist.getCurrentIndex());
		// A manual advance wraps from the last index to 0 even with repeat off, and previous wraps
		// back the other way.
		assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceType.TRACK_END));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceType.TRACK_END));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(list(0).next(Playlist.AdvanceType.MANUAL));
		assertFalse(list(0).previous());
		// matches compares ids, not contents: a one-track list with the same id matches.
		assertTrue(playlist.matches(list(1)));
		Playlist other = list(3);
		other.id = "other";
		assertFalse(playlist.matches(other));
	}

	@Test
	public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = list(5);
		// The shuffle is made from the current index 3, which therefore leads the order.
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(Integer.valueOf(3), playlist.shuffleOrder.get(0));
		List<Integer> visited = new ArrayList<>();
		visited.add(playlist.getCurrentIndex());
		while (playlist.next(Playlist.AdvanceType.TRACK_END)) visited.add(playlist.getCurrentIndex());
		assertEquals(playlist.shuffleOrder, visited);
		// From the last shuffled position, previous steps back to the fourth entry of the order.
		assertTrue(playlist.previous());
		assertEquals(playlist.shuffleOrder.get(3), Integer.valueOf(playlist.getCurrentIndex()));
	}

	@Test
	public void theFileKeepsThePlaylist() throws Exception {
		Playlist playlist = list(2);
		playlist.folder = "folder";
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// The PlaylistFile writes to a DataOutputStream and reads back through load, checking
		// items, folder, repeat mode and current index.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath(FILE)));
		new Playlist.PlaylistFile(playlist).write(out);
		out.close();
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		Playlist loaded = new Playlist(file, app);
		assertEquals(playlist.items, loaded.items);
		assertEquals("folder", loaded.folder);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		assertNotNull(loaded.id);
		assertEquals(Playlist.PlaylistFile.State.DONE, file.state);
	}
}
