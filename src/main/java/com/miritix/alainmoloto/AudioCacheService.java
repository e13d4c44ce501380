/*
 * Keeps the audio cache maps of the app: one map is current, and a static registry holds maps by
 * cache filename. Saving, loading, downloading and recording downloads in other caches are handed
 * to other services by intent: AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater. Their results come back as local broadcasts to four receivers, which are
 * registered in onCreate and unregistered in onDestroy. The receivers update item status, the set
 * of pending downloads and the count of active downloads, and re-broadcast AudioCache events. Each
 * status change stamps lastChangeMillis and each acknowledged save stamps lastSaveMillis, so
 * comparing the two tells whether a save is due.
 */
package com.miritix.alainmoloto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.miritix.alainmoloto.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess"})
public class AudioCacheService extends Service implements AudioCacheApi {

    // Shared by every instance and filled lazily by registerCache, so findCache returns null until
    // the first registration. A ConcurrentHashMap, so lookups and puts need no outside lock. The
    // saver intent carries only a filename, so a map must be registered under that name before its
    // save starts.
    private static Map<String, AudioCacheMap> caches = null;

    // 1024 is passed as the first constructor argument of every AudioCacheMap this service
    // creates.
    static int getDefaultCacheSize() { return 1024; }

    // An empty string means no cache file is selected yet. SAVE_CACHE and LOAD_CACHE fall back to
    // this name, and download intents carry it so that the receivers can tell whether a result
    // belongs to the current cache.
    @NonNull
    private String currentFilename = "";

