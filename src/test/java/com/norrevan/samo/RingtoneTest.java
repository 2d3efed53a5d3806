/*
 * Tests for setting a track as ringtone, notification or alarm sound from the Audio422659 context
 * menu, and for SetRingtoneService itself. Setup mounts external storage and goes offline so the
 * screen builds its list in place. It then opens the screen and records every ringtone-set or
 * error broadcast in results. Before starting SetRingtoneService, the screen asks for
 * write-settings access through a dialog and the settings screen, then for storage permission. The
 * tests walk that chain with confirm, receiveResult and answerPermission, then deliver the service
 * start themselves.
 */
package com.norrevan.samo;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Aligned with FOLDERS by index t: 0 is the ringtone, 1 the notification sound and 2 the
	 * alarm. The menu group for type t is t + 1.
	 */
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();
	private Services services;
	private Audio422659 screen;
	private Playlist playlist;

	/** The media store: keeps each inserted entry under its own uri. */
	public static class MediaStore extends ContentProvider {
		final Map<Uri, ContentValues> entries = new HashMap<>();

		@Override public Uri insert(Uri uri, ContentValues values) {
			// Ids follow the entry count, so the first insert gets /1; nothing is ever removed, so
			// ids stay distinct.
			Uri entry = ContentUris.withAppendedId(uri, entries.size() + 1);
			entries.put(entry, values);
			return entry;
		}
		@Override public boolean onCreate() { return true; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void openScreenOffline() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		services = new Services().bindable();
		screen = Robolectric.buildActivity(Audio422659.class).setup().get();
		services.deliverAll();
		// The screen's list is read by reflection so tests can change its tracks in place.
		playlist = ReflectionHelpers.getField(screen, "playlist");
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	/** Long-presses the track's row; its menu's items go to items as "group id title". */
	private ListView openMenu(int track, List<String> items) {
		// getChildAt takes a child position, which equals the row only while every row is laid
		// out.
		assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track).performLongClick());
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			MenuItem item = (MenuItem) menu.getItemAtPosition(i);
			items.add(item.getGroupId() + " " + item.getItemId() + " " + item.getTitle());
		}
		return menu;
	}

	/**
	 * group picks the type (1 ringtone, 2 notification, 3 alarm) and the item id is the track
	 * index, as in the menu listing below.
	 */
	private void select(int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
	}

	private void confirm(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks the dialog's message before pressing its positive button, then idles so the
		// button's work is done.
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Services.idle();
	}

	private void noPhone() {
		// PHONE_TYPE_NONE makes the device count as unable to ring.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
	}

	private void allowWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Answers the storage permission request as the system does, through the screen's activity result. */
	private void answerPermission(int requestCode, int result) {
		if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
		// The "@android:requestPermissions:" who-string routes this result to the screen's
		// permission callback rather than to onActivityResult.
		shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
	}

	/** Hands the screen's SetRingtoneService start to the service; false when there was none. */
	private boolean deliverRingtoneIntent() {
		Intent intent = shadowOf(screen).getNextStartedService();
		if (intent != null) services.deliver(intent);
		return intent != null;
	}

	/** The copy in the shared folder of TYPES[t] is its default, flagged as that type in the media store. */
	private void assertDefault(MediaStore store, int t, String name, byte[] content, String title) throws IOException {
		File copy = new File(Environment.getExternalStoragePublicDirectory(FOLDERS[t]), name);
		assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
		ContentValues entry = store.entries.get(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[t]));
		// Path, title and the three type flags are compared as one list, so one failure shows all
		// five values. Only the flag for type t is true.
		assertEquals(Arrays.asList(copy.getPath(), title, t == 0, t == 1, t == 2), Arrays.asList(entry.get(DATA),
				entry.get(TITLE), entry.get(IS_RINGTONE), entry.get(IS_NOTIFICATION), entry.get(IS_ALARM)));
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(results.size() - 1));
	}

	private void assertTrackIsDefault(MediaStore store, int t, int track) throws IOException {
		String name = "track" + (track + 1) + ".wav";
		// Reads the source tone from the project's asset folder, relative to the test's working
		// directory.
		assertDefault(store, t, name, Files.readAllBytes(new File("src/main/assets/" + playlist.folder + "/" + name).toPath()),
				playlist.getItem(track).title);
	}

	@Test
	public void setsEachTypeAfterTheGrantsAndThenStraightAway() throws IOException {
		MediaStore store = Robolectric.setupContentProvider(MediaStore.class, "media");
		// With a rationale due, the screen explains the storage request in a dialog before asking.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		for (int t = 0; t < 3; t++) {
			allowWriteSettings(false);
			shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
			select(t + 1, t);
			confirm(R.string.write_settings_permission_request);
			ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
			// The settings screen is started with request code 50, separate from the permission
			// codes 1 to 3.
			assertEquals(50, settings.requestCode);
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
			allowWriteSettings(true);
			shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
			confirm(R.string.file_save_permission_request);
			// The storage request uses the menu group as its code, here t + 1.
			assertEquals(t + 1, shadowOf(screen).getLastRequestedPermission().requestCode);
			answerPermission(t + 1, PackageManager.PERMISSION_GRANTED);
			assertTrue(deliverRingtoneIntent());
			assertTrackIsDefault(store, t, t);
		}
		Dialog lastDialog = ShadowDialog.getLatestDialog();
		select(1, 2);
		// With both grants in place no dialog opens, and the setting starts at once.
		assertSame(lastDialog, ShadowDialog.getLatestDialog());
		assertTrue(deliverRingtoneIntent());
		assertTrackIsDefault(store, 0, 2);
	}

	@Test
	public void refusedWithTheirMessages() {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// A live stream cannot be copied, so it is refused with the type's name in the message.
		playlist.getItem(1).type = AudioItem.Type.LIVE_STREAM;
		select(2, 1);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// Track 9 does not exist in the three-track list.
		select(3, 9);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		noPhone();
		select(1, 0);
		// Without a phone, a ringtone is refused.
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// None of the refusals started the service.
		assertFalse(deliverRingtoneIntent());
	}

	@Test
	public void aDeniedPermissionSetsNothing() {
		allowWriteSettings(false);
		select(1, 0);
		confirm(R.string.write_settings_permission_request);
		// Cancelling the settings screen ends the chain before any storage request.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		allowWriteSettings(true);
		select(2, 0);
		// With write settings already allowed, the screen goes straight to the storage request,
		// code 2 for a notification sound.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		answerPermission(2, PackageManager.PERMISSION_DENIED);
		assertFalse(deliverRingtoneIntent());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void longPressOpensTheTrackMenuThatShares() {
		List<String> items = new ArrayList<>();
		ListView menu = openMenu(1, items);
		// Each entry reads "group id title"; every item id is 1, the track's index, and the group
		// tells the action.
		assertEquals(Arrays.asList("6 1 Track info", "1 1 Set as ringtone", "2 1 Set as notification sound",
				"3 1 Set as alarm sound", "4 1 Share"), items);
		AudioItem track = playlist.getItem(1);
		track.album = "Album";
		track.artist = "Artist";
		// Position 4 is Share.
		shadowOf(menu).performItemClick(4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// Album and artist are added in brackets after the title.
		assertEquals(screen.getString(R.string.listening_to, track.title + " (Album, Artist)"), share.getStringExtra(Intent.EXTRA_TEXT));
		noPhone();
		items.clear();
		openMenu(1, items);
		// Without a phone, the ringtone entry is left out of the menu.
		assertFalse(items.contains("1 1 Set as ringtone"));
	}

	@Test
	public void serviceDownloadsARemoteTrackAndReportsWhatFails() throws IOException {
		byte[] tone = {'R', 'I', 'F', 'F', 1, 2, 3};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves the bytes only at /beep.wav and answers 404 anywhere else; a length of -1 sends
		// no body.
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/beep.wav");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
			if (found) exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		try {
			AudioItem.Builder remote = new AudioItem.Builder();
			// Port 0 at creation lets the system pick a free port, read back here.
			remote.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/beep.wav";
			remote.title = "Beep";
			remote.type = AudioItem.Type.REMOTE;
			Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, remote.build())
					.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			services.deliver(intent); // Robolectric's own media store takes no entry given by file path
			assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), results);
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
			// With this provider under "media", the same intent now stores an entry and sets the
			// default.
			MediaStore store = Robolectric.setupContentProvider(MediaStore.class, "media");
			services.deliver(intent);
			assertDefault(store, 1, "beep.wav", tone, "Beep");
			remote.uri += ".gone";
			// The changed path gets a 404, so the service reports an error and the store keeps its
			// single entry.
			services.deliver(intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, remote.build()));
			assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(2));
			assertEquals(1, store.entries.size());
		} finally {
			server.stop(0);
		}
	}
}
