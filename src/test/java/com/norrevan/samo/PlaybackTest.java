/*
 * Robolectric tests that drive the Audio422659 screen against one real AudioService instance.
 * setUp takes the device offline and gives each of the three tones a 125 s length, keyed by the
 * tone's offset in the package. It also points the screen's bind requests at this service and at
 * the download cache. Each test opens the screen, acts through click, menu or tap, and then checks
 * the service state and the views. Those helpers pass any started-service intents to the service
 * through deliver and drain the main looper. Playback time only moves through idleFor, so track
 * ends and blink ticks happen exactly when a test advances the clock.
 */
package com.norrevan.samo;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Keeps its trailing slash so that FOLDER + "track1.wav" is a path; the loading test strips it
	 * off to get the playlist folder.
	 */
	private static final String FOLDER = "Audio422659/playlist_852865_631726_422659/";
	/**
	 * 125000 ms is 125 s, which is 2 min 5 s, so the total time reads "2:05". It is also the seek
	 * bar maximum, and idleFor(DURATION) runs a started track to its end.
	 */
	private static final int DURATION = 125000;
	private Application app;
	private AudioService service;
	private ActivityController<Audio422659> screen;
	private Audio422659 activity;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Offline, the screen builds its list in onCreate instead of through the playlist manager.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Each asset is known by its offset in the package, since descriptors differ per open.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The second MediaInfo argument is the preparation delay; zero lets prepare finish as soon
		// as the looper idles.
		for (int i = 1; i <= 3; i++) ShadowMediaPlayer.addMediaInfo(asset(i), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// The screen binds with these intents, to this service and to the download cache.
		Intent bind = new Intent("com.norrevan.samo.audio.action.START", null, app, AudioService.class);
		// One service instance per test answers both the bound calls and the start commands, so
		// state set through either is seen by both.
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		// Robolectric matches a bind request by intent equality, so the action and component here
		// must equal what the screen binds with.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		Intent cacheBind = new Intent("com.norrevan.samo.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
				Robolectric.buildService(AudioCacheService.class, cacheBind).create().get().onBind(cacheBind));
	}

	/**
	 * The descriptor is opened only to read its offset and length. The transform turns the result
	 * into "asset@offset", so it equals the source the player builds for the same asset after this
	 * descriptor is closed.
	 */
	private DataSource asset(int track) throws IOException {
		try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "track" + track + ".wav")) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	private void open(Intent intent) {
		// setup runs the activity through create, start and resume before the looper is drained.
		screen = Robolectric.buildActivity(Audio422659.class, intent).setup();
		activity = screen.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the paused main looper clock by ms, running tasks as they fall due, then idles once
	 * more for anything those tasks posted.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		idle();
	}

	/** Hands the screen's start commands to the service, as Android would. */
	private void deliver() {
		// Drains every queued start. Intents for other components, such as the cache service, are
		// dropped, and startId is always 1.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (AudioService.class.getName().equals(i.getComponent().getClassName())) service.onStartCommand(i, 0, 1);
		}
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		deliver();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		deliver();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Taps the list's row. */
	private void tap(int row) {
		((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
		deliver();
	}

	/**
	 * Reads the screen's own list, which can point elsewhere than the service's list, as the
	 * button test shows.
	 */
	private int listIndex() {
		return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getCurrentIndex();
	}

	private String shared() {
		menu(R.id.share);
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappedRowPlaysAndControlsFollowEveryState() {
		open(null);
		tap(1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Middle Tone", text(R.id.track_title));
		// 125000 ms formats as 2:05.
		assertEquals("2:05", text(R.id.time_total));
		assertEquals(DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void buttonsDriveTheServiceOrTheListItDoesNotPlay() {
		open(null);
		// With nothing loaded, play starts the list's first track.
		click(R.id.play);
		assertEquals("Low Tone", service.getNowPlayingText());
		click(R.id.next);
		assertEquals("Middle Tone", service.getNowPlayingText());
		idleFor(40000);
		click(R.id.pause);
		click(R.id.play);
		// Resumed where it was, not restarted.
		assertEquals(AudioService.State.Playing, service.getState());
		// Allows 1000 ms of drift around the 40 s that were played before the pause.
		assertEquals(40000, service.getCurrentPosition(), 1000);
		click(R.id.prev);
		assertEquals("Low Tone", service.getNowPlayingText());
		assertEquals(0, listIndex());
		// The service on another list: prev and next only move this list's position.
		Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
		// After this, the service no longer plays the screen's list: next goes from 0 to 1, prev
		// goes back to 0, and a second prev wraps to the last index, 2.
		service.setPlaylist(other);
		click(R.id.next);
		assertEquals(1, listIndex());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(2, listIndex());
		assertEquals(other, service.getPlaylist());
		assertEquals("Low Tone", service.getNowPlayingText());
	}

	@Test
	public void seekBarDragSeeks() {
		open(null);
		click(R.id.play);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser true makes this count as a drag, not a programmatic change; 65000 ms shows as
		// 1:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		idle();
		assertEquals(65000, service.getCurrentPosition(), 1000);
		assertEquals("1:05", text(R.id.time_current));
	}

	@Test
	public void repeatAndShuffleAreStoredShownAndFollowedAtTrackEnd() {
		open(null);
		ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
		// Tint of the indicator while the list is sequential, compared once shuffle is on.
		Object sequentialTint = shuffle.getColorFilter();
		// One tap moves the repeat indicator to repeat-one, so the track end at 193 replays Low
		// Tone.
		click(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		click(R.id.play);
		idleFor(DURATION);
		assertEquals("Low Tone", service.getNowPlayingText());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.norrevan.samo.AudioActivity", 0).getString("REPEAT_MODE", null));
		// Row 2 is the last track; with ALL_TRACKS its end wraps to the first track.
		tap(2);
		idleFor(DURATION);
		assertEquals("Low Tone", service.getNowPlayingText());
		menu(R.id.repeat_mode_off);
		// From index 0, prev wraps to the last track; with repeat off its end leaves nothing to
		// play, so the service stops.
		click(R.id.prev);
		idleFor(DURATION);
		assertEquals(AudioService.State.Stopped, service.getState());
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.norrevan.samo.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertNotEquals(sequentialTint, shuffle.getColorFilter());
		Playlist list = service.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
		click(R.id.play);
		int first = list.getCurrentIndex();
		idleFor(DURATION);
		// The track after the end is the one that follows the starting index in shuffleOrder.
		assertEquals(list.getItem(list.shuffleOrder.get(list.shuffleOrder.indexOf(first) + 1)), service.getCurrentItem());
	}

	@Test
	public void optionsMenuStopShareAndGoToCurrentTrack() {
		open(null);
		// With no track chosen, the share text carries no track title.
		assertEquals("Listening to Samo", shared());
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		tap(1);
		assertEquals("Listening to Middle Tone", shared());
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		// Nothing loaded: the list's current track.
		assertEquals("Listening to Middle Tone", shared());
		int toasts = ShadowToast.shownToastCount();
		menu(R.id.goto_current_track);
		// The list still has a current track after the stop, so no new toast appears.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void autoPlayTrackExtraPlaysOnceBound() {
		// Extra value 2 selects the third row, High Tone.
		open(new Intent(app, Audio422659.class).putExtra("AutoPlayTrack", 2));
		// The start command is taken only after open's idle has let the screen bind.
		deliver();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("High Tone", text(R.id.track_title));
	}

	@Test
	public void currentTimeBlinksOnlyWhilePaused() {
		open(null);
		click(R.id.play);
		idleFor(1000);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		click(R.id.pause);
		// While paused, the current time toggles every 500 ms: hidden after 500 ms, shown again
		// after 1000 ms.
		idleFor(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		idleFor(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		idleFor(500);
		click(R.id.stop);
		// After a stop, the time stays shown over 1.5 s, three blink periods.
		idleFor(1500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		// Leaving the screen while paused ends the blink.
		click(R.id.play);
		click(R.id.pause);
		screen.pause().stop();
		for (int tick = 0; tick < 2; tick++) {
			idleFor(500);
			assertEquals(View.VISIBLE, visibility(R.id.time_current));
		}
	}

	@Test
	public void failedTrackIsReportedAndSkippedOnlyWhenPlaybackWentOnByItself() throws IOException {
		// Asset 2 throws when it is set as the data source, so Middle Tone can never be played.
		ShadowMediaPlayer.addException(asset(2), new IOException("unreadable"));
		open(null);
		tap(1);
		// A track the user picked fails with a message and stops rather than being skipped.
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(app.getString(R.string.error_playing_track, "Middle Tone"), text(R.id.track_title));
		// Low Tone plays to its end. The move to the failed Middle Tone happened by itself, so
		// playback skips on to High Tone.
		click(R.id.prev);
		idleFor(DURATION);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("High Tone", service.getNowPlayingText());
	}

	@Test
	public void playOfAnotherListLoadsItAndPlaysWhenTheManagerReportsIt() throws Exception {
		Intent load = Audio422659_PlaylistManager.createLoadIntent(app, "Audio422659_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.norrevan.samo.extra.TRACK_INDEX", 2)
				.putExtra("com.norrevan.samo.extra.PLAYLIST_ID", "com.norrevan.samo.Audio422659")
				.putExtra("com.norrevan.samo.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// The service lacks this list id, so it fires the attached PendingIntent, which starts the
		// manager's load.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		// The same list the manager would report: three tracks with ids matching the play request.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.norrevan.samo.Audio422659", "Audio")
				.expand(new String[]{"track1.wav", "track2.wav", "track3.wav"}, new String[]{"A", "B", "C"},
						new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"});
		expander.folder = FOLDER.substring(0, FOLDER.length() - 1);
		final Playlist list = expander.build();
		// onPlaylistLoaded is called from a worker thread, and its effect shows on the main looper
		// after idle. A list with another id is ignored, so nothing is loaded.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander("x", "X").build()));
		worker.start();
		worker.join();
		idle();
		assertNull(service.getCurrentItem());
		// With a matching id, the waiting request plays its TRACK_INDEX 2, titled "C".
		worker = new Thread(() -> AudioService.onPlaylistLoaded(list));
		worker.start();
		worker.join();
		idle();
		assertEquals(list, service.getPlaylist());
		assertEquals("C", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, service.getState());

		// Another list, which the manager expands from the arrays: played as expanded.
		service.onStartCommand(new Intent(play).putExtra("com.norrevan.samo.extra.PLAYLIST_ID", "expanded")
				.putExtra("com.norrevan.samo.extra.TRACK_INDEX", 0), 0, 2);
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander("expanded", "Audio");
		placeholder.folder = expander.folder;
		// The manager expands into this empty list of id "expanded" from the resource arrays. The
		// service then plays its index 0, Low Tone.
		Audio422659_PlaylistManager.setLoadedPlaylist(placeholder.build());
		String extra = "com.norrevan.samo.PlaylistManager.extra.";
		Robolectric.buildIntentService(Audio422659_PlaylistManager.class).create().get().onHandleIntent(
				new Intent(Audio422659_PlaylistManager.getActionPrefix() + "action.EXPAND")
						.putExtra(extra + "FILES_RES_ID", R.array.Audio422659_track_files)
						.putExtra(extra + "TITLES_RES_ID", R.array.Audio422659_track_titles)
						.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio422659_track_descriptions)
						.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio422659_track_types));
		idle();
		assertEquals("Low Tone", service.getNowPlayingText());
	}
}