    // Set on each map the service creates or adopts, and cleared in onDestroy. It turns a deletion
    // result into a DELETED broadcast with key and path, or an ERROR broadcast with a formatted
    // message.
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);

            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Java runs field initializers in textual order, so deleteCallback is already set when this
    // map is built; moving this line above it would pass null. The status listener is only
    // attached in onCreate.
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    // A null receiver field means not registered. onCreate registers only the null ones and
    // onDestroy sets them back to null, so no receiver is registered twice.
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Each status change passes through here. It stamps lastChangeMillis so hasUnsavedChanges
    // turns true, sends a STATUS_CHANGE broadcast, and then forwards to the optional
    // statusListener.
    @SuppressWarnings("FieldCanBeLocal")
    private StatusListener statusChangeListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastChangeMillis = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    // Wall-clock milliseconds. Both start at 0, so nothing counts as unsaved until the first
    // change.
    private long lastChangeMillis;
    private long lastSaveMillis;

    // Keys whose download was requested or reported as running. Every site that removes a key sets
    // the field back to null once the set is empty, and isPendingDownload treats null as empty.
    private Set<String> pendingDownloads;

    // The name of the save or load in flight. A request for the same name is dropped while it is
    // set, and the receivers reset it to "" when the result arrives. It is null before onCreate,
    // which never equals a real name.
    private String savingFilename;
    private String loadingFilename;
    // When non-empty, the saver receiver loads this name after any save outcome, and loadCache
    // clears it once a load for that name starts.
    private String queuedFilename = "";
    // Counts downloads shown in the foreground notification. Each end event lowers it. At zero or
    // below it is clamped to 0, unsaved changes are saved and the notification is removed. The
    // clamp keeps ends for uncounted downloads from driving it negative.
    private int activeDownloads;

    // Optional outside listener. It receives each status change after the local broadcast has been
    // sent, and may stay null.
    private @Nullable StatusListener statusListener;
    // Assigned in onCreate. Every broadcast helper depends on it, so none of them may run before
    // onCreate.
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Each call raises the count that a later end event lowers. All calls use the same
    // notification id, so repeated downloads update one foreground notification instead of
    // stacking new ones.
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    // Null or empty keys are ignored. A null map removes the entry, so registerCache("a", null)
    // unregisters "a".
    public static void registerCache(String key, AudioCacheMap cache) {
        if(key == null || key.length() <= 0) return;

        if(caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if(cache != null) {
            caches.put(key, cache);

        } else {
            caches.remove(key);
        }
    }

    // An ArraySet, so adding a key that is already pending leaves one entry. A key added here and
    // again by the DOWNLOADING broadcast is still counted once.
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    // If nothing is registered under key, a fresh empty map becomes current, is registered and is
    // handed to the loader. Otherwise the registered map is rewired to this service's callbacks
    // and adopted, with the old current map merged in first when mergeCurrent is set.
    // currentFilename is set before the loader can answer, so its LOADED broadcast matches the
    // current name.
    private void selectCache(String key, boolean mergeCurrent) {
        AudioCacheMap cache = AudioCacheService.findCache(key);

        if(cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            this.cache.statusListener = statusChangeListener;

            registerCache(key, this.cache);

            loadCache(key);

        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusChangeListener;

            // Skips merging when the found map is already the current one, so a map is never
            // merged into itself.
            if(mergeCurrent && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }

            this.cache = cache;
        }

        currentFilename = key;
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // Returns null for a null or empty key, or before any map has been registered.
    public static AudioCacheMap findCache(String key) {
        if(key == null || key.length() <= 0 || caches == null) return null;

        return caches.get(key);
    }

    // Reads the flag "notfound_" + filename from the private "AudioCacheService" preferences.
    // mergeAndDeleteCache uses it to skip files that were already merged away or reported missing.
    private static boolean isMarkedNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) return false;

        final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        return preferences != null && preferences.getBoolean("notfound_" + filename, false);
    }

    // Sets that flag after a merge-and-delete finishes or after the loader reports a merge file
    // missing. apply() updates the in-memory preferences at once and writes to disk later, so an
    // isMarkedNotFound call right after already sees true.
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) return;

        final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if(preferences == null) return;

        final SharedPreferences.Editor editor = preferences.edit();

        if(editor == null) return;

        editor.putBoolean("notfound_" + filename, true);

        editor.apply();
    }

    // Android creates services through a public no-argument constructor, so this one must stay.
    public AudioCacheService() {
    }

    // Built once and reused. The PROGRESS branch changes its text and progress bar, and later
    // builds keep those values unless they are set again, which is why startDownload resets the
    // text to "". The "audio_cache" channel id matches the channel onCreate creates on Android O
    // and later.
    private NotificationCompat.Builder getNotificationBuilder() {

        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Keeps the part after the last '/', or after the last '\' only when the path has no '/'.
    // "dir\x.mp3" gives "x.mp3", "a/b\c.mp3" gives "b\c.mp3", a plain name comes back unchanged,
    // and null gives "".
    static String getFileName(String path) {

        if(path == null) return "";

        int index = path.lastIndexOf('/');

        if(index < 0) {
            index = path.lastIndexOf('\\');
        }

        if(index >= 0) {
            path = path.substring(index + 1);
        }

        return path;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later, notifications need an existing channel. This one has low
        // importance, no badge, no lights, no vibration and is hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one before the status
        // listener is attached, so no listener is set on EMPTY.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        cache.statusListener = statusChangeListener;

        // Each filter matches its actions only together with CATEGORY_DEFAULT, the same category
        // every broadcast in this class adds.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.alainmoloto.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.alainmoloto.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.alainmoloto.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.alainmoloto.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.alainmoloto.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }


        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.alainmoloto.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.alainmoloto.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.alainmoloto.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);
            // Resets the guard in saveCache so that no stale name blocks the first save.
            savingFilename = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.alainmoloto.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.alainmoloto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.alainmoloto.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.alainmoloto.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.alainmoloto.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.alainmoloto.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.alainmoloto.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true; // rebind
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no result broadcast reaches a service that is being
        // torn down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before the field is cleared, because saveCache returns early on a null map.
        // savingFilename was reset just above, so a save still in flight cannot block this final
        // one.
        saveIfModified();

        // The map stays in the static registry after this service is gone, so its callbacks are
        // detached to stop it calling into the destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are assumed non-null, so getAction() must return an action
        // here. SET_ITEM and unknown actions do nothing, and START_NOT_STICKY tells the system not
        // to recreate the service just to redeliver intents.
        final String action = intent.getAction();

        if(action.equals("com.miritix.alainmoloto.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

            // An empty or missing FILENAME falls back to the current cache name. If both are
            // empty, saveCache returns without doing anything.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the cache is always saved. With it, the cache is saved only
            // when a change came after the last acknowledged save.
            if(!intent.getBooleanExtra("com.miritix.alainmoloto.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if(action.equals("com.miritix.alainmoloto.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);

        } else
        if(!action.equals("com.miritix.alainmoloto.AudioCache.action.SET_ITEM")
        ) {
            if (action.equals("com.miritix.alainmoloto.AudioCache.action.DOWNLOAD")) {

                // OVERWRITE and AUTOPLAY default to false. A missing FROM_URI is null, and
                // startDownload then returns false at its empty-key check.
                startDownload(intent.getStringExtra("com.miritix.alainmoloto.extra.FROM_URI"),
                    intent.getBooleanExtra("com.miritix.alainmoloto.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.miritix.alainmoloto.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.miritix.alainmoloto.extra.AUTOPLAY_INTENT")
                );

            } else if (action.equals("com.miritix.alainmoloto.AudioCache.action.DELETE")) {

                deleteItem(intent.getStringExtra("com.miritix.alainmoloto.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    private void saveCache(String filename) {

        saveCache(filename, cache);
    }

    // Drops the request for an empty name, a null map, or a name whose save is already running.
    // The map is registered before the intent starts so the saver can find it by name. The saver
    // is started as a foreground service.
    private void saveCache(String filename, AudioCacheMap cache) {

        if(filename == null || filename.length() <= 0
        || cache == null || filename.equals(savingFilename)
        ) return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        intent.putExtra("com.miritix.alainmoloto.extra.FILENAME", filename);

        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    // The registration here takes effect even when saveCache drops the save because one for the
    // same name is running, so the registry still points at the current map.
    private void saveCurrentCache() {

        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    private void saveIfModified() {

        if(hasUnsavedChanges()) {
            saveCache(currentFilename, cache);
        }
    }

    // A strict comparison: a change and a save stamped in the same millisecond count as saved.
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    // Drops a second load of a name already loading. loadingFilename is cleared by the CANCELLED,
    // FILE_NOT_FOUND and ERROR results, and by LOADED only when that file is still the current
    // one.
    final void loadCache(String filename) {

        if(filename == null || filename.length() <= 0
        || filename.equals(loadingFilename)
        ) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.miritix.alainmoloto.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        if(filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    // Downloads the URI key into the current cache. Returns true if the key is already pending,
    // its file is already on disk, or the request was sent. Returns false without a cache, with an
    // empty key, or when offline. The foreground notification is shown and counted only for a sent
    // request, whose end lowers the count again.
    public boolean startDownload(@NonNull String key, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        // Runs before the null and empty checks; isPendingDownload is null-safe, so a null key
        // reaches the next line and returns false.
        if(isPendingDownload(key)) return true;

        if(cache == null || key == null || key.length() <= 0 ) return false;

        // A cached item counts only if its file is still on disk. When the flag says downloaded
        // but the file is gone, the method goes on to download it again.
        if(!overwrite && cache.isDownloaded(key)) {
            final String path = cache.getFilePath(key);

            if(new File(path).exists()) {
                cache.setStatus(key, CacheState.READY);

                broadcastAlreadyInCache(key, path);

                return true;
            }
        }

        // Offline requests fail before the notification is shown or the count raised, so nothing
        // has to be undone.
        if(!ConnectivityChecker.isConnected()) return false;

        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        cache.setStatus(key, CacheState.QUEUED);

        // The result of mkdirs is not checked; an existing directory is fine.
        new File(cache.getDirectory()).mkdirs();

        // The temp path is recorded on the item, while the intent below passes the final file path
        // as TO_PATH.
        String path = cache.generateTempPath(key);

        cache.setTempPath(key, path);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", key);
        intent.putExtra("com.miritix.alainmoloto.extra.TO_PATH", cache.getFilePath(key));
        intent.putExtra("com.miritix.alainmoloto.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.miritix.alainmoloto.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name in its broadcasts. If another cache is selected before
        // the result arrives, the receiver sees a different name and hands the result to
        // AudioCacheUpdater.
        intent.putExtra("com.miritix.alainmoloto.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.miritix.alainmoloto.extra.TIMESTAMP", System.currentTimeMillis());

        if(autoplayIntent != null) {
            intent.putExtra("com.miritix.alainmoloto.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.miritix.alainmoloto.extra.OVERWRITE", overwrite);

        // text/html responses are listed as unacceptable for the downloader.
        ArrayList<String> list = new ArrayList<>(); list.add("text/html");

        intent.putStringArrayListExtra("com.miritix.alainmoloto.extra.UNACCEPTABLE_MIME_TYPES", list);

        startService(intent);

        // Added only after the request has been sent, so a failed request does not block a retry.
        addPendingDownload(key);

        return true;
    }

    public String getCacheDirectory() {
        if(cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    // A plain download: no overwrite, no autoplay, no play intent.
    public boolean download(@NonNull String key) {

        return startDownload(key, false, false, null);
    }

    // Only QUEUED or DOWNLOADING items are cancelled; other states do nothing. The count and
    // pending set are settled by the CANCELLED branch of FileDownloaderReceiver when that
    // broadcast arrives.
    public void cancelDownload(String key) {

        if(cache == null || key == null || key.length() <= 0) return;

        CacheState status = cache.getStatus(key);

        if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.miritix.alainmoloto.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", key);
            intent.putExtra("com.miritix.alainmoloto.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.miritix.alainmoloto.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
        }
    }

    // Returns false with no map, no key, no connection, or an item that is not downloaded. A
    // downloaded item returns true even when its path is empty. An existing file is removed by a
    // FileDeleteTask whose callback sends the result broadcast. A file that is already gone is
    // marked unsaved and READY at once, with no broadcast.
    public boolean deleteItem(String key) {

        if(cache == null || key == null || key.length() <= 0) return false;

        if(!ConnectivityChecker.isConnected()) return false;

        if(cache.isDownloaded(key)) {
            final String path = cache.getFilePath(key);

            if(path != null && path.length() > 0) {
                final File targetFile = new File(path);

                if(targetFile.exists()) {
                    final FileDeleteTask deleteTask;

                    deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                        @Override
                        public void onDeleteFinished(boolean result) {
                            if(result) {
                                cache.setSaved(key, false);

                                cache.setStatus(key, CacheState.READY);

                                broadcastDeleted(key, path);

                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);

                } else {
                    cache.setSaved(key, false);

                    cache.setStatus(key, CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    // This accessor and the ones below fall back to empty or false results when no map is set, as
    // after onDestroy.
    @NonNull
    public CacheItem getCacheItem(@NonNull String key) {
        if(cache != null) {
            return cache.getCacheItem(key);
        }

        return CacheItem.empty();
    }

    public boolean containsItem(@NonNull String key) {
        if(cache != null) {
            return cache.containsItem(key);
        }

        return false;
    }

    public boolean isDownloaded(@NonNull String key) {
        if(cache != null) {
            return cache.isDownloaded(key);
        }

        return false;
    }

    @NonNull
    public String getFilePath(@NonNull String key) {
        if(cache != null) {
            return cache.getFilePath(key);
        }

        return "";
    }

    @NonNull
    public String getTempPath(@NonNull String key) {
        if(cache != null) {
            return cache.getTempPath(key);
        }

        return "";
    }

    // The setters below forward to the current map and do nothing when no map is set.
    public void setItemState(@NonNull String key, int state, @NonNull CacheState status) {

        if(cache != null) {
            cache.setState(key, state, status);
        }
    }

    public void setItemProgress(@NonNull String key, int progress) {

        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setItemSaved(@NonNull String key, boolean saved) {

        if(cache != null) {
            cache.setSaved(key, saved);
        }
    }

    public void setItemStatus(@NonNull String key, @NonNull CacheState status) {

        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    // filename must not be null. Selecting the current name does nothing. With no name selected
    // yet, the chosen cache absorbs the current map's items. Otherwise the current cache is saved
    // first and the switch is made without merging, so items of "a" do not leak into "b".
    public void selectCurrentCache(String filename) {

        if(filename.length() <= 0) return;

        if(cache != null) {
            if(filename.equals(currentFilename)) return;

            if(currentFilename == null || currentFilename.length() <= 0) {
                selectCache(filename, true);

            } else {
                saveCurrentCache();

                selectCache(filename, false);
            }

        } else {
            selectCache(filename, false);
        }
    }

    // Skips empty names, names already marked and the current name. The loader is started with
    // MERGE_AND_DELETE, and its LOADED result is merged in AudioCacheLoaderReceiver.
    // loadingFilename is not set, so a normal load of the same name is not blocked.
    public void mergeAndDeleteCache(String filename) {

        if(filename.length() <= 0 || isMarkedNotFound(this, filename)
        || filename.equals(currentFilename)
        ) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.miritix.alainmoloto.extra.FILENAME", filename);
        intent.putExtra("com.miritix.alainmoloto.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    // These helpers send local broadcasts, which stay inside the app process, with
    // CATEGORY_DEFAULT and one action each. broadcastError sends an empty FILE, and
    // broadcastStatusChange needs a non-null status for name().
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", key);
        intent.putExtra("com.miritix.alainmoloto.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", from);
        intent.putExtra("com.miritix.alainmoloto.extra.TO_PATH", to);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", from);
        intent.putExtra("com.miritix.alainmoloto.extra.TO_PATH", to);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {

        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.FROM_URI", from);
        intent.putExtra("com.miritix.alainmoloto.extra.TO_PATH", to);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String from, String error) {

        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.miritix.alainmoloto.extra.FILE", from);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String key, CacheState status) {
        Intent intent = new Intent();

        intent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.miritix.alainmoloto.extra.STATUS", status.name());
        intent.putExtra("com.miritix.alainmoloto.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    // Uses the current map without a null check; the map is only null after onDestroy, when this
    // receiver is already unregistered. An event counts when the echoed cache name is current or
    // the current map holds the key.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.AUDIO_CACHE_FILENAME");

            final boolean currentCache = filename != null && filename.equals(currentFilename);

            if("com.miritix.alainmoloto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.miritix.alainmoloto.extra.FROM_URI");

                if(from != null && from.length() > 0
                && (currentCache || cache.containsItem(from))
                ) {
                    String path = intent.getStringExtra("com.miritix.alainmoloto.extra.TO_PATH");

                    cache.setStatus(from, CacheState.DOWNLOADING);

                    // A download started elsewhere is also added, so its later end event settles
                    // the pending set; the clamp on activeDownloads absorbs the uncounted
                    // decrement.
                    addPendingDownload(from);

                    broadcastDownloading(from, path);
                }
            }

            if("com.miritix.alainmoloto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String from = intent.getStringExtra("com.miritix.alainmoloto.extra.FROM_URI");

                if(from != null && from.length() > 0) {

                    if(currentCache || cache.containsItem(from)) {

                        final String to = intent.getStringExtra("com.miritix.alainmoloto.extra.TO_PATH");

                        cache.setSaved(from, true);

                        cache.setStatus(from, CacheState.DOWNLOADED);

                        if(intent.getBooleanExtra("com.miritix.alainmoloto.extra.AUTOPLAY", false)) {
                            final PendingIntent playIntent =
                                intent.getParcelableExtra("com.miritix.alainmoloto.extra.AUTOPLAY_INTENT");

                            if(playIntent != null) {
                                try {

                                    playIntent.send();

                                } catch(PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Read before the key is removed from the set, because afterwards
                        // isPendingDownload would return false.
                        boolean pendingDownload = currentCache || isPendingDownload(from);

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // After the last counted download ends, unsaved changes are saved before
                        // stopForeground(true) removes the notification.
                        if(pendingDownload) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    if(!currentCache) {
                        // The download belongs to another cache file, so let the updater store it there
                        String to = intent.getStringExtra("com.miritix.alainmoloto.extra.TO_PATH");

                        // Passed on only when the cache name, the key and the destination path are
                        // all non-empty.
                        if(filename != null && !filename.isEmpty()
                        && from != null && !from.isEmpty()
                        && to != null && !to.isEmpty()
                        ) {
                            final Intent updaterIntent = new Intent("com.miritix.alainmoloto.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class
                            );

                            if(intent != null) {
                                // Copies every downloader extra, including the autoplay ones,
                                // before the three extras below override the names the updater
                                // reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.miritix.alainmoloto.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.miritix.alainmoloto.extra.KEY", from);
                            updaterIntent.putExtra("com.miritix.alainmoloto.extra.PATH", to);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if("com.miritix.alainmoloto.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.miritix.alainmoloto.extra.FROM_URI");

                if(from != null && from.length() > 0
                && (currentCache || cache.containsItem(from))
                ) {
                    // Byte counts are narrowed to int for the progress bar. A missing TOTAL_BYTES
                    // gives a maximum of 0. The text shows only the file name, so "dir/song.mp3"
                    // shows "song.mp3".
                    long progress = intent.getLongExtra("com.miritix.alainmoloto.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.miritix.alainmoloto.extra.TOTAL_BYTES", 0);

                    String title = "";

                    {
                        String path = intent.getStringExtra("com.miritix.alainmoloto.extra.TO_PATH");
                        if(path != null) {
                            title = getFileName(path);
                        }
                    }

                    final Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.miritix.alainmoloto.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled items get the CANCELLED status. The count and pending set change only
                // for the current cache or a pending key.
                String cancelledKey = intent.getStringExtra("com.miritix.alainmoloto.extra.FROM_URI");

                if(cancelledKey != null && cancelledKey.length() > 0
                && (currentCache || cache.containsItem(cancelledKey))
                ) {
                    cache.setStatus(cancelledKey, CacheState.CANCELLED);

                    if(currentCache || isPendingDownload(cancelledKey)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(cancelledKey);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.miritix.alainmoloto.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorKey = intent.getStringExtra("com.miritix.alainmoloto.extra.FROM_URI");

                if(errorKey != null && errorKey.length() > 0
                && (currentCache || cache.containsItem(errorKey))
                ) {

                    cache.setStatus(errorKey, CacheState.ERROR);

                    // A non-empty message is re-broadcast with the key as FILE; otherwise
                    // broadcastError sends an ERROR with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.miritix.alainmoloto.extra.ERROR_MESSAGE");

                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.miritix.alainmoloto.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra("com.miritix.alainmoloto.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.miritix.alainmoloto.extra.FILE", errorKey);

                        broadcastManager.sendBroadcast(errorIntent);

                    } else {
                        broadcastError();
                    }

                    if(currentCache || isPendingDownload(errorKey)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(errorKey);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    // Receives AudioCacheLoader results. A LOADED result is handled one of two ways: a merge of
    // another cache file into the current one, or adoption of the current file's freshly loaded
    // map.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if("com.miritix.alainmoloto.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

                boolean loaded = false;

                if(filename != null && filename.length() > 0) {

                    if(intent.getBooleanExtra("com.miritix.alainmoloto.extra.MERGE_AND_DELETE", false)) {

                        if(filename != null && filename.length() > 0
                        && !filename.equals(currentFilename)
                        ) {
                            // The loaded file's map is looked up in the registry; if none is
                            // found, nothing happens. The current map is merged into it, it
                            // becomes current and is registered under currentFilename. So the
                            // merged entries now live under the current name and the old file's
                            // registry entry is dropped.
                            AudioCacheMap cache = AudioCacheService.findCache(filename);

                            if(cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusChangeListener;

                                if(cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.merge(AudioCacheService.this.cache);
                                }

                                AudioCacheService.this.cache = cache;

                                registerCache(currentFilename, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask whose
                                // result is not used.
                                File file = getFileStreamPath(filename);

                                String path = file.getAbsolutePath();
                                boolean deleteFile = file.exists();

                                if(deleteFile) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                        @Override
                                        public void onDeleteFinished(boolean result) {
                                        }
                                    });

                                    deleteTask.execute(path);
                                }

                                // The mark keeps mergeAndDeleteCache from asking for this file
                                // again.
                                markNotFound(AudioCacheService.this, filename);

                                if(filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                // Stamped so the merged map counts as unsaved and the next
                                // saveIfModified writes it. This branch sends its own LOADED
                                // broadcast and leaves loadingFilename unchanged.
                                lastChangeMillis = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else
                    if(filename.equals(currentFilename)) {
                        loaded = true;

                        // Adopts the map registered under the current name and merges in the map
                        // that was current, which selectCache skips when they are the same map.
                        selectCache(filename, true);

                        if(filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                    }
                }

                if(loaded) {
                    lastChangeMillis = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingFilename = "";
                }

            } else if("com.miritix.alainmoloto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

                if(filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

            } else if("com.miritix.alainmoloto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

                // A merge request whose file is missing is only marked, with no error broadcast. A
                // missing file for the load in flight sends a generic error and clears the guard.
                if(intent.getBooleanExtra("com.miritix.alainmoloto.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);

                } else
                if(filename != null && filename.equals(loadingFilename)
                ) {
                    broadcastError();

                    loadingFilename = "";
                }

            } else if("com.miritix.alainmoloto.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

                // Errors from merge requests are ignored; only an error for the load in flight is
                // reported.
                if(!intent.getBooleanExtra("com.miritix.alainmoloto.extra.MERGE_AND_DELETE", false)
                    && filename != null && filename.equals(loadingFilename)
                ) {

                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    // Only results for the save in flight count. Every outcome clears savingFilename and then
    // starts any queued load, since loads wait for the save to finish.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.miritix.alainmoloto.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {

                    // Stamped on receipt, so hasUnsavedChanges stays false until the next status
                    // change.
                    lastSaveMillis = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);

                        queuedFilename = "";
                    }
                }

            } else if("com.miritix.alainmoloto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);

                        queuedFilename = "";
                    }
                }

            } else if("com.miritix.alainmoloto.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // Receives the results of recording a finished download in another cache. SAVED fires any
    // autoplay intent and always re-broadcasts DOWNLOADED, but settles the pending set and count
    // only for a pending key. CANCELLED and ERROR only settle the accounting, with no broadcast.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.miritix.alainmoloto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.miritix.alainmoloto.extra.KEY");

                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miritix.alainmoloto.extra.PATH");

                    if(intent.getBooleanExtra("com.miritix.alainmoloto.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent =
                            intent.getParcelableExtra("com.miritix.alainmoloto.extra.AUTOPLAY_INTENT");

                        if(playIntent != null) {
                            try {

                                playIntent.send();

                            } catch(PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Unlike the downloader receiver, this receiver changes the count only for
                    // keys still pending, so duplicate results lower it once.
                    if(isPendingDownload(key)) {

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if("com.miritix.alainmoloto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.miritix.alainmoloto.extra.KEY");

                if(key != null && key.length() > 0 && isPendingDownload(key)) {

                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }

            } else if("com.miritix.alainmoloto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.miritix.alainmoloto.extra.KEY");

                if(key != null && key.length() > 0 && isPendingDownload(key)) {

                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
