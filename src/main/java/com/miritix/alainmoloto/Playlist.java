/*
 * Holds the tracks of one playlist, a current position and the play order that the shuffle and
 * repeat modes derive from them. currentIndex always indexes the list itself; in SHUFFLE mode a
 * separate array of list rows, built lazily by playOrder(), gives the order that advance() and
 * previous() walk. PlaylistBuilder collects entries from resource arrays and expands podcast feeds
 * over HTTP into episodes, and build() copies the result into a new Playlist. PlaylistFile reads,
 * parses and writes the same fields as indented JSON, with volatile flags that let another thread
 * watch and cancel a load or parse.
 */
package com.miritix.alainmoloto;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and the shuffle and repeat modes that decide
 * which track comes next. PlaylistBuilder makes one from the resource arrays (expanding podcast
 * feeds), PlaylistFile loads and saves one as JSON.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    // AUTOMATIC = the player finished a track by itself; MANUAL = the user asked for the next one.
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    // Shared by every playlist's shuffle.
    private static Random random = new Random();

    public String id, name, title, description, language, category, imageUrl, libraryFile, artistPage;
    // Bundled tracks live under assets/<folder>/.
    public String folder = "audio";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not saved by PlaylistFile, and build() does not set it, so a loaded or built playlist starts
     * as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Only the nested builder and file classes add tracks; nothing here removes them.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 when there is no current track; every write keeps it either -1 or a valid row.
     */
    private int currentIndex = -1;
    // Positions into tracks in the order shuffle() picked; used while shuffleMode is SHUFFLE.
    private int[] shuffledOrder;

    public int size() {
        return tracks.size();
    }

    public AudioItem getItem(int index) {
        // Returns null rather than throwing for an index outside the list.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    // Always a position in the track list (the screens use it as the list row), -1 for none.
    public int getCurrentIndex() {
        return currentIndex;
    }

    // An index outside the list means no current track.
    public void setCurrentIndex(int index) {
        // For example, setCurrentIndex(5) on a 3-track list leaves -1. The shuffled order is not
        // remade, so a new current track keeps its old place in it.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches through AudioItem.isSameAs and returns the first hit.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); ++i) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares URIs exactly; a null uri finds nothing, not even a track whose uri is null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); ++i) {
            if (uri != null && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity rests on the id alone; two playlists with null ids never match, not even the
        // same object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object o) {
        return this == o;
    }

    /**
     * Compares URIs row by row, null matching null, so the order counts and titles and other
     * fields are ignored.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); ++i) {
            String uri = tracks.get(i).uri;
            if (uri == null ? other.uriAt(i) != null : !uri.equals(other.uriAt(i))) {
                return false;
            }
        }
        return true;
    }

    // A row can be paused, stopped or rewound only when it is the current track.
    public boolean canOperate(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track in play order. With no current track it picks the first one.
     * Returns false, leaving the index, when there is nothing more to play.
     */
    public boolean advance(TrackAdvance how) {
        // The order this call walks; in SHUFFLE mode this may build the shuffle now.
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            // order[0] is row 0 in SEQUENTIAL mode, or a random row in SHUFFLE mode, because with
            // no current track shuffle() mixes the whole list.
            currentIndex = order[0];
            return true;
        }
        // Repeating one track replays it only when it finished by itself; "next" still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && how == TrackAdvance.AUTOMATIC) {
            return true;
        }
        // The track's place in play order, not its list row: with order [2,0,3,1] and current row
        // 3 the position is 2, so the next row is 1.
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        // At the end of the order, row 1 above wraps to row 2 only under ALL_TRACKS; otherwise the
        // index stays on the last track and false comes back.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves back one track in play order; ALL_TRACKS wraps from the first to the last. With no
     * current track it picks the first one. Returns false when the index did not move.
     */
    public boolean previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        // Kept to tell whether anything moved.
        int old = currentIndex;
        int position = positionOf(order, currentIndex);
        // ONE_TRACK has no effect here; at the first position with repeat OFF or ONE_TRACK nothing
        // changes and false comes back.
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        }
        return currentIndex != old;
    }

    /**
     * Makes a new random play order. The current track stays current and comes first; the others
     * follow in random order. The list order, and so every index, stays as it is.
     */
    public void shuffle() {
        int size = tracks.size();
        int[] order = new int[size];
        int count = 0;
        if (isValidIndex(currentIndex)) {
            order[count++] = currentIndex;
        }
        // With 4 tracks and current row 2, order starts as [2,0,1,3] and first is 1, so the swaps
        // below touch only positions 1 to 3 and row 2 stays in front.
        int first = count;
        for (int i = 0; i < size; ++i) {
            if (i != currentIndex) {
                order[count++] = i;
            }
        }
        // Fisher–Yates over positions first to size-1: j is drawn from first to i inclusive, so
        // each arrangement of the other tracks is equally likely.
        for (int i = size - 1; i > first; --i) {
            int j = first + random.nextInt(i - first + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Replaces the old order; the current track's position in the new one is 0.
        shuffledOrder = order;
    }

    // List order, or the shuffled one while shuffling (made on first use, e.g. after a load).
    private int[] playOrder() {
        int size = tracks.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made for another track count, is rebuilt around the current
            // track; otherwise the same shuffle is reused, so repeated calls walk one order.
            if (shuffledOrder == null || shuffledOrder.length != size) {
                shuffle();
            }
            return shuffledOrder;
        }
        // A new identity order on each call: [0, 1, ..., size-1].
        int[] order = new int[size];
        for (int i = 0; i < size; ++i) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search that returns -1 when the row is absent; advance() then takes order[0], and
     * previous() wraps under ALL_TRACKS or does not move.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; ++i) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    // A playlist is expandable when one of its entries is a podcast feed.
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only pairs present in both arrays count; the files entries themselves are never read.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    // The screens call this before syncing playlists. The only state all playlists share is the
    // shuffle's random source, so it reseeds that.
    public static void reset() {
        // A new unseeded Random; existing shuffled orders stay until shuffle() runs again.
        random = new Random();
    }

    private static String at(String[] values, int index) {
        // A null or too-short optional array yields null rather than throwing.
        return values != null && index < values.length ? values[index] : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Makes a playlist from the resource arrays. addResources runs on the main thread and makes one
     * entry per array item; addTracks runs on a manager's worker thread and also expands each
     * podcast feed into its episodes.
     */
    public static class PlaylistBuilder {
        /**
         * Applies both to connecting to and to reading from each feed.
         */
        private static final int TIMEOUT_MILLIS = 5000;

        public String name, title, description, language, category, imageUrl, libraryFile, artistPage;
        // Becomes the built playlist's id.
        public String playlistId;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * addResources and addTracks both append here, in call order.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile because cancel() runs on the main thread while addTracks and parseFeed read the
         * flag on the worker thread.
         */
        private volatile boolean cancelled;
        private volatile boolean building;
        // True from construction until build() or cancel(): a builder whose playlist is not made yet.
        private volatile boolean pending = true;

        // The context is not kept; addResources takes its own.
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        // One entry per array item, without network: a podcast stays one unexpanded entry.
        public PlaylistBuilder addResources(Context context, int filesRes, int titlesRes,
                                            int descriptionsRes, int typesRes) {
            // Every array is read in full; titles, descriptions and types may be shorter than
            // files, in which case at() fills in null.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array alone decides how many entries are made.
            for (int i = 0; i < files.length; ++i) {
                tracks.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the entries, fetching each podcast feed and adding its audio episodes in its place.
         * Blocks on the network, so it must not run on the main thread. A feed that cannot be
         * fetched or parsed stays as its one unexpanded entry, so the other tracks still show.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Set for the whole loop and cleared in finally, even when something not caught here
            // is thrown.
            building = true;
            try {
                // A cancel between entries stops before the next one; entries already added stay.
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    AudioItem entry = entry(files, titles, descriptions, types, i);
                    List<AudioItem> episodes = null;
                    if (entry.trackType == AudioItem.TrackType.PODCAST) {
                        try {
                            // Any network or XML failure leaves episodes null, so the feed entry
                            // itself is kept.
                            episodes = readFeed(entry.uri);
                        } catch (IOException | XmlPullParserException x) {
                            x.printStackTrace();
                        }
                    }
                    // A feed without audio enclosures also falls back to its single entry.
                    if (episodes != null && !episodes.isEmpty()) {
                        tracks.addAll(episodes);
                    } else {
                        tracks.add(entry);
                    }
                }
            } finally {
                building = false;
            }
            return this;
        }

        // The i-th entry of the arrays, as one track.
        private static AudioItem entry(String[] files, String[] titles, String[] descriptions,
                                       String[] types, int i) {
            // files[i] must exist; the other arrays are optional at each index.
            return new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.TrackType.fromName(at(types, i)));
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Each feed gets its own connection, which the finally below disconnects whatever
            // happens.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Only 200 is read as a feed; any other code throws, and the caller keeps the
                // unexpanded entry.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + code);
                }
                InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * RSS 2.0: rss (depth 1) / channel (2) / title, description, language, category, image,
         * item (3) / their children (4). Each item with an audio enclosure becomes one track; the
         * channel's fields fill this builder's empty ones.
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null, channelDescription = null, channelLanguage = null,
                    channelCategory = null, channelImageUrl = null;
            // Name of the depth-3 element being read; depth-4 tags are read according to it.
            String section = null;
            AudioItem episode = null;
            int event;
            // Stops between elements, and so between items, once cancelled.
            while (!cancelled && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    int depth = parser.getDepth();
                    if (depth == 3) {
                        section = tag;
                        if ("item".equals(tag)) {
                            // Each item starts as an AUDIO track with no uri and is kept only if
                            // an audio enclosure fills one in.
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                        } else if ("title".equals(tag)) {
                            channelTitle = parser.nextText();
                        } else if ("description".equals(tag)) {
                            channelDescription = parser.nextText();
                        } else if ("language".equals(tag)) {
                            channelLanguage = parser.nextText();
                        } else if ("category".equals(tag) && channelCategory == null) {
                            channelCategory = parser.nextText();
                        }
                    } else if (depth == 4 && "item".equals(section) && episode != null) {
                        if ("title".equals(tag)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            String type = parser.getAttributeValue(null, "type");
                            // For example, type "audio/mpeg" sets the uri, while "video/mp4"
                            // leaves the item without one, so the item is dropped.
                            if (type != null && type.startsWith("audio/")) {
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (depth == 4 && "image".equals(section) && "url".equals(tag)) {
                        channelImageUrl = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3) {
                    if (episode != null && !isEmpty(episode.uri)) {
                        episodes.add(episode);
                    }
                    episode = null;
                    section = null;
                }
            }
            // Channel values fill only fields still empty, so values set on the builder are never
            // overwritten, and with several feeds the first feed that has a value wins.
            if (isEmpty(title)) {
                title = channelTitle;
            }
            if (isEmpty(description)) {
                description = channelDescription;
            }
            if (isEmpty(language)) {
                language = channelLanguage;
            }
            if (isEmpty(category)) {
                category = channelCategory;
            }
            if (isEmpty(imageUrl)) {
                imageUrl = channelImageUrl;
            }
            return episodes;
        }

        // Called from the main thread; addTracks stops before the next feed or item.
        public void cancel() {
            // pending turns false here just as after build().
            cancelled = true;
            pending = false;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        // True while addTracks runs.
        public boolean isBuilding() {
            return building;
        }

        public boolean isPending() {
            return pending;
        }

        /**
         * Can run at any time, even after cancel(); the new playlist has no current track (-1) and
         * keeps the default folder and player state.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.libraryFile = libraryFile;
            playlist.artistPage = artistPage;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // addAll copies the list, so later builder calls do not change this playlist's tracks;
            // the AudioItem objects themselves are shared.
            playlist.tracks.addAll(tracks);
            pending = false;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder. load reads the text, parse makes the
     * playlist from it; both stop when cancelSignal is set (from the main thread).
     */
    public static class PlaylistFile {
        public enum CancelSignal { CANCEL }

        // null = not cancelled.
        public volatile CancelSignal cancelSignal;
        // Of the file last loaded or saved.
        public long lastModified;

        /**
         * What save() writes, set only by the one-argument constructor; parse() returns a new
         * playlist instead of setting this.
         */
        private Playlist playlist;
        /**
         * Text from the last load that finished; it stays null after a cancelled or failed load,
         * which parse() then reports as no file loaded.
         */
        private String text;
        /**
         * volatile so a thread other than the loader can poll isReading and isParsing.
         */
        private volatile boolean reading;
        private volatile boolean parsing;
        // Set while a load or parse runs and cleared when it completes, so it stays true after one
        // that a cancel or an exception stopped part-way.
        private volatile boolean interrupted;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isParsing() {
            return parsing;
        }

        public boolean isCancelled() {
            return cancelSignal == CancelSignal.CANCEL;
        }

        public boolean isInterrupted() {
            return interrupted;
        }

        // Reads the file's text; returns early, interrupted, when cancelled.
        public void load(Context context, String filename) throws IOException {
            reading = true;
            // Set before any work, so only the success path below clears it.
            interrupted = true;
            text = null;
            try {
                File file = new File(context.getFilesDir(), filename);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // Taken before the read, so it reflects the file as it was opened.
                lastModified = file.lastModified();
                // UTF-8 matches what save() writes.
                Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    StringBuilder content = new StringBuilder();
                    char[] buffer = new char[4096];
                    int count;
                    // Cancel is checked between chunks of up to 4096 chars; a cancel mid-file
                    // leaves text null and interrupted true.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        content.append(buffer, 0, count);
                    }
                    if (isCancelled()) {
                        return;
                    }
                    text = content.toString();
                    interrupted = false;
                } finally {
                    in.close();
                }
            } finally {
                reading = false;
            }
        }

        /**
         * Makes the playlist from the loaded text. A cancel throws InterruptedIOException, so no
         * partial playlist is handed on.
         */
        public Playlist parse(Context context) throws IOException {
            parsing = true;
            interrupted = true;
            try {
                // A load that failed or was cancelled left text null.
                if (text == null) {
                    throw new IOException("No playlist file loaded");
                }
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                result.id = string(json, "id");
                result.name = string(json, "name");
                result.title = string(json, "title");
                result.description = string(json, "description");
                result.language = string(json, "language");
                result.category = string(json, "category");
                result.imageUrl = string(json, "imageUrl");
                result.libraryFile = string(json, "libraryFile");
                result.artistPage = string(json, "artistPage");
                result.folder = string(json, "folder");
                // A missing key falls back to the default; an unknown name makes valueOf throw
                // IllegalArgumentException, which is wrapped as an IOException below.
                result.shuffleMode = ShuffleMode.valueOf(
                        json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(
                        json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray tracks = json.optJSONArray("tracks");
                for (int i = 0; tracks != null && i < tracks.length(); ++i) {
                    // Checked before each track. InterruptedIOException is an IOException that the
                    // JSON catch does not take, so it reaches the caller unchanged and interrupted
                    // stays true.
                    if (isCancelled()) {
                        throw new InterruptedIOException("Parsing cancelled");
                    }
                    // An array element that is not an object throws JSONException.
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"),
                            AudioItem.TrackType.fromName(string(track, "trackType")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    result.tracks.add(item);
                }
                // Out-of-range values become -1, for example a saved 7 for a 5-track list; no
                // shuffled order is stored, so SHUFFLE mode builds a fresh one on first use.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                interrupted = false;
                return result;
            } catch (JSONException | IllegalArgumentException x) {
                // The cause is kept for the stack trace.
                throw new IOException("Bad playlist file", x);
            } finally {
                parsing = false;
            }
        }

        // Writes through a temporary file, so a failed write leaves the old file whole. The
        // player state is not saved: a loaded playlist is not playing.
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            String content;
            try {
                // Built before any file is touched, so a JSON failure leaves the disk as it was;
                // toString(2) indents by two spaces.
                content = toJson(playlist).toString(2);
            } catch (JSONException x) {
                throw new IOException("Cannot write playlist", x);
            }
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                out.write(content);
            } finally {
                out.close();
            }
            // When the rename fails, the temp file is removed and the old file is left as it was.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Cannot replace " + file.getPath());
            }
            // Kept in step with the file just written, as after load().
            lastModified = file.lastModified();
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("language", playlist.language);
            json.put("category", playlist.category);
            json.put("imageUrl", playlist.imageUrl);
            json.put("libraryFile", playlist.libraryFile);
            json.put("artistPage", playlist.artistPage);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // currentIndex is saved, but the shuffled order is not.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // Stored by enum name; parse() reads it back through TrackType.fromName.
                track.put("trackType", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        // A missing key reads as null (put drops null values).
        private static String string(JSONObject json, String key) {
            // A JSON null also reads as null, and a value that is not a string comes back as its
            // text form.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
