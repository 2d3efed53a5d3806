/*
 * Runs one MediaPlayer per track on the main thread. startTrack builds and prepares the player,
 * onPrepared starts it, onCompletion moves on through the playlist, and a source error or onError
 * goes through trackFailed. Every state change goes through setState, which copies the state into
 * the Playlist and broadcasts it together with the player type. A PLAY for a list the service does
 * not hold yet is parked in pendingPlaylistId. The playlist manager's static callbacks later hand
 * the loaded list over through the instance field, and the parked track then plays.
 */
package com.norrevan.samo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens bind to it to read its state and
 * drive it with start commands (the actions below), so playback goes on after they unbind; it
 * reports what happens through local broadcasts with the DEFAULT category.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Preparing means a track has been asked for and will start as soon as the player is ready.
	 * Paused during preparation keeps it from starting.
	 */
	enum State {Preparing, Playing, Paused, Stopped}

	static final String ACTION_PLAY = "com.norrevan.samo.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.norrevan.samo.audio.action.PAUSE";
	static final String ACTION_STOP = "com.norrevan.samo.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.norrevan.samo.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.norrevan.samo.audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = "com.norrevan.samo.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.norrevan.samo.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.norrevan.samo.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.norrevan.samo.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.norrevan.samo.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.norrevan.samo.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.norrevan.samo.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.norrevan.samo.extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = "com.norrevan.samo.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norrevan.samo.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.norrevan.samo.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.norrevan.samo.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.norrevan.samo.broadcast.ERROR";

	/**
	 * The running instance, for the playlist manager's static callbacks. They come from its worker
	 * thread, hence volatile.
	 */
	private static volatile AudioService instance;

	/**
	 * Consecutive tracks that failed while playback went on by itself. It is cleared when a track
	 * gets ready, and playback stops once every track of the list has failed in a row.
	 */
	public int retryCount;
	/**
	 * Set when the service moves on at a track's end, so a track that then fails is skipped. A track
	 * the user picks runs with it cleared, and its failure ends playback.
	 */
	private boolean continuePlayback;
	/**
	 * Bound to the main looper, so work posted from the manager's worker thread runs alongside the
	 * player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private State state = State.Stopped;
	/**
	 * The track handed to the player; null while stopped.
	 */
	private AudioItem currentItem;
	/**
	 * trackLoaded guards every call that needs a prepared player, such as getDuration,
	 * getCurrentPosition and seekTo. streaming is decided per track in startTrack.
	 */
	private boolean trackLoaded, streaming;
	/**
	 * The ordinal of the PlayerType the screen asked for, sent back with every state change.
	 */
	private int playerType;
	/**
	 * A PLAY for a playlist the service does not hold waits here for the manager to report that list.
	 */
	private String pendingPlaylistId;
	/**
	 * -1 while no PLAY is waiting for a list.
	 */
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// A newer instance that has already registered itself is not cleared.
		if (instance == this) instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Without the extra, the type the service already has is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START, which the screen binds with, needs nothing beyond the player type.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: while holding list "a", a PLAY for "b" is parked, while a PLAY for "a" or
			// with no id plays from the list held now.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The download-and-play case: the list is loaded first, and onPlaylistLoaded or
				// onPlaylistExpanded plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent the request simply waits for a load started by someone
				// else.
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// No load will report the list, so nothing waits for it.
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// A track starts only when the playlist actually moved; at either end of the list
			// nothing changes.
			if (playlist != null && playlist.previous()) startTrack();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) startTrack();
		}
		return START_NOT_STICKY;
	}

	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Called on the manager's worker thread; the list is taken up on the main thread, where
	 * everything else in the service runs.
	 */
	private static void handOver(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Every list the manager loads comes through here; only the awaited one is played.
				if (service.pendingPlaylistId == null || !service.pendingPlaylistId.equals(loaded.id)) return;
				int index = service.pendingTrackIndex;
				service.pendingPlaylistId = null;
				service.pendingTrackIndex = -1;
				service.setPlaylist(loaded);
				// A new list starts with no failures counted against it.
				service.retryCount = 0;
				service.play(index);
			}
		});
	}

	/**
	 * Plays the track at index. The track already in the player is resumed when paused and left
	 * alone otherwise. An index that is not in the list (the play button sends -1 when no track is
	 * current yet) starts the first track.
	 */
	private void play(int index) {
		if (playlist == null) return;
		// Example: index -1 on a five-track list plays track 0.
		if (!playlist.isValidIndex(index)) index = 0;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		// isSame matches by uri, so re-selecting the loaded track never restarts it. A track that
		// is playing or preparing is left alone.
		if (AudioItem.isSame(item, currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == State.Paused) resume();
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/**
	 * Loads the playlist's current track into a new player and prepares it; onPrepared starts it.
	 */
	private void startTrack() {
		// The old player is released first, so only one player exists at a time.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			stop();
			return;
		}
		// Remote tracks and live streams are both opened by URL; only assets go through the asset
		// manager.
		streaming = !currentItem.isAsset();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (streaming) {
				player.setDataSource(currentItem.uri);
			} else {
				// The same asset path as the screen's track info uses.
				String path = currentItem.uri;
				// Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; with an empty
				// folder, "a.mp3" is opened.
				if (playlist.folder != null && !"".equals(playlist.folder)) path = playlist.folder + "/" + path;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			}
		} catch (IOException e) {
			// Nothing has been broadcast for this track yet, so trackFailed reports it and decides
			// whether to skip or stop.
			trackFailed();
			return;
		}
		// Preparing is set before prepareAsync so that onPrepared finds it and starts the track.
		// The track change and its text go out first, so listeners update their titles.
		setState(State.Preparing);
		sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
		sendLocal(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		// Returns at once; the outcome arrives through onPrepared or onError.
		player.prepareAsync();
	}

	private void pause() {
		// A pause while preparing keeps the track from starting once it is ready.
		if (state == State.Playing) player.pause();
		if (state == State.Playing || state == State.Preparing) setState(State.Paused);
	}

	private void resume() {
		// A track that is still preparing is not started here. Setting Preparing again lets
		// onPrepared start it. Example: pause during preparation, then PLAY, and the track starts
		// once it is ready.
		if (trackLoaded) {
			player.start();
			setState(State.Playing);
		} else {
			setState(State.Preparing);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		// Stopping twice does not broadcast Stopped twice.
		if (state != State.Stopped) setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there was no player, so no stale prepared flag survives a failed
		// start.
		trackLoaded = false;
	}

	/**
	 * Reports the failed track through ERROR. Playback that went on by itself skips to the next
	 * track, until every track of the list has failed in a row; otherwise it stops. Stopped goes out
	 * before the error, because the screen blanks its title on Stopped.
	 */
	private void trackFailed() {
		// The message is built before stop clears currentItem, which would empty the text.
		String message = getString(R.string.error_playing_track, getNowPlayingText());
		releasePlayer();
		// Example with three tracks and continuePlayback set: the first failure (count 1) and the
		// second (count 2) skip ahead, and the third (3 is not below 3) stops. With
		// continuePlayback cleared the count is not raised and playback stops.
		if (continuePlayback && ++retryCount < playlist.size() && playlist.next(Playlist.AdvanceType.TRACK_END)) {
			sendLocal(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
			startTrack();
		} else {
			stop();
			sendLocal(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
		}
	}

	private void setState(State newState) {
		state = newState;
		// The playlist holds the same state, so code that only sees the list reads it correctly.
		if (playlist != null) playlist.state = newState;
		sendLocal(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void sendLocal(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		trackLoaded = true;
		// A track that gets ready breaks the run of failures.
		retryCount = 0;
		// Paused meanwhile: the track waits, loaded, for the next PLAY.
		if (state == State.Preparing) {
			mp.start();
			setState(State.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// From here on, failures of the tracks that follow are skipped instead of ending playback.
		continuePlayback = true;
		if (playlist != null && playlist.next(Playlist.AdvanceType.TRACK_END)) startTrack();
		else stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		trackFailed();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// The position is read after the seek has finished, so it reflects where the player
		// actually landed.
		sendLocal(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	State getState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	boolean isStopped() {
		return state == State.Stopped;
	}

	boolean isPaused() {
		return state == State.Paused;
	}

	boolean isPlaying() {
		return state == State.Playing;
	}

	/**
	 * True while the track comes from a URL (a remote track or a live stream) rather than the
	 * assets.
	 */
	boolean isStreaming() {
		// streaming keeps its last value after stop, so the currentItem check is what makes a
		// stopped service answer false.
		return currentItem != null && streaming;
	}

	/**
	 * True once the player is prepared, until the track ends, fails or is stopped.
	 */
	boolean isTrackLoaded() {
		return trackLoaded;
	}

	int getDuration() {
		// Returns -1 while nothing is prepared, so callers can tell this apart from a real length.
		return trackLoaded ? player.getDuration() : -1;
	}

	int getCurrentPosition() {
		return trackLoaded ? player.getCurrentPosition() : -1;
	}

	void seekTo(int milliseconds) {
		if (trackLoaded) player.seekTo(milliseconds);
	}

	/**
	 * The current track's title, else its uri; "" when no track is loaded.
	 */
	String getNowPlayingText() {
		if (currentItem == null) return "";
		if (currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
		return currentItem.uri != null ? currentItem.uri : "";
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}
}
