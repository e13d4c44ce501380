/*
 * Shows this screen's audio playlist with transport controls and binds to AudioService for
 * playback. The service reports its state through local broadcasts, and these move the seek bar,
 * time labels, play and pause buttons and title. The playlist is either built directly from four
 * resource arrays or loaded, expanded and saved by Audio539377_PlaylistManager, whose replies
 * arrive as broadcasts. Its result is read from the manager's static current playlist and handed
 * to TrackAdapter and the player. Shuffle and repeat choices live in shared preferences and
 * override the playlist's own modes. onStart binds the player and registers receivers, and onStop
 * saves, unbinds and unregisters them.
 */
package com.miritix.alainmoloto;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Serves as the click handler for every control button wired in onCreate. It also receives row
 * clicks and context-menu requests from the TrackAdapter it creates in refreshPlaylistAdapter,
 * where it passes itself as both listeners.
 */
public class Audio539377 extends AndromoActivity implements
        View.OnClickListener,
        TrackAdapter.OnTrackClickListener,
        TrackAdapter.OnTrackContextMenuListener {

    /**
     * Returned by getActivityTypeForAnalytics, and lower-cased by getAnalyticsEventName into
     * "audio_event".
     */
    private final static String ANROMO_ACTIVITY_TYPE = "Audio";

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Set only by onToolbarSwatchReady when it receives a swatch other than -1, and painted there
     * as the background of the music controls.
     */
    private int toolbarSwatchColor;

    /**
     * Registered in onStart on the local broadcast manager for the five player actions, and
     * unregistered in onStop, so the UI is touched only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about any other playlist, or any that arrive before the player is bound,
            // are dropped, so playback started from another screen never changes this one's
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.miritix.alainmoloto.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.miritix.alainmoloto.extra.STATE");
                intent.getIntExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlayerState constant; a
                // missing extra or an unknown name throws instead of reaching the switch.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (null != player) {
                            setTrackTitle(player.getCurrentTitle());
                        }
                        // Passing true shows the pause button only if isPlayingThisPlaylist holds,
                        // which the guard at the top of onReceive has already checked.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives after a
                        // restart must look the view up again before it can be reset.
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows track text; the "no track"
                        // message is left in place, so a stop after nothing played does not wipe
                        // it.
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the blinker flashes the current-time label; every other
                        // state calls stopTitleBlink, which also leaves that label visible.
                        if (null != titleBlinker) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every row is redrawn so each row's playing or paused look follows the new state;
                // trackList is set in onCreate and is read here without a check.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.alainmoloto.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The position is in the same unit the seek bar's maximum took from
                    // player.getDuration in updatePlayerUi, so it maps straight onto the bar and
                    // onto the formatted label.
                    int position = intent.getIntExtra("com.miritix.alainmoloto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.miritix.alainmoloto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.miritix.alainmoloto.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the "no track" string. A non-empty text is blanked
                // while the player is Stopped and the title is not already "no track", matching
                // the Stopped case above. For example, "Song A" arriving after a stop yields "".
                if (null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                } else if (null != player &&
                        player.getState() == AudioService.PlayerState.Stopped) {
                    if (null != statusText &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.miritix.alainmoloto.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.miritix.alainmoloto.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title as it was.
                String message = intent.getStringExtra("com.miritix.alainmoloto.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that follow a
     * SetRingtoneService request.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The ringtone result is not shown in this activity.
            intent.getAction();
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The new playlist is not in the intent; it is read from
     * Audio539377_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingOldPlaylist = false;
                // This is computed before the field is replaced, so it compares the player with
                // the old playlist. It stays false when no player is bound, which later guarantees
                // player is non-null wherever it is true.
                if (null != player) {
                    isPlayingOldPlaylist = null == player.getPlaylist() || player.getPlaylist()
                            .isSamePlaylist(playlist);
                }
                // The modes are captured first so the user's stored shuffle and repeat choice is
                // laid over whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatModeToSave = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleModeToSave = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio539377_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeToSave;
                    playlist.shuffleMode = shuffleModeToSave;
                    // The field is assigned before the call, so inside syncServicePlaylist the
                    // instance check compares the player's playlist with this incoming one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The loaded playlist, now carrying the user's modes, is written back to the
                    // json file through the manager.
                    savePlaylist();

                    // Only reached with a bound player, because isPlayingOldPlaylist stays false
                    // when player is null; the player is moved onto the replacement even if
                    // syncServicePlaylist returned early.
                    if (isPlayingOldPlaylist) {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (null != player && isPlayingThisPlaylist()) {
                        if (player.getState() == AudioService.PlayerState.Paused) {
                            if (null != titleBlinker) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the list is rebuilt by
                // expansion, which also starts the refresh spinner that PLAYLIST_EXPANDED or ERROR
                // later stops.
                expandPlaylist();
            } else if ("com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors PLAYLIST_LOADED but does not save here, because expandPlaylist
                // already asked the manager to save after expanding. The spinner is hidden even
                // when no playlist came back.
                boolean isPlayingOldPlaylist = false;
                if (null != player) {
                    isPlayingOldPlaylist = null == player.getPlaylist() || player.getPlaylist()
                            .isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatModeToSave = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleModeToSave = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio539377_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeToSave;
                    playlist.shuffleMode = shuffleModeToSave;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (isPlayingOldPlaylist) {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.miritix.alainmoloto.PlaylistManager.extra.STATUS");
                if (null != stateName) {
                    // Only ERROR_EXPANDING stops the spinner that expandPlaylist started; other
                    // statuses are ignored, and a missing status extra skips the switch entirely.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the playlist on a background thread,
     * then redraws the rows if anything changed. Every step reads through the activity field, so
     * that field must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, int[], Boolean> {
        Audio539377 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned, so onPostExecute does not redraw.
            if (null != currentPlaylist && null != activity.cacheService) {
                boolean canCache = ConnectivityChecker.canUseCache();
                boolean canDownload = ConnectivityChecker.canDownload();

                if (null != activity.player) {
                    // When the player holds another playlist, an empty item stands in for the
                    // playing item, so no row of this playlist is treated as the one playing.
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(
                            activity.player.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.player.getCurrentItem()
                            : AudioItem.empty();
                    final int size = activity.playlist.size();

                    // The loop checks for cancellation on each track; after a cancel, AsyncTask
                    // calls onCancelled instead of onPostExecute, so partial changes are not
                    // redrawn.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String audioUri = item.uri;
                        boolean samePlayingItem = item.isSameAs(playingItem);

                        // Only tracks the cache already knows about are reconciled here; unknown
                        // tracks skip straight to the playing-item check below.
                        if (activity.cacheService.containsItem(audioUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                            // A track marked saved keeps the mark only if caching is allowed and
                            // its file still exists; otherwise the mark is cleared. For example,
                            // saved with canCache false gives setItemSaved(false) and changed =
                            // true.
                            if (cacheItem.saved) {
                                boolean showSaved = canCache &&
                                        activity.isCachedFileAvailable(cacheItem.filename);
                                if (!showSaved) {
                                    activity.cacheService.setItemSaved(audioUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean showSaved = canCache &&
                                        activity.isCachedFileAvailable(cacheItem.filename);
                                if (showSaved) {
                                    activity.cacheService.setItemSaved(audioUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(audioUri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks start downloading once downloading is allowed, except
                            // tracks that are not cacheable or are live streams.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                // Download queued
                                if (item.isCacheable() && !item.trackType.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !samePlayingItem)) {
                                // Stop anything that is no longer the playing item
                                activity.cacheService.setItemStatus(audioUri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The track the player is on gets STREAMING, PLAYING or PAUSED from the
                        // player's own state, even when the cache had no record of it. A stopped
                        // player leaves the status untouched.
                        if (samePlaylist && samePlayingItem) {
                            if (activity.player.isPlaying()) {
                                if (activity.player.isStreaming()) {
                                    activity.cacheService.setItemStatus(audioUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(audioUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.player.isPaused()) {
                                activity.cacheService.setItemStatus(audioUri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the saved and downloaded marks are reconciled;
                    // playing and streaming states are left as they are.
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String audioUri = item.uri;
                        if (activity.cacheService.containsItem(audioUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                            if (cacheItem.saved) {
                                boolean showSaved = canCache &&
                                        activity.isCachedFileAvailable(cacheItem.filename);
                                if (!showSaved) {
                                    activity.cacheService.setItemSaved(audioUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean showSaved = canCache &&
                                        activity.isCachedFileAvailable(cacheItem.filename);
                                if (showSaved) {
                                    activity.cacheService.setItemSaved(audioUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(audioUri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // doInBackground returns a boxed primitive and never null, so this unboxing cannot
            // throw.
            final boolean changed = result;
            if (!isCancelled() && changed) {
                if (null != activity.trackList) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Permission request codes for setting a track as a sound.
    private static final int PERMISSION_TO_SET_RINGTONE = 1;
    /**
     * Values 1 to 3 serve as requestCode for ActivityCompat.requestPermissions and as the
     * pendingPermissionRequest value. Back in onRequestPermissionsResult and
     * setAsSoundWithPermission, each one selects a RingtoneManager type.
     */
    private static final int PERMISSION_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_TO_SET_ALARM_SOUND = 3;

    // Request code for the system "modify settings" screen.
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;

    /**
     * -1 means not read yet; onCreate fills it from AppInfo.getId, and the share fallbacks use it
     * to look up the app name.
     */
    int appId = -1;

    // Which permission request is pending.
    private int pendingPermissionRequest = -1;

    // Which track is pending permission.
    private int pendingTrackIndex = -1;

    /**
     * The scroll offset of the track info sheet. It is captured in onSaveInstanceState while
     * dialog 2 shows, restored in onCreate, applied by a posted scroll in onPrepareDialog, and
     * reset to 0 for each new sheet.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are dialog 2's content and are kept across recreation in the instance
     * state. A null or empty value hides its row, except the title, which falls back to the "no
     * title" string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The last failure message of a stream status fetch.
    String streamStatusMessage;

    // Dialog 2 once it is created; refreshTrackInfoViews prepares it again.
    private Dialog trackInfoDialog;

    /**
     * The track whose info dialog 3 is fetching. Context group 6 sets it, onPrepareDialog reads
     * it, and it is parcelled so a recreation during the fetch restarts it.
     */
    AudioItem pendingItem;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * One toast is reused, so a rapid series of mode changes replaces the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // Color for the player controls.
    private int accentColor = 0xdfffffff;

    // Color for the inactive shuffle and repeat indicators.
    private int inactiveColor = 0xdfffffff;

    /**
     * The running metadata fetch behind dialog 3. It is cleared when results arrive, and cancelled
     * when dialog 3 is cancelled or the activity is destroyed.
     */
    MetadataTask metadataTask;

    /**
     * The live stream URL whose last metadata fetch came back empty; isDifferentFromLastUrl
     * compares against it to skip a repeat fetch, and it is kept in the instance state under its
     * key.
     */
    volatile String lastStreamUrl;

    /**
     * When set, track 0 is played once both a player and a playlist exist; onCreate clears it, and
     * playerConnection and refreshPlaylistAdapter consume it.
     */
    private boolean autoPlayPending;

    private int lastRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Assigned in onCreate and afterwards read without null checks by the receivers, playTrackAt,
     * onClick and updatePlayerUi.
     */
    protected RecyclerView trackList;

    protected LinearLayoutManager trackLayoutManager;

    /**
     * True when the playlist comes through the manager's load and expand path rather than straight
     * from resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * The last text given to setTrackTitle. Comparing it with the "no track" string decides
     * whether broadcasts and updatePlayerUi may overwrite the title, and it survives recreation.
     */
    private String statusText;

    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept; it is null before the
     * menu exists or when refresh is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that progress was requested while no menu item existed, so onCreateOptionsMenu can
     * replay it; hideRefreshProgress clears it.
     */
    private boolean refreshSpinning;

    /**
     * Keeps or removes the refresh item in onCreateOptionsMenu; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound. onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;

    /**
     * These menu switches are all true here; each one gates both adding its context entry and
     * acting on it.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Flipped on every blink tick to decide the time label's next visibility.
     */
    private boolean titleVisible = false;

    /**
     * Created during activity construction on the main thread, so every runnable posted through it
     * runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track to auto-play, read from the "AutoPlayTrack" launch extra; -1 means none. It is
     * consumed on the first chance to play.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The bound service instance. It is null until playerConnection connects, and onDestroy nulls
     * it again.
     */
    private AudioService player;

    boolean showingTrackInfo;

    /**
     * This screen's playlist. Manager broadcasts replace it, and playerConnection swaps in the
     * player's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    private AudioCacheApi cacheSession;

    /**
     * Looked up lazily and set to null in onStop, so each user re-finds the view after a restart.
     */
    private SeekBar seekBar;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private TextView timeCurrentView;

    private TextView timeTotalView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View trackInfoView;

    /**
     * Set by cacheConnection once the cache service connects; until then cache actions go through
     * startService intents instead.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    /**
     * On connect, this adopts the service, refreshes the controls, restarts the blink for a paused
     * track, reconciles playlists and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder iservice) {
            LocalBinder binder = (LocalBinder) iservice;
            Audio539377.this.player = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // The blinker was stopped in onStop, so reconnecting to a still-paused track starts it
            // again.
            if (null != player && isPlayingThisPlaylist()) {
                if (player.getState() == AudioService.PlayerState.Paused) {
                    if (null != titleBlinker) {
                        titleBlinker.start();
                    }
                }
            }

            if (null != playlist && null != player) {
                Playlist newPlaylist = player.getPlaylist();
                // A service already holding this same non-empty playlist wins: its instance, with
                // its position and shuffle order, replaces ours. A different non-empty playlist
                // leaves both untouched.
                if (null != newPlaylist && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        player.startIndex = 0;
                        player.setAutoStart(false);

                        TrackAdapter adapter =
                                (TrackAdapter) trackList.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is handed ours without
                    // auto-starting.
                    player.setPlaylist(playlist);
                    player.startIndex = 0;
                    player.setAutoStart(false);
                }
                // An explicit track index takes precedence over the generic pending flag, and both
                // are cleared. Unlike refreshPlaylistAdapter, this plays without checking the
                // player's state.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, this points it at the shared cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder iservice) {
            LocalBinder binder = (LocalBinder) iservice;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file is selected before this screen's own cache file is merged into it.
            // Both calls rely on the service reference assigned just above.
            cacheService.selectCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio539377_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Losing the service drops cacheSession but leaves cacheService assigned.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label and flips titleVisible, so a paused track's
     * time flashes until stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != timeCurrentView) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the player position for the bar and label. It re-posts itself one second later only
     * while the player is playing, so pausing or stopping ends the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != player) {
                if (null != seekBar) {
                    int position = player.getCurrentPosition();
                    // -1 means no position is known; the bar is still handed -1, which SeekBar
                    // keeps within its range, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's title, then artist, album and year in brackets. For
     * example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (null != item) {
            if (null != item.title && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = null != artist && artist.length() > 0;
                boolean haveAlbum = null != album && album.length() > 0;
                boolean haveYear = null != year && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items also carry their URI, separated by one space, so the shared text
                // points at the stream or file.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing service
     * counts as a phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (null != telephonyManager && telephonyManager.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install, so only newer systems need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canChange = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canChange = Settings.System.canWrite(this);
        }

        return canChange;
    }

    /**
     * A read-only mount does not equal MEDIA_MOUNTED, so it counts as unmounted too.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty; otherwise
     * the file at the service's path must exist. CacheSyncTask calls this on its background
     * thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return null != cacheService && null != filename && filename.length() > 0 &&
                new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * The type and track are stored first because the system settings screen returns through
     * onActivityResult with code 50, which replays setAsSoundWithPermission from these fields.
     * Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open this app's own
                                // write-settings switch rather than the full list.
                                intent.setData(Uri.parse("package:com.miritix.alainmoloto"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Expand playlist in background.
     */
    private void expandPlaylist() {
        // Publishes a playlist shell carrying the name, modes and id to the manager's static slot
        // before starting the service. The service's resource arrays and save flag tell it to fill
        // the shell and write the json file. Its reply is PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.miritix.alainmoloto.Audio539377.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio539377_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio539377/playlist_1";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.playlistId = getClass().getName();
        Audio539377_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539377_track_files);
        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539377_track_titles);
        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539377_track_descriptions);
        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539377_track_types);
        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.FILENAME",
                "Audio539377_playlist.json");
        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides it.
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks it to write the shared
     * json file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.alainmoloto.Audio539377.PlaylistManager.action.SAVE",
                null, this, Audio539377_PlaylistManager.class);
        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.FILENAME",
                "Audio539377_playlist.json");

        Audio539377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load playlist in background.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.miritix.alainmoloto.Audio539377.PlaylistManager.action.LOAD",
                null, this, Audio539377_PlaylistManager.class);
        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.FILENAME",
                "Audio539377_playlist.json");
        intent.putExtra("com.miritix.alainmoloto.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    // Hands the given playlist to the player, keeping the player's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (null != player && null != newPlaylist) {
            Playlist servicePlaylist = player.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.reset();
                // Different instances of a different playlist return early and leave the player
                // alone. Different instances of the same playlist carry the player's position
                // across into the new one.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one the player is on.
                    // Otherwise the player's item is looked up in the new list, first as an item
                    // and then by URI. Example: service at index 3 but the player on item Y;
                    // indexOf(Y) gives 5, so 5 is selected.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (-1 == currentIndex || !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                            player.getCurrentItem())) {
                        AudioItem currentItem = player.getCurrentItem();
                        if (null != currentItem) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (-1 == currentIndex) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 from both lookups is not a valid index, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player's state is copied over so saveListPosition stores the right
                // playerState for this playlist.
                newPlaylist.playerState = player.getState();
            }
            player.setPlaylist(newPlaylist);
            player.startIndex = 0;
        }
    }

    /**
     * OFF and any other value show the plain repeat icon dimmed; ONE_TRACK shows the repeat-one
     * icon; ALL_TRACKS shows the plain icon, both active ones in the accent color. A missing
     * indicator view makes this a no-op.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != image) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the player and the playlist, repaints the icon and commits it under
     * "REPEAT_MODE". getEffectiveRepeatMode reads that key first, so the choice outlives the
     * activity. Menu choices pass null and stay silent; the button passes a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != player) {
            player.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps whichever drawable is already set and only recolors it with the accent.
     * SEQUENTIAL and any other value restore the shuffle drawable in the dimmed color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != image) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's copy is reshuffled only when
     * there is no local playlist or hasSameTracks reports false. The choice is committed under
     * "PLAYLIST_MODE" for getEffectiveShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (null != player) {
            servicePlaylist = player.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (null == playlist || !servicePlaylist.hasSameTracks(
                        playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; the one toast is created lazily with empty text and then
     * retexted for each message.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the accent from the toolbar theme's tint, and a theme attribute resolving to 0
     * leaves the accent unchanged. inactiveColor starts equal to the accent and becomes the
     * theme's secondary color when the theme resolves.
     */
    private void applyThemeColors(int source) {
        if (source == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (0 != resId) {
                source = ThemeUtils.getTintColor(ThemeUtils.getThemeColor(this, resId));
                accentColor = source;
            }
        } else {
            accentColor = source;
        }

        inactiveColor = accentColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (0 != resId) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, resId),
                    accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(
                R.id.play);
        if (null != playImageView) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(
                R.id.pause);
        if (null != pauseImageView) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(
                R.id.track_title);
        if (null != titleTextView) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(
                R.id.time_current);
        if (null != currentTimeTextView) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(
                R.id.prev);
        if (null != prevImageView) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(
                R.id.next);
        if (null != nextImageView) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are dimmed here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon recolor them by mode when called.
        ImageView shuffleImageView = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (null != shuffleImageView) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (null != repeatImageView) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(
                R.id.time_total);
        if (null != totalTimeTextView) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * The view is cached on first use; onStop does not clear this one, unlike the title and seek
     * bar.
     */
    private void setCurrentTimeText(String s) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (null == timeTotalView) {
            timeTotalView = (TextView) findViewById(
                    R.id.time_total);
        }
        if (null != timeTotalView) {
            timeTotalView.setText(s);
        }
    }

    /**
     * Evaluates to "audio_event" from the type label above.
     */
    private static String getAnalyticsEventName() {
        return ANROMO_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws,
     * though every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with the "no
     * track" string still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Storage permission is the second gate after write-settings. When it is granted the service
     * starts at once and the pending request is cleared. Otherwise the request goes out with type
     * as requestCode, and pendingTrackIndex must survive until onRequestPermissionsResult reads
     * it.
     */
    private void setAsSoundWithPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms first; only OK sends the
            // request, and Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // equals the type stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio539377.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case PERMISSION_TO_SET_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TO_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TO_SET_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The local selection moves even without a player. The track is fetched through the adapter,
     * so the index is in the adapter's row terms, and nothing is started when the adapter or the
     * player is missing.
     */
    private void playTrackAt(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (null != item && null != player) {
            player.setPlaylist(playlist);
            player.startIndex = 0;
            player.setAutoStart(false);

            // The index goes in the start intent, so the service starts the chosen track of the
            // playlist it was just handed.
            Intent startIntent = new Intent(player.getPlayAction(),
                    null, this, player.getClass());
            startIntent.putExtra("com.miritix.alainmoloto.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing the cached view makes updatePlayerUi treat the title as stale and replace
            // it with the player's current title.
            trackTitleView = null;

            // A player reference without a live binding means the connection dropped, so it is
            // requested again with the same intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Requires a bound player and a playlist, and isSamePlaylist is then asked about the player's
     * playlist, which may be null.
     */
    private boolean isPlayingThisPlaylist() {
        return null != player && null != playlist &&
                playlist.isSamePlaylist(player.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            int viewId = v.getId();

            // Play hands the player this playlist and starts at its current index, or at 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (null != player) {
                    player.setPlaylist(playlist);
                    player.startIndex = 0;
                    Intent intent = new Intent(player.getPlayAction(),
                            null,
                            this,
                            player.getClass());
                    intent.putExtra("com.miritix.alainmoloto.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (null != player) {
                    Intent intent = new Intent(player.getPauseAction(), null,
                            this, player.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (null != player) {
                    Intent intent = new Intent(player.getStopAction(), null,
                            this, player.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they just move the local selection and redraw the rows, and with no playlist
                // they show an error.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(player.getPrevAction(), null,
                            this, player.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(player.getNextAction(), null, this,
                            player.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles; SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three taps return
                // to the starting mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as onCreateItemContextMenu
     * adds them. Any recognized group returns true even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int errorMessageId = -1;
        Intent intent = null;
        AudioItem audioItem;

        int index = item.getItemId();

        // An item id of -1 carries no track and goes straight to the superclass.
        if (-1 != index) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Setting a sound first needs write-settings access through the system screen,
                    // then storage permission, then SetRingtoneService; either step may defer the
                    // rest to a callback.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_TO_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TO_SET_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_TO_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TO_SET_NOTIFICATION_SOUND,
                                    index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_TO_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TO_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        String text = "";

                        // Sharing one track uses buildNowPlayingText and falls back to the app's
                        // name when that text is empty; a missing playlist or item shows an error
                        // instead of opening the chooser.
                        if (null != playlist) {
                            audioItem = playlist.getItem(index);
                            if (null != audioItem) {
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        if (-1 != errorMessageId) {
                            intent = null;

                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (null != playlist) {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            // The item is remembered and dialog 3 shown; onPrepareDialog case 3
                            // starts the fetch for it.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (null != playlist) {
                        audioItem = playlist.getItem(index);
                        // Download-then-play builds a play intent naming the track, playlist id,
                        // manager prefix, title and a reload intent for the json file. The cache
                        // service fires the wrapped intent when the download finishes. Live or
                        // non-cacheable tracks are skipped.
                        if (null != audioItem && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            int pendingIntentId = IdGenerator.nextId();

                            Playlist currentPlaylist = playlist;
                            String name = audioItem.title;
                            intent = new Intent("com.miritix.alainmoloto.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.miritix.alainmoloto.extra.TRACK_INDEX", index);
                            intent.putExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
                            if (null != currentPlaylist) {
                                intent.putExtra("com.miritix.alainmoloto.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.miritix.alainmoloto.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio539377_PlaylistManager.getPrefix());
                            if (null != name && !name.isEmpty()) {
                                intent.putExtra("com.miritix.alainmoloto.extra.TITLE",
                                        name);
                            }
                            Intent playlistLoadIntent = Audio539377_PlaylistManager.createLoadIntent(this,
                                    "Audio539377_playlist.json");
                            // Each PendingIntent gets its own IdGenerator request code, so the
                            // reload and play intents are not merged with each other or with
                            // earlier ones.
                            intent.putExtra("com.miritix.alainmoloto.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            playlistLoadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this,
                                    pendingIntentId, intent, 0);
                            if (null == playIntent) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                // A bound cache service is called directly; otherwise the same
                                // download, autoplay flag and play intent travel in a DOWNLOAD
                                // intent.
                                if (null != cacheService) {
                                    cacheService.startDownload(
                                            audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.miritix.alainmoloto.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.miritix.alainmoloto.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.miritix.alainmoloto.extra.AUTOPLAY",
                                            true);
                                    serviceIntent.putExtra("com.miritix.alainmoloto.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (null != playlist) {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            // A plain download follows the same two routes with autoplay off.
                            if (null == cacheService) {
                                intent = new Intent("com.miritix.alainmoloto.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.miritix.alainmoloto.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one this group does nothing.
                    if (null != playlist && null != cacheService) {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only while the player holds this playlist and canOperate
                    // accepts the track.
                    if (null != player && null != playlist && playlist.isSamePlaylist(
                            player.getPlaylist()) && playlist.canOperate(index)) {
                        player.startIndex = 0;
                        player.setAutoStart(false);
                        Intent pauseIntent = new Intent(player.getPauseAction(),
                                null, this, player.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (null != player && null != playlist && playlist.isSamePlaylist(
                            player.getPlaylist()) && playlist.canOperate(index)) {
                        player.startIndex = 0;
                        player.setAutoStart(false);
                        Intent stopIntent = new Intent(player.getStopAction(),
                                null, this, player.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (null != player && null != playlist) {
                        boolean needRefresh = false;

                        // Rewind seeks the player to the start when it is on this playlist and the
                        // track is operable, and resets the stored progress for the track's URI.
                        // With another playlist playing, only the stored progress is reset, if the
                        // cache service is bound.
                        if (playlist.isSamePlaylist(player.getPlaylist())
                                && playlist.canOperate(index)) {
                            player.startIndex = 0;
                            player.setAutoStart(false);
                            player.seekTo(0);

                            if (null != cacheService) {
                                cacheService.setItemProgress(
                                        playlist.uriAt(index), 0);
                            }
                            needRefresh = true;
                        } else if (null != cacheService) {
                            cacheService.setItemProgress(
                                    playlist.uriAt(index), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (null != playlist) {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            // Deleting a cached file goes straight to a bound cache service, or
                            // otherwise through a DELETE intent carrying the track's URI.
                            if (null == cacheService) {
                                intent = new Intent("com.miritix.alainmoloto.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Exactly one of play and pause is visible: pause only when play is true and this playlist is
     * in the player. updatePlayPauseButtons(true) while another playlist plays therefore still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean play) {
        final boolean showPause = play && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the controls, wires listeners, sets up the list and restores state. It then reads
     * the auto-play extra, builds or loads the playlist, and applies theme colors last, once all
     * controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539377_activity_title);

        // The stub exists only until it is inflated. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (null == inflatedView) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(
                R.id.recycler);
        // Row content changes do not resize the list, which lets the RecyclerView skip relayout
        // when the adapter reports changes.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (-1 == appId) {
            appId = AppInfo.getId(this);
        }

        // On recreation the track info, title, spinner and expandable flags come back from the
        // bundle. A parcelled pendingItem marks the info as pending, just as an open sheet does.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending becomes true when track info was showing or an item was waiting for
            // it, and the playlist load below then uses a max age of 0.
            trackInfoPending = showingTrackInfo;
            lastStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (null != intent) {
            // -1 means no auto-play; playerConnection or refreshPlaylistAdapter consumes a valid
            // index once both a player and a playlist exist.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its json file, and its
        // reply arrives once the receivers register in onStart. A plain playlist is built straight
        // from the four resource arrays and shown at once.
        if (!Audio539377_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio539377_track_types,
                    R.array.Audio539377_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 applies when track info was showing or pending; otherwise the maximum age is
                // 1000*60*60*24 = 86,400,000 ms, one day.
                long expireMilliseconds = showingTrackInfo || trackInfoPending
                        ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(expireMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio539377/playlist_1";
                builder.addResources(this,
                        R.array.Audio539377_track_files,
                        R.array.Audio539377_track_titles,
                        R.array.Audio539377_track_descriptions,
                        R.array.Audio539377_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.playlistId = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // With the manager busy, a fresh start derives the refresh flags from the resources,
            // while a recreation keeps the restored ones. The spinner shows only while expanding.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio539377_track_types,
                        R.array.Audio539377_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio539377_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a tint.
        applyThemeColors(-1);
    }

    /**
     * One private file holds both mode keys, so every instance of this screen shares the same
     * shuffle and repeat choice.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.alainmoloto.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL, and a stored name that is not a constant makes valueOf
     * throw. The result is null only when no preferences object comes back.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    /**
     * The stored choice wins, then the playlist's mode, then the player's, then SEQUENTIAL. For
     * example, with PLAYLIST_MODE stored as SHUFFLE, the answer is SHUFFLE whatever the playlist
     * says.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != player) {
                shuffleMode = player.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The same precedence as the shuffle mode, ending in OFF when nothing else gives a value.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != player) {
                repeatMode = player.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The first call creates the adapter with this activity as both listeners; later calls only
     * swap its playlist. Then the saved scroll position is restored and any pending auto-play is
     * consumed.
     */
    private void refreshPlaylistAdapter() {
        if (null == trackList) {
            return;
        }
        if (null == trackList.getAdapter()) {
            TrackAdapter adapter =
                    new TrackAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio539377);
            trackList.setAdapter(adapter);
        } else {
            TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (null != playlist && null != player) {
            // Auto-play never interrupts: a pending one starts only when the player is stopped, or
            // is paused on another playlist. The request is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(
                        player.getPlaylist());
                // Auto-play starts only when the player is stopped, or is paused on another
                // playlist. For example, a player paused on this same playlist keeps its place and
                // the request is dropped.
                if (player.isStopped() ||
                        (player.isPaused() &&
                                (!samePlaylist))) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(
                        player.getPlaylist());
                if (player.isStopped() ||
                        (player.isPaused() &&
                                (!samePlaylist))) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, with the playlist's
     * player state and current track. It writes to this activity's own preferences file, not the
     * mode file.
     */
    private void saveListPosition() {
        if (null != trackLayoutManager) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != trackLayoutManager) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the tint is applied either way, and a
     * tint of -1 makes applyThemeColors derive the accent again.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned as an always-visible action with its icon, or removed when disabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is replayed now that the refresh item can
        // expand.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The submenu entry matching the effective mode is checked on each opening, so a change made
     * with the buttons shows up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu items that match the current shuffle and repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu submenu = menuItem.getSubMenu();
            if (null != submenu) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int id;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = submenu.findItem(id);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu submenu = menuItem.getSubMenu();
            if (null != submenu) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(id);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Shuffle entries leave handled false, so after changing the mode the superclass also
            // sees the selection; repeat entries do nothing without a playlist.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (null == playlist) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (null == playlist) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (null == playlist) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            // The list position is saved first so the rebuilt list can scroll back to it through
            // refreshPlaylistAdapter.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String text = "";

                // Sharing prefers the player's current title, skipping the "no track" text, plus
                // the URI of a remote item. It falls back to the playlist's current item, and last
                // to the app's name.
                if (null != player && player.hasTrack()) {
                    String title = player.getCurrentTitle();
                    if (null != title && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = player.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(
                            playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (null != player) {
                    Intent stopIntent = new Intent(player.getStopAction(),
                            null, this, player.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position is stored on every pause, and the retain flag is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedForConfigChange = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a fetch is pending, so a recreation restarts the fetch
        // in onCreate and onPrepareDialog.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info sheet shows; otherwise
        // the last stored offset is written.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Supplies the layout to the base activity's content setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds with the START action unless a bind is already live or requested. Each receiver
     * registers only when its field is null, and onStop nulls the fields, so every start registers
     * exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.miritix.alainmoloto.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioReceiver) {
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.miritix.alainmoloto.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction(
                    "com.miritix.alainmoloto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.miritix.alainmoloto.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.miritix.alainmoloto.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.miritix.alainmoloto.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver,
                    audioIntentFilter);
        }

        if (null == ringtoneReceiver) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.miritix.alainmoloto.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.miritix.alainmoloto.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver,
                    ringtoneIntentFilter);
        }

        if (null == playlistReceiver) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.miritix.alainmoloto.Audio539377.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver,
                    playlistIntentFilter);
        }

        // The player may not be connected yet; the controls then show "no track" until
        // onServiceConnected refreshes them.
        updatePlayerUi();
    }

    /**
     * For expandable playlists, the manager's stored status decides what to reload: EXPANDED
     * re-expands, SAVED reloads with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Audio539377_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 is the info sheet, and its inflated view is kept for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate
     * progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                trackInfoDialog = dialog;
                break;
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one; with no task running, cancel only
                        // dismisses it.
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Case 2 fills the sheet only while showingTrackInfo is set, showing each optional section
     * only when its text is non-empty. Case 3 starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        ScrollView scrollView;

        switch (id) {
            case 2:
                if (showingTrackInfo && null != trackInfoView) {
                    textView = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (null != textView) {
                        textView.setText(null == trackInfoTitle ||
                                trackInfoTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artistText) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artistText) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != albumText) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != albumText) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != yearText) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != yearText) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the newly set description is
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (null != scrollView) {
                                final ScrollView fScrollView = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                // A live stream whose URL matches lastStreamUrl, or has a null URL, gets the basic
                // sheet at once without a fetch.
                if (null != item) {
                    if (item.trackType.isLive()) {
                        if (isDifferentFromLastUrl(item.uri)) {
                            pendingItem = item;
                            final StreamMetadataTask.ResultListener callback =
                                    new StreamMetadataTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // An empty result records this URL, so the next request for
                                    // the same stream skips the fetch.
                                    if (null == info || info == StreamInfo.empty()) {
                                        lastStreamUrl = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onStatus(String message, int code) {
                                    // Only malformed-stream and unreachable-stream statuses are
                                    // kept in streamStatusMessage; other status codes are ignored.
                                    if (code == StreamMetadataTask.STATUS_MALFORMED
                                            || code == StreamMetadataTask.STATUS_UNREACHABLE) {
                                        streamStatusMessage = message;
                                    }
                                }
                            };
                            StreamMetadataTask streamMetadataTask
                                    = new StreamMetadataTask(callback);
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final MetadataTask.OnAudioMetadataListener callback =
                                new MetadataTask.OnAudioMetadataListener() {
                                    @Override
                                    public void onAudioMetadata(boolean result, String artist, String title,
                                            String album, String year, String shoutcast, String description) {
                                        // The progress dialog is removed and the fetch state
                                        // cleared before the sheet opens, so a later cancel of
                                        // dialog 3 finds no task to stop.
                                        removeDialog(3);
                                        metadataTask = null;
                                        pendingItem = null;
                                        // Empty file tags fall back to the playlist item's title and
                                        // description; null artist, album, year and shoutcast are hidden.
                                        trackInfoTitle = (null != title && title.length() > 0) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = shoutcast;
                                        trackInfoDescription = (null != description && description.length() > 0)
                                                ? description : item.description;
                                        // Each new sheet opens scrolled to the top, and
                                        // showingTrackInfo must be set before showDialog(2)
                                        // because onPrepareDialog fills the views only while it is
                                        // true.
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };
                        // Bundled assets open through an AssetFileDescriptor; anything else is
                        // fetched by URI.
                        if (item.isLocalAsset()) {
                            AssetMetadataTask assetMetadataTask =
                                    new AssetMetadataTask(callback);
                            metadataTask = assetMetadataTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder prefixes the asset name; for
                                // example, folder "tracks" and URI "song.mp3" open
                                // "tracks/song.mp3".
                                if (null != folder && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws an IOException for a missing asset and also for
                                // one stored compressed; the catch shows the basic sheet instead.
                                AssetFileDescriptor afd = getAssets().openFd(
                                        filename);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (null != uiHandler) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteMetadataTask =
                                    new RemoteMetadataTask(callback);
                            metadataTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the dialog is removed through the handler, after
                    // showDialog has finished preparing it.
                    if (null != uiHandler) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * A null URL never counts as different, so such live items skip the fetch.
     */
    private boolean isDifferentFromLastUrl(String url) {
        return null != url && !url.equals(lastStreamUrl);
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void setTrackInfo(AudioItem item, StreamInfo trackInfo) {
        String status;
        if (null != trackInfo && trackInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getDescription().length() > 0
                    ? item.title + newline + newline + trackInfo.getDescription()
                    : item.title;
            status = getString(trackInfo.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            status += newline;
            status += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners);
            status += newline;
            status += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners);
            status += newline;
            status += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners);
            status += newline;
            status += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Clears the track info fields; the next info sheet starts scrolled to the top.
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    // Fills the track info dialog's views from the fields, the way dialog 2 is prepared.
    void refreshTrackInfoViews() {
        if (null != trackInfoDialog) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    // Shows the title field in the track info dialog's title view.
    void updateTrackInfoHeader() {
        if (null != trackInfoView) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (null != textView) {
                textView.setText(null == trackInfoTitle || trackInfoTitle.length() == 0
                        ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }
        }
    }

    /**
     * Fetch state is cleared at once, and the dialog swap is posted so it runs on the UI thread
     * even when a task callback calls this. showingTrackInfo is set before showDialog(2) so
     * onPrepareDialog fills the sheet.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        metadataTask = null;
        pendingItem = null;
        if (null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; back or an outside tap goes
     * to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener choiceListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync and stops the blink. It unbinds if a bind is live or requested and unregisters
     * the receivers. Cached views are dropped so the next start re-finds them.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio539377_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Restarted by playerConnection when the player is still paused.
        stopTitleBlink();

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (null != audioReceiver) {
            localBroadcastManager.unregisterReceiver(
                    audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // This also clears refreshSpinning, so a spinner is not replayed after the restart unless
        // a new request starts it.
        hideRefreshProgress();
    }

    /**
     * An existing refresh item expands its action view now; without one the request is remembered,
     * so onCreateOptionsMenu starts it once the menu is built.
     */
    private void showRefreshProgress() {
        boolean startProgress = false;

        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgress = true;
        }

        refreshSpinning = startProgress;
    }

    private void hideRefreshProgress() {
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * The seek bar is looked up afresh on each call. While the player holds this playlist, the
     * bar, times and title follow the current track; otherwise everything resets to "no track" and
     * zero.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(
                R.id.seekbar);
        if (null != seekBar) {
            if (null != player && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (player.hasTrack()) {
                    seekBar.setMax(player.getDuration());
                    // The player's title replaces the shown text only when the title view is not
                    // cached yet, no text was set, or the "no track" message shows, so an error
                    // text from a broadcast survives.
                    if (null == trackTitleView || null == statusText ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(player.getCurrentTitle());
                    }
                    int position = player.getCurrentPosition();
                    String time;
                    // -1 from the player means unknown, and both the current and total labels fall
                    // back to "0:00"; a known position is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    position = player.getDuration();
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    // The one-second updater starts only while playing and stops itself once
                    // playback stops.
                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                // Only user drags seek, and only while the player still holds this
                                // playlist; the label follows the thumb either way.
                                if (fromUser && null != player) {
                                    if (isPlayingThisPlaylist()) {
                                        player.seekTo(progress);
                                    }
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
                updatePlayPauseButtons(player.isPlaying());
            } else {
                // No player, or it is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink and, once the time view exists, makes that view visible again.
     */
    private void stopTitleBlink() {
        if (null != titleBlinker) {
            titleBlinker.stop();
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as group id and the track index as item id, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with a phone, and
     * track info only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (null != playlist && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if (null != item) {
                String title = item.title;
                contextMenu.setHeaderTitle(title);

                contextMenu.add(
                        6,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(
                        4,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
                R.string.Audio539377_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent can be reached only under the "material" theme.
        return themeHelper.isTheme(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return ANROMO_ACTIVITY_TYPE;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the player reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (null != metadataTask) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        player = null;
        super.onDestroy();
    }

    /**
     * The request code is the sound type chosen in setAsSoundWithPermission. A grant starts the
     * service for pendingTrackIndex, while an empty result array from a cancelled request counts
     * as denied. The pending request is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TO_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and no
     * ringtone on a device without a phone. For example, a notification sound on a tablet passes,
     * but a ringtone there shows the Wi-Fi message.
     */
    private void startSetRingtoneService(int index, int type) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (null != item) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.miritix.alainmoloto.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.miritix.alainmoloto.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.miritix.alainmoloto.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The write-settings screen's result code is not used; access is re-checked directly, and a
     * grant resumes the stored request at the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
