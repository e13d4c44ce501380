/*
 * Passes a bundled file's region (descriptor, start offset, length) to the retriever for the
 * superclass's metadata read, then closes the descriptor.
 */
package com.miritix.alainmoloto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, given as the AssetFileDescriptor the screen opened.
 */
public class AssetMetadataTask extends MetadataTask.FileMetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTask.OnAudioMetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            // Offset and length matter because an asset can sit inside the APK; the bare
            // descriptor alone would cover the whole package file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The descriptor may be closed as soon as setDataSource returns; nothing else closes it.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
