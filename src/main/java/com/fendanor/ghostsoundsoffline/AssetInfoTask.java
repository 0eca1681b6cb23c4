package com.fendanor.ghostsoundsoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; execute it with the asset's descriptor, which it closes.
 */
public class AssetInfoTask extends TagReaderTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetInfoTask(ResultListenerHolder.ResultListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        // try-with-resources closes the descriptor even when setDataSource throws, so the caller
        // must not use it after execute.
        try (AssetFileDescriptor fd = asset) {
            // The offset and length are passed because an asset descriptor can point into part of
            // a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }
}
