/*
 * Marks one key as downloaded in a named cache index. It updates the map registered under that
 * name if there is one; otherwise it reads the file, or starts an empty map when the file does not
 * exist. It then writes the file back. The result goes out as a SAVED or ERROR broadcast carrying
 * every extra it was started with. Foreground handling follows AudioCacheSaver, with its own
 * notification id.
 */
package com.miritix.alainmoloto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.alainmoloto.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent for it.
        if(intent == null || !"com.miritix.alainmoloto.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.alainmoloto.extra.KEY");
        String path = intent.getStringExtra("com.miritix.alainmoloto.extra.PATH");

        String result = "ERROR";

        try {
            // A map registered under the file is the newer state and would overwrite the file
            // later, so it is the one updated.
            AudioCacheMap map = AudioCacheService.findCache(filename);

            if(map == null) {
                map = readOrEmpty(filename);
            }

            // The stored name is what getFileName takes from the downloaded file's path, so later
            // lookups find the file that was actually written.
            map.setFilename(key, AudioCacheService.getFileName(path));
            map.setSaved(key, true);
            // setStatus may notify a registered map's statusListener; a map read from the file has
            // none.
            map.setStatus(key, CacheState.DOWNLOADED);

            map.writeFile(this, filename);

            result = "SAVED";

        } catch(IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }

        // Hands back KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT with the other extras it was given.
        Intent broadcast = new Intent("com.miritix.alainmoloto.AudioCacheUpdater.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private AudioCacheMap readOrEmpty(String filename) throws IOException, JSONException {
        try {
            return AudioCacheMap.readFile(this, filename, AudioCacheService.getDefaultCacheSize());

        } catch(FileNotFoundException e) {
            // A missing file is not an error here: the first download for this index starts a
            // fresh map, which writeFile then creates.
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);

        super.onDestroy();
    }
}
