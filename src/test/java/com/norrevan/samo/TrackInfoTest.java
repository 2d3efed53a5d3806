/*
 * Drives the track info dialog of Audio422659 against a loopback HTTP server that records every
 * requested path, answers with page, and can hold its reply behind gate. screen writes the items
 * as the playlist file, opens the screen and delivers service starts. trackInfo picks an item
 * through the context menu and expects a progress dialog, awaitInfo polls until the info dialog
 * replaces it, and assertInfo checks that dialog and closes it. Titles for assets and remote files
 * come from tags registered with Robolectric's metadata retriever.
 */
package com.norrevan.samo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String FOLDER = "Audio422659/playlist_852865_631726_422659";
	/**
	 * A stream page whose last field is the current song; its comma must survive into the dialog
	 * title, and STATUS is the stream-section text expected from this same page.
	 */
	private static final String GOOD = "<html><head></head><body>3,1,9,100,2,128,Song, with comma</body></html>";
	private static final String STATUS = "Server is online\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
			+ "Maximum listeners: 100\nBitrate: 128 kbps";
	/**
	 * Not checked: a tag-only result still fills the stream section (see showTrackInfo).
	 */
	private static final String ANY = new String();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A copy-on-write list, because the server's handler threads append to it while the test
	 * thread reads it.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private volatile String page = GOOD;
	/**
	 * Volatile, since handler threads read page and gate; the default latch has a count of 0, so
	 * replies go out at once unless a test installs a closed one.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private HttpServer server;
	private ExecutorService pool;
	private ActivityController<Audio422659> controller;
	private Services services;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 asks for any free loopback port, and base records the one actually chosen.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			try {
				// Holds the reply for up to 5 s until the gate opens, so a test can act while a
				// lookup is in flight; on timeout the page is still sent.
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.setExecutor(pool = Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Opening the gate releases any handler still waiting before the server and its threads
		// are stopped.
		gate.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	private static AudioItem item(String uri, String title, String description, AudioItem.Type type) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = title;
		builder.description = description;
		builder.type = type;
		return builder.build();
	}

	/**
	 * Saves the items as the screen's playlist file and opens the screen online, so the manager
	 * hands the list over.
	 */
	private void screen(AudioItem... items) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.norrevan.samo.Audio422659", "Audio");
		expander.folder = FOLDER;
		expander.items = new ArrayList<>(Arrays.asList(items));
		expander.timestamp = System.currentTimeMillis();
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio422659_playlist.json", 0));
		new Playlist.PlaylistFile(expander.build()).write(out);
		out.close();
		// Services is built before the activity so the screen's bindService finds the registered
		// binders.
		services = new Services().bindable();
		controller = Robolectric.buildActivity(Audio422659.class).setup();
		services.deliverAll();
	}

	private void trackInfo(int index) {
		RoboMenuItem menuItem = new RoboMenuItem(index);
		// Group 6 is taken as the track-info action, and the item id is the list position of the
		// chosen track.
		menuItem.setGroupId(6);
		controller.get().onContextItemSelected(menuItem);
		// The lookup runs in the background, so a progress dialog must be showing first.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	private static Dialog awaitInfo() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s, running main-looper tasks each round so the
		// finished lookup can post its result and show the dialog.
		for (int i = 0; i < 500; i++) {
			Services.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("no info dialog");
	}

	/**
	 * The section's text, or null when heading, line and text are all hidden.
	 */
	private static String section(Dialog dialog, int heading, int line, int text) {
		// Heading, divider line and text must share one visibility; a mismatch fails before any
		// text is read.
		int shown = dialog.findViewById(text).getVisibility();
		assertEquals(shown, dialog.findViewById(heading).getVisibility());
		assertEquals(shown, dialog.findViewById(line).getVisibility());
		return shown == View.VISIBLE ? ((TextView) dialog.findViewById(text)).getText().toString() : null;
	}

	/**
	 * Checks the open info dialog and closes it as the back key would.
	 */
	private void assertInfo(String title, String status, String description) throws InterruptedException {
		Dialog dialog = awaitInfo();
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// Artist, album and year are expected hidden for every item here, since only titles are
		// ever tagged.
		assertNull(section(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
		assertNull(section(dialog, R.id.album_heading, R.id.album_line, R.id.album_text));
		assertNull(section(dialog, R.id.year_heading, R.id.year_line, R.id.year_text));
		if (status != ANY) assertEquals(status, section(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
		assertEquals(description, section(dialog, R.id.description_heading, R.id.description_line, R.id.description_text));
		dialog.cancel();
		// Android prepares a managed dialog at each showDialog; Robolectric's showDialog only when
		// it creates one, so the closed dialog is dropped to have the next one prepared.
		controller.get().removeDialog(2);
	}

	private void tagAsset(String file, String title) throws Exception {
		// Keys the retriever's data by the asset's place in the package, the same for every opening.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file);
		// The title is registered under the asset's offset-based key, so any later opening of the
		// same asset finds the same tag.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		afd.close();
	}

	@Test
	public void assetRemoteAndStreamShowTheirInfo() throws Exception {
		tagAsset("track2.wav", "Tagged");
		ShadowMediaMetadataRetriever.addMetadata(base + "/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Web Tag");
		screen(item("track2.wav", "Middle Tone", "A tone.", AudioItem.Type.ASSET),
				item(base + "/tagged.mp3", "Remote", "", AudioItem.Type.REMOTE),
				item(base + "/plain.mp3", "Plain", "Untagged.", AudioItem.Type.REMOTE),
				item(base + "/stream", "Radio", "Live radio.", AudioItem.Type.LIVE_STREAM));
		trackInfo(0);
		assertInfo("Middle Tone\n\nTagged", ANY, "A tone.");
		trackInfo(1);
		// An empty description hides its whole section, so null is expected.
		assertInfo("Remote\n\nWeb Tag", ANY, null);
		trackInfo(2);
		// An untagged remote file shows its title alone, and its stream section is hidden.
		assertInfo("Plain", null, "Untagged.");
		trackInfo(3);
		assertInfo("Radio\n\nSong, with comma", STATUS, "Live radio.");
		// Only the live stream fetched a page, at a path other than the item's /stream; the remote
		// files read their tags without a request.
		assertEquals("[/7.html]", requests.toString());
	}

	@Test
	public void failedStreamPageIsSkippedUntilALookupSucceedsAndUnopenableAssetShowsItsItem() throws Exception {
		tagAsset("track1.wav", "Tagged");
		// A page without the expected fields makes the stream lookup fail, so only the title and
		// description show.
		page = "<html><body>Server is down</body></html>";
		screen(item(base + "/stream", "Radio", "Live radio.", AudioItem.Type.LIVE_STREAM),
				item("track1.wav", "Low Tone", "", AudioItem.Type.ASSET),
				item("missing.wav", "Gone", "Not packed.", AudioItem.Type.ASSET));
		trackInfo(0);
		assertInfo("Radio", null, "Live radio.");
		page = GOOD;
		trackInfo(0);
		assertInfo("Radio", null, "Live radio.");
		// After the failure, choosing the stream again made no new request even though the page is
		// now good.
		assertEquals(1, requests.size());
		trackInfo(2);
		// An asset missing from the package still shows its item's title and description.
		assertInfo("Gone", null, "Not packed.");
		trackInfo(1);
		assertInfo("Low Tone\n\nTagged", ANY, null);
		trackInfo(0);
		// A successful lookup of the tagged asset lets the stream page be fetched again, which
		// makes the second request.
		assertInfo("Radio\n\nSong, with comma", STATUS, "Live radio.");
		assertEquals(2, requests.size());
	}

	private void awaitRequests(int count) throws InterruptedException {
		// Waits up to about 5 s for the handler to record the requests, then asserts the exact
		// count so that extra requests also fail.
		for (int i = 0; i < 500 && requests.size() < count; i++) Thread.sleep(10);
		assertEquals(count, requests.size());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		// A closed gate keeps the stream request hanging, so the task is still running when it is
		// cancelled.
		gate = new CountDownLatch(1);
		screen(item(base + "/stream", "Radio", "", AudioItem.Type.LIVE_STREAM));
		trackInfo(0);
		awaitRequests(1);
		Audio422659 screen = controller.get();
		MetadataTask task = screen.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling the progress dialog must cancel the running task before its reply arrives.
		progress.cancel();
		Services.idle();
		assertTrue(task.isCancelled());
		gate.countDown();
		// Releases the reply and gives the cancelled task about half a second of looper runs in
		// which it could still show something.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			Services.idle();
		}
		// No info dialog appeared, and the screen cleared both its pending item and its showing
		// flag.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertTrue(screen.pendingTrackItem == null && !screen.showingTrackInfo);
	}

	@Test
	public void lookupAndInfoDialogSurviveRecreation() throws Exception {
		gate = new CountDownLatch(1);
		screen(item(base + "/stream", "Radio", "Live radio.", AudioItem.Type.LIVE_STREAM));
		trackInfo(0);
		awaitRequests(1);
		// Robolectric's showDialog keeps its dialogs apart from the ones Android saves, so each
		// recreation reopens the shown dialog here, as Android would.
		controller.recreate();
		// The gate opens only after recreation, so the held reply arrives after the old screen is
		// gone; the new screen's own request is the second one awaited below.
		gate.countDown();
		services.deliverAll();
		// Id 3 reopens the progress dialog that was showing; id 2 below reopens the info dialog.
		controller.get().showDialog(3);
		awaitRequests(2);
		awaitInfo();
		// This second recreation happens while the info dialog is open, and the dialog's content
		// must come back unchanged.
		controller.recreate();
		services.deliverAll();
		controller.get().showDialog(2);
		assertInfo("Radio\n\nSong, with comma", STATUS, "Live radio.");
	}
}
