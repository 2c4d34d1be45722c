package com.galrara.ritmo957cubaton;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.function.Consumer;

/**
 * Fetches a track's info in the background and hands it to its listener on the main thread; the
 * result is null when nothing could be read.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Listener {
        void onTrackInfoReady(StreamInfo info);

        /** Called instead when the task is cancelled before it ends. */
        default void onTrackInfoCancelled() {
        }
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // AsyncTask runs this on the main thread, so the listener may touch views.
        listener.onTrackInfoReady(info);
    }

    @Override
    protected void onCancelled(StreamInfo info) {
        // Once cancel() was called, this runs instead of onPostExecute and the result is dropped.
        listener.onTrackInfoCancelled();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become "", so the info fields are never null.
        return (value != null) ? value : "";
    }

    /** The tags of the source that setSource gives a retriever, or null when they can't be read. */
    static StreamInfo readTags(Consumer<MediaMetadataRetriever> setSource) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.accept(retriever);
            // withTitle turns a missing title into "".
            StreamInfo info = StreamInfo.withTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release is declared to throw IOException, so it has to be caught even in
                // finally.
                retriever.release();
            } catch (java.io.IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
