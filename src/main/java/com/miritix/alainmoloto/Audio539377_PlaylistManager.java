package com.miritix.alainmoloto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This is a service running in a separate thread of the app.
 * It manages loading, expanding playlists and writing playlist JSON files.
 * This service allows reporting progress and results, save expanded playlists
 * and to read the current state of the service. User can cancel above operations.
 */

public class Audio539377_PlaylistManager extends IntentService {

    // Return the prefix for this class
    public static String getPrefix() {
        // Only the actions and broadcasts use this prefix. The extras and PREFS_NAME are spelled
        // out separately and must match exactly on both sides.
        return "com.miritix.alainmoloto.Audio539377.PlaylistManager.";
    }

    // Actions that this service can get through its Intent
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Extras that this service can get through its Intent
    public static final String EXTRA_MAX_AGE = "com.miritix.alainmoloto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.miritix.alainmoloto.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.miritix.alainmoloto.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.miritix.alainmoloto.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.alainmoloto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.alainmoloto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.alainmoloto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras that this service can send through its broadcasting
    public static final String EXTRA_STATUS = "com.miritix.alainmoloto.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.miritix.alainmoloto.PlaylistManager.extra.PLAYLIST_ID";

    // Public actions sent by this service
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    // Name of the preference store
    public static final String PREFS_NAME = "com.miritix.alainmoloto.Audio539377.PlaylistManager";

    // Prefs Restoring/Saving values
    public static final String PREF_STATUS = "STATUS";

    // Currently playing Playlist
    private static Playlist currentPlaylist;

    // File managers
    private  volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private  volatile Playlist.PlaylistFile playlistFile;

    // Set to true if user requests to destroy service
    private volatile boolean cancelRequested;

    // Broadcastmanager
    private LocalBroadcastManager broadcastManager;

    // Current status of this service
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;

