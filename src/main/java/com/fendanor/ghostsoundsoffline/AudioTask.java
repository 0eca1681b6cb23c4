package com.fendanor.ghostsoundsoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local file; execute it with the file's uri.
 */
public class AudioTask extends TagReaderTask<String> {

    public AudioTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AudioTask(ResultListenerHolder.ResultListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The empty header map means no extra request headers are sent for a remote uri.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
