/*
 * Owns a single MediaPlayer and the current Playlist. Start intents with the PLAY, PAUSE, STOP,
 * PREV and NEXT actions drive it, and every change of state, track, title, seek position or error
 * goes out as a local broadcast. A track plays by releasing the old player, creating a new one,
 * setting its data source and preparing asynchronously; onPrepared starts playback and
 * onCompletion asks the playlist for the next track. A PLAY that names an unloaded playlist fires
 * its load intent and waits in pendingPlaylistId until onPlaylistLoaded, called from another
 * thread, posts the play back to the main thread.
 */
package com.miritix.alainmoloto;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with MediaPlayer: a bundled file from the assets, a remote file
 * or a live stream by its URL. The screens bind to it, start it with the action intents below and
 * follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setDataSource until onPrepared; position, duration and seek use
     * mediaPlayer only while Playing or Paused.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String TAG = "AudioService";

    private static final String ACTION_PLAY = "com.miritix.alainmoloto.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.miritix.alainmoloto.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.miritix.alainmoloto.audio.action.STOP";
    private static final String ACTION_PREV = "com.miritix.alainmoloto.audio.action.PREV";
    private static final String ACTION_NEXT = "com.miritix.alainmoloto.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.miritix.alainmoloto.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.alainmoloto.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.miritix.alainmoloto.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED =
            "com.miritix.alainmoloto.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.miritix.alainmoloto.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.miritix.alainmoloto.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.miritix.alainmoloto.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.miritix.alainmoloto.broadcast.ERROR";

    // The running service, for the playlist manager's static hooks (called on its worker thread).
    private static volatile AudioService instance;

    // Used by setPlaylist when auto-start is on, and by PLAY when its index is not valid.
    public int startIndex;

    private boolean autoStart;

    private Playlist playlist;

    private MediaPlayer mediaPlayer;

    // The item loaded in mediaPlayer; null while stopped.
    private AudioItem currentItem;

    /**
     * setState and setPlaylist mirror this into playlist.playerState, so the playlist's copy
     * follows the player.
     */
    private PlayerState state = PlayerState.Stopped;

    // A PLAY for a playlist this service does not hold waits here until the manager loads it.
    private String pendingPlaylistId;

    /**
     * Track index for the pending playlist; it is passed to play, which swaps in startIndex when
     * the playlist rejects it.
     */
    private int pendingIndex = -1;

    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // A handler on the main looper, so hooks called from other threads run where the player
        // and these fields are used.
        mainHandler = new Handler(Looper.getMainLooper());
        // Published for the static onPlaylistLoaded hook and cleared in onDestroy, so later hooks
        // find no service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        pendingPlaylistId = null;
        // Only a player that was started needs releasing and a final Stopped broadcast.
        if (state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START action only binds; it needs no work here.
        String action = null != intent ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // PREV and NEXT play the track they move to; at either end nothing changes.
            if (null != playlist && playlist.previous()) {
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (null != playlist && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                playCurrentItem();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver a null intent.
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY with no playlist id, or with the id of the held playlist, plays directly.
        if (null != playlistId && (null == playlist || !playlistId.equals(playlist.id))) {
            // The cache's autoplay intent names a playlist this service does not hold: its
            // manager loads it, and onPlaylistLoaded plays the track then.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the request is dropped, as nothing would load the playlist.
            if (null != loadIntent) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException x) {
                    // A cancelled load intent clears the wait, so a later load of that playlist
                    // does not start playback unasked.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    // Plays the track at index, or resumes it when it is the paused one.
    private void play(int index) {
        if (null == playlist) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An index the playlist rejects, such as the -1 of a PLAY without one, is replaced by
            // startIndex, which is not checked again; a null item then ends the call.
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (null == item) {
            return;
        }
        // Sameness is by uri, so the same track at another index only moves the current index.
        if (state != PlayerState.Stopped && AudioItem.isSame(item, currentItem)) {
            // The same track is not restarted; a paused one continues.
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                // A Preparing or Playing track is left alone; only a Paused one is resumed.
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    // Loads the playlist's current item into a new MediaPlayer and prepares it.
    private void playCurrentItem() {
        // The old player is released first, even when no item follows, so only one player ever
        // exists.
        releasePlayer();
        AudioItem item = null != playlist ? playlist.getCurrentItem() : null;
        if (null == item) {
            // Having no current item ends playback and the started service.
            stop();
            return;
        }
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                // Bundled files sit in the playlist's assets folder; a missing or empty folder
                // means the assets root.
                String path = null == folder || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // Offset and length select the file inside the APK; the descriptor may be
                    // closed once setDataSource returns.
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException x) {
            // A failure before preparing goes through fail, which stops the service and broadcasts
            // the error.
            fail(x.getMessage());
            return;
        }
        // Preparing first, so the screens take the title below for a track that is starting.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        // Returns at once; onPrepared or onError follows later.
        mediaPlayer.prepareAsync();
    }

    private void pause() {
        // A PAUSE while Preparing or Paused does nothing, so a pause sent before the track starts
        // has no effect.
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopped is set before the title broadcast, and releasePlayer has already cleared
        // currentItem, so listeners see Stopped with an empty title.
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
        // Ends a started service; a bound screen keeps it alive.
        stopSelf();
    }

    // The track cannot be played: the player stops, then the screens get the message.
    private void fail(String reason) {
        Log.w(TAG, "Cannot play " + currentItem.uri + ": " + reason);
        // The message is built before stop, because stop clears currentItem and the title with it.
        String message = getString(R.string.player_error_cannot_play, getCurrentTitle());
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.miritix.alainmoloto.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // currentItem is cleared with the player, so the title and the isSame check in play see no
        // track.
        currentItem = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparing finishes; there is no wait for a separate PLAY.
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the next track (the same one again under REPEAT ONE).
        if (null != playlist && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // what and extra are MediaPlayer's error codes; they appear only in the log text.
        fail("error " + what + ", " + extra);
        // Handled: no completion call follows.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (null != playlist) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.miritix.alainmoloto.extra.STATE", newState.name());
        intent.putExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.miritix.alainmoloto.extra.NOW_PLAYING_TEXT", getCurrentTitle());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added to every broadcast, so receivers registered with that category
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Called by the playlist manager on its worker thread after it parsed a saved playlist.
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The field is read once, so a concurrent onDestroy cannot null it between the check and
        // the post.
        final AudioService service = instance;
        if (null == service || null == loaded) {
            return;
        }
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread; only a loaded playlist that matches the waiting id is
                // taken, and any other is ignored.
                if (null != service.pendingPlaylistId && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // pendingIndex is not reset; it stays until the next pending request
                    // overwrites it.
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    // A wait for this playlist ends as for a loaded one: the expanded playlist plays the track.
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    // When on, setPlaylist starts playing at startIndex. Off by default; the screens keep it off
    // and set startIndex only after setPlaylist.
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Takes the playlist without touching the track that is loaded.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (null != playlist) {
            // The new playlist learns the player's current state at once.
            playlist.playerState = state;
            if (autoStart) {
                play(startIndex);
            }
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    // The loaded track is a live stream.
    public boolean isStreaming() {
        // currentItem is set whenever the state is not Stopped, because playCurrentItem sets it
        // before Preparing.
        return hasTrack() && currentItem.trackType.isLive();
    }

    // The title, with " - artist" when there is one; the uri without a title; "" without a track.
    public String getCurrentTitle() {
        if (null == currentItem) {
            return "";
        }
        // Example: title Song with artist Band gives "Song - Band"; with no title, the uri is
        // shown.
        if (null == currentItem.title || currentItem.title.isEmpty()) {
            return null != currentItem.uri ? currentItem.uri : "";
        }
        if (null != currentItem.artist && !currentItem.artist.isEmpty()) {
            return currentItem.title + " - " + currentItem.artist;
        }
        return currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // -1 without a prepared track.
    public int getCurrentPosition() {
        // Preparing is excluded because the player has no position before onPrepared.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    // -1 without a prepared track, and for a live stream, which has no end.
    public int getDuration() {
        if ((state == PlayerState.Playing || state == PlayerState.Paused) &&
                !currentItem.trackType.isLive()) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public void seekTo(int ms) {
        // Outside Playing and Paused a seek is dropped; a seek that goes through is announced with
        // the requested ms, not the position the player reaches.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            mediaPlayer.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.miritix.alainmoloto.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (null != playlist) {
            // Without a playlist the mode is not kept, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
