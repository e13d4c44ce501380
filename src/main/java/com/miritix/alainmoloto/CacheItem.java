/*
 * Mutable record for one cached audio file: its URI key, a filename, whether it is kept, a
 * download or playback state, a temporary path and a playback position, changed directly by
 * whoever holds it.
 */
package com.miritix.alainmoloto;

/**
 * One entry of an AudioCacheMap: a remote audio URI and what the cache knows about its file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance, so a write to it would change what every miss returns.
     */
    private static final CacheItem EMPTY = new CacheItem("", "");

    /**
     * The remote URI the entry belongs to; fixed for the entry's life.
     */
    public final String key;
    // Name of the file inside the map's directory.
    public String filename;
    // True while the downloaded file is kept in the cache.
    public boolean saved;
    public CacheState state = CacheState.NONE;
    public String tempPath = "";
    // Playback position in milliseconds.
    public int progress;

    public CacheItem(String key, String filename) {
        this.key = key;
        this.filename = filename;
    }

    // Returned for keys a map does not hold; callers only read it.
    public static CacheItem empty() {
        return EMPTY;
    }
}
