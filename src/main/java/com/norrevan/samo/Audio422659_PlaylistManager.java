/*
 * Runs playlist jobs one at a time on an IntentService worker thread. The jobs load a saved
 * playlist file, expand the loaded playlist from string-array resources, and save a playlist to
 * private app storage. Each job reports through local broadcasts and commits its progress as a
 * PlaylistStatus to private SharedPreferences, so the static status queries can read it from any
 * context. A static field holds the latest playlist: load writes it, expand reads and replaces it,
 * and save reads it. A CANCEL intent is caught on the main thread and flags the worker, the file
 * and the expander, so the running job reports a cancelled status.
 */
package com.norrevan.samo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio422659_PlaylistManager extends IntentService {
    /**
     * Written by a CANCEL intent on the main thread and read by the worker thread, hence volatile;
     * nothing here resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; sendError and the not-loaded broadcast
     * report it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;
    /**
     * The file currently being loaded or saved; each load and save replaces it, and cancel or
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by an EXPAND job and cancelled from the main thread by CANCEL or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance in the process and outlives this service between
     * jobs; set after a successful load or expansion, read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Audio422659_PlaylistManager() {
        super("Audio422659_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.norrevan.samo.Audio422659.PlaylistManager.action.LOAD", null, context, Audio422659_PlaylistManager.class);
        intent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check. A missing extra defaults to a day.
        intent.putExtra("com.norrevan.samo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a Playlist, or null when the file is missing, failed, cancelled or stale; every
     * outcome but cancellation sets the status. With maxAgeMillis of one day (86,400,000 ms), a
     * file saved 90,000,000 ms before now has an age above the limit and becomes STALE, while one
     * saved an hour ago becomes FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        boolean negativeAge;
        if (this.playlistFile != null)
            try {
                // Taken before the load, so the time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
                    long savedAt = this.playlistFile.timestamp;
                    negativeAge = now - savedAt < 0L;
                    long age = now - savedAt;
                    // A playlist saved "in the future" or older than the allowed age is stale
                    if ((maxAgeMillis > 0L) && (negativeAge || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // A failed load ends in ERROR_LOADING. A cancelled one returns null without
                    // changing the status, and the caller reports it as CANCELLED_LOADING.
                    if (this.playlistFile.state == Playlist.PlaylistFile.State.FAILED)
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass;
                // playlist stays null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no job has stored a status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.norrevan.samo.Audio422659.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Shared start of every action and broadcast name here, so receivers can match them; the extra
     * keys use a prefix without the Audio422659 part.
     */
    public static String getActionPrefix() {
        return "com.norrevan.samo.Audio422659.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so readStatus on another thread sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.norrevan.samo.Audio422659.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void sendError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set, such as CANCELLED_LOADING or ERROR_SAVING; file
        // name and playlist id are added only when given.
        intent.putExtra("com.norrevan.samo.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.norrevan.samo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        // EXPANDING counts as loading here, as well as LOADING.
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers inside this app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the file state is left alone; otherwise only an IDLE or
        // RUNNING load is flagged, and DONE, FAILED or CANCELLED states stay as they are.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.State.IDLE) || (this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING)))
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.State.IDLE) || (this.expander.state == Playlist.PlaylistExpander.State.RUNNING)))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each queued intent arrives here in turn on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.norrevan.samo.Audio422659.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME");
                // A missing extra gives a one-day limit; zero turns the staleness check off.
                long maxAgeMillis = intent.getLongExtra("com.norrevan.samo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty name skips loading and reports ERROR_LOADING.
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel signal overrides even a successful load: the status becomes
                    // CANCELLED_LOADING, no loaded broadcast is sent and loadedPlaylist keeps its
                    // old value.
                    if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            if (playlist != null) {
                                loadedIntent.setAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the one later EXPAND and SAVE jobs
                                // work on.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                }
            } else if ("com.norrevan.samo.Audio422659.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier load or expansion;
                // without one it ends in ERROR_EXPANDING with neither name nor id.
                Playlist current = loadedPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (current != null) {
                    playlistId = current.id;
                    // A missing extra leaves the resource id at 0.
                    int filesResId = intent.getIntExtra("com.norrevan.samo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.norrevan.samo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.norrevan.samo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.norrevan.samo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME");
                    // A null name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if ((!"".equals(saveFileName)) && (intent.getBooleanExtra("com.norrevan.samo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = true;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        expanded = null;
                        if (resources != null) {
                            // The expander gets the id and name here, and the folder, base URL,
                            // album, author and artwork of the current playlist below.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            expanded = null;
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.folder = current.folder;
                                this.expander.baseUrl = current.baseUrl;
                                this.expander.album = current.album;
                                this.expander.author = current.author;
                                this.expander.artwork = current.artwork;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion, so a result from a cancelled expander is dropped
                    // and the job ends in CANCELLED_EXPANDING.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent;
                        if (expanded != null) {
                            expandedIntent = new Intent();
                            expandedIntent.setAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before listeners hear
                            // of it.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs only after the expanded broadcast, under the name given in
                        // the EXPAND intent.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, saveFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.norrevan.samo.Audio422659.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; a null playlist or missing name ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME"));
            } else if ("com.norrevan.samo.Audio422659.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    /**
     * Sets SAVING, writes the playlist to app-private storage, then sets SAVED and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException from opening,
     * writing, flushing or closing ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        try {
            if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
                setStatus(PlaylistStatus.SAVING);
                this.playlistFile = new Playlist.PlaylistFile(playlist);
                if (this.playlistFile != null) {
                    DataOutputStream stream = null;
                    try {
                        Playlist.PlaylistFile file = this.playlistFile;
                        // The RUNNING state shows a write is under way; onDestroy does not cancel
                        // it because the status is SAVING.
                        file.state = Playlist.PlaylistFile.State.RUNNING;
                        // MODE_PRIVATE replaces any existing file with the same name.
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                        file.write(stream);
                        file.state = Playlist.PlaylistFile.State.DONE;
                    } catch (IOException e) {
                        this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        // Rethrown after marking FAILED so the outer catch reports ERROR_SAVING;
                        // the finally block still closes the stream.
                        throw e;
                    } finally {
                        if (stream != null) {
                            try {
                                // Flush sits in its own try so close runs even if flushing throws.
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.norrevan.samo.Audio422659.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.norrevan.samo.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(savedIntent);
                }
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so a cancel takes effect at once
        // instead of waiting in the queue; the intent is still passed to super and reaches the
        // CANCEL branch of onHandleIntent, which does nothing.
        if ((intent != null) && ("com.norrevan.samo.Audio422659.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null)
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // Asks the service to stop; onDestroy then also cancels any idle or running load or
            // expansion.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
