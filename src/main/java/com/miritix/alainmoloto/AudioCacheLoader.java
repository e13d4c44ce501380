/*
 * Runs on the IntentService worker thread. It loads the cache index named in the FILENAME extra,
 * registers the parsed map with AudioCacheService, and reports the outcome with a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The filename and the MERGE_AND_DELETE flag
 * are echoed back, so the receiver can tell which load finished and what to do with it.
 */
package com.miritix.alainmoloto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file from the app's private files into a new map and registers it with
 * AudioCacheService, which picks it up from the registry when LOADED arrives.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no filename, so nothing is loaded and nothing is broadcast.
        if(intent == null) return;

        String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");

        String result;

        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, filename, AudioCacheService.getDefaultCacheSize());

            AudioCacheService.registerCache(filename, map);

            result = "LOADED";

        } catch(FileNotFoundException e) {
            // This catch must come before IOException, its superclass, so a missing file is told
            // apart from an unreadable or malformed one.
            result = "FILE_NOT_FOUND";

        } catch(IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.miritix.alainmoloto.AudioCacheLoader.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.alainmoloto.extra.FILENAME", filename);
        // Tells the service whether this load was a merge request.
        broadcast.putExtra("com.miritix.alainmoloto.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.miritix.alainmoloto.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
