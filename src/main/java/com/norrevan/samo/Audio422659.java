package com.norrevan.samo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's select and menu callbacks and View.OnClickListener itself, so
 * TrackListAdapter rows and every transport button call back into this one instance, and onClick
 * tells the buttons apart by view id.
 */
public class Audio422659 extends AndromoActivity implements TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener, View.OnClickListener {

	private static boolean
			flagEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable is its
	 * only user here.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * -1 until onCreate resolves it with AppLabel.resolve; the share actions use it to build the
	 * fallback text when a track yields no usable name.
	 */
	int appLabelRes = -1;
	/**
	 * rotation is read from the default display in onCreate and stays -1 when no display is
	 * returned; toolbarColor is only written by onToolbarSwatchReady when it receives a color
	 * other than -1.
	 */
	private int
			rotation = -1,
			toolbarColor;
	/**
	 * The activity's working playlist. onServiceConnected can swap it for the service's own
	 * instance when the two match, after which both sides share one object and index or state
	 * changes made by the service show up here directly.
	 */
	private Playlist
			playlist;
	/**
	 * Mirrors whatever setTrackTitle last wrote, so the title survives recreation through
	 * onSaveInstanceState. Several places compare it with R.string.no_track to decide whether to
	 * overwrite the visible title.
	 */
	private String statusText;
	/**
	 * All three use -1 for nothing pending. The ringtone type and track index carry a context-menu
	 * choice across permission dialogs and the write-settings screen. autoPlayTrack comes from the
	 * launching intent's "AutoPlayTrack" extra and is used once, by whichever of
	 * onServiceConnected or refreshAdapter first has both a playlist and a service.
	 */
	private int
			pendingRingtoneType = -1,
			pendingTrackIndex = -1,
			autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView
			recyclerView;
	protected LinearLayoutManager
			layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null there when
	 * needRefreshAction is false; showRefreshAction and hideRefreshAction depend on that null
	 * check.
	 */
	private MenuItem
			refreshMenuItem;
	/**
	 * autoPlayPending asks for track 0 to be played once a service and playlist exist.
	 * progressPending keeps a spinner request made before the menu existed. needRefreshAction
	 * decides whether the refresh item stays in the menu. retainingConfig is set by
	 * onRetainCustomNonConfigurationInstance and cleared in onPause. playlistExpandable marks a
	 * playlist that comes from the playlist manager instead of being built in onCreate. The last
	 * three, along with progressPending, are saved across recreation.
	 */
	private boolean
			autoPlayPending,
			progressPending,
			needRefreshAction,
			retainingConfig,
			playlistExpandable;
	/**
	 * True while the track info dialog (id 2) is meant to be open. The dialog's OK and cancel
	 * handlers clear it, and onPrepareDialog skips filling the dialog when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Found lazily with findViewById the first time they are needed. trackTitleView is set to null
	 * in onStop and in playTrack, and updatePlayerUi treats a null trackTitleView as a reason to
	 * rewrite the title.
	 */
	private TextView
			currentTimeView,
			totalTimeView,
			trackTitleView;
	private ImageButton
			playButton,
			pauseButton;
	private SeekBar seekBar;
	/**
	 * Start values for the control tint. applyThemeColors replaces both from the toolbar theme or
	 * from a passed color before the indicators are drawn.
	 */
	private int
			primaryColor = 0xDfffffff, // 87% white
			secondaryColor = 0xDfffffff; // 87% white
	/**
	 * serviceBound and bindRequested together keep onStart and playTrack from binding the player
	 * twice. The four *Enabled flags decide which context-menu entries appear and which choices
	 * are acted on. showShareAction decides whether the toolbar share item is kept.
	 * timeBlinkVisible flips on each blink tick.
	 */
	private boolean
			serviceBound = false,
			bindRequested = false,
			ringtoneEnabled = true,
			notificationEnabled = true,
			alarmEnabled = true,
			shareEnabled = true,
			showShareAction = true,
			timeBlinkVisible = false;
	/**
	 * Created with the thread that builds the activity, so posts through it run on the UI thread.
	 * Metadata callbacks use it to dismiss and show dialogs.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained from the LocalBinder's serviceRef in onServiceConnected and set to null in
	 * onDestroy. onServiceDisconnected only clears serviceBound, so this reference can outlive the
	 * binding.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo and restored in onCreate from the saved state. showTrackInfo always
	 * sets artist, album and year to empty strings, so their sections stay hidden unless a
	 * restored state held values.
	 */
	String
			trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * The track whose info lookup is running behind the progress dialog (id 3). It is saved as
	 * "GettingTrackInfo" so a recreated activity can start the lookup again, and it is cleared
	 * once a result arrives or the lookup is cancelled.
	 */
	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;
	/**
	 * The uri of the last lookup that came back empty; isNewHtml compares against it so a live
	 * stream that failed is not queried again. volatile makes a write visible to any thread that
	 * reads it, including reads through the listeners' getBadHTML.
	 */
	volatile String lastBadHtml;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheStatusTask cacheStatusTask;
	private CacheListener pendingCallback;
	/**
	 * Each tick flips the visibility of the current-time view. startTimeBlink starts the ticks
	 * and resetTimeBlink stops them.
	 */
	private RepeatingTimer timeBlinker = new RepeatingTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Binding to AudioService; the connection comes from onStart or from playTrack when no binding
	 * exists yet.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Redraws the player bar and restarts the pause blink if needed. It then reconciles
		// playlists: a service with no playlist, or an empty one, receives this one, while a
		// service holding a matching playlist has its instance adopted here and in the adapter. A
		// service playing some other playlist is left alone. Pending autoplay runs last, once the
		// service has a playlist.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			LocalBinder binder = (LocalBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A service already paused on this playlist gets the blinking time display straight
			// away, because no Paused broadcast will arrive for a state it was already in.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setContinuePlayback(false);
					TrackListAdapter recyclerViewAdapter = (TrackListAdapter) recyclerView.getAdapter();
					if (recyclerViewAdapter != null) recyclerViewAdapter.setPlaylist(playlist);
				}
				// autoPlayTrack takes priority over autoPlayPending. Both are cleared so the
				// request runs only once, even if refreshAdapter later sees a service too.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}

	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Makes "audio_cache.dat" the service's current cache. With a cache map open under another
		// name, that cache is saved and closed before switching; with no current name it is
		// selected with true; with no map at all it is selected with false. A per-activity file
		// "Audio422659_cache.dat" is then merged into the shared cache by AudioCacheLoader with
		// MERGE_AND_DELETE, unless AudioCacheService.wasNotFound reports it missing or it is
		// already the current file. Last, a CacheStatusTask reconciles the list with the cache.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			LocalBinder binder = (LocalBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if ("audio_cache.dat".length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.selectCache("audio_cache.dat", true);
						} else {
							audioCacheService.saveCache(audioCacheService.currentFilename);
							audioCacheService.closeCache(audioCacheService.currentFilename);
							audioCacheService.selectCache("audio_cache.dat", false);
						}
					}
				} else {
					audioCacheService.selectCache("audio_cache.dat", false);
				}
			}
			if ("Audio422659_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, "Audio422659_cache.dat")
					&& !"Audio422659_cache.dat".equals(audioCacheService.currentFilename)) {
				Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				mergeIntent.putExtra("com.norrevan.samo.extra.FILENAME", "Audio422659_cache.dat");
				mergeIntent.putExtra("com.norrevan.samo.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(mergeIntent);
			}
			// The task reads playlist and both service references through this activity field, so
			// it has to be set before execute.
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio422659.this;
			cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// pendingCallback is dropped along with the binding.
			pendingCallback = null;
		}
	};

	/**
	 * Listens for the ringtone service's RINGTONE_SET and ERROR actions; onStart registers it and
	 * onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norrevan.samo.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.norrevan.samo.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	/**
	 * Handles the playlist manager's broadcasts: a finished load or expansion replaces the
	 * playlist, a failed load starts an expansion from resources, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because matches must compare the service's
				// playlist with the old one. A service with no playlist also counts, so it
				// receives the new one.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes come from preferences and are written onto the loaded playlist, so a
				// stored playlist file cannot override the user's current shuffle and repeat
				// choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio422659_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist remaps the service's current track into the new list
					// before installing it. The direct setPlaylist that follows runs only when the
					// service was on this playlist, and it resets retries.
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back at once, which also stores the modes
					// copied onto it above.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) startTimeBlink();
					}
				}
			} else if ("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing loadable, so the playlist is rebuilt from the track resources;
				// expandPlaylist also shows the refresh spinner.
				expandPlaylist();
			} else if ("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio422659_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name and is parsed with valueOf, which throws on a
				// name that is not a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI,
				// by stopping the spinner started in expandPlaylist.
				String statusText = intent.getStringExtra("com.norrevan.samo.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}

	}

	/**
	 * Builds the share text for a track. Any of album, year and artist follow the title in
	 * parentheses, comma-separated in that order. For example, title "T", album "A" and artist "R"
	 * give "T (A, R)", and year "Y" with artist "R" only gives "T (Y, R)". Remote tracks add a
	 * space and the uri. Without a title the uri alone is used, or an empty string if that is
	 * empty too. A text that is not empty goes through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem currentTrackItem) {
		String playText = "";
		if (currentTrackItem != null) {
			String title = currentTrackItem.title;
			if (title != null && title.length() > 0) {
				String
						album = currentTrackItem.album,
						year = currentTrackItem.year,
						artist = currentTrackItem.artist;
				final boolean
						hasAlbum = album != null && album.length() > 0,
						hasYear = year != null && year.length() > 0,
						hasArtist = artist != null && artist.length() > 0;
				if (hasAlbum || hasYear || hasArtist) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
						if (hasArtist) {
							title += ", " + artist;
						}
					} else if (hasYear) {
						title += year;
						if (hasArtist) {
							title += ", " + artist;
						}
					} else if (hasArtist) {
						title += artist;
					}
					title += ")";
				}
				if (currentTrackItem.isRemote()) {
					if (title.length() > 0) title += " ";
					title += currentTrackItem.uri;
				}
				playText = title;
			} else {
				String uri = currentTrackItem.uri;
				if (uri != null && uri.length() > 0) {
					playText = uri;
				}
			}
		}
		// Empty when there is nothing to name, so callers fall back to the app label.
		return playText.length() > 0 ? getString(R.string.listening_to, playText) : "";
	}

	/**
	 * Type numbers 1, 2 and 3 stand for ringtone, notification sound and alarm. The same number is
	 * used as the permission request code, so onRequestPermissionsResult can tell which type to
	 * set. Until the flow ends, the type is kept in pendingRingtoneType and the track index in
	 * pendingTrackIndex. Both return to -1 at the end.
	 */
	private void requestStoragePermission(int ringtoneTypeIndex, int audioItemIndex) {
		pendingRingtoneType = ringtoneTypeIndex;
		pendingTrackIndex = audioItemIndex;
		// Once the permission is already held the ringtone is set at once and both pending fields
		// are cleared. Otherwise the outcome is delivered to onRequestPermissionsResult, possibly
		// after a rationale dialog that the user can decline or cancel.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio422659.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneTypeIndex);
			}
		} else {
			// Only codes 1 to 3 map to a RingtoneManager type; any other code sets nothing but
			// still clears the pending fields.
			switch (ringtoneTypeIndex) {
				case 1:
					setRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Step one of a two-step flow for setting a ringtone, notification sound or alarm. It records
	 * the choice, then on OK opens the system write-settings screen for this package with request
	 * code 50. onActivityResult picks up code 50 and, if writing is now allowed, continues into
	 * requestStoragePermission with the stored type and index. Declining or cancelling clears both
	 * pending fields.
	 */
	private void requestWriteSettingsPermission(int ringtoneTypeIndex, int audioItemIndex) {
		pendingRingtoneType = ringtoneTypeIndex;
		pendingTrackIndex = audioItemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.norrevan.samo"));
								startActivityForResult(settingsIntent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager service to load "Audio422659_playlist.json", passing maxAge under
	 * MAX_AGE_MILLISECS. The result reaches PlaylistManagerReceiver as a broadcast, not as a
	 * return value.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.norrevan.samo.Audio422659.PlaylistManager.action.LOAD", null, this,
				Audio422659_PlaylistManager.class);
		loadIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME", "Audio422659_playlist.json");
		loadIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The metadata listeners call this when a lookup ends, so it clears the task state at once and
	 * posts the UI work through handler. It then closes the progress dialog (3) and opens the info
	 * dialog (2). With a usable result whose title is not empty, the title becomes the track
	 * title, a blank line, then the result title; for example "Morning" and "Live Show" give
	 * "Morning", an empty line, "Live Show". The shoutcast section is five lines: online or
	 * offline status, current and unique listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String shoutcast;
				// LoadResult.empty() is compared by identity, so only that shared instance counts
				// as no result.
				if (result != null && result != LoadResult.empty()) {
					String newLine = System.getProperty("line.separator");
					String title;
					if (result.getTitle().length() > 0) title = item.title + newLine + newLine + result.getTitle();
					else title = item.title;
					trackInfoTitle = title;
					shoutcast = new StringBuilder()
							.append(getString(result.serverStatus != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline))
							.append(newLine)
							.append(getString(R.string.metadata_current_listeners,
									result.currentListeners, result.uniqueListeners))
							.append(newLine)
							.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
							.append(newLine)
							.append(getString(R.string.metadata_max_listeners, result.maxListeners))
							.append(newLine)
							.append(getString(R.string.metadata_bitrate, result.bitrate))
							.toString();
				} else {
					trackInfoTitle = item.title;
					shoutcast = "";
				}
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * Installs newPlaylist into the service and keeps the service's current track. With no service
	 * playlist it is installed as it is. If the activity's playlist differs from the service's,
	 * whether as another object with any of ten fields unequal or as null, the new list is
	 * installed only when it matches the service's playlist; otherwise the method returns and the
	 * service is left alone. The service's current index is used when it still points at the
	 * playing item; otherwise the playing item is searched for in the new list.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				Playlist current = playlist;
				boolean samePlaylist = true;
				if (current != servicePlaylist) {
					// A null playlist field fails instanceof, so it counts as a different
					// playlist.
					if (current instanceof Playlist) {
						if (!EqualityHelper.areEqual(servicePlaylist.name, current.name)
								|| !EqualityHelper.areEqual(servicePlaylist.id, current.id)
								|| !EqualityHelper.areEqual(servicePlaylist.updateMode, current.updateMode)
								|| !EqualityHelper.areEqual(servicePlaylist.folder, current.folder)
								|| !EqualityHelper.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !EqualityHelper.areEqual(servicePlaylist.shufflePosition, current.shufflePosition)
								|| !EqualityHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
								|| !EqualityHelper.areEqual(servicePlaylist.timestamp, current.timestamp)
								|| !EqualityHelper.areEqual(servicePlaylist.items, current.items)
								|| !EqualityHelper.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							samePlaylist = false;
						}
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its slot still holds the item the
					// service is playing; otherwise the index is recomputed.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							// look for the playing item first, then for its location ignoring case
							if (newPlaylist.items != null) {
								for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
									if (currentItem.equals(newPlaylist.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// A -1 from a failed search leaves the new playlist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied in either case, so the list can show playing or
				// paused on the new object.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in secondaryColor; SHUFFLE keeps whatever drawable the
	 * view has and tints it primaryColor. mode must not be null, since a switch on a null enum
	 * throws NullPointerException.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			int iconColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = secondaryColor;
					break;
				case SHUFFLE:
					iconColor = primaryColor;
					break;
				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist. When shuffling, the
	 * activity list is reshuffled first, and its order is then copied into the service list when
	 * the sizes agree or the service list is empty, so both play the same order. For example, 5
	 * items and a 5-entry order are copied, but a service list of 7 items reshuffles itself. The
	 * mode is then saved under "PLAYLIST_MODE", where getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean arraysOK = false;
				if (playlist != null) {
					Playlist from = playlist;
					Playlist to = servicePlaylist;
					if (from != null && from.shuffleOrder != null) {
						if (to.items == null || to.items.size() == 0 ||
								from.shuffleOrder.size() == to.items.size()) {
							to.shuffleOrder = new ArrayList<>(from.shuffleOrder);
							arraysOK = true;
						}
					}
				}
				if (!arraysOK) servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		// Menu choices pass null and show no toast; the indicator button passes a message.
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
	 * primaryColor and ALL_TRACKS the plain icon in primaryColor; the final SRC_IN filter sets the
	 * tint. mode must not be null.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int repeatColor;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the local playlist, then the indicator. The mode is
	 * committed under "REPEAT_MODE" so getRepeatMode and onPrepareOptionsMenu reflect it right
	 * away.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * back-button or outside dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			String dialogMessage,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(dialogMessage)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible whenever both views exist. playing is ANDed with
	 * isPlayingCurrentPlaylist, so a service playing some other playlist still shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing &= isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False whenever the cache service is not bound, even if the file exists. Otherwise it checks
	 * for fileName under AudioCacheMap.getCacheDirectory.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(AudioCacheMap.getCacheDirectory(), fileName).exists();
	}

	/**
	 * True for any non-null url except the one recorded in lastBadHtml after a failed lookup; a
	 * null url is never new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means primaryColor is taken from the text color of the theme named by
	 * R.attr.toolbar_theme, and stays as it was if that attribute is 0. Any other value becomes
	 * primaryColor directly. secondaryColor starts equal to primaryColor and is then derived from
	 * the theme's secondary text color when the attribute resolves. Transport icons, title and
	 * times get primaryColor; the shuffle and repeat indicators get secondaryColor.
	 */
	private void applyThemeColors(int playingControlsToolbarColor) {
		if (playingControlsToolbarColor == -1) {
			int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, currentTheme));
			}
		} else {
			primaryColor = playingControlsToolbarColor;
		}
		secondaryColor = primaryColor;
		int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, currentTheme), primaryColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) trackTitleTextView.setTextColor(primaryColor);
		TextView trackTimeCurrentView = (TextView) findViewById(R.id.time_current);
		if (trackTimeCurrentView != null) trackTimeCurrentView.setTextColor(primaryColor);
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTimeTotalView = (TextView) findViewById(R.id.time_total);
		if (trackTimeTotalView != null) trackTimeTotalView.setTextColor(primaryColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for the ringtone type only, that the device has telephony.
	 * Each failure shows a toast. On success SetRingtoneService gets the item, the playlist folder
	 * and the type, and replies by broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int audioItemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.norrevan.samo.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.norrevan.samo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.norrevan.samo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * Moves the local playlist's cursor first, then goes ahead only when the adapter's playlist
	 * holds an item at index and a service reference exists. The play request goes through
	 * startService, so playback outlives the binding, and the same intent binds the service if it
	 * is not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null) != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setContinuePlayback(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.norrevan.samo.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updatePlayerUi rewrite the title
				// from the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	/**
	 * Only the three RingtoneManager types used by setRingtone are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Rebuilds the playlist from the track resources through the playlist manager. A skeleton
	 * playlist with the asset folder, AUTOMATIC update mode, the stored modes and this class's
	 * name as id is handed over through setLoadedPlaylist. The intent then carries the resource
	 * ids of the four parallel arrays, and the spinner runs until PLAYLIST_EXPANDED or an
	 * expanding error hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.norrevan.samo.Audio422659.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio422659_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio422659/playlist_852865_631726_422659";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio422659_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio422659_track_files);
		expandIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio422659_track_titles);
		expandIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio422659_track_descriptions);
		expandIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio422659_track_types);
		expandIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME", "Audio422659_playlist.json");
		expandIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the "listIndex" saved by savePlaybackState. Pending autoplay is used up only when both a
	 * playlist and a service exist, and it starts playback only if the service is stopped, or
	 * paused on a different playlist. For example, a service already playing another playlist is
	 * not interrupted, but the request is still cleared.
	 */
	void refreshAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter recyclerViewAdapter = new TrackListAdapter(this, this,
					this, playlist);
			recyclerView.setAdapter(recyclerViewAdapter);
		} else {
			TrackListAdapter recyclerViewAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (recyclerViewAdapter != null) recyclerViewAdapter.setPlaylist(playlist);
		}
		// getPreferences is the activity-private file, not the shared one behind getPrefs.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes are kept in this named file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.norrevan.samo.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE" and returns OFF when the key is absent. valueOf throws
	 * IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getPrefs();
		repeatMode = prefs != null ?
				Playlist.RepeatMode.valueOf(
						prefs.getString(
								"REPEAT_MODE",
								Playlist.RepeatMode.OFF.name()))
				: null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads "PLAYLIST_MODE" and returns SEQUENTIAL when the key is absent. valueOf throws
	 * IllegalArgumentException if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;
		SharedPreferences prefs = getPrefs();
		mode = prefs != null ?
				Playlist.ShuffleMode.valueOf(
						prefs.getString(
								"PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when there is none) to the activity's own preferences,
	 * which refreshAdapter reads back. These are separate from the
	 * "com.norrevan.samo.AudioActivity" file behind getPrefs. Nothing is saved before
	 * layoutManager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences store = getPreferences(MODE_PRIVATE);
			if (store != null) {
				SharedPreferences.Editor editor = store.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name())
								.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate used throughout: the service exists and its playlist matches this activity's
	 * playlist. Transport UI and broadcast handling act only when it is true.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return
				audioService != null &&
						playlist != null &&
						playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below Android M there is no runtime write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE, as
	 * on Wi-Fi-only tablets, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item does not exist yet, the request is kept in progressPending and replayed by
	 * onCreateOptionsMenu. The flag is also saved as "StartProgressWhenActionReady".
	 */
	void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a later onCreateOptionsMenu will not
	 * start the spinner again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * Finds the seek bar again on every call, because onStop clears it. When the service plays
	 * this playlist, the bar is enabled and, for a loaded track, takes the service's duration as
	 * max, its position as progress and formatted times; a position or duration of -1 shows
	 * "0:00". Otherwise everything is reset to "0:00", the no-track title and no blink, and the
	 * list is redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only filled from the service when it is missing or shows the
					// no-track text, so error messages or broadcast updates are not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					String timeText;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1) timeText = TimeFormatter.format(trackDuration);
					else timeText = "0:00";
					setTotalTimeText(timeText);
					// While playing, progressUpdater starts a one-second refresh cycle.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service, and only while it plays this playlist;
				// programmatic setProgress calls arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Refreshes the seek bar and current time from the service, then posts itself again after 1000
	 * ms for as long as the service reports playing, so the cycle ends by itself on pause or stop.
	 * A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The playlist goes to the manager through the static setLoadedPlaylist, not through the
	 * intent, and is saved to "Audio422659_playlist.json".
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.norrevan.samo.Audio422659.PlaylistManager.action.SAVE", null, this,
				Audio422659_PlaylistManager.class);
		saveIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME", "Audio422659_playlist.json");
		Audio422659_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The running flag stops a second post, so repeated Paused events do not double the blink
	 * rate. The first toggle comes after intervalMs.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null) {
			if (!timeBlinker.running) {
				timeBlinker.handler.postDelayed(timeBlinker.tick, timeBlinker.intervalMs);
				timeBlinker.running = true;
			}
		}
	}

	/**
	 * Does nothing while currentTimeView is still null; otherwise it removes pending ticks and
	 * leaves the time visible.
	 */
	void resetTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.handler.removeCallbacks(timeBlinker.tick);
			timeBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackSelected(int trackIndex) {
		// Negative indexes, such as a row with no position, are ignored.
		if (trackIndex < 0) return;
		playTrack(trackIndex);
	}

	/**
	 * The menu group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected decodes. Group 6 is track info and appears only for a real item; 1
	 * ringtone, only with telephony; 2 notification; 3 alarm; 4 share; each is gated by its
	 * enabled flag.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {        // playlist item selected
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio422659_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed to the shared navigationHelper, which decides whether
		// the parent screen can be reached.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed the flow continues to the storage
	 * permission step with the stored choice; if not, the choice is dropped. super always runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play installs this activity's playlist into the service, replacing whatever it held, and
	 * plays the current index, or 0 with no playlist. Pause and stop just send the service's
	 * actions. Previous and next go to the service only when it plays this playlist; otherwise
	 * they move the local cursor without playing and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.norrevan.samo.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.norrevan.samo.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The indicator toggles between the two shuffle modes, always based on the stored mode
			// and not on what the icon shows.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
				);
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
				);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes the menus built by onCreateTrackMenu: the item id is the track index, and -1 goes
	 * straight to super. Groups 1 to 3 get write-settings permission first, if it is missing, and
	 * then storage permission before setting the sound. Group 4 shares the track text, falling
	 * back to the app label. Group 6 starts the info lookup. Groups 11 to 19 act on downloads,
	 * playback and cached progress of that one track. Every handled group returns true, and
	 * unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(
									1, index
							);
						} else {
							requestWriteSettingsPermission(
									1, index
							);
						}
					}
					return true;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(
									2, index
							);
						} else {
							requestWriteSettingsPermission(
									2, index
							);
						}
					}
					return true;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(
									3, index
							);
						} else {
							requestWriteSettingsPermission(
									3, index
							);
						}
					}
					return true;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem currentTrackItem = playlist.getItem(index);
							if (currentTrackItem != null) {
								String playText = buildNowPlayingText(currentTrackItem);
								if (playText.length() == 0)
									playText = getString(R.string.listening_to, AppLabel.getText(this, appLabelRes));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The lookup itself starts in onPrepareDialog for dialog 3; this only
							// records which track it is for.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Download-then-play only applies to downloadable tracks that are not
							// live streams; other tracks return without action.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Two separate RequestCodes.next() values keep the play
								// PendingIntent and the reload PendingIntent distinct, so one does
								// not replace the other.
								int onStartIntentCode = RequestCodes.next();
								Playlist onStartPlaylist = playlist;
								String onStartTitle = audioItem.title;
								// The play intent carries the track index, player type, playlist
								// id, manager prefix, title when present and a PendingIntent that
								// reloads the playlist file. It is wrapped in a PendingIntent so
								// the cache side can start playback once the download is handled.
								Intent onStart = new Intent("com.norrevan.samo.audio.action.PLAY", null,
										this, AudioService.class);
								onStart.putExtra("com.norrevan.samo.extra.TRACK_INDEX", index);
								onStart.putExtra("com.norrevan.samo.extra.PLAYER_TYPE", 0);
								if (onStartPlaylist != null)
									onStart.putExtra("com.norrevan.samo.extra.PLAYLIST_ID",
											onStartPlaylist.id);
								onStart.putExtra("com.norrevan.samo.extra.PLAYLIST_MANAGER_PREFIX",
										Audio422659_PlaylistManager.getActionPrefix());
								if (onStartTitle != null && !onStartTitle.isEmpty())
									onStart.putExtra("com.norrevan.samo.extra.TITLE", onStartTitle);
								Intent loadIntent = Audio422659_PlaylistManager.createLoadIntent(this,
										"Audio422659_playlist.json");
								onStart.putExtra("com.norrevan.samo.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(),
												loadIntent, 0));
								PendingIntent onStartPendingIntent = PendingIntent.getService(this,
										onStartIntentCode, onStart, 0);
								// With the cache service bound, the download is queued directly.
								// Otherwise a DOWNLOAD intent with AUTOPLAY starts the cache
								// service and carries the same pending play intent.
								if (onStartPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(
												audioItem.uri, false, true, onStartPendingIntent);
									} else {
										Intent downloadIntent = new Intent(
												"com.norrevan.samo.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra(
												"com.norrevan.samo.extra.FROM_URI",
												audioItem.uri);
										downloadIntent.putExtra(
												"com.norrevan.samo.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.norrevan.samo.extra.AUTOPLAY_INTENT",
												onStartPendingIntent);
										startService(downloadIntent);
									}
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG
									).show();
									return true;
								}
							} else return true;
						} else return true;
					} else return true;
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent(
											"com.norrevan.samo.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(
											"com.norrevan.samo.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra(
											"com.norrevan.samo.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					return true;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
								CacheItem.Status status = audioCacheService.cacheMap.getStatus(url);
								// Only queued or running downloads are cancelled; the request
								// names the current cache file and a timestamp.
								if (status == CacheItem.Status.QUEUED ||
										status == CacheItem.Status.DOWNLOADING) {
									Intent intent = new Intent(
											"com.norrevan.samo.FileDownloader.action.CANCEL", null,
											audioCacheService.getApplicationContext(), FileDownloader.class);
									intent.putExtra(
											"com.norrevan.samo.extra.FROM_URI",
											url);
									intent.putExtra("com.norrevan.samo.extra.TIMESTAMP",
											System.currentTimeMillis());
									intent.putExtra("com.norrevan.samo.extra.AUDIO_CACHE_FILENAME",
											audioCacheService.currentFilename);
									audioCacheService.startService(intent);
								}
							}
						}
					}
					return true;
				case 14:
				case 15:
					playTrack(index);
					break;
				case 16:
					if (audioService != null) {
						// Pause and stop (17) act only when the chosen row is the current track of
						// the playlist the service is playing, and they reset retries first.
						boolean isPlayingPlaylist = playlist != null &&
								playlist.matches(audioService.getPlaylist());
						boolean isPlayingTrack = isPlayingPlaylist &&
								playlist.isCurrentIndex(index);
						if (isPlayingTrack) {
							audioService.retryCount = 0;
							audioService.setContinuePlayback(false);
							Intent pauseIntent =
									new Intent(
											audioService.getPauseAction(), null,
											this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					return true;
				case 17:
					if (audioService != null) {
						boolean isPlayingPlaylist = playlist != null &&
								playlist.matches(audioService.getPlaylist());
						boolean isPlayingTrack = isPlayingPlaylist &&
								playlist.isCurrentIndex(index);
						if (isPlayingTrack) {
							audioService.retryCount = 0;
							audioService.setContinuePlayback(false);
							Intent stopIntent =
									new Intent(
											audioService.getStopAction(), null,
											this, audioService.getClass());
							startService(stopIntent);
						}
					}
					return true;
				case 18:
					// Restart rewinds the service when this row is the current track, and sets the
					// cached progress of that uri to 0 whenever the cache service is bound, then
					// redraws the list.
					if (audioService != null && playlist != null) {
						boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isPlayingTrack = isPlayingPlaylist && playlist.isCurrentIndex(index);
						boolean restart = false;
						if (isPlayingTrack) {
							audioService.retryCount = 0;
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getItemUri(index),
										0
								);
							}
							restart = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(index),
									0
							);
							restart = true;
						}
						if (restart) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.norrevan.samo.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra(
										"com.norrevan.samo.extra.FROM_URI",
										audioItem.uri
								);
								startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The controls stub is inflated before any button lookup, and the recycler and layoutManager
	 * are set up before refreshAdapter can run. Saved state is restored next, then the autoplay
	 * extra is read. The playlist is either requested from the manager, built in place from
	 * resources, or left to a manager that is already busy, in which case only the flags and the
	 * spinner are set. The volume keys are tied to the music stream, and the theme colors are
	 * applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean gettingTrackInfo = false;
		setToolbarTitle(R.string.Audio422659_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// Reaching music_controls afterwards through R.id lookups works because
			// setInflatedId(View.NO_ID) keeps the layout's own ids.
			View mainView = stub.inflate();
			if (mainView == null) stub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelRes == -1) appLabelRes = AppLabel.resolve(this);
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			// A spinner request saved before recreation is replayed by onCreateOptionsMenu once
			// the refresh item exists.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent initialIntent = getIntent();
		if (initialIntent != null) {
			autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		if (!Audio422659_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day. With the info dialog open or a lookup pending, 0 is passed instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the four parallel arrays.
				// Items are added only when all four arrays exist and have the same length; for
				// example 3 files, 3 titles, 2 descriptions and 3 types leave items null, giving a
				// playlist with no tracks.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio422659/playlist_852865_631726_422659";
				expander.state = Playlist.PlaylistExpander.State.BUILDING;
				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio422659_track_files),
						titles = res.getStringArray(R.array.Audio422659_track_titles),
						descs = res.getStringArray(R.array.Audio422659_track_descriptions),
						types = res.getStringArray(R.array.Audio422659_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.State.BUILDING;
				// A CANCELLED state leaves the labelled block, which also skips stamping the time
				// and marking the build FINISHED.
				buildItems:
				{
					if (files != null && titles != null && descs != null && types != null &&
							files.length == titles.length && files.length == descs.length &&
							files.length == types.length) {
						expander.items = new ArrayList<>(files.length);
						for (int i = 0; i < files.length; i++) {
							if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
								break buildItems;
							}
							String file = files[i];
							// valueOf throws IllegalArgumentException when a types entry is not an
							// AudioItem.Type constant name.
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.uri = file;
							builder.title = titles[i];
							builder.description = descs[i];
							builder.type = type;
							AudioItem item = builder.build();
							expander.items.add(item);
						}
					}
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.State.FINISHED;
				}
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio422659_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) rotation = defaultDisplay.getRotation();
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView for
	 * onPrepareDialog, and OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate
	 * progress shown during a lookup, and cancelling it stops the running task and drops the
	 * pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Audio422659.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced to show as an action when showShareAction is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * request made before the menu existed is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the lookup keeps its listener from showing dialogs later. Nulling audioService
	 * makes any late callback see no service.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text whenever a track is loaded, even from another
	 * playlist, but never the no-track text, and adds the uri for remote tracks. Otherwise the
	 * local current track's text is used, and the app label is the last fallback. The shuffle
	 * items update the mode and still pass the event to super. Repeat items act only with a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share:
				String playText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String streamTitle = audioService.getNowPlayingText();
					if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
						playText = getString(R.string.listening_to, streamTitle);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (playText.length() > 0) playText += " ";
						playText += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrackItem = playlist.getCurrentItem();
					playText = buildNowPlayingText(currentTrackItem);
				}
				if (playText.length() == 0)
					playText = getString(R.string.listening_to, AppLabel.getText(this, appLabelRes));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
				startActivity(shareIntent);
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshAdapter can restore it once the
				// expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null
				);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null
				);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				else handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				else handled = false;
				break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) recyclerView.scrollToPosition(playlist.getCurrentIndex());
				else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playlist state on every pause, so refreshAdapter can restore
		// the scroll.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown, and each of the five
	 * sections, along with its heading and divider, is shown only when its text is not empty.
	 * Dialog 3 starts the metadata lookup for pendingTrackItem; if there is none, as after the
	 * lookup was cleared, the progress dialog is closed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
					artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading),
					albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading),
					yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearTextView != null) yearTextView.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout; scrolling before the text is
					// measured would have no effect.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				// Live streams are skipped when their uri is the last one that failed, showing
				// only the basic info at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataListener listener = new MetadataListener() {
							@Override
							public String getBadHTML() {
								return lastBadHtml;
							}

							@Override
							public void onLoadResult(MetadataTask loader,
													 LoadResult result) {
								// Both listeners record a failure's uri in lastBadHtml and clear
								// it on success, so only a stream that already failed is skipped
								// next time.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (result != null && result != LoadResult.empty()) {
									lastBadHtml = null;
									showTrackInfo(item, result);
								} else {
									lastBadHtml = item.uri;
									showTrackInfo(item, LoadResult.empty());
								}
							}

						};
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingTrackItem = item;
					MetadataListener listener = new MetadataListener() {
						@Override
						public String getBadHTML() {
							return lastBadHtml;
						}

						@Override
						public void onLoadResult(MetadataTask loader,
												 LoadResult result) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (result != null && result != LoadResult.empty()) {
								lastBadHtml = null;
								showTrackInfo(item, result);
							} else {
								lastBadHtml = item.uri;
								showTrackInfo(item, LoadResult.empty());
							}
						}

					};
					// Asset tracks are opened from the playlist folder plus the uri; for example
					// folder "Audio422659/playlist_852865_631726_422659" and uri "a.mp3" give
					// "Audio422659/playlist_852865_631726_422659/a.mp3". A failed open shows the
					// dialog with no metadata.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String originalUrl = item.uri;
							String fullFileName = originalUrl;
							String folderPath = playlist.folder;
							if (folderPath != null && !"".equals(folderPath)) {
								fullFileName = folderPath + "/" + originalUrl;
							}
							AssetFileDescriptor afd = getAssets().openFd(fullFileName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showTrackInfo(item, LoadResult.empty());
								}
							});
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes; a repeat mode other
	 * than ONE_TRACK and ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(modeMenuItemId);
				if (item != null) item.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeMenuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(modeMenuItemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Codes 1-3 come from requestStoragePermission, and pendingTrackIndex holds the track
		// index. Both pending fields are cleared after every result, granted or not, including
		// codes passed to super.
		switch (requestCode) {
			case 1:
			case 2:
			case 3: {
				// An empty grantResults, which Android delivers when the request is interrupted,
				// is treated like a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case 1:
							setRingtone(pendingTrackIndex,
									RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setRingtone(pendingTrackIndex,
									RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setRingtone(pendingTrackIndex,
									RingtoneManager.TYPE_ALARM);
							break;
						default:
							break;
					}
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only for manager-backed playlists: an EXPANDED status expands again, a SAVED status reloads
	 * with a one-day max age, and any other status leaves the current list in place.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio422659_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key here must match the one read in onCreate, including "LastBad7Html". The info
	 * dialog's scroll offset is captured only while that dialog is showing, so an older value in
	 * trackInfoScrollY is saved only through the restore path.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * bindRequested blocks a second player bind while the first is still connecting, and the START
	 * intent binds with player type 0. All three receivers go to the local broadcast manager and
	 * are paired with unregister calls in onStop. updatePlayerUi runs with whatever service
	 * reference exists now; onServiceConnected redraws once the binding completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.norrevan.samo.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.norrevan.samo.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.norrevan.samo.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norrevan.samo.broadcast.STATE_CHANGED");
			filter.addAction("com.norrevan.samo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norrevan.samo.broadcast.POSITION_CHANGED");
			filter.addAction("com.norrevan.samo.broadcast.TRACK_CHANGED");
			filter.addAction("com.norrevan.samo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norrevan.samo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norrevan.samo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Saves a manager-backed playlist unless the manager is already saving or expanding. It then
	 * cancels the cache check, releases both bindings, unregisters every receiver and clears the
	 * cached views, so onStart can set everything up again from scratch.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio422659_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Clearing bindRequested lets the next onStart bind again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The pause blink stops with the screen; binding again in onStart restarts it.
		resetTimeBlink();
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A -1 toolbarColor leaves the controls background as it was. theme is passed on as
	 * applyThemeColors' argument, where -1 means the tint is derived from the toolbar theme and
	 * any other value is used as the primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int theme) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layoutView = (LinearLayout) findViewById(R.id.music_controls);
			if (layoutView != null) {
				layoutView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(theme);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles each playlist track's cache entry with the files on disk and with playback, off
	 * the UI thread. A cached entry whose file is gone loses its cached flag. A DOWNLOADED entry
	 * becomes cached if its file exists and returns to NONE if not. Queued downloads restart when
	 * the network is connected. The activity field must be set before execute.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Object> {
		Audio422659 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Void... params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				String extStorageState = Environment.getExternalStorageState();
				boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
				boolean checkQueued = NetworkStatus.isConnected();
				if (activity.audioService != null) {
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// so no track in this list is treated as current.
					boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;
							boolean playingCurrentTrack = false;
							// Tracks are matched by normalized uri, ignoring case.
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								String itemUri = AudioItem.normalizeUri(item.uri);
								String currentUri = AudioItem.normalizeUri(currentItem.uri);
								playingCurrentTrack = itemUri.equalsIgnoreCase(currentUri);
							}
							if (activity.audioCacheService.hasEntry(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
								CacheItem.Status status = cacheItem.status;
								if (cacheItem.cached) {
									boolean fileExists =
											isExternalStorageAvailable &&
													activity.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setCachedFlag(fileUri, false);
										modified = true;
									}
								} else if (status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists =
											isExternalStorageAvailable &&
													activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setCachedFlag(fileUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.Status.NONE);
									}
									modified = true;
								}
								status = cacheItem.status;
								// A QUEUED entry is retried only while connected and only for
								// downloadable tracks that are not live streams.
								if (checkQueued && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING)) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// one currently playing becomes STOPPED.
									if (!isPlayingCurrentPlaylist || !playingCurrentTrack) {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.Status.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (isPlayingCurrentPlaylist && playingCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.Status.STREAMING);
										modified = true;
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.Status.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fileUri, CacheItem.Status.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// With no service reference, only the cached flags and DOWNLOADED entries are
					// reconciled; playback statuses are left untouched.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;
							if (activity.audioCacheService.hasEntry(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
								CacheItem.Status status = cacheItem.status;
								if (cacheItem.cached) {
									boolean fileExists =
											isExternalStorageAvailable &&
													activity.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setCachedFlag(fileUri, false);
										modified = true;
									}
								} else if (status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists =
											isExternalStorageAvailable &&
													activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setCachedFlag(fileUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.Status.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			// The flag is boxed because the task's result type is Object; onPostExecute unboxes
			// it.
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean modified = (Boolean) result;
			// The list is redrawn only when an entry changed and the task was not cancelled.
			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so another
	 * screen's playback never changes this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.norrevan.samo.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.norrevan.samo.extra.STATE");
				// The state travels as an enum name and is parsed with valueOf, which throws for a
				// name that is not an AudioService.State constant.
				AudioService.State newState = AudioService.State.valueOf(stateText);
				switch (newState) {
					// Preparing shows the new title, the pause button and a zeroed position before
					// the track is ready.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// Paused switches to the play button and starts the time blink that Playing
					// and Stopped reset.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// Stopping blanks the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so the rows reflect the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.norrevan.samo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra defaults to 0.
					int seekPosition = intent.getIntExtra("com.norrevan.samo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.norrevan.samo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playText = intent.getStringExtra("com.norrevan.samo.extra.NOW_PLAYING_TEXT");
				// An empty text shows no-track; a non-empty text that arrives after a stop blanks
				// the title unless it already shows no-track.
				if (playText == null || playText.length() == 0) {
					playText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					playText = "";
				}
				setTrackTitle(playText);
			} else if ("com.norrevan.samo.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norrevan.samo.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title so the failure is visible in the
				// bar.
				String playText = intent.getStringExtra("com.norrevan.samo.extra.ERROR_MESSAGE");
				if (playText != null) {
					setTrackTitle(playText);
				}
			}
		}

	}

}
