/*
 * A background worker, run as an IntentService, that loads a playlist from a file, expands the
 * current playlist with tracks from string-array resources, and saves it. Queued intents are
 * handled one at a time on a worker thread. Each step records a PlaylistStatus both in a field and
 * in shared preferences, so other components can poll it through getStatus and its helpers. Each
 * LOAD, EXPAND and SAVE ends with a local broadcast of its outcome. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, by signalling the file or builder in progress.
 */
package com.miritix.alainmoloto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539335_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives instances; LOAD and EXPAND results and setCurrentPlaylist write it, and
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it within an instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * The file and builder of the current step, kept in fields so cancellation and onDestroy can
   * signal them from another thread.
   */
  private volatile Playlist.PlaylistFile fileStore;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Mirrored to preferences by setStatus, and sent as the STATUS extra of error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio539335_PlaylistManager()
  {
    super("Audio539335_PlaylistManager");
  }
  
  /**
   * Failure paths report here, and receivers tell the cause apart by the STATUS extra; a null
   * filename or id is left out as an extra.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.artistapp.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.example.artistapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    // Delivers only to receivers in this process; broadcastManager is set in onCreate, which runs
    // before any intent is handled.
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the value persisted by setStatus, so any context of the app can check progress without a
   * reference to the service; it returns UNKNOWN when nothing is stored.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.artistapp.Audio539335.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if (sharedPreferences != null)
    {
      if (sharedPreferences.contains("STATUS"))
      {
        String name =
            sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(name);
      }
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    if (status != PlaylistStatus.LOADING)
    {
      return status == PlaylistStatus.EXPANDING;
    }
    return true;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    if (status != PlaylistStatus.SAVING)
    {
      return status == PlaylistStatus.EXPANDING;
    }
    return true;
  }
  
  /**
   * Sets STALE, FRESH, NOT_FOUND or ERROR_LOADING and returns a playlist only on the FRESH path.
   * When the file reports cancellation or interruption it returns null and the status stays
   * LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // Stored in the field before reading, so a CANCEL or onDestroy can signal this read.
    fileStore = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (fileStore != null)
    {
      try
      {
        // The time is taken before the load, so time spent reading does not add to the file's age.
        long now = System.currentTimeMillis();
        fileStore.load(this, filename);
        if (!fileStore.isCancelled() && !fileStore.isInterrupted())
        {
          // Age of the stored playlist; a non-positive maximum age accepts any age
          long fileAge = now - fileStore.lastModified;
          // Example: with a max age of one day and a file modified 25 hours ago, the age is
          // 90000000, so it is STALE. A negative age, from a modification time in the future, is
          // also STALE.
          if ((maxAge > 0L) && ((fileAge < 0L) || (fileAge > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = fileStore.parse(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the load before the caller sets currentPlaylist and broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void persistStatus(String statusKey, PlaylistStatus status)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.example.artistapp.Audio539335.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(statusKey, status.name());
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows it.
        editor.commit();
      }
    }
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws
   * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      fileStore = new Playlist.PlaylistFile(playlist);
      try
      {
        fileStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Keeps the field and the preferences copy in step for every status change.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus("STATUS", status);
  }
  
  /**
   * The max age of 0 turns off the staleness check, unlike an intent without the extra.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.example.artistapp.Audio539335.PlaylistManager.action.LOAD", null, context, Audio539335_PlaylistManager.class);
    intent.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.example.artistapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getPrefsKeyPrefix()
  {
    return "com.example.artistapp.Audio539335.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * While the status is SAVING the file gets no cancel signal; otherwise a read or parse in
   * progress is told to stop, and a building or pending builder is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING)
      if (fileStore != null)
        if (fileStore.isReading() || fileStore.isParsing())
          fileStore.cancelSignal = Playlist.PlaylistFile.CancelSignal.CANCEL;

    if (playlistBuilder != null
            && (playlistBuilder.isBuilding() || playlistBuilder.isPending())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.example.artistapp.Audio539335.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.example.artistapp.PlaylistManager.extra.FILENAME");
      // One day when the extra is absent.
      long maxAge = intent.getLongExtra("com.example.artistapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation wins over the load result: the CANCEL flag, or a cancelled file or builder,
      // turns any outcome into CANCELLED_LOADING.
      if ((cancelled) || ((fileStore != null) && (fileStore.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.example.artistapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      // A null result that was not cancelled reports the status loadPlaylist left, such as STALE
      // or NOT_FOUND.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.example.artistapp.PlaylistManager.extra.STATUS", status.name());
      broadcastIntent.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if ("com.example.artistapp.Audio539335.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on a playlist already placed in currentPlaylist by LOAD, EXPAND or
      // setCurrentPlaylist.
      Playlist original = currentPlaylist;
      if (original == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = original.id;
      int filesResId = intent.getIntExtra("com.example.artistapp.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.example.artistapp.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.example.artistapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.example.artistapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.example.artistapp.PlaylistManager.extra.FILENAME");
      // Saving afterwards needs the flag set and a filename other than the empty string.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.example.artistapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

      Playlist playlist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, original.id);
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The new playlist keeps the original's id and name; the four fields set below are
          // copied over before the tracks from the four arrays are added.
          playlistBuilder = new Playlist.PlaylistBuilder(original.id, original.name);
          if (playlistBuilder != null)
          {
            String[] fileArray = resources.getStringArray(filesResId);
            String[] titleArray = resources.getStringArray(titlesResId);
            String[] descArray = resources.getStringArray(descriptionsResId);
            String[] typeArray = resources.getStringArray(trackTypesResId);

            playlistBuilder.title = original.title;
            playlistBuilder.libraryFile = original.libraryFile;
            playlistBuilder.description = original.description;
            playlistBuilder.artistPage = original.artistPage;

            playlist = playlistBuilder.addTracks(fileArray, titleArray, descArray, typeArray).build();
          }
        }
      }

      // Checked after the build, so a cancel that arrives during addTracks or build reports
      // CANCELLED_EXPANDING even when a playlist came back.
      if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra("com.example.artistapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
        // The save runs in this same worker call, so its SAVING, SAVED or ERROR_SAVING status
        // replaces EXPANDED.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.example.artistapp.Audio539335.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.example.artistapp.PlaylistManager.extra.FILENAME"));
      return;
    }
    // CANCEL is handled in onStartCommand
  }
  
  /**
   * This runs on the main thread as each intent arrives, while onHandleIntent takes intents in
   * queue order, so CANCEL reaches the step in progress at once. super still queues the CANCEL
   * intent, and onHandleIntent matches no branch for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) &&
      ("com.example.artistapp.Audio539335.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (fileStore != null) {
        fileStore.cancelSignal = Playlist.PlaylistFile.CancelSignal.CANCEL;
      }
      if (playlistBuilder != null) {
        playlistBuilder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
