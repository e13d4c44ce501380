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

/**
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. CANCEL is caught in
 * onStartCommand on the main thread, so it reaches a running job. Status is also persisted to
 * shared preferences so other components can read it through getStatus.
 */
public class Audio539335_PlaylistManager extends IntentService
{
  /**
   * Static so callers can read it through getCurrentPlaylist. It outlives the service instance.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the main thread writes these in onStartCommand and onDestroy while the worker
   * reads them.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistFile fileStore;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio539335_PlaylistManager()
  {
    super("Audio539335_PlaylistManager");
  }
  
  /**
   * The error broadcast always carries the current status. Filename and id are added only when
   * non-null.
   */
  private void broadcastError(String s, String s1)
  {
    Intent Intent539335 = new Intent();
    Intent539335.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.ERROR");
    Intent539335.addCategory("android.intent.category.DEFAULT");
    Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.STATUS", status.name());
    if (s != null) {
      Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", s);
    }
    if (s1 != null) {
      Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.PLAYLIST_ID", s1);
    }
    broadcastManager.sendBroadcast(Intent539335);
  }
  
  private void broadcastSaved(String s)
  {
    Intent Intent539335 = new Intent();
    Intent539335.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_SAVED");
    Intent539335.addCategory("android.intent.category.DEFAULT");
    Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", s);
    broadcastManager.sendBroadcast(Intent539335);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
   * stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextwrapper)
  {
    SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.example.artistapp.Audio539335.PlaylistManager", 0);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if (sharedpreferences != null)
    {
      if (sharedpreferences.contains("STATUS"))
      {
        String s =
            sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(s);
      }
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper contextwrapper)
  {
    return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
  {
    PlaylistStatus playliststatus = getStatus(contextwrapper);
    PlaylistStatus playliststatus1 = PlaylistStatus.LOADING;
    if (playliststatus != playliststatus1)
    {
      PlaylistStatus playliststatus2 = PlaylistStatus.EXPANDING;
      return playliststatus == playliststatus2;
    }
    return true;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
  {
    PlaylistStatus playliststatus = getStatus(contextwrapper);
    PlaylistStatus playliststatus1 = PlaylistStatus.SAVING;
    if (playliststatus != playliststatus1)
    {
      PlaylistStatus playliststatus2 = PlaylistStatus.EXPANDING;
      return playliststatus == playliststatus2;
    }
    return true;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an error.
   * In the last two cases the status stays LOADING.
   */
  private Playlist loadPlaylist(String s, long l)
  {
    fileStore = new Playlist.PlaylistFile();
    Playlist.PlaylistFile file = fileStore;
    Playlist playlist = null;
    if (file != null)
    {
      try
      {
        // Taken before reading, so the read time doesn't count toward the age.
        long l1 = System.currentTimeMillis();
        fileStore.load(this, s);
        if (!fileStore.isCancelled() && !fileStore.isInterrupted())
        {
          // Age of the stored playlist; a non-positive maximum age accepts any age
          long l2 = l1 - fileStore.lastModified;
          // Example: with a max age of 86400000 and a file modified 25 hours ago, the age is
          // 90000000, so it is STALE. A negative age, from a modification time in the future, is
          // also STALE.
          if ((l > 0L) && ((l2 < 0L) || (l2 > l)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = fileStore.parse(this);
          setStatus(PlaylistStatus.FRESH);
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
  
  private void persistStatus(String statusKey, PlaylistStatus playliststatus)
  {
    SharedPreferences sharedpreferences = getSharedPreferences("com.example.artistapp.Audio539335.PlaylistManager", 0);
    if (sharedpreferences != null)
    {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null)
      {
        editor.putString(statusKey, playliststatus.name());
        // commit writes synchronously, so the status is stored before the caller continues.
        editor.commit();
      }
    }
  }
  
  private void savePlaylist(Playlist playlist, String s)
  {
    // A null playlist or a null or empty filename skips the write and reports ERROR_SAVING.
    if (playlist != null && s != null && !"".equals(s))
    {
      setStatus(PlaylistStatus.SAVING);
      fileStore = new Playlist.PlaylistFile(playlist);
      if (fileStore == null) {
        return;
      }
      try
      {
        fileStore.save(this, s);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(s);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    // Reached both for invalid arguments and after an IOException from write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(s, null);
  }
  
  private void setStatus(PlaylistStatus playliststatus)
  {
    status = playliststatus;
    persistStatus("STATUS", playliststatus);
  }
  
  static Intent createLoadIntent(Context context, String s)
  {
    Intent Intent539335 = new Intent("com.example.artistapp.Audio539335.PlaylistManager.action.LOAD", null, context, Audio539335_PlaylistManager.class);
    Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", s);
    // A max age of 0 accepts any age. The 24-hour default in onHandleIntent applies only when this
    // extra is absent.
    Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return Intent539335;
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
  
  @Override
  public void onDestroy() {
    // A file operation is not signalled while saving, so destroying the service doesn't interrupt
    // a write. The builder is cancelled in any case.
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
    String s = intent.getAction();
    if ("com.example.artistapp.Audio539335.PlaylistManager.action.LOAD".equals(s))
    {
      setStatus(PlaylistStatus.LOADING);
      String s539335 = intent.getStringExtra("com.example.artistapp.PlaylistManager.extra.FILENAME");
      // 86400000 ms is 24 hours.
      long l = intent.getLongExtra("com.example.artistapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((s539335 == null) || ("".equals(s539335)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(s539335, null);
        return;
      }
      Playlist playlist = loadPlaylist(s539335, l);
      // Checked after loading, so a cancel request turns even a successful load into
      // CANCELLED_LOADING. cancelled is never reset, so every later LOAD in this instance is also
      // reported as cancelled.
      if ((cancelled) || ((fileStore != null) && (fileStore.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(s539335, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent Intent539335 = new Intent();
          Intent539335.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_LOADED");
          Intent539335.addCategory("android.intent.category.DEFAULT");
          // Set before the broadcast so receivers that call getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", s539335);
          Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(Intent539335);
        }
        return;
      }
      Intent Intent539335 = new Intent();
      Intent539335.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      Intent539335.addCategory("android.intent.category.DEFAULT");
      // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
      // LOADING.
      Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.STATUS", status.name());
      Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.FILENAME", s539335);
      broadcastManager.sendBroadcast(Intent539335);
      return;
    }
    if ("com.example.artistapp.Audio539335.PlaylistManager.action.EXPAND".equals(s))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist original = currentPlaylist;
      if (original == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = original.id;
      // The ids default to 0, which is never a valid resource, so getStringArray would throw
      // Resources.NotFoundException.
      int i = intent.getIntExtra("com.example.artistapp.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = intent.getIntExtra("com.example.artistapp.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = intent.getIntExtra("com.example.artistapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = intent.getIntExtra("com.example.artistapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String s1 = intent.getStringExtra("com.example.artistapp.PlaylistManager.extra.FILENAME");
      // A null filename still passes the empty check. Saving then ends in ERROR_SAVING.
      boolean bool = (!"".equals(s1)) && (intent.getBooleanExtra("com.example.artistapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

      Playlist playlist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, original.id);
      }
      else if (original != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          playlistBuilder = new Playlist.PlaylistBuilder(original.id, original.name);
          if (playlistBuilder != null)
          {
            String[] fileArray = resources.getStringArray(i);
            String[] titleArray = resources.getStringArray(j);
            String[] descArray = resources.getStringArray(k);
            String[] ttypeArray = resources.getStringArray(m);

            Playlist.PlaylistBuilder builder = playlistBuilder;
            builder.title = original.title;
            builder.libraryFile = original.libraryFile;
            builder.description = original.description;
            builder.artistPage = original.artistPage;

            playlist = builder.addTracks(fileArray, titleArray, descArray, ttypeArray).build();
          }
        }
      }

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
        if (playlist != null)
        {
          Intent Intent539335 = new Intent();
          Intent539335.setAction("com.example.artistapp.Audio539335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          Intent539335.addCategory("android.intent.category.DEFAULT");
          // Replaces the shared playlist before the broadcast, as in LOAD.
          currentPlaylist = playlist;
          Intent539335.putExtra("com.example.artistapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(Intent539335);
        }
        if (bool) {
          savePlaylist(playlist, s1);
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
    if ("com.example.artistapp.Audio539335.PlaylistManager.action.SAVE".equals(s))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.example.artistapp.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancelling is handled in onStartCommand
    "com.example.artistapp.Audio539335.PlaylistManager.action.CANCEL".equals(s);
  }
  
  @Override
  public int onStartCommand(Intent intent, int i, int j)
  {
    // This runs on the main thread before the intent is queued, so cancellation reaches a job
    // already running. The CANCEL intent is still passed on and later ignored by onHandleIntent.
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
    return super.onStartCommand(intent, i, j);
  }
}
