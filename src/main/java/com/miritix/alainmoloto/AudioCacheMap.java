/*
 * Holds one cache index: an access-ordered map of CacheItem records keyed by URI. Past its size it
 * evicts the least recently used entry and hands that entry's downloaded file to FileDeleteTask,
 * reporting through DeleteCallback. Every setter goes through obtain, so writing any field of an
 * unknown key creates its item with a file name derived from the URI. Only setStatus notifies
 * statusListener, and only on a real change. toJson/fromJson and writeFile/readFile persist the
 * index through AtomicFile; the cache service, loader, saver and updater share maps by filename.
 */
package com.miritix.alainmoloto;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import com.miritix.alainmoloto.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URI, least recently used first, bounded by the size it is given. Downloaded files
 * go into one folder on external storage. Methods are synchronized because the saver and updater
 * read a map on their worker threads while the service changes it.
 */
public class AudioCacheMap {

    /**
     * path is the file that was to be removed; deleted is FileDeleteTask's result for it.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    // The service's placeholder for "no map"; compared by reference.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    /**
     * Maximum number of items kept; with 0, as in EMPTY, every put evicts at once.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;

        // accessOrder true makes get and put move a key to the end, so iteration runs from least
        // to most recently used; 16 and 0.75 are the HashMap defaults.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

            // The least recently used item beyond the size is dropped, and its file with it.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with size 3 and three items, putting a fourth makes size() 4, so the
                // eldest is removed and its file deleted.
                if(size() <= AudioCacheMap.this.size) return false;

                deleteFile(eldest.getValue());

                return true;
            }
        };
    }

    // The app's folder on external storage, which needs no Context to name. Asked on each use,
    // as the storage path is the system's to change.
    private static File directory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miritix.alainmoloto/files/audio_cache");
    }

    private void deleteFile(final CacheItem item) {
        final String path = new File(directory(), item.filename).getPath();

        // Nothing is deleted when the download never finished (saved false) or the file is already
        // gone, and the callback is then not called.
        if(!item.saved || !new File(path).exists()) return;

        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

            @Override
            public void onDeleteFinished(boolean result) {
                if(deleteCallback != null) {
                    deleteCallback.onDeleteResult(item.key, path, result);
                }
            }
        }).execute(path);
    }

    // The other map's items are newer, so they replace this map's items under the same key.
    public synchronized void merge(AudioCacheMap other) {
        // Puts go through the access-ordered map, so merged items become the most recent, in the
        // other map's order, and items beyond size are evicted with their files.
        synchronized(other) {
            for(CacheItem item : other.items.values()) {
                items.put(item.key, item);
            }
        }
    }

    // Creates the item on first use.
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if(item == null) {
            item = new CacheItem(key, uniqueFilename(key));

            items.put(key, item);
        }

        return item;
    }

    // The URI's last path segment made safe for a file name, so a file name maps to itself.
    // A name another item already uses gets the key's hash in front.
    private String uniqueFilename(String key) {
        String name = makeFilename(key);

        for(CacheItem item : items.values()) {
            if(name.equals(item.filename)) {
                return Integer.toHexString(key.hashCode()) + "_" + name;
            }
        }

        return name;
    }

    private static String makeFilename(String key) {
        String name = key;

        int end = name.indexOf('?');
        if(end >= 0) name = name.substring(0, end);

        end = name.indexOf('#');
        if(end >= 0) name = name.substring(0, end);

        // Keeps what follows the last slash and turns every character other than letters, digits,
        // dot, underscore and hyphen into an underscore, so my song.mp3 becomes my_song.mp3.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        // A URI ending in a slash, or one naming . or .., would give no usable file name, so the
        // key's hash in hex is used instead.
        if(name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = Integer.toHexString(key.hashCode());
        }

        return name;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);

        // saved marks a finished download, not a known item: a key that has only a status is not
        // downloaded.
        return item != null && item.saved;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);

        // Never null: an unknown key gets CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.state : CacheState.NONE;
    }

    public void setStatus(String key, CacheState status) {
        boolean changed;

        synchronized(this) {
            CacheItem item = obtain(key);

            // Only a real change is reported, so setting the same status again sends no
            // notification.
            changed = item.state != status;

            item.state = status;
        }

        // Called outside the lock: the service's listener sends a broadcast.
        if(changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    // Sets the playback position and the status in one call.
    public void setState(String key, int progress, CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    // For a key the map does not hold, the path its file would get.
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);

        // An unknown key is not added here, so asking for its path creates no item.
        return new File(directory(), item != null ? item.filename : makeFilename(key)).getPath();
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    // FileDownloader writes to the same name while a download runs.
    public String generateTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    public String getDirectory() {
        return directory().getPath();
    }

    // {"items": [{"key", "filename", "saved", "state", "tempPath", "progress"}, ...]}, least
    // recently used first, so reading it back keeps the order.
    public synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();

        // Iterating values does not count as access, so writing the index does not reorder the
        // cache.
        for(CacheItem item : items.values()) {
            JSONObject object = new JSONObject();

            object.put("key", item.key);
            object.put("filename", item.filename);
            object.put("saved", item.saved);
            object.put("state", item.state.name());
            object.put("tempPath", item.tempPath);
            object.put("progress", item.progress);

            array.put(object);
        }

        return new JSONObject().put("items", array);
    }

    public static AudioCacheMap fromJson(JSONObject json, int size) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        JSONArray array = json.getJSONArray("items");

        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // key and filename are required, as getString throws when either is missing; the other
            // fields fall back to false, NONE, "" and 0.
            CacheItem item = new CacheItem(object.getString("key"), object.getString("filename"));

            item.saved = object.optBoolean("saved");
            // An unknown state name makes valueOf throw IllegalArgumentException, which the loader
            // and updater catch and report as ERROR.
            item.state = CacheState.valueOf(object.optString("state", CacheState.NONE.name()));
            item.tempPath = object.optString("tempPath");
            item.progress = object.optInt("progress");

            // Putting straight into items keeps the stored file names instead of deriving new
            // ones; entries beyond size are still evicted, and their files deleted, with no
            // callback.
            map.items.put(item.key, item);
        }

        return map;
    }

    // Cache index files live in the app's private files folder. AtomicFile keeps the old file
    // until a new one is completely written.
    public static AudioCacheMap readFile(Context context, String filename, int size) throws IOException, JSONException {
        // readFully throws FileNotFoundException when there is no such file.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();

        return fromJson(new JSONObject(new String(data, "UTF-8")), size);
    }

    public void writeFile(Context context, String filename) throws IOException, JSONException {
        byte[] data = toJson().toString().getBytes("UTF-8");

        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();

        try {
            // If writing fails, failWrite discards the partial file and the old index stays;
            // finishWrite commits only after every byte is written.
            out.write(data);

        } catch(IOException e) {
            file.failWrite(out);
            throw e;
        }

        file.finishWrite(out);
    }
}
