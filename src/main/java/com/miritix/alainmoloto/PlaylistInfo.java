/*
 * Plain mutable holder whose three public fields start null until set directly.
 */
package com.miritix.alainmoloto;

/**
 * Artist, album and year handed to a PlaylistCallback.
 */
public class PlaylistInfo {
    public String artist;
    public String album;
    public String year;
}
