/*
 * Adapts MetadataTask.FileMetadataTask to URL strings by overriding only how the retriever's data
 * source is set.
 */
package com.miritix.alainmoloto;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at an http(s) URL.
 */
public class RemoteMetadataTask extends MetadataTask.FileMetadataTask<String> {

    public RemoteMetadataTask(MetadataTask.OnAudioMetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The overload taking a header map is the one that accepts a network URL; the map is
        // empty, so no extra request headers are sent.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
