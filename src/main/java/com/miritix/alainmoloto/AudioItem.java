/*
 * Describes one playlist entry and classifies it by its uri. No scheme means a bundled asset, http
 * or https means remote, and only a remote item that is not a live stream may be cached. Items
 * compare by uri alone. An item travels between components as a Parcelable, with its track type
 * written by name and read back leniently.
 */
package com.miritix.alainmoloto;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is a bundled file name (under assets/<playlist folder>/), or an
 * http(s) URL of a file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO, STREAM, PODCAST;

        // A live stream has no end and no file to keep.
        public boolean isLive() {
            return this == STREAM;
        }

        // Names as the *_track_types arrays spell them; an unknown or missing name is a plain file.
        public static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Case and surrounding spaces are ignored, so " podcast " gives PODCAST.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String uri, title, description, artist, album, year;
    public TrackType trackType = TrackType.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type falls back to AUDIO, so items built here or from a parcel always have a
        // type.
        this.trackType = trackType != null ? trackType : TrackType.AUDIO;
    }

    // A uri without a scheme names a bundled file.
    public boolean isLocalAsset() {
        // Example: "intro.mp3" has no scheme and is an asset; an empty or null uri is not.
        return uri != null && uri.length() != 0 && Uri.parse(uri).getScheme() == null;
    }

    public boolean isRemote() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        // Other schemes, such as file or content, count as neither asset nor remote.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    // Only a remote file can be downloaded; a live stream never ends.
    public boolean isCacheable() {
        return isRemote() && !trackType.isLive();
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri matches nothing, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // The same object, or two nulls, count as the same; otherwise uri equality decides.
        return a == b || (a != null && a.isSameAs(b));
    }

    // Stands for "no item"; its uri is null, so it is the same as no other item.
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel exactly, because Parcel reads values back by
        // position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // fromName turns an unknown or null name into AUDIO rather than failing.
            item.trackType = TrackType.fromName(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
