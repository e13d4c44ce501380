/*
 * Mutable result that a parser fills field by field; only the description is fixed at
 * construction, and it is never null.
 */
package com.miritix.alainmoloto;

/**
 * The listener figures and song title of a live stream, as its server's status line gives them.
 */
public class StreamInfo {
    /**
     * Shared sentinel whose figures stay zero unless written and whose description is "".
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    // The server's status figure: non-zero while a source feeds the stream.
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    // In kbps.
    public int bitrate;

    private final String description;

    public StreamInfo(String description) {
        // Null becomes "", so getDescription never returns null.
        this.description = (description != null) ? description : "";
    }

    /**
     * The song now playing; "" when the server gives none.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The one "no stream info" instance; callers compare with ==.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