    /*
     * When service is started, the JSON filename is passed through the intent.
     * Intent contains a parameter indicating if the currently cached
     * playlist should be used or must read from local JSON file
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio539377_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so any existing file is parsed.
        intent.putExtra(EXTRA_MAX_AGE, 0L);  // no maximum age
        return intent;
    }

    public Audio539377_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio539377_PlaylistManager");
    }

    /*
     * Load a needed audio playlist JSON file and parse it.
     * If maxAge is > 0 and the file is older than maxAge,
     * the file is considered stale and is not parsed.
     * When file is stale or does not exist, a NULL playlist is
     * returned and the status is stored in the Preferences Store.
     */

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {

            try {
                // Taken before loading, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // Returns without touching the status, which stays LOADING until onHandleIntent
                // records the cancellation.
                if (playlistFile.isCancelled() ||
                        playlistFile.isInterrupted()) {

                    // Cancelled or interrupted
                    return null;
                }
                // With maxAge 86,400,000 and a file modified 25 hours ago, fileAge is 90,000,000
                // and the file is stale. A negative age, meaning a timestamp in the future, is
                // also treated as stale, but only when maxAge > 0.
                long fileAge = now - playlistFile.lastModified;

                // A stale file is not parsed
                if ((maxAge > 0) &&
                        ((fileAge < 0) ||
                                (fileAge > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.parse(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told only after a successful parse, never for stale, missing or
                // unreadable files.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Allows to read the current state of the PlaylistManager
     * returning the current stored status
     * without a call to the service's Intent
     */

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(PREF_STATUS)) {
            String name = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException, so constants must keep their names.
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    /*
     * Allows access to the current cached playlist
     * without a call to the service's Intent
     */
    /* package */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Stores a new current playlist.
     */
    /* package */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * Saves a playlist to a JSON file.
     */

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
     * Sets internal status and save it to a Preference store
     * so that it does not get lost in case of object re-creation
     * or application shutdown in case of system memory restrictions
     */

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    /*
     * Saves internal status to a Preference store. This allows to get
     * back the class state after object recreation or app restart.
     * The status is saved by its name.
     */

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences;

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so readStatus called from another component right
                // afterwards sees the new value.
                editor.commit();        // Apply is supposed to be asynchronous
            }
        }
    }

    /*
     * Tells Activity or Fragment that requested playlist saving
     * that the playlist has been saved.
     */

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /*
     * In case of errors, report it to the calling activity or fragment
     * through a broadcast, and report also the error status which
     * has already been saved to the local  Preferences area.
     * Report errorneous filename or playlist id in case the error
     * can be traced back to those parameters.
     */

    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Checks if there's a playlist expansion.
     */

    /* package */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        // Reads the persisted status. A job cut off by process death leaves its last status, such
        // as EXPANDING, stored until the next setStatus call.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /*
     * Checks if there's a playlist expansion or a playlist loading.
     */

    /* package */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus currentStatus = readStatus(contextWrapper);

        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    /*
     * Checks if there's a playlist expansion or a playlist saving.
     */

    /* package */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus currentStatus = readStatus(contextWrapper);

        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    //=========================================================================
    // Intent lifecycle calls
    //=========================================================================

    // Initialize local broadcast manager which will be used to report job execution results
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts sent here reach only receivers registered with LocalBroadcastManager in this
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Handle services destruction, cancelling any running job.
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only reading or parsing is signalled to cancel.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
                ((playlistFile.isReading() || playlistFile.isParsing()))) {
            playlistFile.cancelSignal = Playlist.PlaylistFile.CancelSignal.CANCEL;

        }

        if (playlistExpander != null) {
            if ((playlistExpander.isBuilding() ||
                 playlistExpander.isPending())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    // Handles incoming intent commands
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before validating the filename so isLoadingOrExpanding reports busy at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent. createLoadIntent always passes 0, which turns the stale check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);

                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked even when a playlist came back, so a load that was cancelled is reported
                // as CANCELLED_LOADING instead of loaded.
                if (cancelRequested ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the file reported an interruption.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist initialPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                String playlistId = null;

                // Expansion needs a current playlist from an earlier LOAD. Without one it fails
                // with ERROR_EXPANDING.
                if (initialPlaylist != null) {

                    playlistId = initialPlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False when the filename is empty. A null filename passes this test, and
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(initialPlaylist.id,
                                    initialPlaylist.name);

                            if (playlistExpander != null) {
                                // Each resource id defaults to 0 when its extra is missing, and
                                // getStringArray throws Resources.NotFoundException for an unknown
                                // id, so all four extras are required.
                                String[] fileCollection = resources.getStringArray(filesResId),
                                        titleCollection = resources.getStringArray(titlesResId),
                                        descriptionCollection = resources.getStringArray(descriptionsResId),
                                        trackTypesCollection = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = initialPlaylist.description;
                                playlistExpander.language = initialPlaylist.language;
                                playlistExpander.category = initialPlaylist.category;
                                playlistExpander.imageUrl = initialPlaylist.imageUrl;

                                expandedPlaylist = playlistExpander
                                        .addTracks(fileCollection,
                                                titleCollection,
                                                descriptionCollection,
                                                trackTypesCollection)
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Checked after build because cancel() can be called from the main thread while
                // tracks are being added.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before broadcasting so that getCurrentPlaylist returns the
                    // expanded list to receivers.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving runs on this same worker thread after the EXPANDED broadcast, so
                    // receivers learn of the expansion before the save result.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService hands intents to onHandleIntent one at a time on its worker thread, so a
        // CANCEL queued there would only run after the current job ends. This method runs on the
        // main thread as soon as the intent arrives, so the flags set here reach a job that is
        // still running.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            // Only set here and never cleared, so every later LOAD or EXPAND handled by this
            // instance reports itself cancelled.
            cancelRequested = true;
            // Allow any loading in progress to be stopped.
            if (playlistFile != null) {
                playlistFile.cancelSignal = Playlist.PlaylistFile.CancelSignal.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping triggers onDestroy, which cancels again. The CANCEL intent is still queued
            // below and hits the empty branch in onHandleIntent.
            stopSelf();
        }
        // The base class queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
