/*
 * AsyncTask base for reading audio tags in the background. The nested FileMetadataTask does the
 * shared work: doInBackground hands the first source to a subclass's setDataSource, pulls four
 * tags into an array and always releases the retriever. onPostExecute then turns that array, or
 * null on failure, into one listener call with a success flag.
 */
package com.miritix.alainmoloto;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background look-ups behind the track-info dialog. Results reach the listeners in
 * onPostExecute, on the main thread; a cancelled task reports nothing (AsyncTask calls
 * onCancelled instead).
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Seven fields serve every kind of source; file-based tasks always pass null for shoutcast and
     * description.
     */
    public interface OnAudioMetadataListener {
        void onAudioMetadata(boolean result, String artist, String title, String album, String year,
                String shoutcast, String description);
    }

    /**
     * What AssetMetadataTask and RemoteMetadataTask share: a subclass only points the retriever at
     * its source; the file's own tags are read here and reported to the listener.
     */
    abstract static class FileMetadataTask<Source> extends MetadataTask<Source, String[]> {
        private final OnAudioMetadataListener listener;

        FileMetadataTask(OnAudioMetadataListener listener) {
            this.listener = listener;
        }

        /**
         * A subclass points the retriever at its source; a RuntimeException thrown here becomes a
         * null result in doInBackground.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

        /**
         * Returns artist, title, album and year (each null when the file lacks the tag), or null
         * when the source cannot be read.
         */
        @Override
        protected String[] doInBackground(Source... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read; any more passed to execute() are ignored.
                setDataSource(retriever, sources[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
            } catch (RuntimeException e) {
                // setDataSource throws IllegalArgumentException (a RuntimeException) for a source
                // it cannot open or parse.
                e.printStackTrace();
                return null;
            } finally {
                try {
                    // Runs on both the success and the failure path, after the returned array has
                    // been built.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // A task made with a null listener still reads the tags but reports nothing.
            if (listener == null)
                return;
            // A file has no stream status and no description tag of its own; the screen falls
            // back to the playlist item's description.
            if (tags == null)
                listener.onAudioMetadata(false, null, null, null, null, null, null);
            else
                listener.onAudioMetadata(true, tags[0], tags[1], tags[2], tags[3], null, null);
        }
    }
}
