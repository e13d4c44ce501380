/*
 * Persists a registered cache map. On the worker thread, onHandleIntent looks up the map
 * AudioCacheService holds under the FILENAME extra, writes it with writeFile, and broadcasts SAVED
 * or ERROR together with the filename. Each start first puts the service in the foreground with
 * the shared notification, and onDestroy takes it down again.
 */
package com.miritix.alainmoloto;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 0x5A7F, so the two foreground notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so each start must enter the foreground (API 26+). The
    // channel is AudioCacheService's, which creates it before it starts this service.
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super, so the foreground promise is kept even for intents that
        // onHandleIntent later skips.
        startForeground(NOTIFICATION_ID, buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        String filename = intent.getStringExtra("com.miritix.alainmoloto.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);

        String result = "ERROR";

        // A filename with no registered map is reported as ERROR, not as saved.
        if(map != null) {
            try {
                map.writeFile(this, filename);

                result = "SAVED";

            } catch(IOException | JSONException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent("com.miritix.alainmoloto.AudioCacheSaver.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miritix.alainmoloto.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The queue is empty when the service is destroyed.
    @Override
    public void onDestroy() {
        // true removes the notification along with the foreground state.
        stopForeground(true);

        super.onDestroy();
    }
}
