/*
 * IntentService that downloads one URI at a time into a temporary file beside the target path and
 * renames it into place when complete. Each request goes from onHandleIntent to download, which
 * checks the status, MIME type and length and throws IOException on any failure. Every step goes
 * out as a local broadcast named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR under one
 * prefix. The cancelled set is the only state shared between the main thread, which adds to it,
 * and the worker thread, which reads and clears it.
 */
package com.miritix.alainmoloto;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports each step with a
 * local broadcast that carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel intent carries the same FROM_URI extra as the download it targets.
     */
    static final String ACTION_CANCEL = "com.miritix.alainmoloto.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.miritix.alainmoloto.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.miritix.alainmoloto.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.miritix.alainmoloto.extra.TO_PATH";

    // URIs whose cancel arrived. Requests queue up behind the running one, so a cancel is noted
    // on the main thread in onStartCommand, where the running download can see it.
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            if(uri != null) {
                cancelled.add(uri);
            }
        }

        // Every intent, cancels included, still joins the service's queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        String uri = intent.getStringExtra(EXTRA_FROM_URI);

        if(ACTION_CANCEL.equals(intent.getAction())) {
            // Its download, queued before it, has finished by now; the mark must not cancel a
            // later request for the same URI.
            if(uri != null) {
                cancelled.remove(uri);
            }

            return;
        }

        String path = intent.getStringExtra(EXTRA_TO_PATH);

        // Both extras are required; the error broadcast still echoes the request's extras, so the
        // sender can tell which request failed.
        if(uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }

        // Data goes to path + ".tmp" until it is complete, so a reader of path never sees a
        // partial file.
        File temp = new File(path + ".tmp");

        try {
            if(download(intent, uri, temp)) {
                // Reached only when download returned true, meaning the whole body arrived.
                if(temp.renameTo(new File(path))) {
                    broadcast(intent, "DOWNLOADED");

                } else {
                    broadcastError(intent, "Unable to write " + path);
                }

            } else {
                broadcast(intent, "CANCELLED");
            }

        } catch(IOException e) {
            // Some IOExceptions have no message; toString then at least names the exception's
            // class.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());

        } finally {
            // After a successful rename the temp file is gone, so this removes only what a
            // cancelled or failed download left behind.
            temp.delete();
            cancelled.remove(uri);
        }
    }

    // Returns false when the download was cancelled; throws on any failure.
    private boolean download(Intent intent, String uri, File temp) throws IOException {
        // A cancel that came while this request waited in the queue stops it before any network
        // use, and no DOWNLOADING is sent.
        if(cancelled.contains(uri)) return false;

        broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();

        try {
            // 15 s to connect and 30 s between reads; a timeout comes out as an IOException and so
            // as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            String accept = intent.getStringExtra("com.miritix.alainmoloto.extra.ACCEPT_HEADER");

            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();

            // Only 200 is accepted; any other code, 204 or 206 included, becomes an ERROR
            // broadcast with the code and message.
            if(code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.miritix.alainmoloto.extra.UNACCEPTABLE_MIME_TYPES");

            if(type != null && refused != null) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is looked up as
                // "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);

                if(refused.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime);
                }
            }

            // An unknown length is sent as 0, which shows no progress bar.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk report at once, since elapsedRealtime counts
            // from boot.
            long lastReport = 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);

            try {
                byte[] buffer = new byte[16384];
                int count;

                while((count = in.read(buffer)) >= 0) {
                    // Checked once per chunk of up to 16 KB; the chunk just read is thrown away,
                    // and the finally blocks close the streams and the connection.
                    if(cancelled.contains(uri)) return false;

                    out.write(buffer, 0, count);
                    done += count;

                    // At most twice a second, as each one updates the notification.
                    long now = SystemClock.elapsedRealtime();

                    // For example, with chunks 200 ms apart the reports fall at 0, 600 and 1200
                    // ms, about one every third chunk.
                    if(now - lastReport >= 500) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }

            } finally {
                out.close();
                in.close();
            }

            // Catches a connection that closes early: with total 1000 and done 600 this throws,
            // and the caller deletes the temp file.
            if(total > 0 && done < total) {
                throw new IOException("Download ended after " + done + " of " + total + " bytes");
            }

            // A last report with the full count, since the throttle may have skipped the final
            // chunks.
            broadcastProgress(intent, done, total);

            return true;

        } finally {
            connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = newBroadcast(request, "PROGRESS");

        // Bytes so far and the total, which is 0 when the length is unknown.
        intent.putExtra("com.miritix.alainmoloto.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.miritix.alainmoloto.extra.TOTAL_BYTES", total);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast(request, "ERROR");

        intent.putExtra("com.miritix.alainmoloto.extra.ERROR_MESSAGE", message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
    }

    // Every broadcast carries all the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
    // AUTOPLAY, AUTOPLAY_INTENT, ...), so the receiver can match it and act on it.
    private static Intent newBroadcast(Intent request, String name) {
        // The action is the common prefix plus the step name; receivers filter on these actions.
        Intent intent = new Intent(BROADCAST + name);

        // An IntentFilter must list every category the intent carries, so receivers have to
        // declare DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);

        return intent;
    }
}
