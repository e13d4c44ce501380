/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras. copyTrack streams the bytes from assets or over HTTP into the public
 * folder that getDirectoryType picks. registerFile inserts a MediaStore row or falls back to a
 * file Uri, and RingtoneManager stores that Uri as the default. Every step throws on failure, so
 * the single catch turns any error into the ERROR broadcast.
 */
package com.miritix.alainmoloto;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore and makes it the default sound of that type. The result goes out as a local
 * broadcast: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace for every extra key and broadcast action; senders and receivers must build the
     * same strings, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.miritix.alainmoloto.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; any value other than the three RingtoneManager types
        // makes getDirectoryType throw, which ends in the ERROR broadcast.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            if (null == item || null == item.uri) {
                throw new IOException("No audio item");
            }
            File file = copyTrack(item, folder, type);
            Uri uri = registerFile(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (Exception e) {
            // Any failure, including a SecurityException from the settings write, ends here.
            Intent error = new Intent(PREFIX + "ERROR");
            // Some exceptions carry no message, so toString supplies at least the exception class
            // name.
            error.putExtra(PREFIX + "ERROR_MESSAGE",
                    null != e.getMessage() ? e.getMessage() : e.toString());
            broadcast(error);
        }
    }

    /**
     * Returns the written file, named after the last path segment of item.uri; an existing file of
     * that name is overwritten. The type only chooses the folder.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (null == name || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // mkdirs is tried only when the folder is missing; a null directory also fails here,
        // before anything is read.
        if (null == dir || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("Unable to create folder " + dir);
        }
        File file = new File(dir, name);
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (item.isLocalAsset()) {
                // Bundled tracks live under assets/<playlist folder>/.
                in = getAssets().open(null == folder || folder.length() == 0
                        ? item.uri : folder + "/" + item.uri);
            } else if (item.isRemote()) {
                connection = (HttpURLConnection)new URL(item.uri).openConnection();
                // Only 200 is accepted; any other code aborts before the target file is opened, so
                // nothing is written.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            } else {
                throw new IOException("Unsupported track " + item.uri);
            }
            // The output is opened only after a source is ready, so a failed source never creates
            // an empty file; both streams are closed on every path.
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // A partial copy must not be left behind as a sound file.
                file.delete();
                throw e;
            }
            return file;
        } finally {
            // Runs after the streams are closed and also when an exception escapes, so the HTTP
            // connection is released either way.
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    // Falls back to the file's own Uri where the media provider gives no row: newer ones
    // (and Robolectric's) refuse the DATA column.
    private Uri registerFile(File file, AudioItem item, int type) {
        // The absolute path both fills DATA and selects the internal or external audio table
        // through getContentUriForPath.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A missing or empty title falls back to the file name, e.g. "song.mp3".
        values.put(MediaStore.MediaColumns.TITLE,
                null != item.title && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Exactly one of the three flags is true, matching the folder chosen from the same type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        try {
            // insert can also return null instead of throwing; both cases lead to the file Uri
            // below.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        } catch (RuntimeException e) {
            uri = null;
        }
        return null != uri ? uri : Uri.fromFile(file);
    }

    /**
     * Maps a RingtoneManager type to its public Environment folder; any other value, such as
     * TYPE_ALL, throws.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getMimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "wav":
                return "audio/wav";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            default:
                return "audio/*";
        }
    }

    private void broadcast(Intent intent) {
        // Intent filters match only when every category of the intent is listed, so receivers must
        // declare CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
