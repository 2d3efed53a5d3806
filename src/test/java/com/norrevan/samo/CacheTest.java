/*
 * Robolectric tests that drive AudioCacheService and FileDownloader through their intents. The
 * results are checked through the local broadcasts they send, the files they write, and the
 * shadows' record of foreground state, notifications and started services. Before each test, a new
 * HTTP server on a free local port and a new LocalBroadcastManager are set up. After each test,
 * the gate opens, the server and its threads stop, and the cache files the tests use are reset, so
 * no static state reaches the next test. Helpers build request intents, deliver started services
 * until none remain, and search the broadcasts that were heard.
 */
package com.norrevan.samo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache's jobs: AudioCacheService with its loader, saver and updater, FileDownloader,
 * and the screen's side of them. Files come from a server on 127.0.0.1: "/big..." is 2.5 MB,
 * "/slow..." 6 MB that stops halfway until the gate opens, any other path answers with its own
 * path, as text/html when it ends in .html.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of every action and extra name the tests build.
	 */
	private static final String P = "com.norrevan.samo.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Services services = new Services();
	/**
	 * Every broadcast the test receiver got, in arrival order.
	 */
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds back the second half of each "/slow" body; it opens only once, in a test or in stop.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * The download notification as it stood at the latest PROGRESS broadcast.
	 */
	private Notification progressNotification;
	private HttpServer server;
	private ExecutorService pool;
	private String base;

	@Before
	public void serve() throws IOException {
		// LocalBroadcastManager is a process-wide singleton: a fresh one keeps the receivers of
		// services from earlier tests out of this one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Runs AsyncTasks inline, so their results are in place when the call that started them
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Port 0 lets the system pick a free port; it is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			// "/big" and "/slow" get zero-filled bodies of 2500000 and 6000000 bytes; any other
			// path gets its own path as the body, e.g. "/t1.mp3".
			byte[] body = path.startsWith("/big") ? new byte[2500000] : path.startsWith("/slow") ? new byte[6000000] : path.getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared even for "/slow", so the client sees a total of 6000000
			// while only half has arrived.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// For "/slow" half is 3000000, so 3 MB is flushed and the handler then waits on
				// the gate; for other paths the whole body goes out at once.
				int half = path.startsWith("/slow") ? 3000000 : body.length;
				out.write(body, 0, half);
				out.flush();
				// After 10 s without the gate, await returns false and the body is left short.
				if (half < body.length && gate.await(10, TimeUnit.SECONDS)) out.write(body, half, body.length - half);
			} catch (IOException | InterruptedException e) {
				// The client stopped reading.
			}
		});
		server.setExecutor(pool = Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Opened first so a handler still waiting on "/slow" can finish before the server stops.
		gate.countDown();
		server.stop(0);
		pool.shutdownNow();
		// Passing null for each cache file name the tests use drops what was registered for it, so
		// the next test starts from the files on disk.
		for (String name : new String[]{"audio_cache.dat", "t.dat", "a.dat", "b.dat"}) AudioCacheService.registerCacheMap(name, null);
	}

	@Test
	public void downloadsInCacheRefusedOfflineAndDeletes() throws IOException {
		AudioCacheService cache = services.get(AudioCacheService.class);
		listen();
		String url = base + "/big.mp3";
		// Delivering only queues the download, so the status is QUEUED and the service is already
		// in the foreground with the download notification.
		services.deliver(cacheIntent("DOWNLOAD", url));
		assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(url).status);
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		// Runs the queued download to its end.
		services.deliverAll();
		File file = new File(cache.getCachePath(url));
		assertEquals(2500000, file.length());
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
		assertEquals("audio/*", accepts.get(0));
		assertEquals(2500000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// At least 2 MiB of the 2.5 MB had been reported as progress before the end.
		assertTrue(progressNotification.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(file.getPath(), heard("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

		// A second request for a cached URL sends ALREADY_IN_CACHE with the same path and makes no
		// new download.
		services.deliver(cacheIntent("DOWNLOAD", url));
		assertEquals(file.getPath(), heard("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Offline, a new request is dropped: no entry, no service started, nothing left in the
		// foreground.
		setNetwork(null);
		services.deliver(cacheIntent("DOWNLOAD", base + "/t2.mp3"));
		assertFalse(cache.hasEntry(base + "/t2.mp3"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Deleting needs no network.
		services.deliver(cacheIntent("DELETE", url));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertNotNull(heard("AudioCache.broadcast.DELETED"));
	}

	@Test
	public void savesAndLoadsTheCacheFile() throws IOException {
		AudioCacheService cache = services.get(AudioCacheService.class);
		listen();
		String url = base + "/t1.mp3";
		// Selecting a cache file that doesn't exist yet sends ERROR.
		cache.selectCache("t.dat", false);
		services.deliverAll();
		assertNotNull("a missing file is an error", heard("AudioCache.broadcast.ERROR"));
		cache.setCachedFlag(url, true);
		cache.setItemStatus(url, CacheItem.Status.DOWNLOADED);
		// With ONLY_IF_CHANGED, the save goes ahead because the flags were just changed.
		services.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true));
		services.deliverAll();
		assertEquals("t.dat", heard("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		// The same save with no change since starts nothing.
		services.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true));
		assertNull("nothing changed since", shadowOf(app).getNextStartedService());

		// The next run of the app: a new service loads the file.
		cache.onDestroy();
		AudioCacheService.registerCacheMap("t.dat", null);
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.selectCache("t.dat", false);
		services.deliverAll();
		assertTrue(next.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, next.getCacheItem(url).status);
		// An explicit LOAD_CACHE gives the second LOADED; the first came from selectCache.
		next.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class), 0, 1);
		services.deliverAll();
		assertEquals(2, count("AudioCache.broadcast.LOADED"));
	}

	@Test
	public void downloadUnderAnotherCacheFileIsRecordedThere() throws IOException {
		AudioCacheService cache = services.get(AudioCacheService.class);
		listen();
		String url = base + "/t1.mp3";
		cache.selectCache("a.dat", false);
		// Queued while a.dat is the selected cache file.
		services.deliver(cacheIntent("DOWNLOAD", url));
		// The screen's switch to another cache file while the download is queued.
		cache.saveCache("a.dat");
		cache.closeCache("a.dat");
		cache.selectCache("b.dat", false);
		// The download finishes after b.dat is selected, yet it is recorded in a.dat on disk and
		// not in b.dat.
		services.deliverAll();
		assertNotNull(heard("AudioCache.broadcast.DOWNLOADED"));
		assertFalse(cache.hasEntry(url));
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.read(app, "a.dat");
		assertTrue(saved.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void fileDownloaderToFileOrFolderWithAndWithoutOverwrite() throws IOException {
		listen();
		File dir = new File(app.getFilesDir(), "dl");
		dir.mkdirs();
		File file = new File(dir, "x.mp3");
		// A TO_PATH naming a file writes exactly there.
		services.deliver(download("/t1.mp3", file));
		assertEquals("/t1.mp3", text(file));
		// With OVERWRITE false the existing file is kept, and no request is made, as the single
		// Accept header shows.
		services.deliver(download("/t2.mp3", file).putExtra(P + "extra.OVERWRITE", false));
		assertEquals("/t1.mp3", text(file));
		assertEquals("kept without a request", 1, accepts.size());
		services.deliver(download("/t2.mp3", file));
		assertEquals("/t2.mp3", text(file));
		// A TO_PATH naming a folder writes a file named after the URL's last segment.
		services.deliver(download("/t3.mp3", dir));
		assertEquals("/t3.mp3", text(new File(dir, "t3.mp3")));
		// Four, because the kept file at OVERWRITE false is also reported as DOWNLOADED.
		assertEquals(4, count("FileDownloader.broadcast.DOWNLOADED"));

		File page = new File(dir, "page.mp3");
		// A reply with a type on the refused list is an ERROR, and no file is left behind.
		services.deliver(download("/page.html", page)
				.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
		assertNotNull(heard("FileDownloader.broadcast.ERROR"));
		assertFalse(page.exists());
	}

	@Test
	public void fileDownloaderProgressAndCancelByUrlAndTime() throws Exception {
		listen();
		File file = new File(app.getFilesDir(), "slow.mp3");
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The download carries timestamp 2000, which later cancels are compared against.
		downloader.onStartCommand(download("/slow.mp3", file).putExtra(P + "extra.TIMESTAMP", 2000L), 0, 1);
		// Polls for up to about 10 s, idling the main looper so broadcasts from the worker are
		// delivered.
		for (int i = 0; i < 2000 && count("FileDownloader.broadcast.PROGRESS") == 0; i++) {
			Thread.sleep(5);
			Services.idle();
		}
		// TOTAL_BYTES comes from the declared length, not from the 3 MB sent so far.
		assertEquals(6000000, heard("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
		// A cancel older than the download (1000 < 2000) and a cancel for another URL both leave
		// it running.
		downloader.onStartCommand(cancel(base + "/slow.mp3", 1000), 0, 2);
		downloader.onStartCommand(cancel(base + "/other.mp3", 3000), 0, 3);
		Services.idle();
		assertEquals("an older cancel or another URL leaves it", 0, count("FileDownloader.broadcast.CANCELLED"));
		// A newer cancel for the same URL.
		downloader.onStartCommand(cancel(base + "/slow.mp3", 3000), 0, 4);
		// Lets the blocked read return so the worker can act on the cancel.
		gate.countDown();
		// Waits until the service stops itself with the id of the matching cancel, 4.
		for (int i = 0; i < 2000 && shadowOf(downloader).getStopSelfId() != 4; i++) Thread.sleep(5);
		Services.idle();
		assertEquals(2, count("FileDownloader.broadcast.CANCELLED"));
		assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED"));
		// The partial file is removed.
		assertFalse(file.exists());
		// A cancel for all, with no extras at all.
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 5);
		for (int i = 0; i < 2000 && shadowOf(downloader).getStopSelfId() != 5; i++) Thread.sleep(5);
		Services.idle();
		assertEquals("cancel requests are no downloads", 0, count("FileDownloader.broadcast.ERROR"));
	}

	@Test
	public void screenBindsMergesOldCacheOnceAndRunsMenuCases() throws IOException {
		// A cache file under the screen's older file name; the screen merges it into the service
		// on its first start and deletes the file.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setCached(base + "/old.mp3", true);
		old.write(app, "Audio422659_cache.dat");
		ActivityController<Audio422659> controller = screen();
		AudioCacheService cache = services.get(AudioCacheService.class);
		assertTrue(cache.hasEntry(base + "/old.mp3"));
		assertFalse(app.getFileStreamPath("Audio422659_cache.dat").exists());
		controller.stop().restart();
		// A restart doesn't ask for the merge again.
		for (Intent started : run()) assertFalse(started.hasExtra(P + "extra.MERGE_AND_DELETE"));

		// Replaces the screen's playlist with three remote tracks served by the local server.
		String[] urls = remotePlaylist(controller.get(), 3);
		// Group 12 on track 0 ends with that track cached.
		menu(controller.get(), 12, 0);
		run();
		assertTrue(cache.isCached(urls[0]));
		// Group 11 on track 1 downloads it and then plays it from index 1.
		menu(controller.get(), 11, 1);
		boolean plays = false;
		for (Intent started : run())
			plays |= (P + "audio.action.PLAY").equals(started.getAction()) && started.getIntExtra(P + "extra.TRACK_INDEX", -1) == 1;
		assertTrue("downloaded, then played", plays);
		menu(controller.get(), 12, 2);
		menu(controller.get(), 13, 2);
		// The first started service, from group 12, is skipped; the second one is the cancel from
		// group 13.
		shadowOf(app).getNextStartedService();
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		assertEquals(urls[2], cancel.getStringExtra(P + "extra.FROM_URI"));
		assertEquals("audio_cache.dat", cancel.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));

		// Group 18 resets the track's progress to 0.
		cache.setProgress(urls[0], 7);
		menu(controller.get(), 18, 0);
		assertEquals(0, cache.getCacheItem(urls[0]).progress);
		String path = cache.getCachePath(urls[0]);
		// Group 19 deletes the cached file and clears the cached flag.
		menu(controller.get(), 19, 0);
		Services.idle();
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(urls[0]));
	}

	@Test
	public void cacheStatusTaskReconcilesFilesQueueAndPlayer() throws IOException {
		// Mounted storage is needed for the cache directory to be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Audio422659> controller = screen();
		AudioCacheService cache = services.get(AudioCacheService.class);
		String[] u = remotePlaylist(controller.get(), 6);
		// Track 0 is marked cached, but no file is ever written for it.
		cache.setCachedFlag(u[0], true);
		cache.setItemStatus(u[1], CacheItem.Status.DOWNLOADED);
		cache.setItemStatus(u[2], CacheItem.Status.DOWNLOADED);
		cache.setItemStatus(u[3], CacheItem.Status.QUEUED);
		cache.setItemStatus(u[5], CacheItem.Status.PLAYING);
		new File(AudioCacheMap.getCacheDirectory()).mkdirs();
		// Only track 1 gets a file on disk, an empty one.
		new FileOutputStream(cache.getCachePath(u[1])).close();
		// Group 14 on track 4 starts streaming it.
		menu(controller.get(), 14, 4);
		run();
		// The restart is where the screen checks the entries against the files, the queue and the
		// player, as the asserts below show.
		controller.stop().restart();
		boolean restarted = false;
		for (Intent started : run()) restarted |= u[3].equals(started.getStringExtra(P + "extra.FROM_URI"));
		assertTrue("queued, restarted", restarted);
		assertFalse("file gone", cache.isCached(u[0]));
		assertTrue("file there", cache.isCached(u[1]));
		// Marked DOWNLOADED with no file, so it is reset to NONE.
		assertEquals(CacheItem.Status.NONE, cache.getCacheItem(u[2]).status);
		assertEquals(CacheItem.Status.STREAMING, cache.getCacheItem(u[4]).status);
		// PLAYING on a track that isn't being played becomes STOPPED.
		assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem(u[5]).status);

		// Group 16 on the streaming track leaves it PAUSED after the next restart.
		menu(controller.get(), 16, 4);
		run();
		controller.stop().restart();
		run();
		assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem(u[4]).status);
		// Group 17 stops the AudioService.
		menu(controller.get(), 17, 4);
		run();
		assertTrue(services.get(AudioService.class).isStopped());
	}

	private ActivityController<Audio422659> screen() {
		// Both services are bound to the test's own instances before the screen starts, so the
		// screen talks to the objects the asserts read.
		bind(AudioService.class, P + "audio.action.START");
		bind(AudioCacheService.class, P + "AudioCache.action.START");
		listen();
		// The screen is built offline, as AdapterTest notes it then builds its list in onCreate;
		// the earlier network is restored afterwards.
		NetworkInfo online = setNetwork(null);
		ActivityController<Audio422659> controller = Robolectric.buildActivity(Audio422659.class).setup();
		setNetwork(online);
		run();
		return controller;
	}

	private void bind(Class<? extends android.app.Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		// Makes bindService for this intent connect to the test's own service instance and its
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), services.get(cls).onBind(intent));
	}

	/**
	 * Delivers every intent started so far, and those they start, and returns them.
	 */
	private List<Intent> run() {
		List<Intent> all = new ArrayList<>();
		Services.idle();
		// Intents that are started while others are delivered join the queue and are delivered in
		// the same loop.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; all.add(next)) services.deliver(next);
		return all;
	}

	private String[] remotePlaylist(Audio422659 screen, int count) {
		// Reads the screen's private playlist field by reflection.
		Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
		String[] urls = new String[count];
		playlist.items = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			AudioItem.Builder builder = new AudioItem.Builder();
			// URLs such as base + "/r0.mp3", which the server answers with their own path.
			builder.uri = urls[i] = base + "/r" + i + ".mp3";
			builder.type = AudioItem.Type.REMOTE;
			playlist.items.add(builder.build());
		}
		return urls;
	}

	private static void menu(Audio422659 screen, int group, int index) {
		// The index is the menu item's id, and the group selects the action; assertTrue requires
		// the screen to handle it.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
	}

	/**
	 * Returns the previous network so callers can restore it.
	 */
	private NetworkInfo setNetwork(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	private Intent cacheIntent(String action, String url) {
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
	}

	private Intent download(String path, File to) {
		// With no OVERWRITE extra; the tests show that this overwrites an existing file.
		return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + path)
				.putExtra(P + "extra.TO_PATH", to.getPath());
	}

	private Intent cancel(String url, long timestamp) {
		return new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", timestamp);
	}

	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR"})
			filter.addAction(P + "FileDownloader.broadcast." + action);
		for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		// The services' broadcasts carry CATEGORY_DEFAULT, and a filter must list every category
		// an intent carries to match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
				// The service's own receiver, registered first, has updated it by now.
				if (intent.getAction().endsWith("PROGRESS"))
					progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
			}
		}, filter);
	}

	/**
	 * Returns the first match or null, so later broadcasts of the same action are not seen here.
	 */
	private Intent heard(String action) {
		for (Intent intent : heard) if ((P + action).equals(intent.getAction())) return intent;
		return null;
	}

	private int count(String action) {
		int n = 0;
		for (Intent intent : heard) if ((P + action).equals(intent.getAction())) n++;
		return n;
	}

	private static String text(File file) throws IOException {
		// Decoded with the default charset, which is enough because the bodies are ASCII paths.
		return new String(Files.readAllBytes(file.toPath()));
	}
}
