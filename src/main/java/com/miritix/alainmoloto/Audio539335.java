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

/**
 * Implements the three listener interfaces itself, so this is passed as the click listener to the
 * control buttons and as the track-click and context-menu listener to TrackAdapter in refreshList.
 */
public class Audio539335
        extends AndromoActivity
        implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener
{
//region Fields
    private static boolean enabled = true;
    /**
     * Static, so shared by all instances; here it is only asked whether the current theme is the
     * material one, in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper andromoHelper = new AndromoActivity.ThemeHelper();

    /**
     * -1 means not loaded yet; onCreate fills it from AppInfo.
     */
    int appId = -1;
    /**
     * Set only from onToolbarSwatchReady when a real color arrives (-1 is ignored), and used as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next, the title and both time views, and for active shuffle and
     * repeat indicators; applyThemeColors replaces this initial value, but keeps it when neither a
     * tint nor a toolbar theme is available.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors first copies themeColor
     * here and then, when a toolbar theme exists, replaces it with a color derived from that theme
     * and themeColor.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Set in onCreate; all three receivers are registered on and unregistered from this in-process
     * manager, so only broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text given to setTrackTitle; saved as StatusText so the title survives recreation, and
     * compared with the no_track string to decide whether a title should be replaced or blanked.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still hold the old service object; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call (onStart and playTrack) so onStart does not bind a second
     * time while a connection is pending; cleared only in onStop, which unbinds when either flag
     * is set.
     */
    private boolean serviceBinding = false;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same register-in-onStart, null-in-onStop rule as audioServiceReceiver; it handles the
     * playlist manager's loaded, not-loaded, expanded, saved and error broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled by cacheConnection; cache actions in onContextItemSelected call it directly when
     * non-null and otherwise start AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache connection; set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheSession;

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity
     * is started.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The first four switches gate the track context menu entries, checked when the menu is built
     * and again when an entry is picked; shareActionEnabled decides whether the toolbar share item
     * is pinned as an action or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The list this screen shows. When the list can't expand it is built from resource arrays in
     * onCreate; otherwise PlaylistManagerReceiver replaces it when the manager reports a loaded or
     * expanded list. It may be null until then, which most handlers check.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshList starts track 0; each place that acts
     * on it clears it, and onCreate resets it to false.
     */
    private boolean reloadPending;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private StreamMode playbackMode = StreamMode.STREAM;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState look up the
     * field views and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should show track info; set right before showDialog(2), cleared by the
     * dialog's OK button and by cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, saved in onSaveInstanceState, restored by
     * a posted scrollTo in onPrepareDialog, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; a null or empty value hides that row,
     * except the title, which falls back to the track_has_no_title string. All are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * For live streams setTrackInfo puts the multi-line online status with listener and bitrate
     * lines here; for files it takes the shoutcast string from the metadata callback.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The last failure message of a stream status fetch.
    String streamStatusMessage;
    // Dialog 2 once it is created; refreshTrackInfoViews prepares it again.
    private Dialog trackInfoDialog;
    /**
     * URI of the last live stream whose status fetch gave no info; hasNewHtml compares against it,
     * so that stream is not fetched again and shows empty info at once. Saved and restored under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The item dialog 3 is fetching info for; set before showDialog(3), cleared when a result or
     * failure arrives, on cancel and in onDestroy. Saved as GettingTrackInfo so the fetch can
     * start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * set to null when its result is delivered.
     */
    MetadataTask trackInfoTask;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position of the sound request
     * carried through the permission dialogs and callbacks; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    /**
     * Whether the track list is built by the playlist manager service from the resource arrays
     * instead of directly; saved as PlaylistIsExpandable, and onRestart and onStop load, expand or
     * save through that service only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate and used without null checks in playTrack, updateSeekBar, onClick and the
     * receivers, so none of those may run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu when the refresh action is wanted, otherwise null;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu expands
     * the refresh item once it finds it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * onCreateOptionsMenu keeps the refresh item only while this is set; onCreate sets it for
     * expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Blink phase for the current-time view: the blink runnable sets visibility from this value
     * and then flips it.
     */
    private boolean timeCurrentVisible = false;
    private boolean retainingInstance;

