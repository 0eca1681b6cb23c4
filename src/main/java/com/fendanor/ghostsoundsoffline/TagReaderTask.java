package com.fendanor.ghostsoundsoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The part {@link AssetInfoTask} and {@link AudioTask} share: reads title, artist, album and year
 * of a file and hands them to a {@link TrackInfoCallback} (null when the file has none or cannot
 * be read), or hands {@link TrackMetadata#empty()} to a result listener, as a file has no stream
 * status.
 */
abstract class TagReaderTask<P> extends TrackInfoLoader<P> {

    private final TrackInfoCallback callback;
    private final ResultListenerHolder.ResultListener listener;

    TagReaderTask(TrackInfoCallback callback) {
        this.callback = callback;
        // Each constructor sets exactly one of callback and listener.
        this.listener = null;
    }

    TagReaderTask(ResultListenerHolder.ResultListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /**
     * Must point the retriever at the source; IOException counts as no tags.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @Override
    @SafeVarargs
    protected final Runnable doInBackground(P... sources) {
        TrackInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read.
            setDataSource(retriever, sources[0]);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // info stays null when all four tags are missing.
            if (title != null || artist != null || album != null || year != null) {
                info = new TrackInfo(title, artist, album, year);
            }
        } catch (IOException | RuntimeException e) {
            // unreadable: no tags
        } finally {
            try {
                // release() is declared to throw IOException; a failure there is ignored so a
                // result is still returned.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        // With a listener, tags read above are dropped: a file has no stream status.
        if (listener != null) {
            return () -> listener.onResult(TrackMetadata.empty());
        }
        final TrackInfo found = info;
        // Returned rather than called here, so it runs wherever the returned Runnable is run.
        return () -> callback.onTrackInfo(found);
    }
}
