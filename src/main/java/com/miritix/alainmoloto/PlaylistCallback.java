/*
 * Single callback through which a playlist's artist, album and year are delivered.
 */
package com.miritix.alainmoloto;

/**
 * Receives the info of a playlist (used by the screens' Audio5393xx$17).
 */
public interface PlaylistCallback {
    void onPlaylistInfo(PlaylistInfo info);
}