    /**
     * Created with the activity on its thread; used to post dialog removal and info display to run
     * after the current call returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the AutoPlayTrack intent extra, -1 for none; played once the service
     * connection or refreshList has both a playlist and a service, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Cached lazily; updatePlayPauseButtons keeps exactly one of play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up again on every updateSeekBar and set to null in onStop; progressUpdater and the
     * POSITION_CHANGED handler skip their update while it is null.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by setTrackTitle; set to null in onStop and by playTrack, which makes
     * updateSeekBar reload the title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Runs on each bind: aligns the shared playlist with the service, refreshes the control bar,
     * then plays an auto-play track or, if a reload is pending, the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object comes from the binder's serviceReference and may be null; the
            // checks below allow for that.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused track of this playlist restarts the blinking time that onStop stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Three cases: the service has no tracks and gets this list, the service holds the
            // same playlist and this screen adopts its instance, or it holds a different one and
            // keeps it.
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    // First time the service has been connected.
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoStart off go with every playlist handover in this
                    // class.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    // Returning to a playlist already in progress, update the UI.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Null until refreshList has set an adapter.
                    TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
                    if (trackAdapter != null)
                        trackAdapter.setPlaylist(audioServicePlaylist);
                }

                // An auto-play request from the launching intent wins over a pending reload; both
                // are cleared once used so a later reconnection does not replay the track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else
                if (reloadPending)
                {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // The indicators follow getShuffleMode and getRepeatMode, which read the stored
            // preferences first, whatever list the service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its old value.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the cache file audio_cache.dat and then calls mergeAndDeleteCache with
     * Audio539335_cache.dat; on disconnect it drops the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio539335_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Blinks only once setTimeCurrent has cached the view. Starting from false, the first
            // tick hides the time, the next shows it again, and so on.
            if (timeCurrentView != null)
            {
                if (timeCurrentVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                timeCurrentVisible = !timeCurrentVisible;
            }
        }
    });
//endregion

//region Overridden - Protected

//region AndromoActivity Overridden - Protected
    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to the parent is offered only under the material theme.
        return andromoHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
    {
        // -1 means no swatch color: the bar keeps its layout background, but the tint is still
        // applied below.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
       }

        // tintColor may be -1, in which case applyThemeColors derives the tint from the toolbar
        // theme.
        applyThemeColors(tintColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio539335_activity_title);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * When the screen returns from the background, an expandable list is refreshed: EXPANDED
     * status runs the expansion again, SAVED reloads the saved file with a maximum age of one day
     * (86,400,000 ms), and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onRestart();

            PlaylistStatus status = Audio539335_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Order matters: the control views and the recycler are set up before saved state is read,
     * because restoring StatusText writes to the title view and refreshList needs recyclerView;
     * the list is then built or loaded, and theme colors come last once all control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539335_activity_title);

        // The music controls come from a ViewStub; the inflated layout gets no id (NO_ID), and if
        // inflation yields nothing the stub is hidden.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null)
        {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsViewStub.inflate();
            if (inflatedView == null)
                musicControlsViewStub.setVisibility(View.GONE);
        }

        // Looked up only when not already cached.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The recycler must exist in audio_main; setHasFixedSize tells RecyclerView that adapter
        // changes don't alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppInfo.getId(this);

        boolean showingInfo = false;
        // Restores the track-info and refresh state saved by onSaveInstanceState; these keys must
        // match the ones written there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means dialog 3 was fetching; it counts as showing info when the
            // maximum age is chosen below.
            showingInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is the list position to play once the service connection or a list refresh
        // allows it; -1 when absent.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;
        // While the playlist manager is already loading or expanding, no new request is made; the
        // list then arrives through PlaylistManagerReceiver's handling of the manager's
        // broadcasts.
        if (!Audio539335_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539335_track_types, R.array.Audio539335_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 is passed instead of one day while track info was showing or being fetched.
                long maxage = (showingTrackInfo || showingInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxage);
            }
            else
            {
                // A list that can't expand is built here synchronously from the track resource
                // arrays, with shuffle and repeat taken from preferences, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio539335/playlist_0";
                playlistBuilder.addResources(this, R.array.Audio539335_track_files, R.array.Audio539335_track_titles, R.array.Audio539335_track_descriptions, R.array.Audio539335_track_types);
                playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // playlistId is the class name and the name matches expandPlaylist's builder, so
                // both ways of building this screen's list carry the same id and name.
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        }
        else
        {
            // Only on a fresh start; after recreation the saved flags stay in force.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539335_track_types, R.array.Audio539335_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh action expanded, or marks it to be
            // expanded once the menu exists.
            if (Audio539335_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // getRotation gives one of the Surface.ROTATION constants.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the tint from the toolbar theme; onToolbarSwatchReady
        // may apply another tint later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info sheet, 3 the indeterminate progress shown while info is
     * fetched. Activity calls this once per id and then onPrepareDialog on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog and onSaveInstanceState read the views
            // inside it.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(trackInfoView);
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Both OK and cancel clear showingTrackInfo, so a later recreation does not
                    // bring the sheet back.
                    showingTrackInfo = false;
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });
            trackInfoDialog = alertDialog.create();

            return trackInfoDialog;

        case 3 :
            ProgressDialog gettingMetadata = new ProgressDialog(this);
            gettingMetadata.setMessage(getString(R.string.getting_track_info));
            gettingMetadata.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and forgets the pending item;
            // removeDialog discards dialog 3 so the next showDialog(3) builds a new one. With no
            // task running this listener does nothing.
            gettingMetadata.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return gettingMetadata;


        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, and again when Activity restores managed dialogs after recreation.
     * For 2 it fills the sheet from the trackInfo fields; for 3 it starts the fetch for
     * pendingTrackInfoItem, or removes dialog 3 when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each optional field follows one pattern: with text, its heading, line and text
                // views are shown; without, all three are GONE. Example: artist "" and album "LP"
                // hide the three artist views and show the album views with "LP".
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set the title first.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Set the artist next.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Set the album next.
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Set the year next.
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // Set the shoutcast next.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Set description last.
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is restored by a posted runnable so it runs after the new
                            // text has been laid out; the saved offset then has room to scroll to.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                Runnable restoreScroll = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(restoreScroll);
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (pendingTrackInfoItem != null)
                {
                    // A final local, so the callbacks below refer to this item even if the field
                    // changes meanwhile.
                    final AudioItem itemToGet = pendingTrackInfoItem;
                    // Live streams get status info from StreamMetadataTask; other tracks get tag
                    // metadata from an asset or remote task.
                    if (itemToGet.trackType.isLive())
                    {
                        // A stream whose last fetch returned nothing skips the network and shows
                        // empty info at once.
                        if (hasNewHtml(itemToGet.uri))
                        {
                            pendingTrackInfoItem = itemToGet;
                            StreamMetadataTask.ResultListener streamMetadataListener = new StreamMetadataTask.ResultListener()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo)
                                {
                                    // A null or empty result records this uri as bad, so the next
                                    // request for it does not fetch again; showTrackInfo runs
                                    // either way.
                                    if (streamInfo == null || streamInfo == StreamInfo.empty())
                                        lastBadHtml = itemToGet.uri;

                                    showTrackInfo(itemToGet, streamInfo);
                                }

                                @Override
                                public void onStatus(String message, int code)
                                {
                                    // Only malformed and unreachable statuses are kept; other
                                    // status codes are ignored.
                                    if (code == StreamMetadataTask.STATUS_MALFORMED || code == StreamMetadataTask.STATUS_UNREACHABLE)
                                        streamStatusMessage = message;
                                }
                            };
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamMetadataListener);
                            // Stored so cancel and onDestroy can stop it.
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[] { itemToGet.uri });
                        }
                        else
                        {
                            showTrackInfo(itemToGet, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = itemToGet;
                        MetadataTask.OnAudioMetadataListener audioFileMetadataListener =  new MetadataTask.OnAudioMetadataListener()
                        {
                            @Override
                            public void onAudioMetadata(boolean result, String artist, String title, String album, String year, String shoutcast, String description)
                            {
                                // Drops the progress dialog and the task, takes title and
                                // description from the tags with the item's own as fallback when
                                // empty, and opens dialog 2 scrolled to the top. Example: tag
                                // title "" on an item titled "Intro" shows "Intro".
                                removeDialog(3);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                trackInfoTitle = (title != null && title.length() > 0) ? title : itemToGet.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = shoutcast;
                                trackInfoDescription = (description != null && description.length() > 0) ? description : itemToGet.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Assets are opened from the app's assets with the playlist folder as a
                        // path prefix when set; folder "audio" and uri "a.mp3" open "audio/a.mp3",
                        // an empty folder opens "a.mp3".
                        if (itemToGet.isLocalAsset())
                        {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(audioFileMetadataListener);
                            trackInfoTask = assetMetadataTask;
                            try
                            {
                                String filename = itemToGet.uri;
                                String folder = playlist.folder;

                                String path = filename;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetMetadataTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // On an open failure the fetch is abandoned, and dialog 3 is
                                // removed through the handler after this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }

                            }
                        }
                        else
                        {
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(audioFileMetadataListener);
                            trackInfoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[] { itemToGet.uri });
                        }
                    }
                }
                else
                {
                    // Nothing pending, so dialog 3 is removed on a later turn of the message loop
                    // rather than while it is being prepared.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Saves the info-dialog, refresh and title state under the keys onCreate reads;
     * GettingTrackInfo is written only while a fetch is pending, so its absence restores null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the sheet is showing; otherwise no scroll key
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Each start re-reads the stream mode, binds to the player unless bound or binding, registers
     * the three receivers if absent, and refreshes the seek bar; onStop undoes the binding and the
     * registrations.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Bound with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.miritix.alainmoloto.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.miritix.alainmoloto.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.alainmoloto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.alainmoloto.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.alainmoloto.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.alainmoloto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.alainmoloto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.alainmoloto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // These actions use a different prefix from the player broadcasts; each string must
            // equal the action the playlist manager sends.
            IntentFilter filter = new IntentFilter("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Covers a service that is already bound from before; a fresh bind updates the bar again
        // in onServiceConnected.
        updateSeekBar();
    }

    /**
     * Stores the list scroll position and current track at every pause, for restoreListPosition to
     * return to.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        // retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
        // next onPause.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, then tears
     * down what onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio539335_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Restarted by onServiceConnected when the player is still paused.
        stopBlink();

        // A bind still connecting is undone too; serviceBinding is reset so the next onStart binds
        // again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With these cleared, progressUpdater and the position handler skip updates while stopped,
        // and onStart's updateSeekBar and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears startProgressWhenReady, so a busy refresh is
        // shown again only if onCreate or onRestart asks for it.
        hideRefreshAction();
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the superclass destroys
     * the activity.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; canWriteSettings is checked
     * again. If access was granted and a request is pending, the chain goes on to the storage
     * check; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1)
                    {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are the sound groups that setRingtoneWithPermission passed to
     * requestPermissions. Only a grant of the first permission continues; an empty result array or
     * a denial does nothing. The pending request is cleared in every case, codes handled by super
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Request code 3 (alarm menu) maps to TYPE_ALARM, as in setRingtoneWithPermission.
                    setRingtoneFor(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * The share item is pinned as an action or removed; the refresh item is kept only when
     * needRefreshAction is set, and if showRefreshAction ran before the menu existed it is
     * expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle entries, and for the repeat entries when there is no
     * playlist, so those still reach super.onOptionsItemSelected after any change is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Stop is sent whichever list the service is playing.
            case R.id.stop:
                handled = true;
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.share:
                handled = true;

                // The share text is chosen in order: the service's current title, unless it is the
                // no_track text, plus the uri for a remote item; else this list's current item
                // through getNowPlayingText; else listening_to with the app name. Example: title
                // "Song" on a remote item gives the listening_to text for "Song", a space, then
                // its uri.
                String status = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getCurrentTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        status = getString(R.string.listening_to, track);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (status.length() > 0)
                            status += " ";
                        status += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        status = getNowPlayingText(playlist.getCurrentItem());
                }

                if (status.length() == 0)
                    status = getString(R.string.listening_to, AppInfo.getName(this, appId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);

                startActivity(sendIntent);
                break;

            // Refresh expands the list again through the playlist manager; the scroll position is
            // saved first so refreshList can restore it when the expanded list arrives.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the whole list to the service and starts the list's current index. Prev and next
     * go to the service only when it is playing this list; otherwise they move this list's current
     * index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play button clicked.

                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index falls back to 0.
                    serviceIntent.putExtra("com.miritix.alainmoloto.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                // Pause button clicked.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else
            if (id == R.id.stop)
            {
                // Stop button clicked.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else
            if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each change announced by a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else
            if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default :
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track position given in onCreateItemContextMenu; the group selects
        // the action.
        int groupId = menuItem.getGroupId();
        int itemId = menuItem.getItemId();

        // -1 means the entry carries no track position, so it is left to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        // Groups 1 to 3 set a sound from the track: with write-settings access they go straight to
        // the storage check, otherwise the user is asked for write-settings first, with the group
        // number carried as the request code.
        if (groupId == 1)
        {
            // Set ringtone.
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
        }
        else
        if (groupId == 2)
        {
            // Set notification sound.
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
        }
        else
        if (groupId == 3)
        {
            // Set alarm sound.
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
        }
        else
        if (groupId == 4)
        {
            // Share.
            if (shareMenuEnabled)
            {
                // The share text for one track comes from getNowPlayingText, with the app-name
                // fallback if that text is empty.
                Intent shareIntent = null;

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        String status = getNowPlayingText(item);
                        if (status.length() == 0)
                            status = getString(R.string.listening_to, AppInfo.getName(this, appId));

                        shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                    startActivity(shareIntent);
            }
        }
        else
        if (groupId == 6)
        {
            // Track info: the item is parked in pendingTrackInfoItem and dialog 3 is shown;
            // onPrepareDialog for 3 starts the fetch.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
        }
        else
        {
            Intent audioServiceIntent;
            Intent audioCacheServiceIntent;

            switch (groupId)
            {
            case 11:
                // Cache Now
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.trackType.isLive())
                    {
                        // Each PendingIntent gets its own fresh request code. With flags 0,
                        // getService returns an existing PendingIntent for an equal intent and
                        // code without taking the new extras, and intents that differ only in
                        // extras count as equal, so distinct codes keep each download's play
                        // intent apart.
                        int newId = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        // The intent the cache service can fire later plays this position
                        // (TRACK_INDEX) in this list, carrying the list id, the playlist manager's
                        // prefs prefix, the title when present and a PendingIntent that loads
                        // Audio539335_playlist.json.
                        Intent audioServiceTrackIntent = new Intent("com.miritix.alainmoloto.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceTrackIntent.putExtra("com.miritix.alainmoloto.extra.TRACK_INDEX", itemId);
                        audioServiceTrackIntent.putExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            audioServiceTrackIntent.putExtra("com.miritix.alainmoloto.extra.PLAYLIST_ID", currentPlaylist.id);
                        audioServiceTrackIntent.putExtra("com.miritix.alainmoloto.extra.PLAYLIST_MANAGER_PREFIX", Audio539335_PlaylistManager.getPrefsKeyPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            audioServiceTrackIntent.putExtra("com.miritix.alainmoloto.extra.TITLE", trackTitle);

                        Intent loadPlaylistIntent = Audio539335_PlaylistManager.createLoadIntent(this, "Audio539335_playlist.json");
                        audioServiceTrackIntent.putExtra("com.miritix.alainmoloto.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, newId, audioServiceTrackIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with the same uri, autoplay flag and PendingIntent
                            // starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                audioCacheServiceIntent = new Intent("com.miritix.alainmoloto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheServiceIntent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", item.uri);
                                audioCacheServiceIntent.putExtra("com.miritix.alainmoloto.extra.AUTOPLAY", true);
                                audioCacheServiceIntent.putExtra("com.miritix.alainmoloto.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(audioCacheServiceIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    // Live streams and items not marked cacheable are never queued for download.
                    if (item != null && item.isCacheable() && !item.trackType.isLive())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(item.uri);
                        else
                        {
                            audioCacheServiceIntent = new Intent("com.miritix.alainmoloto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", item.uri);
                            audioCacheServiceIntent.putExtra("com.miritix.alainmoloto.extra.AUTOPLAY", false);
                            startService(audioCacheServiceIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it this choice has no effect.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            case 19:
                // Remove from cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(item.uri);
                        else
                        {
                            audioCacheServiceIntent = new Intent("com.miritix.alainmoloto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", item.uri);
                            startService(audioCacheServiceIntent);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Play the selected track now.
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null)
                {
                    // Pause, stop and reset reach the player only when the service holds this
                    // playlist and canOperate accepts the position.
                    boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canOperate(itemId));
                    if (currentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null)
                {
                    boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canOperate(itemId));
                    if (currentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }
                break;

            case 18:
                // Reset playback
                boolean changed = false;
                if (audioService != null && playlist != null)
                {
                    // For the current track it seeks to 0 and zeroes the cached progress; for any
                    // other track only the cached progress is zeroed, which needs the cache
                    // service. Rows are redrawn only when something changed.
                    boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canOperate(itemId));
                    if (currentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.uriAt(itemId), 0);

                        changed = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.uriAt(itemId), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }
//endregion

//region TrackAdapter.OnTrackClickListener Implementation
    @Override
    public void onItemClick(int position)
    {
        // A tap on a row plays that position; negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
//endregion

//region TrackAdapter.OnTrackContextMenuListener Implementation
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Built only for a valid position; every entry's item id is the position and its group the
        // action that onContextItemSelected reads. The info entry needs an item, and the ringtone
        // entry also needs telephony.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
//endregion

//region Implementation
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        // Second step of the sound chain, after write-settings: needs WRITE_EXTERNAL_STORAGE.
        // Without it, a rationale dialog comes first when the system asks for one, then the
        // permission is requested with the group number as request code and the pending fields are
        // left for onRequestPermissionsResult. With it, the group is mapped to a sound type,
        // setRingtoneFor runs and the fields are cleared.
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // One listener serves OK and Cancel (see showConfirmDialog), so the switch tells
                // them apart; dismissing with back goes to the cancel listener instead.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, which holds the requestCode set at the top of
                                // this method.
                                ActivityCompat.requestPermissions(Audio539335.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Menu group to sound type: 1 ringtone, 2 notification, 3 alarm, matching
            // getRingtoneTypeName; any other code sets nothing.
            switch (requestCode)
            {
                case 1:
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Last step: checks external storage, the playlist, the position and the track type, then
     * starts SetRingtoneService with the item, the list folder and the RingtoneManager type. Each
     * failed check shows a toast instead of starting the service.
     */
    private void setRingtoneFor(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    if (item.trackType.isLive())
                    {
                        // type is a RingtoneManager constant here, which getRingtoneTypeName
                        // accepts.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // set on any device.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.miritix.alainmoloto.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.miritix.alainmoloto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.miritix.alainmoloto.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step when write-settings access is missing: records the pending request, then asks the
     * user. OK opens the system screen for this package with request code 50, which resumes in
     * onActivityResult; Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this app's package for the settings screen to
                        // show its toggle.
                        permissionIntent.setData(Uri.parse("package:com.miritix.alainmoloto"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so access counts as granted; from
     * API 23 on, Settings.System.canWrite answers.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as present.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * True only for MEDIA_MOUNTED, the read-write state; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type)
    {

        // The returned name fills the argument of the toast strings in setRingtoneFor.
        String result = "";
        // Accepts only the three RingtoneManager types; any other value throws, including 3, the
        // alarm menu group, which must be mapped to TYPE_ALARM first.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Sets themeColor and secondaryColor and tints the control bar: play, pause, prev, next, the
     * title and both times get themeColor, and the shuffle and repeat indicators get
     * secondaryColor until the indicator updates mark an active mode. SRC_IN replaces each icon's
     * color while keeping its shape.
     */
    private void applyThemeColors(int tintColor)
    {
        // Without a palette color, derive the tint from the toolbar theme.
        if (tintColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A 0 resource id means the theme defines no toolbar_theme; the tint and themeColor
            // then stay as they were.
            if (toolbarThemeResId != 0)
            {
                int toolbarThemeColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
                tintColor = ThemeUtils.getTintColor(toolbarThemeColor);
                themeColor = tintColor;
            }
        }
        else
        {
            themeColor = tintColor;
        }

        secondaryColor = themeColor;

        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            int toolbarThemeColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarThemeColor, themeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(themeColor);
    }

    /**
     * Builds the share sentence: the title with artist, album and year in parentheses,
     * comma-separated and skipping empty parts, then the uri for remote items, all passed to
     * listening_to. Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
     * 1999)". Without a title the uri stands alone; a null item passes an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String status = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    String detail = title + " (";
                    if (haveArtist)
                    {
                        detail += artist;
                        if (haveAlbum)
                        {
                            detail += ", " + album;
                        }
                        if (haveYear)
                        {
                            detail += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            detail += album;
                            if (haveYear)
                            {
                                detail += ", " + year;
                            }
                        }
                        else
                        if (haveYear)
                        {
                            detail += year;
                        }
                    }
                    detail += ")";
                    title = detail;
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }

            status = title;
        }

        status = getString(R.string.listening_to, status);
        return status;
    }

    /**
     * Caches the view on first use; it is also the view the blink runnable toggles.
     */
    private void setTimeCurrent(String timeCurrent)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeCurrent);
    }

    private void setTimeTotal(String timeTotal)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, since that field is saved and
     * compared with no_track elsewhere.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the indicator, stores
     * the mode under PLAYLIST_MODE with a synchronous commit, and shows the toast if given.
     * Choosing SHUFFLE reshuffles each time; SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceTrackPlaylist = null;
        if (audioService != null)
            serviceTrackPlaylist = audioService.getPlaylist();
        if (serviceTrackPlaylist != null)
        {
            serviceTrackPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A service list with the same tracks as this one, possibly the same object, is
                // not shuffled a second time.
                if (playlist == null || !serviceTrackPlaylist.hasSameTracks(playlist))
                    serviceTrackPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode show the plain icon in secondaryColor; SHUFFLE keeps the
     * current drawable and tints it with themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicatorImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through its own setRepeatMode and this list's field is set directly; the
     * mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one
     * icon in themeColor, ALL_TRACKS the plain icon in themeColor; icon and tint together show the
     * mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null)
        {
            switch (mode)
            {
            case OFF :
                repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK :
                repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImage.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatIndicatorImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            default :
                repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Preference first, then this list, then the service, then SEQUENTIAL. Since loadShuffleMode
     * supplies SEQUENTIAL for a missing key, the later fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preference, this list, the service, then OFF; a missing key
     * already yields OFF from loadRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string names no ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    /**
     * Asks the playlist manager to load Audio539335_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS; the callers use 0 and one day (86,400,000 ms). PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED answers, the latter by expanding.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.example.artistapp.Audio539335.PlaylistManager.action.LOAD", null, this, Audio539335_PlaylistManager.class);
        intent.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", "Audio539335_playlist.json");
        intent.putExtra("com.example.artistapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Writes to the activity's private preferences: listIndex, the first fully visible row or 0
     * when none is fully visible (-1), plus playerState and currentTrack when a list exists.
     * restoreListPosition reads only listIndex.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences listPosition = getPreferences(Context.MODE_PRIVATE);
            if (listPosition != null)
            {
                SharedPreferences.Editor listPositionSettings = listPosition.edit();
                if (listPositionSettings != null)
                {
                    listPositionSettings.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        listPositionSettings.putString("playerState", playlist.playerState.name());
                        listPositionSettings.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listPositionSettings.commit();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the activity's own
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts a fresh expansion: an empty builder with the same name and id as onCreate's is set as
     * the manager's current playlist, then the manager gets the four track resource arrays and
     * SAVE_AFTER_EXPANDING. The refresh action stays expanded until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING collapses it.
     */
    private void expandPlaylist()
    {
        // Built on the application context, unlike loadPlaylist's intent.
        Intent intent = new Intent("com.example.artistapp.Audio539335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539335_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio539335/playlist_0";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio539335_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.example.artistapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539335_track_files);
        intent.putExtra("com.example.artistapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539335_track_titles);
        intent.putExtra("com.example.artistapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539335_track_descriptions);
        intent.putExtra("com.example.artistapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539335_track_types);
        intent.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", "Audio539335_playlist.json");
        intent.putExtra("com.example.artistapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current list, creating the TrackAdapter once and afterwards only swapping its
     * playlist, restores the scroll position, and handles a pending auto-play or reload. Playback
     * starts only if the service is stopped, or paused on another list, so a track already playing
     * or paused here is left alone.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539335));
        }
        else
        {
            TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
            if (trackAdapter != null)
                trackAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            if (reloadPending)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            }
            else
                return;

            reloadPending = false;
        }
    }

    /**
     * Scrolls to the saved first visible row, or 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences listPositionPrefs = getPreferences(Context.MODE_PRIVATE);

        if (listPositionPrefs != null)
        {
            int index = listPositionPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when the service's playlist is the same playlist as this one by isSamePlaylist; gates
     * the control bar updates and the routing of prev and next.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks the position current in this list, hands the list to the service and starts the PLAY
     * action with TRACK_INDEX. If the adapter has no item there it returns early, with the current
     * index already changed. When not bound yet it binds with the same intent; otherwise it
     * refreshes the seek bar at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = (trackAdapter != null ? (AudioItem) trackAdapter.getItem(position) : null);
        if (item == null)
            return;

        if (audioService != null)
        {
            // The service gets this playlist, with startIndex 0 and autoStart false, before
            // the play intent, so TRACK_INDEX refers to this playlist's order.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miritix.alainmoloto.extra.TRACK_INDEX", position);
            startService(intent);
            // Makes updateSeekBar fetch the new track's title from the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Pause shows while playing, play otherwise; playback counts only when it is this list's, so
     * another screen's playback leaves the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * For this list it enables the bar, sets max to the duration and progress to the position
     * (0:00 when either is -1), reloads a missing or no_track title, installs the seek listener
     * and starts one-second polling while playing. Otherwise it resets bar, times and title to
     * no_track, stops blinking and redraws the rows.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTimeTotal(TimeFormatter.format(duration));
                    else
                        setTimeTotal("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; the poller's own setProgress calls arrive here
                        // with fromUser false.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service once a second, updating the bar and time, and posts itself again only
     * while playing, so a pause or stop ends the loop; a null seekBar after onStop ends it too.
     */
    private Runnable progressUpdater = new Runnable()
      {
          @Override
          public void run()
          {
              if (audioService != null)
              {
                  if (seekBar != null)
                  {
                      int position = audioService.getCurrentPosition();
                      if (position != -1)
                      {
                          seekBar.setProgress(position);
                          setTimeCurrent(TimeFormatter.format(position));
                      }
                      else
                      {
                          seekBar.setProgress(position);
                          setTimeCurrent("0:00");
                      }

                      if (audioService.isPlaying())
                          seekBar.postDelayed(progressUpdater, 1000);
                  }
              }
          }
      };

    /**
     * The list is set as the manager's current playlist before the SAVE intent for
     * Audio539335_playlist.json goes out.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.artistapp.Audio539335.PlaylistManager.action.SAVE", null, this, Audio539335_PlaylistManager.class);
        intent.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", "Audio539335_playlist.json");
        Audio539335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which switches on the button; back or a touch outside goes
     * to cancelAction.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener positiveAction, DialogInterface.OnCancelListener cancelAction)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, positiveAction)
            .setNegativeButton(android.R.string.cancel, positiveAction)
            .setOnCancelListener(cancelAction);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    // Aligns the given playlist with the one the audio service is playing and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.reset();
                // With another instance in the service, it is aligned only if isSamePlaylist
                // matches. Its current index is reused when it still points at the service's
                // current item; otherwise that item is searched in newPlaylist, first as an item,
                // then by uri. Example: the service's list is at index 3 holding track X; if index
                // 3 is X, newPlaylist gets 3, else wherever X is found.
                if (!audioServicePlaylist.isSameInstance(playlist))
                {
                    // A different playlist returns before the handover, so the service keeps its
                    // own list.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int foundIndex = audioServicePlaylist.getCurrentIndex();
                    if (foundIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(foundIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            foundIndex = newPlaylist.indexOf(item);
                            if (foundIndex == -1)
                                foundIndex = newPlaylist.indexOf(item.uri);
                        }
                        else
                            foundIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(foundIndex))
                        newPlaylist.setCurrentIndex(foundIndex);
                }

                // The player state is copied even when the service already holds this instance.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 after the handover, as everywhere else this activity
            // gives the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Clears the track info fields; the next info sheet starts scrolled to the top.
    void resetTrackInfo()
    {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    // Fills the track info dialog's views from the fields, the way dialog 2 is prepared.
    void refreshTrackInfoViews()
    {
        if (trackInfoDialog != null)
            onPrepareDialog(2, trackInfoDialog);
    }

    // Shows the title field in the track info dialog's title view.
    void updateTrackInfoHeader()
    {
        if (trackInfoView == null)
            return;
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
    }

    /**
     * Called from the stream fetch callbacks; clears the task and pending item at once, then on
     * the handler replaces dialog 3 with dialog 2, filled by setTrackInfo and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the sheet for a live stream. With info, the title gains the stream description after a
     * blank line, and the shoutcast field gets five lines: online or offline, current and unique
     * listeners, peak, maximum, bitrate. Without info the title is the item's and the status
     * empty. Artist, album and year are set empty so their rows hide.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        String status;
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" and description "Jazz" give "Radio", two line separators,
            // then "Jazz"; an empty description leaves just "Radio".
            trackInfoTitle = (streamInfo.getDescription().length() > 0) ? item.title + lineSeparator + lineSeparator + streamInfo.getDescription() : item.title;
            status = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri, so a stream without a uri shows empty info without fetching.
     */
    private boolean hasNewHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Called on stop, on the playing, preparing and stopped states, and when this list is not
     * playing.
     */
    private void stopBlink()
    {
        if (blinkTask != null)
        {
            // Visibility is restored so the time does not stay hidden when blinking stops
            // mid-cycle.
            blinkTask.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
//endregion

//region Inner Classes / Interfaces
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this list. STATE_CHANGED switches on
     * the STATE extra's PlayerState name and redraws the rows afterwards; POSITION_CHANGED moves
     * the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.miritix.alainmoloto.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.miritix.alainmoloto.extra.STATE");
                intent.getIntExtra("com.miritix.alainmoloto.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlayerState.valueOf(stateStr))
                {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // After a stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");

                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.miritix.alainmoloto.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.miritix.alainmoloto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else
            if ("com.miritix.alainmoloto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.miritix.alainmoloto.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a non-empty text arriving while stopped blanks the
                // title unless it shows no_track, as in the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else
            if ("com.miritix.alainmoloto.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.miritix.alainmoloto.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.miritix.alainmoloto.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace this list with the manager's current playlist, keep the previous
     * shuffle and repeat modes, align it with the service, and refresh the rows and indicators;
     * LOADED also saves it and restarts blinking when paused, EXPANDED collapses the refresh
     * action. NOT_LOADED starts an expansion; ERROR_EXPANDING collapses the refresh action.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced: true when the service has no list or holds
                // the old one, in which case the new list is handed to it again after the refresh.
                boolean currentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read before the replacement so the loaded list does not override the user's
                // modes; both getters read preferences first.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio539335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else
            if ("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else
            if ("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean currentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio539335_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else
            if ("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else
            if ("com.example.artistapp.Audio539335.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.example.artistapp.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; both branches take no action.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.alainmoloto.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.miritix.alainmoloto.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with playback. For each
     * list item with a cache entry, pins are dropped or added by whether the cached file exists,
     * QUEUED entries are requeued when downloads are allowed, and stale playing marks are reset.
     * The Boolean result says whether anything changed, so the rows can be redrawn.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Integer, Object>
    {
        /**
         * Read in every step without a null check, so it must be assigned before execute.
         */
        Audio539335 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // ConnectivityChecker decides whether the cache may be used and whether downloads
                // may start.
                boolean canCache = ConnectivityChecker.canUseCache();
                boolean canDownload = ConnectivityChecker.canDownload();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list in the service, activeItem is AudioItem.empty(), and
                    // itemPlaying only matters together with samePlaylist below.
                    AudioItem activeItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int limit = activity.playlist.size();
                    // The size is read once before the loop, and the loop stops early once the
                    // task is cancelled.
                    for (int index = 0; index < limit && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean itemPlaying = item.isSameAs(activeItem);
                            // Only items that already have a cache entry are reconciled; others
                            // are left untouched.
                            if (activity.audioCacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A pinned entry stays pinned only while the cache is usable and its
                                // non-empty filename names a cached file that exists; otherwise it
                                // is unpinned.
                                if (cacheItem.saved)
                                {
                                    // If item is pinned, ensure that the file is still available;
                                    // if it is not present on device, unpin the entry.
                                    if (!(canCache && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && ((new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists())))
                                    {
                                        activity.audioCacheService.setItemSaved(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned DOWNLOADED entry becomes pinned when the same
                                    // cache and file checks pass; otherwise its state drops to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (canCache && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && ((new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists()))
                                            activity.audioCacheService.setItemSaved(itemUri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When downloading is possible, entries still QUEUED are queued
                                // for download again, except live streams and items that are not
                                // cacheable.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLive())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on an item that is not currently
                                    // playing from this list is reset to STOPPED.
                                    if (!samePlaylist || !itemPlaying)
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item actually playing gets STREAMING or PLAYING by the service's
                            // isStreaming, or PAUSED when paused; each write sets changed.
                            if (samePlaylist && itemPlaying)
                            {
                                // This is the one playing.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin checks run; nothing is requeued or marked
                    // from playback.
                    int limit = activity.playlist.size();
                    for (int index = 0; index < limit && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.saved)
                                {
                                    // If item is pinned, ensure that the file is still available;
                                    // if it is not present on device, unpin the entry.
                                    if (!(canCache && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && ((new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists())))
                                    {
                                        activity.audioCacheService.setItemSaved(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (canCache && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && ((new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists()))
                                            activity.audioCacheService.setItemSaved(itemUri, true);
                                        else
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread with doInBackground's Boolean; rows are redrawn only if
         * something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
//endregion
}
