/*
 * doInBackground derives the status URL from the stream URL, reads a bounded amount of text and
 * hands it to parse. Any failure is recorded through fail in statusMessage and statusCode and
 * turned into the empty result. onPostExecute then reports that status first, when one was
 * recorded, and the info second. The status fields are written during the background work and read
 * only once it has finished.
 */
package com.miritix.alainmoloto;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's listener figures from its server's Shoutcast-style status page,
 * scheme://host:port/7.html, whose body is one line
 * "current,status,peak,max,unique,bitrate,song title" (possibly inside &lt;html&gt;&lt;body&gt;).
 * Unless cancelled it always reports once through onStreamInfo, with StreamInfo.empty() when the
 * page is missing, malformed or unreachable: that report is what closes the progress dialog.
 */
public class StreamMetadataTask extends MetadataTask<String, StreamInfo> {

    /**
     * onStatus is called only when a failure was recorded, and always before onStreamInfo.
     */
    public interface ResultListener {
        void onStreamInfo(StreamInfo info);

        void onStatus(String message, int code);
    }

    /**
     * Codes passed to onStatus; onPostExecute treats 0 as no failure, so these must stay non-zero.
     */
    static final int STATUS_UNREACHABLE = -1;
    static final int STATUS_MALFORMED = -3;

    private static final int TIMEOUT_MS = 5000;
    // The status line is short; reading stops here, so a server that answers with audio instead
    // of the page cannot keep the task reading forever.
    private static final int MAX_CHARS = 4096;
    /**
     * Captures the text between the first body tags, non-greedy; DOTALL lets it span line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    // Set in doInBackground on failure, reported in onPostExecute.
    private String statusMessage;
    /**
     * Stays 0 unless fail runs, which onPostExecute reads as success.
     */
    private int statusCode;

    public StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Only the first argument is used; an empty array throws
            // ArrayIndexOutOfBoundsException, which the IOException catch does not cover.
            URL streamUrl = new URL(uris[0]);
            // Keeps protocol, host and port and replaces path and query; e.g. host h, port 8000,
            // path /live gives h:8000/7.html. getPort() returns -1 when the URL has no port, and
            // URL then uses the protocol default.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // This call performs the request; connect and read each time out after TIMEOUT_MS, and
            // a timeout arrives as an IOException.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                fail("HTTP " + responseCode + " from " + statusUrl, STATUS_UNREACHABLE);
                return StreamInfo.empty();
            }

            StringBuilder body = new StringBuilder();
            // Decodes as UTF-8 whatever charset the server declares.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the body can exceed MAX_CHARS by up to
                // one buffer: at most 4095 + 1024 = 5119 chars.
                while (body.length() < MAX_CHARS && (count = reader.read(buffer)) != -1)
                    body.append(buffer, 0, count);
            } finally {
                // Closing the reader closes the connection's input stream before the finally below
                // disconnects.
                reader.close();
            }

            StreamInfo info = parse(body.toString());
            if (info == null) {
                fail("Malformed status line from " + statusUrl, STATUS_MALFORMED);
                return StreamInfo.empty();
            }
            return info;
        } catch (IOException e) {
            // Also covers a malformed stream URL (MalformedURLException).
            fail(e.toString(), STATUS_UNREACHABLE);
            return StreamInfo.empty();
        } finally {
            // Runs on every path, including the early returns for a non-200 code and a malformed
            // body.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Only records the failure; the listener learns of it in onPostExecute.
     */
    private void fail(String message, int code) {
        statusMessage = message;
        statusCode = code;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Without a listener the result is dropped silently.
        if (listener == null)
            return;
        if (statusCode != 0)
            listener.onStatus(statusMessage, statusCode);
        // Always called, with StreamInfo.empty() after any failure, so callers can tell a failure
        // by comparing with ==.
        listener.onStreamInfo(info);
    }

    /**
     * Parses a status page body "current,status,peak,max,unique,bitrate,song title"; the figures may
     * be wrapped in html/body tags and the song title may contain commas. Returns null when the
     * body has fewer than seven fields or a figure is not a number.
     */
    static StreamInfo parse(String body) {
        if (body == null)
            return null;
        Matcher matcher = BODY.matcher(body);
        // Without body tags the whole text is treated as the status line, e.g. a plain-text reply.
        String line = matcher.find() ? matcher.group(1) : body;

        // The limit keeps any commas of the song title inside the last field.
        String[] fields = line.trim().split(",", 7);
        // e.g. "12,1,40,100,30" has five fields and is rejected.
        if (fields.length < 7)
            return null;
        try {
            // Example: "12,1,40,100,30,128,Artist - Song, Live" gives current 12, online 1, peak
            // 40, max 100, unique 30, bitrate 128 and title "Artist - Song, Live".
            StreamInfo info = new StreamInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
